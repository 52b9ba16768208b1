/*
 * Lists a category's video or audio channels a page at a time. The first page loads on creation,
 * and each further page loads when the list is scrolled to its last row, until the server's page
 * count is reached. Channels arrive one by one from the load task and are appended to the
 * adapter's list. Adding a subscription goes through the RssCloudService binder, which is present
 * only while the service connection is up.
 */
package com.gartetor.ui.contentcenter;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartetor.WebInterfaces;
import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.document.RssCataInfo;
import com.gartetor.document.RssChannelInfo;
import com.gartetor.document.RssPageInfo;
import com.gartetor.logic.ContentCenterVideoChannelLoadTask;
import com.gartetor.logic.RssCloudService;
import com.gartetor.task.AsyncTaskListenerImpl;
import com.gartetor.ui.RightFlingFinishActivity;
import com.superlib.R;

import java.util.ArrayList;

/**
 * The video (cata -3) or audio book (cata -4) channels, page by page, each with its subscribed
 * state and an add button.
 */
public class ContentCenterVideoActivity extends RightFlingFinishActivity implements NPChannelAdapter.SubscriptionListener,
		ServiceConnection, AbsListView.OnScrollListener {

	private RssCataInfo cata;
	private ArrayList<RssChannelInfo> channelList = new ArrayList<RssChannelInfo>();
	private NPChannelAdapter adapter;
	private ContentCenterVideoChannelLoadTask task;
	/**
	 * curPage counts pages already loaded; totalPage starts at 1 so the first load runs before the
	 * server has reported a count.
	 */
	private int curPage = 0;
	private int totalPage = 1;
	private RssCloudService.RssCloudBinder rssCloudBinder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.titled_list);
		cata = (RssCataInfo) getIntent().getSerializableExtra("cata");
		((TextView) findViewById(R.id.tvTitle)).setText(cata.getCataName());
		findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new NPChannelAdapter(this, channelList);
		adapter.setCollectionsDao(SqliteCollectionsDao.getInstance(getApplicationContext()));
		adapter.setSubscriptionListener(this);
		ListView lvContent = (ListView) findViewById(R.id.lvContent);
		lvContent.setAdapter(adapter);
		lvContent.setOnScrollListener(this);
		loadNextPage();
		// Flag 0 does not create the service, so the binder arrives only while RssCloudService is
		// running for some other reason.
		bindService(new Intent(this, RssCloudService.class), this, 0);
	}

	private void loadNextPage() {
		// Returns early while a load is still running or once every page is in, e.g. curPage 3
		// with totalPage 3.
		if ((task != null && !task.isFinished()) || curPage >= totalPage) {
			return;
		}
		task = new ContentCenterVideoChannelLoadTask(this);
		task.setCollectionsDao(SqliteCollectionsDao.getInstance(getApplicationContext()));
		task.setAsyncTaskListener(new AsyncTaskListenerImpl() {
			@Override
			public void onUpdateProgress(Object obj) {
				RssChannelInfo channelInfo = (RssChannelInfo) obj;
				// Each channel takes the category's resource type before it is listed.
				channelInfo.setResourceType(cata.getResourceType());
				channelList.add(channelInfo);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onPostExecute(Object pageInfo) {
				// A null page info leaves curPage as it was, so the next scroll to the end asks
				// for the same page again. Example: once page 1 reports 3 pages, curPage 1 and
				// totalPage 3 let two more pages load.
				if (pageInfo != null) {
					curPage++;
					totalPage = ((RssPageInfo) pageInfo).getTotalPage();
				}
			}
		});
		// Resource type 4 uses the audio list URL and any other type the video URL; page numbers
		// start at 1, so curPage 0 asks for page 1.
		String url = cata.getResourceType() == 4 ? WebInterfaces.AUDIO_LIST_URL : WebInterfaces.RESOURCE_VIDEO_CONTENT_URL;
		task.execute(String.format(url, "", curPage + 1));
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// An empty list never starts a load here; the first page comes from onCreate.
		if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
			loadNextPage();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onAddSubscription(RssChannelInfo channelInfo) {
		// Before the service connects, tapping add does nothing.
		if (rssCloudBinder != null) {
			rssCloudBinder.addSubscription(cata.getCataId(), channelInfo.getUuid(), channelInfo.getChannel(), channelInfo.getResourceType());
		}
	}

	@Override
	public void onDelSubscription(RssChannelInfo channelInfo) {
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		rssCloudBinder = (RssCloudService.RssCloudBinder) service;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		rssCloudBinder = null;
	}

	@Override
	protected void onDestroy() {
		if (task != null) {
			// Cancels a page load still in progress before the screen goes away.
			task.cancel(true);
		}
		unbindService(this);
		super.onDestroy();
	}
}
