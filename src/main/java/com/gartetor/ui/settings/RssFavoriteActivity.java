/*
 * Shows the user's favorites in a list that FavoriteLoadTask reads from SqliteFavoriteDao for page
 * nowPage. Items arrive one at a time through onUpdateProgress into tempChannelItems, where a
 * cover image is downloaded if none is stored locally; when the task ends the buffer is moved into
 * the adapter. Tapping an item opens RssChannelContentReadActivity in favorite mode. onResume
 * reloads when the favorite version in RssSharedData has changed, and the done button or back key
 * closes the screen with a slide-down animation.
 */
package com.gartetor.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoren.core.DefaultActivity;
import com.gartetor.dao.RssSharedData;
import com.gartetor.dao.SqliteFavoriteDao;
import com.gartetor.document.RssChannelItemInfo;
import com.gartetor.document.RssPageInfo;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.logic.FavoriteLoadTask;
import com.gartetor.logic.SimpleFileDownloadTask;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.task.AsyncTaskListenerImpl;
import com.gartetor.ui.rss.RssChannelContentAdapter;
import com.gartetor.ui.rss.RssChannelContentReadActivity;
import com.gartetor.util.MyGestureListener;
import com.gartetor.util.ToastManager;
import com.gartetor.widget.GestureRelativeLayout;
import com.superlib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RssFavoriteActivity extends DefaultActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	private View activityTitle;
	private View vContentWait;
	private ListView lvChannels;
	private SqliteFavoriteDao favoriteDao;
	private RssChannelContentAdapter adapter;
	private List<RssChannelItemInfo> channelItemList;
	
	private FavoriteLoadTask task;
	private View btnBack;
	
	/**
	 * Favorite version seen at the last load; onResume reloads when it differs.
	 */
	private long rssFavoriteVersion = 0;
	
	private int nowPage = 1;
	private RelativeLayout rlWaitMore;
	private GestureRelativeLayout myRllayout;
	private GestureDetector gestureDetector;
	private Button btnMore;
	private TextView tvTitle;
	
	/**
	 * True from onPreExecute until onPostExecute finishes.
	 */
	protected boolean loadingMore;
	/**
	 * Buffer for items delivered during a load; rebuilt in onPreExecute and emptied after
	 * flushing.
	 */
	protected ArrayList<RssChannelItemInfo> tempChannelItems;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_channel_content);
		injectViews();
		channelItemList = new ArrayList<RssChannelItemInfo>();
		adapter = new RssChannelContentAdapter(this, channelItemList);

		String username = SaveLoginInfo.getUsername(this);
		// Favorites are kept per username.
		favoriteDao = SqliteFavoriteDao.getInstance(getApplicationContext(), username);
		lvChannels.setAdapter(adapter);
		lvChannels.setOnItemClickListener(this);
		lvChannels.setOnScrollListener(this);
		tvTitle.setText(R.string.my_favorites);
		
		// Must follow the favoriteDao assignment, since initTask hands the dao to the task.
		initTask();
		rssFavoriteVersion = RssSharedData.getFavoriteVersion(this);
		
		btnBack.setOnClickListener(this);
		
		// The fling-down override only delegates to the base listener.
		gestureDetector = new GestureDetector(this, new MyGestureListener(this){
			@Override
			public boolean onFling2Down() {
				return super.onFling2Down();
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A touch the gesture detector reports as handled is not passed on to the views.
		return gestureDetector.onTouchEvent(ev) ? true : super.dispatchTouchEvent(ev);
	}

	private void setFinish() {
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
	}
	
	private void initTask() {
		// A new task object is built for each load, here and on each reload from onResume.
		task = new FavoriteLoadTask(this);
		task.setFavoriteDao(favoriteDao);
		task.setAsyncTaskListener(new AsyncTaskListenerImpl() {
			@Override
			public void onPreExecute() {
				loadingMore = true;
				// Clears the shown list before the load starts filling the buffer.
				adapter.clear();
				tempChannelItems = new ArrayList<RssChannelItemInfo>();
			}
			
			@Override
			public void onPostExecute(Object obj) {
				// The buffer is flushed before the page info is checked.
				favoriteOnPostExecute();
				
				RssPageInfo pageInfo = (RssPageInfo) obj;
				if(channelItemList.size() <= 0 || pageInfo.getTotalPage() <= nowPage){
					// The no-favorites toast appears only when the list is still empty and the
					// page reports a count of zero.
					if(channelItemList.size() <= 0 && pageInfo.getCount() <= 0){
						ToastManager.showTextToast(RssFavoriteActivity.this, R.string.message_no_favorite);
					}
				}
				vContentWait.setVisibility(View.GONE);
				loadingMore = false;
			}
			
			@Override
			public void onUpdateProgress(Object obj) {
				favoriteOnUpdateProgress(obj);
				vContentWait.setVisibility(View.GONE);
			}
		});
		task.setPageNo(nowPage);
		task.execute();
	}

	private void favoriteOnUpdateProgress(Object obj) {
		RssChannelItemInfo channelItemInfo = (RssChannelItemInfo) obj;
		tempChannelItems.add(channelItemInfo);
		//下载图片并本地保存
		if (channelItemInfo.getResourceType() != 11) {
			String url = channelItemInfo.getIphCover();
			String filePath = PathUtil.getLocalCoverPath(channelItemInfo.getId());
			// cover is null when no local path exists; the next line tests filePath before
			// cover.exists, so a null cover is never used.
			File cover = filePath != null ? new File(filePath) : null;
		    // Only URLs starting with http are fetched, and only when the cover file is not yet on
		    // disk.
		    if (url != null && filePath != null && url.startsWith("http") && !cover.exists()) {
		    	SimpleFileDownloadTask downloadTask = new SimpleFileDownloadTask();
		    	downloadTask.execute(url, filePath);
			}
		}		
	}

	@Override
	public void onBackPressed() {
		setFinish();
	}

	private void injectViews() {
		activityTitle = findViewById(R.id.activityTitle);
		activityTitle.setVisibility(View.VISIBLE);
		lvChannels = (ListView) findViewById(R.id.lvRssChannelContent);
		vContentWait = findViewById(R.id.pbRssChannelContentWait);
		myRllayout = (GestureRelativeLayout) findViewById(R.id.mrlContainer);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		btnBack = findViewById(R.id.btnDone);
		
		lvChannels.setHeaderDividersEnabled(false);
		lvChannels.setFooterDividersEnabled(false);
		
		lvChannels.setOnScrollListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int headerViewCount = lvChannels.getHeaderViewsCount();
		// Subtracts header rows from the list position. Example: with one header, position 3 gives
		// itemIndex 2.
		int itemIndex = position - headerViewCount;
		if (itemIndex >= 0 && itemIndex < channelItemList.size()) {
			RssChannelItemInfo itemInfo = channelItemList.get(itemIndex);
			if (itemInfo != null) {
				Intent intent = new Intent(this, RssChannelContentReadActivity.class);
				// The reader gets a 1-based position, so itemIndex 2 is passed as 3.
				intent.putExtra("position", itemIndex + 1);
				intent.putExtra("id", itemInfo.getId());
				intent.putExtra("favorite", true);
				startActivity(intent);
				this.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.btnDone:
			setFinish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		long tempVersion = RssSharedData.getFavoriteVersion(this);
		if(tempVersion != rssFavoriteVersion){
			rssFavoriteVersion = tempVersion;
			// A changed version means favorites changed elsewhere, so the list is loaded again.
			initTask();
		}
	}
	
	private void favoriteOnPostExecute(){
		for(RssChannelItemInfo channelItem : tempChannelItems){
			// Items are added one by one, then the list is redrawn once.
			adapter.add(channelItem);
		}
		adapter.notifyDataSetChanged();
		tempChannelItems.clear();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Footer dividers are shown only while the list has items.
		if(totalItemCount==0){
			lvChannels.setFooterDividersEnabled(false);
		}else{
			lvChannels.setFooterDividersEnabled(true);
		}
	}
}
