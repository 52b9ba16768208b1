/*
 * Base screen for a grid of subscribed channels. Subclasses supply the views, the adapter, the
 * load argument and the two navigation targets. onCreate wires the adapter to channelList, reads
 * the stored subscription version, starts an asynchronous load and binds to RssCloudService. The
 * load task hands back each collection through SubscriptionAsyncTaskListener, which converts it,
 * refreshes its cover when needed and appends it to the shared list; a final null is appended as
 * the add tile. onDestroy writes the current list order back to the database, and a finished cloud
 * update triggers a reload.
 */
package com.gartetor.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elnoren.bookshelf.GridView;
import com.elnoren.core.util.StringUtil;
import com.elnoren.core.widget.GLViewSwitcher;
import com.gartetor.dao.RssSharedData;
import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.document.ClassBridge;
import com.gartetor.document.RssChannelInfo;
import com.gartetor.document.RssCollectionsInfo;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.logic.ChannelNewCoverLoadTask;
import com.gartetor.logic.RssCloudService;
import com.gartetor.logic.SubscribedChannelsLoadTask;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.AsyncTaskListenerImpl;
import com.gartetor.util.L;
import com.gartetor.util.StatWrapper;
import com.superlib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class MySubscriptionActivity extends RightFlingFinishActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, MySubscriptionBaseAdapter.OnItemClickListener, ServiceConnection {
	
	private final static String TAG = MySubscriptionActivity.class.getSimpleName();
	protected GLViewSwitcher viewSwitcher;
	protected GridView gvSubscriptions;
	protected MySubscriptionBaseAdapter adapter;
	protected List<RssChannelInfo> channelList;
	protected SubscribedChannelsLoadTask task;
	protected SqliteCollectionsDao collectionsDao;
	/**
	 * Version code read at creation. onResume compares it with the stored value and reloads
	 * whenever the two differ.
	 */
	protected long subscriptionVersion = 0;
	/**
	 * Position of the channel last opened. 0 means there is nothing to move, since position 0 is
	 * already first.
	 */
	protected int lastReadPos = 0;
	protected View gridViewContainer;
	protected ToggleButton tbtnEdit;
	protected Button btnAdd;
	protected Button btnDel;
	protected TextView tvTitle;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. A local cover at least this old is downloaded again.
	 */
	protected final static long DAY_MILL = 24 * 60 * 60 * 1000;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookshelf);
		injectViews();
		// The list must exist before initAdapter, because the adapter keeps this same list object
		// rather than a copy.
		channelList = new ArrayList<RssChannelInfo>();
		initAdapter();
		gvSubscriptions.setAdapter(adapter);
		adapter.setOnItemClickListener(this);
		// A subclass's injectViews must have set viewSwitcher and gridViewContainer before this
		// point.
		viewSwitcher.showPrevious(gridViewContainer);
		collectionsDao = SqliteCollectionsDao.getInstance(getApplicationContext());
		subscriptionVersion = RssSharedData.getSubscriptionVersionCode(this);
		loadData();
		// Flags 0 omits BIND_AUTO_CREATE, so onServiceConnected only arrives if the service is
		// started elsewhere.
		bindService(new Intent(this, RssCloudService.class), this, 0);
	};
		
	protected void injectViews() {
		
		tbtnEdit = (ToggleButton) findViewById(R.id.editBtn);
		btnAdd = (Button) findViewById(R.id.btnAdd);
		btnDel = (Button) findViewById(R.id.btnDel);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		btnAdd.setOnClickListener(this);
		btnDel.setOnClickListener(this);
		tbtnEdit.setOnCheckedChangeListener(this);
	}
	
	public abstract void initAdapter();
	
	protected void loadData() {
		// A running load is cancelled first, since every load clears and refills the shared
		// channelList through its listener.
		if (task != null && !task.isFinished() && !task.isCancelled()) {
			task.cancel(true);
		}
		task = new SubscribedChannelsLoadTask(this);
		task.setAsyncTaskListener(new SubscriptionAsyncTaskListener());
		task.setCollectionsDao(collectionsDao);
		// The task takes its argument as a string array. MyVideos repeats this method with 3 in
		// place of 2.
		task.execute(new String[]{ String.valueOf(2) });
	}
	
	class SubscriptionAsyncTaskListener implements AsyncTaskListener {

		@Override
		public void onPreExecute() {
			// Clearing at the start of each load keeps a reload from duplicating the existing
			// entries.
			channelList.clear();
		}

		@Override
		public void onUpdateProgress(Object obj) {
			RssCollectionsInfo collection = (RssCollectionsInfo) obj;
			// The converted channel gets a cover refresh before it is added, and the grid is
			// redrawn after each item arrives.
			RssChannelInfo channelInfo = ClassBridge.RssCollectionsInfo2RssChannelInfo(collection);
			downloadCollectionCover(collection, channelInfo);
			channelList.add(channelInfo);
			adapter.notifyDataSetChanged();
			gvSubscriptions.requestLayout();
		}

		@Override
		public void onPostExecute(Object result) {
			// This null becomes the add tile. onItemClick opens the add page for it, and getCount
			// hides it in edit mode only when it is the last entry.
			channelList.add(null);
			adapter.notifyDataSetChanged();
			gvSubscriptions.requestLayout();
		}
	}
	
	public void downloadCollectionCover(RssCollectionsInfo collection, RssChannelInfo channelInfo) {
		if (channelInfo == null)
			return;
		String siteId = channelInfo.getUuid();
		String coverUrl = null;
		if (!StringUtil.isEmpty(channelInfo.getImgUrl())) {
			coverUrl = channelInfo.getImgUrl();
		} 
		// Channels whose uuid starts with the fixed_site_id_header string skip cover handling
		// entirely.
		if (!siteId.startsWith(getString(R.string.fixed_site_id_header))) {
			if (collection != null && !RssSharedData.isSiteCoversMoveToNewFolder(this)) {
				// 备份旧封面到文件夹中
				SubscribedChannelsLoadTask.backUpSiteCover(collection);
			}
			//get cover file path in new folder
			String siteCoverPath = PathUtil.getLocalSiteCoverPath(siteId);
			File coverFile = new File(siteCoverPath);
			//新文件夹中该站点封面不存在或超过1天，直接从网络下载
			if (!coverFile.exists() || (System.currentTimeMillis() - coverFile.lastModified()) >= DAY_MILL) {
				ChannelNewCoverLoadTask task = new ChannelNewCoverLoadTask();
				task.setAsyncTaskListener(new AsyncTaskListenerImpl() {
					@Override
					public void onPostExecute(Object result) {
						// Once the download ends, the grid is redrawn so getView can load the
						// cover from disk.
						adapter.notifyDataSetChanged();
						gvSubscriptions.requestLayout();
					}
				});
				// The task always receives three strings; the URL is passed as empty when the
				// channel has none.
				if (coverUrl != null && !coverUrl.equals("")) {
					task.execute(siteId, siteCoverPath, coverUrl);
				} else {
					task.execute(siteId, siteCoverPath, "");
				}
			}
		}
	}
	
	public abstract void gotoAddSubscriptionPage();

	public abstract void gotoDetailPage(RssChannelInfo channelInfo);
	
	public void onItemClick(int position) {
		// Positions past the end of the list are ignored.
		if (channelList.size() > position) {
			RssChannelInfo channelInfo = channelList.get(position);
			if (channelInfo == null) {
				gotoAddSubscriptionPage();
			} else {
				gotoDetailPage(channelInfo);
				// Only real channels are remembered, never the add tile.
				lastReadPos = position;
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		viewSwitcher.onPause();
	}
	
	@Override
	protected void onResume() {
		long version = RssSharedData.getSubscriptionVersionCode(this);
		if (version != subscriptionVersion) {
			loadData();
			subscriptionVersion = version;
		}
		
		// Example: opening the channel at position 3 and coming back moves it to position 0 and
		// shifts the old positions 0–2 down by one. Recently read channels therefore gather at the
		// front.
		if (lastReadPos != 0 && channelList.size() > lastReadPos) {
			RssChannelInfo channelInfo = channelList.remove(lastReadPos);
			channelList.add(0, channelInfo);
			adapter.notifyDataSetChanged();
		}
		lastReadPos = 0;
		super.onResume();
		viewSwitcher.onResume();
	}
	
	@Override
	protected void onDestroy() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
		// Saves the final order, including any move to the front done in onResume, before the
		// service is unbound.
		updateChannelOrder();
		removeRssCloudListener();
		unbindService(this);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back first leaves edit mode. Unchecking the toggle reaches setEditMode through
		// onCheckedChanged.
		if (adapter.isEditMode()) {
			tbtnEdit.setChecked(false);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * 保存当前频道顺序
	 */
	private void updateChannelOrder() {
		List<String> siteIdList = new ArrayList<String>();
		for (RssChannelInfo channelInfo : channelList) {
			// The null add tile is skipped, so only real channel ids are stored.
			if (channelInfo != null) {
				siteIdList.add(channelInfo.getUuid());
			}
		}
		int schoolId = SaveLoginInfo.getSchoolId(this);
		String username = SaveLoginInfo.getUsername(this);
		if (collectionsDao != null) {
			// The order is saved per school id and username.
			collectionsDao.updateOrder(siteIdList, schoolId, username);
		}
	}


	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.btnAdd:
			gotoAddSubscriptionPage();
			break;
		case R.id.btnDel:
			deleteAllSelected();
			break;
		}
	}
	
	public void deleteAllSelected(){
		int schoolId = SaveLoginInfo.getSchoolId(this);
		String owner = SaveLoginInfo.getUsername(this);
		// This is the adapter's own set, so clearing it below also clears the adapter's selection.
		Set<RssChannelInfo> selectedChannels = adapter.getSelectedChannels();
		for (RssChannelInfo ci : selectedChannels) {
			channelList.remove(ci);
			// Each channel is removed from the local database, from the cloud service when it is
			// bound, and from the cover folder.
			collectionsDao.delete(ci.getUuid(), schoolId, owner);
			if (rssCloudBinder != null) {
				rssCloudBinder.deleteSubscription(ci.getUuid(), ci.getResourceType());
			}
			
			//删除封面
			String coverPath = PathUtil.getLocalSiteCoverPath(ci.getUuid());
			File f = new File(coverPath);
			if (f.exists()) {
				f.delete();
			}
		}
		selectedChannels.clear();
		// Edit mode stays on after deleting; only the selection is emptied.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int buttonId = buttonView.getId();
		switch (buttonId) {
		case R.id.editBtn:
			setEditMode(isChecked);
			break;
		}
	}
	
	private void setEditMode(boolean editMode) {
		adapter.setEditMode(editMode);
		if (editMode) {
			btnAdd.setVisibility(View.GONE);
			btnDel.setVisibility(View.VISIBLE);
			StatWrapper.onEditSubscribe(this);
		} else {
			btnAdd.setVisibility(View.VISIBLE);
			btnDel.setVisibility(View.GONE);
		}
	}
	
	protected RssCloudService.RssCloudBinder rssCloudBinder;
	protected RssCloudService.RssCloudListener rssCloudListener;

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		rssCloudBinder = (RssCloudService.RssCloudBinder) binder;
		if (rssCloudBinder != null) {
			// The listener is created only when the binder cast succeeds.
			rssCloudListener = new RssCloudService.RssCloudListener() {
				
				@Override
				public void onUpdateSubscriptonConflict() {
					rssCloudBinder.updateSubscriptionConfict(false);
				}
				
				@Override
				public void onUpdateDone() {
					// A finished cloud update reloads the grid from the database.
					loadData();
				}
			};
			rssCloudBinder.addRssCloudListener(rssCloudListener);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		L.i(TAG, "onServiceDisconnected");
		removeRssCloudListener();
	}
	
	private void removeRssCloudListener() {
		// Both fields are set to null after removal, so a second call, such as from onDestroy
		// after a disconnect, does nothing.
		if (rssCloudBinder != null && rssCloudListener != null) {
			rssCloudBinder.removeRssClouListener(rssCloudListener);
			rssCloudBinder = null;
			rssCloudListener = null;
		}
	}
}
