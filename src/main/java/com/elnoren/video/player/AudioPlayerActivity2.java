/*
 * Drives an audio player screen that controls playback through a bound MediaPlayerService binder
 * instead of owning a player itself. onStart starts and binds the service. onServiceConnected
 * stores the binder and registers this activity as its player and playlist listener. It then
 * either keeps the running series, when the binder's series id equals the dxid from the intent, or
 * stops it and installs a loader for the new series. Service callbacks update the play button,
 * seek bar, time text and episode grid, while grid scrolling asks the binder for the next or
 * previous playlist page. onStop either stops the service when nothing is playing, or shows a
 * notification and only unbinds so playback continues.
 */
package com.elnoren.video.player;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnoren.video.R;
import com.elnoren.video.database.SSVideoPlayListBean;
import com.elnoren.video.document.AudioActionModule;
import com.elnoren.video.document.AudioChannelInfo;
import com.elnoren.video.util.MyGestureListener;

import java.util.List;

public class AudioPlayerActivity2 extends Activity implements
		View.OnClickListener, AbsListView.OnScrollListener, ServiceConnection,
		MediaPlayerService.PlayerActionListener, MediaPlayerService.PlayListChangedListener {

	private ImageButton ibtnStart;
	/**
	 * audioTotalTime set to "00:00" marks an unknown length; setPlayTimeText does not update the
	 * time text until onMediaSize replaces it.
	 */
	private String audioCurrentTime, audioTotalTime;
	private TextView tvTime, tvTitle;
	private SeekBar seekBar;
	private ProgressBar pbWait;
	private RelativeLayout rlWaitNext, rlWaitPrevious;
	private List<SSVideoPlayListBean> dataList;
	private GridView gvContent;
	private AudioPlayerAdapter adapter;
	private String dxid;
	private AudioChannelInfo audioInfo;
	/**
	 * Set by the gesture listener's onTurnDown and consumed by onScroll, so a previous page loads
	 * only after that gesture while at the top.
	 */
	private boolean isTurnDown = false;
	/**
	 * First visible position and its child's top offset, saved when scrolling stops and used by
	 * onLoadPreviousPage to restore the position.
	 */
	private int index, top;
	private GestureDetector gestureDetector;
	private JsonAudioPlayListLoader jsonAudioLoader;
	/**
	 * Null until onServiceConnected; onStop sets it back to null only on the path where it stops
	 * the service.
	 */
	private MediaPlayerService.MediaPlayerBinder mBinder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_play);
		initView();
		// When the extra is missing, dxid stays null, so onServiceConnected never matches the
		// running series and the loader gets a null id.
		audioInfo = (AudioChannelInfo) getIntent().getSerializableExtra(
				"audioInfo");
		if (audioInfo != null) {
			tvTitle.setText(audioInfo.getName());
			dxid = audioInfo.getDxid();
			Log.i("wsg", "dxid = " + dxid);
		}
		ibtnStart.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
		resetViews();
		// The loader is built here but handed to the binder only when onServiceConnected switches
		// to a new series.
		jsonAudioLoader = new JsonAudioPlayListLoader(dxid);
		setGestureDetector();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent serviceIntent = new Intent(this,
				MediaPlayerService.class);
		startService(serviceIntent);
		// Flags are 0, so binding does not create the service itself; startService creates it and
		// keeps it alive after unbind.
		bindService(serviceIntent, this, 0);
	}

	@Override
	protected void onStop() {
		if(mBinder != null)
		{
			// Idle playback ends the service entirely; active playback keeps running behind a
			// notification.
			if(!mBinder.isPlaying())
			{
				stopPlayer();
				unbindService(this);
				Intent serviceIntent = new Intent(this, MediaPlayerService.class);
				stopService(serviceIntent);
				mBinder = null;
			} else {
				mBinder.showNotification();
				unbindService(this);
			}
		}
		else
		{
			unbindService(this);
		}
		super.onStop();
	}

	public void initGridView() {
		dataList = mBinder.getPlayList();
		adapter = new AudioPlayerAdapter(AudioPlayerActivity2.this,
				dataList);
		adapter.setBtnClickListener(new AudioPlayerAdapter.BtnClickListener() {
			// Returning true makes the adapter mark the tapped position as current and redraw.
			public boolean btnClick(int position) {
				resetViews();
				stopPlayer();
				mBinder.start(position);
				return true;
			}
		});
		gvContent.setAdapter(adapter);
		gvContent.setOnScrollListener(this);
	}

	private void setGestureDetector() {
		gestureDetector = new GestureDetector(this, new MyGestureListener(this) {
			public void onTurnDown() {
				isTurnDown = true;
			}
		});
		gvContent.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				// Returning false leaves the event to the grid, so scrolling and taps still work
				// while the detector only observes.
				return false;
			}
		});
	}

	private void initView() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		gvContent = (GridView) findViewById(R.id.gvContent);
		// A transparent selector leaves the adapter's background as the only highlight.
		gvContent.setSelector(new ColorDrawable(0));
		ibtnStart = (ImageButton) findViewById(R.id.ibtn_play);
		tvTime = (TextView) findViewById(R.id.tv_current_time);
		seekBar = (SeekBar) findViewById(R.id.seekbar_play);
		pbWait = (ProgressBar) findViewById(R.id.audio_pb_wait);
		rlWaitNext = (RelativeLayout) findViewById(R.id.rlWaitNext);
		rlWaitPrevious = (RelativeLayout) findViewById(R.id.rlWaitPrevious);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	/**
	 * Disables the controls and shows the spinner until onMediaSize enables them again.
	 */
	private void resetViews() {
		
		audioTotalTime = "00:00";
		tvTime.setText("00:00/00:00");
		seekBar.setProgress(0);
		seekBar.setEnabled(false);
		ibtnStart.setBackgroundResource(R.drawable.audio_start);
		ibtnStart.setEnabled(false);
		pbWait.setVisibility(View.VISIBLE);
		
	}

	/**
	 * Treats the input as milliseconds and does not wrap minutes: 125000 gives "02:05", 3725000
	 * gives "62:05".
	 */
	private String int2TimeStr(int intLen) {
		int min = intLen / 1000 / 60;
		int second = intLen / 1000 % 60;
		return String.format("%02d:%02d", min, second);
	}

	private void setPlayTimeText(int progress) {
		audioCurrentTime = int2TimeStr(progress);
		if (null != audioCurrentTime && null != audioTotalTime
				&& !audioTotalTime.equals("00:00")) {
			String time = audioCurrentTime + "/" + audioTotalTime;
			tvTime.setText(time);
		}
	}

	protected void onResume() {
		super.onResume();
		// Resumes playback on return unless the user paused it.
		if(null != mBinder && !mBinder.isPaused())
		{
			ibtnStart.setBackgroundResource(R.drawable.audio_pause);
			mBinder.play();
		}
	}

	private void stopPlayer() {
		mBinder.stop();
	}

	/**
	 * Marks seeking on touch start and seeks only on release. onProgressChanged also fires for
	 * setProgress calls from onProgress, so the time text follows both dragging and playback.
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		public void onStartTrackingTouch(SeekBar seekBar) {
			if(mBinder != null) mBinder.setSeeking();
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			if(mBinder != null)	mBinder.seekTo(seekBar.getProgress());
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			setPlayTimeText(progress);
			
		}
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ibtn_play) {
			if(mBinder.isPlaying())
			{
				ibtnStart.setBackgroundResource(R.drawable.audio_start);
				mBinder.pause();
			} else {
				ibtnStart.setBackgroundResource(R.drawable.audio_pause);
				mBinder.play();
			}
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			index = gvContent.getFirstVisiblePosition();
			View v = gvContent.getChildAt(0);
			top = (v == null) ? 0 : v.getTop();
			Log.i("wsg", "position = " + index + " , top== " + top);
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The bottom is reached when the last visible row is the last item, e.g. 30 items with
		// first 20 and 10 visible. isLoadingPlayList prevents duplicate requests, and rlWaitNext
		// stays visible until onLoadNextPage.
		if (totalItemCount > 0
				&& totalItemCount == firstVisibleItem + visibleItemCount)// 判断滚动到底部
		{
			//goto next page
			if(mBinder!= null && !mBinder.isLoadingPlayList() && mBinder.hasNextPage())
			{
				rlWaitNext.setVisibility(View.VISIBLE);
				if(mBinder != null) mBinder.loadPlayListNextPage();
			}
				
		}
		// Being at position 0 alone is not enough; isTurnDown must also be set, and it is cleared
		// as soon as a load starts.
		if (totalItemCount > 0 && firstVisibleItem == 0)// 判断滚动到顶部
		{
			if (mBinder!= null && !mBinder.isLoadingPlayList() && mBinder.hasPrePage() && isTurnDown) {
				isTurnDown = false;
				rlWaitPrevious.setVisibility(View.VISIBLE);
				if(mBinder != null) mBinder.loadPlayListPrePage();
			}
		}
	}

	public void onStarted(int episode) {}

	public void onPlayed() {
		ibtnStart.setBackgroundResource(R.drawable.audio_pause);
		pbWait.setVisibility(View.GONE);
	}

	public void onPaused() {
		ibtnStart.setBackgroundResource(R.drawable.audio_start);
	}

	public void onStoped() {
		resetViews();
	}

	public void onLoading() {
		pbWait.setVisibility(View.VISIBLE);
	}

	public void onProgress(int progress) {
		seekBar.setProgress(progress);
		setPlayTimeText(progress);
	}

	public void onCompleted() {
		resetViews();
	}

	public void onWindowChange(int width, int height) {}

	public void onNext() {
		adapter.setCurrentPlay(mBinder.getCurrentItem());
		adapter.notifyDataSetChanged();
		gvContent.smoothScrollToPosition(mBinder.getCurrentItem());
	}

	public void onPrevious() {}

	/**
	 * Setting the seek bar max to the total length lets onProgress values map directly onto it.
	 */
	public void onMediaSize(int totalLength) {
		seekBar.setMax(totalLength);
		String temp = int2TimeStr(totalLength);
		if (null != temp) {
			audioTotalTime = temp;
		}
		pbWait.setVisibility(View.GONE);
		ibtnStart.setBackgroundResource(R.drawable.audio_pause);
		ibtnStart.setEnabled(true);
		seekBar.setEnabled(true);
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		mBinder = (MediaPlayerService.MediaPlayerBinder) service;
		
		if(mBinder != null)
		{
			mBinder.setPlayerActionListener(this);
			mBinder.setPlayListChangedListener(this);
			mBinder.setSurfaceHolder(null);
			mBinder.setNotificationProvider(new AudioNotificationProvider());
			
			// For the same series, only a playing player needs the length and button restored.
			if(mBinder.getSeriesId() != null && dxid != null && mBinder.getSeriesId().equals(dxid))
			{
				if(mBinder.isPlaying())
				{
					onMediaSize(mBinder.getMediaTotalLength());
					ibtnStart.setBackgroundResource(R.drawable.audio_pause);
				} 

			} else {
				// A different series stops any old one, then installs this screen's loader and id
				// and resets the player.
				if(mBinder.getSeriesId() != null)
				{
					mBinder.stop();
				} 
				mBinder.setPlayListLoader(jsonAudioLoader);
				mBinder.setSeriesId(dxid);
				mBinder.resetPlayer();
				resetViews();
			}
			// Both branches build the grid from the binder's playlist and highlight and scroll to
			// its current item.
			initGridView();
			adapter.setCurrentPlay(mBinder.getCurrentItem());
			adapter.notifyDataSetChanged();
			gvContent.smoothScrollToPosition(mBinder.getCurrentItem());
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		if(mBinder != null)
		{
			mBinder.setPlayerActionListener(null);
			mBinder.setPlayListChangedListener(null);
		}
	}

	public void onPlayListDataChanged() {}

	public void onLoadPreviousPage() {
		rlWaitPrevious.setVisibility(View.GONE);
		adapter.setCurrentPlay(mBinder.getCurrentItem());
		adapter.notifyDataSetChanged();
		// Posted so the selection runs after the grid lays out the new data. For example, a saved
		// index of 3 with top -60 selects 55, and with top 0 selects 53.
		gvContent.post(new Runnable() {
			public void run() {
				if (top <= -50) {
					index = index + 2;
				}
				gvContent.setSelection(index + 50);
			}
		});
	}

    public void onLoadNextPage() {
    	rlWaitNext.setVisibility(View.GONE);
		adapter.setCurrentPlay(mBinder.getCurrentItem());
		adapter.notifyDataSetChanged();
		// Scrolls to the current item only when no further load is pending.
		if (!mBinder.isLoadingPlayList()) {
			gvContent.smoothScrollToPosition(mBinder.getCurrentItem());
		}
	}

	public void onPlayListOk() {}


	/**
	 * Builds the notification that the binder shows while playback runs without this screen.
	 */
	class AudioNotificationProvider implements MediaPlayerService.NotificationProvider
	{

		@SuppressWarnings("deprecation")
		public Notification createNotification(Context context) {
			String contentTitle = audioInfo.getName() + String.format(" 第%d集", (mBinder.getTitleEpisode(mBinder.getCurrentEpisode())));
			NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.audio_notify);
			remoteViews.setImageViewResource(R.id.ivNotifyIcon, getApplicationInfo().icon);
			remoteViews.setTextViewText(R.id.tvNotifyTitle, getApplicationInfo().loadLabel(getPackageManager()));
			remoteViews.setTextViewText(R.id.tvNotifyText, contentTitle);
			remoteViews.setImageViewResource(R.id.ivNotifyCtrl, R.drawable.video_view_pause);
			nBuilder.setContent(remoteViews);
			Intent intentPause = new Intent(AudioActionModule.PAUSE_ACTION);
			// The pause control sends a broadcast with AudioActionModule.PAUSE_ACTION. Request
			// codes 1 and 0 keep the pause and content PendingIntents distinct, and
			// FLAG_UPDATE_CURRENT refreshes their extras.
			PendingIntent operationPause = PendingIntent.getBroadcast(context, 1, intentPause, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.ivNotifyCtrl, operationPause);
			nBuilder.setSmallIcon(R.drawable.notify_audio);
			// Tapping the notification opens AudioPlayerActivity3 with the same audioInfo.
			Intent intent = new Intent(context, AudioPlayerActivity3.class);
			intent.putExtra("audioInfo", audioInfo);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			nBuilder.setContentIntent(contentIntent);
			Notification notification = nBuilder.build();
			// Assigning replaces every flag the builder set, leaving only FLAG_NO_CLEAR, so the
			// user cannot swipe the notification away.
			notification.flags = Notification.FLAG_NO_CLEAR;
			return notification;
		}

    }
	
}
