/*
 * Lists the user's subscribed newspaper channels in a grid, using MySubscriptionActivity's layout,
 * task and adapter fields. loadData fetches channels with a type argument of 2, the same resource
 * type gotoAddSubscriptionPage sets on the catalogue it opens, and tapping a channel opens its
 * contents.
 */
package com.gartetor.ui;

import android.content.Intent;
import android.view.LayoutInflater;

import com.elnoren.bookshelf.GridView;
import com.elnoren.core.widget.GLViewSwitcher;
import com.gartetor.document.RssCataInfo;
import com.gartetor.document.RssChannelInfo;
import com.gartetor.logic.SubscribedChannelsLoadTask;
import com.gartetor.ui.contentcenter.ContentCenterNPTabActivity;
import com.gartetor.ui.rss.RssChannelContentActivity;
import com.gartetor.util.StatWrapper;
import com.superlib.R;

public class MyNewspapers extends MySubscriptionActivity {
	
	@Override
	protected void injectViews() {
		super.injectViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		gridViewContainer = inflater.inflate(R.layout.my_newspaper_grid, null);
		gvSubscriptions = (GridView) gridViewContainer.findViewById(R.id.gvNewspaper);		
		viewSwitcher = (GLViewSwitcher)findViewById(R.id.bookSwitcher);
		tvTitle.setText(R.string.my_newspaper);
	}

	@Override
	public void initAdapter() {
		adapter = new MyNewspapersAdapter(this, channelList);
	}	

	@Override
	protected void loadData() {
		// A still-running load is cancelled before a new task starts, so only the latest task
		// feeds the list through SubscriptionAsyncTaskListener.
		if (task != null && !task.isFinished() && !task.isCancelled()) {
			task.cancel(true);
		}
		task = new SubscribedChannelsLoadTask(this);
		task.setAsyncTaskListener(new SubscriptionAsyncTaskListener());
		task.setCollectionsDao(collectionsDao);
		task.execute(new String[]{String.valueOf(2)});
	}

	@Override
	public void gotoDetailPage(RssChannelInfo channelInfo) {
		Intent intent = new Intent(this, RssChannelContentActivity.class);
		intent.putExtra("channelInfo", channelInfo);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
		StatWrapper.onUseSubscribe(this);//统计
	}

	@Override
	public void gotoAddSubscriptionPage() {
		Intent intent = new Intent(this, ContentCenterNPTabActivity.class);
		RssCataInfo cata = new RssCataInfo();
		cata.setCataName("报纸");
		cata.setResourceType(2);
		// The catalogue id is the negated resource type, as MyAudios does with type 4 and id "-4".
		cata.setCataId("-2");
		intent.putExtra("cata", cata);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
	}
}
