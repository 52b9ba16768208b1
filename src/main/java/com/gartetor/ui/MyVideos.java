/*
 * Video subscription screen built on MySubscriptionActivity. It supplies a video grid inside the
 * shared bookshelf layout, a MyVideosAdapter and a load call with argument 3. It also handles
 * navigation: opening the video player for a channel, or the video content center for adding one.
 */
package com.gartetor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.elnoren.bookshelf.GridView;
import com.elnoren.core.widget.GLViewSwitcher;
import com.elnoren.video.document.VideoSeriesInfo;
import com.elnoren.video.player.SsvideoPlayerActivity;
import com.gartetor.document.RssCataInfo;
import com.gartetor.document.RssChannelInfo;
import com.gartetor.logic.SubscribedChannelsLoadTask;
import com.gartetor.ui.contentcenter.ContentCenterVideoActivity;
import com.gartetor.util.StatWrapper;
import com.superlib.R;

public class MyVideos extends MySubscriptionActivity {

	@Override
	protected void injectViews() {
		// The base call runs first, so tvTitle and the buttons are already bound when the title is
		// set.
		super.injectViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		// The grid lives in a separately inflated layout and is found on gridViewContainer, which
		// onCreate then shows through viewSwitcher.
		gridViewContainer = inflater.inflate(R.layout.my_video_grid, null);
		gvSubscriptions = (GridView) gridViewContainer.findViewById(R.id.gvVideo);
		viewSwitcher = (GLViewSwitcher) findViewById(R.id.bookSwitcher);
		
		tvTitle.setText(R.string.my_video);
	}
	
	public void initAdapter(){
		// The adapter receives the activity's own channelList, so load results appear in the grid
		// directly.
		adapter = new MyVideosAdapter(this, channelList);
	}
	
	@Override
	protected void loadData() {
		if (task != null && !task.isFinished() && !task.isCancelled()) {
			task.cancel(true);
		}
		task = new SubscribedChannelsLoadTask(this);
		task.setAsyncTaskListener(new SubscriptionAsyncTaskListener());
		task.setCollectionsDao(collectionsDao);
		// Same steps as the base loadData; only the string argument differs, 3 here against 2
		// there.
		task.execute(new String[]{ String.valueOf(3) });
	}
	
	public void gotoDetailPage(RssChannelInfo channelInfo) {
		// The player gets a series built from the channel's uuid and name, plus extras marking it
		// as opened from a subscription with resource type 3.
		VideoSeriesInfo seriesInfo = new VideoSeriesInfo();
		seriesInfo.setSerid(channelInfo.getUuid());
		seriesInfo.setTitle(channelInfo.getChannel());
		Intent intent = new Intent(this, SsvideoPlayerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("SeriesInfo", seriesInfo);
		bundle.putInt("videoType", 1);
		bundle.putString("from", "subscription");
		bundle.putInt("resourceType", 3);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);  
	}
	
	public void gotoAddSubscriptionPage() {
		Intent intent = new Intent(this, ContentCenterVideoActivity.class);
		RssCataInfo cata = new RssCataInfo();
		cata.setCataName("视频");
		// Resource type 3 matches the value used for loading and for the player's resourceType
		// extra.
		cata.setResourceType(3);
		cata.setCataId("-3");
		intent.putExtra("cata", cata);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
		StatWrapper.onUseSubscribe(this);
	}
}
