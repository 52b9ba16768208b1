/*
 * Lists the user's subscribed audio channels in a grid, built on MySubscriptionActivity's layout,
 * task and adapter fields. loadData fetches the subscribed channels with a type argument of 4, the
 * same resource type that gotoAddSubscriptionPage puts on the catalogue it opens. It also binds to
 * MediaPlayerService between onStart and onStop, and, whenever the connection arrives or the
 * screen resumes, tells MyAudiosAdapter which series is playing so that cover can be drawn
 * differently.
 */
package com.gartetor.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;

import com.elnoren.bookshelf.GridView;
import com.elnoren.core.widget.GLViewSwitcher;
import com.elnoren.video.document.AudioChannelInfo;
import com.elnoren.video.player.AudioPlayerActivity3;
import com.elnoren.video.player.IMediaPlayerControler;
import com.elnoren.video.player.MediaPlayerService;
import com.gartetor.document.RssCataInfo;
import com.gartetor.document.RssChannelInfo;
import com.gartetor.logic.SubscribedChannelsLoadTask;
import com.gartetor.ui.contentcenter.ContentCenterVideoActivity;
import com.gartetor.util.StatWrapper;
import com.superlib.R;

public class MyAudios extends MySubscriptionActivity {
	
	private int REQUEST_CODE_AUDIO_PLAYER = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here because onStart, which runs after onCreate, binds with this connection.
		mediaServiceConnection = new MediaServiceConnection();
	}
	
	@Override
	protected void injectViews() {
		super.injectViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		gridViewContainer = inflater.inflate(R.layout.my_audio_grid, null);
		gvSubscriptions = (GridView) gridViewContainer.findViewById(R.id.gvAudio);
		viewSwitcher = (GLViewSwitcher)findViewById(R.id.bookSwitcher);
		tvTitle.setText(R.string.my_audio);
	}

	@Override
	public void initAdapter() {
		adapter = new MyAudiosAdapter(this, channelList);
	}	

	@Override
	protected void loadData() {
		// A load that is still running is cancelled before a new one starts, so the two cannot
		// race to fill the list.
		if (task != null && !task.isFinished() && !task.isCancelled()) {
			task.cancel(true);
		}
		task = new SubscribedChannelsLoadTask(this);
		task.setAsyncTaskListener(new SubscriptionAsyncTaskListener());
		task.setCollectionsDao(collectionsDao);
		task.execute(new String[]{String.valueOf(4)});	
	}

	@Override
	public void gotoDetailPage(RssChannelInfo channelInfo) {
		AudioChannelInfo audioInfo = new AudioChannelInfo();
		audioInfo.setDxid(channelInfo.getUuid());
		audioInfo.setName(channelInfo.getChannel());
		Intent intent = new Intent(this, AudioPlayerActivity3.class);
		intent.putExtra("audioInfo", audioInfo);
		startActivityForResult(intent, REQUEST_CODE_AUDIO_PLAYER);
		overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
	}

	@Override
	public void gotoAddSubscriptionPage() {
		Intent intent = new Intent(this, ContentCenterVideoActivity.class);
		RssCataInfo cata = new RssCataInfo();
		cata.setCataName("有声读物");
		cata.setResourceType(4);
		cata.setCataId("-4");
		intent.putExtra("cata", cata);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
		StatWrapper.onUseSubscribe(this);//统计
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// The controller is null until the service connects; until then this clears the
			// playing mark, and any error from the remote calls is only printed.
			if(mediaPlayerControler != null&& mediaPlayerControler.isPlaying()) {
				((MyAudiosAdapter)adapter).setPlayingUuid(mediaPlayerControler.getSeriesId());
			} else {
				((MyAudiosAdapter)adapter).setPlayingUuid(null);
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gets the player controller from the service binder and repeats the playing-mark refresh done
	 * in onResume.
	 */
	class MediaServiceConnection implements ServiceConnection{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mediaPlayerControler = IMediaPlayerControler.Stub.asInterface(service);
			try {
				if(mediaPlayerControler != null&& mediaPlayerControler.isPlaying()) {
					((MyAudiosAdapter)adapter).setPlayingUuid(mediaPlayerControler.getSeriesId());
				} else {
					((MyAudiosAdapter)adapter).setPlayingUuid(null);
				}
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
	}
	private IMediaPlayerControler mediaPlayerControler;
	private MediaServiceConnection mediaServiceConnection;
	
	@Override
	protected void onStart() {
		super.onStart();
		Intent service = new Intent(this, MediaPlayerService.class);
		// Flag 0 means binding does not create the service; the connection is made only if the
		// service is already running.
		bindService(service, mediaServiceConnection, 0);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Unbinds the connection bound in onStart, keeping the bind and unbind paired per
		// start/stop cycle.
		unbindService(mediaServiceConnection);
	}
	
}
