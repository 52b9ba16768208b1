/*
 * Shows one paged list of channels, loaded from a URL format passed in the launching intent's
 * "bundle" extra, and finishes with that bundle's groupPosition as the result. The activity adds
 * the list fragment once and forces its title bar on; the back key or a rightward fling ends it.
 * The fragment collects pages in channelList, fetches each page through NPHotRecommendAsyncTask,
 * and asks for the next page when the last row scrolls into view, with loadingMore keeping two
 * loads from overlapping. It binds to RssCloudService to pass on subscription adds and deletes,
 * and marks a channel as added when its detail screen reports so.
 */
package com.gartetor.ui.contentcenter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SearchViewCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoren.core.DefaultFragmentActivity;
import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.document.RssChannelInfo;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.logic.NPHotRecommendAsyncTask;
import com.gartetor.logic.RssCloudService;
import com.gartetor.task.AsyncTaskListenerImpl;
import com.gartetor.ui.rss.RssChannelContentActivity;
import com.gartetor.util.MyGestureListener;
import com.gartetor.util.NetUtil;
import com.gartetor.util.StatWrapper;
import com.gartetor.util.ToastManager;
import com.superlib.R;

import java.io.File;
import java.util.ArrayList;

public class NPCommonListFragmentActivity extends DefaultFragmentActivity {

	/**
	 * Consulted before normal dispatch of every touch, so a rightward fling anywhere in the window
	 * closes the screen, even over the list.
	 */
	private GestureDetector gestureDetector;
	/**
	 * Argument key the fragment's onCreateView reads to decide whether to show its own title bar.
	 */
	public static final String titleBarkey = "isTitleBarShow";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();

		// Adds only when nothing occupies the content container, so a recreated activity keeps the
		// fragment the framework restored instead of stacking a second one.
		if ( null == fm.findFragmentById( android.R.id.content ) ) {
		    NPCommonListFragment npListFrag = new NPCommonListFragment();
		    // The intent must carry a "bundle" extra; it becomes the fragment's arguments, so
		    // flags the fragment later writes into it, such as the footer-removed flag, stay with
		    // the fragment.
		    Bundle extras = getIntent().getBundleExtra("bundle");
		    extras.putBoolean(titleBarkey, true);
		    npListFrag.setArguments( extras );
			fm.beginTransaction().add( android.R.id.content, npListFrag ).commit();
		}

		setGestureDetector();
	}

	private void setGestureDetector()
	{
		gestureDetector = new GestureDetector(this,new MyGestureListener(this) {
			@Override
			public void onFling2RightDetected() {
				finishWithGroupPositionKey();
			}
		});
	}

	@Override
	public void onBackPressed() {
		finishWithGroupPositionKey();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
		// A gesture the detector consumes stops here and never reaches the list.
		if(gestureDetector.onTouchEvent(event)) return true;
		return super.dispatchTouchEvent(event);
	}


	@Override protected void onDestroy() {
		super.onDestroy();
	}

	private void finishWithGroupPositionKey(){
		Intent intent = new Intent();
		Bundle extras = getIntent().getBundleExtra("bundle");
		// Bundle.getInt yields 0 when the key is absent, so the caller then receives group 0.
		int groupPosition = extras.getInt("groupPosition");
		intent.putExtra("groupPosition", groupPosition);
		setResult(Activity.RESULT_OK, intent);
		finish();
		// Called after finish so the exit animation slides right, matching the fling direction.
		overridePendingTransition( R.anim.scale_in_left, R.anim.slide_out_right );
	}


    public static class NPCommonListFragment extends ListFragment implements NPChannelAdapter.SubscriptionListener,
    	ServiceConnection, AbsListView.OnScrollListener
        {


    	/**
    	 * These match the ids the support ListFragment looks up, which is why onCreateView renames
    	 * the layout's views to them; setListShown and setEmptyText depend on it.
    	 */
    	static final int INTERNAL_EMPTY_ID = 0x00ff0001;
    	static final int INTERNAL_PROGRESS_CONTAINER_ID = 0x00ff0002;
    	static final int INTERNAL_LIST_CONTAINER_ID = 0x00ff0003;

        private static final int NP_LOADER_ID = 0;

    	// This is the Adapter being used to display the list's data
    	NPChannelAdapter mAdapter;
        /**
         * Page size: a response of exactly this many entries allows another page, and a shorter
         * one ends paging.
         */
        protected int numPerPage = 24;
        String mCurFilter;
        /**
         * 1-based page index; loadData clamps it to at least 1 and onScroll raises it before each
         * further load.
         */
        int curPage;
        ArrayList<RssChannelInfo> channelList;
        private static final int CHANNEL_REQUEST_CODE = 0;
	protected static final int COVER_DOWNLOAD_FINISHED = 30;
	private static final String TAG = NPCommonListFragment.class.getSimpleName();
        private SqliteCollectionsDao collectionsDao;
        private RssCloudService.RssCloudBinder rssCloudBinder;
        SearchViewCompat.OnQueryTextListenerCompat mOnQueryTextListenerCompat;
		/**
		 * Starts true, so no scroll can trigger a load before the first page arrives and a full
		 * page sets it false.
		 */
		boolean loadingMore = true;
		View loadingMoreFootView;
		protected static final String isFooterViewRemovedKey = "footerViewRemoved";
        /**
         * Given to the load task, which can post COVER_DOWNLOAD_FINISHED; the adapter then redraws
         * its rows.
         */
        private Handler loadHandler = new Handler(){
		        @Override
				public void handleMessage(Message msg)
				{
					switch(msg.what)
					{
					case COVER_DOWNLOAD_FINISHED:
						mAdapter.notifyDataSetChanged();
                        break;
					}

				}

		      };


        @Override
        public void onActivityCreated( Bundle savedInstanceState ) {
        	super.onActivityCreated(savedInstanceState);

            setEmptyText(getActivity().getString(R.string.no_data));

    		setHasOptionsMenu( true );

			// Empties entries kept from an earlier run so the new load does not append onto them.
			if(channelList == null){

				channelList = new ArrayList<RssChannelInfo>();
			}
			else {
				channelList.clear();
			}


			// The adapter and DAO are made once per fragment instance, and the adapter is handed
			// channelList itself.
			if (mAdapter == null) {


				mAdapter = new NPChannelAdapter(getActivity(), channelList);

				collectionsDao = SqliteCollectionsDao.getInstance(getActivity().getApplicationContext());

				mAdapter.setCollectionsDao(collectionsDao);
				mAdapter.setBitmapScaled(2);
				mAdapter.setSubscriptionListener(this);
				setListAdapter(mAdapter);
				}

            // Shows the progress container until the load callback calls setListShown(true).
            setListShownNoAnimation(false);			
			loadData();

			// Flags 0 means this bind does not create the service; rssCloudBinder stays null until
			// onServiceConnected, and subscription calls made before that skip the service.
			getActivity().bindService(new Intent(getActivity(), RssCloudService.class), this, 0);
        }



        final void loadData() {
        	NPHotRecommendAsyncTask taskThread = new NPHotRecommendAsyncTask(getActivity(), new AsyncTaskListenerImpl() {
                @Override
            	public void onPostExecute(Object result)
            	{
	                // The view may be gone if the fragment was torn down while the task ran.
	                if(getView() == null){
	                	return;
	                }
	                setListShown(true);
	                // Empties the loading footer once a response arrives, unless the arguments
	                // already mark it removed.
	                if(!getArguments().getBoolean(isFooterViewRemovedKey)){
	                	((LinearLayout)loadingMoreFootView).removeAllViews();
	                }
	                // A null result ends paging: loadingMore is left as it was and the flag stops
	                // a recreated view from adding the footer again.
	                if(result == null){
	            		getArguments().putBoolean(isFooterViewRemovedKey, true);
	                	return;
	                }else {
	                		ArrayList<RssChannelInfo> channelList = (ArrayList<RssChannelInfo>)result;

				    		// Page 1 replaces the list; later pages append to it.
				    		if(curPage <= 1){
				    			NPCommonListFragment.this.channelList.clear();
				    		}
				    		// A short page is the last one: loadingMore stays true so onScroll
				    		// never asks again. For example, 10 entries with numPerPage 24 end
				    		// paging.
				    		if(channelList.size() < numPerPage){
				    			loadingMore=true;
				            		getArguments().putBoolean(isFooterViewRemovedKey, true);
				            		if(loadingMoreFootView != null){
				            			((LinearLayout)loadingMoreFootView).removeAllViews();
				            		}
				    		}

				    		// Only a full page of 24 lets onScroll request more.
				    		if(channelList.size() == numPerPage){
				    			loadingMore=false;
				    		}
				    		for(RssChannelInfo channelInfo:channelList){
				    			NPCommonListFragment.this.channelList.add(channelInfo);
				    		}
			                mAdapter.setData(NPCommonListFragment.this.channelList);
                    }

            	}

            });
            taskThread.setCollectionsDao(collectionsDao);
            taskThread.setLoadHandler(loadHandler);
            // The first call, with curPage 0, requests page 1.
            curPage = curPage>1?curPage:1;
            Log.i(TAG,"curPage: "+curPage);
            taskThread.execute(formatRequestUrl());
        }

        /**
         * requestUrl is a format string: with an "areaId" argument it gets the area id and then
         * the page, otherwise only the page. For areaId 7 and curPage 2 it is formatted with 7 and
         * 2. -10 marks the id as absent.
         */
        private String formatRequestUrl() {
        	String requestUrl = getArguments().getString("requestUrl");
        	int areaId = getArguments().getInt("areaId",-10);
        	if(areaId != -10){
        		return String.format(requestUrl, areaId, curPage);
        	}
        	else {
        		return String.format(requestUrl, curPage);
        	}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
            RelativeLayout root = (RelativeLayout)inflater.inflate(R.layout.fragment_list_np_common, null);
            root.findViewById(R.id.progressContainer).setId(INTERNAL_PROGRESS_CONTAINER_ID);
            root.findViewById(R.id.listContainer).setId(INTERNAL_LIST_CONTAINER_ID);

            View tv = root.findViewById(R.id.empty);
            // Tapping the empty view retries: it shows progress again and reloads the current
            // page.
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	setListShown(false);
                	loadData();
                }
            });
            tv.setId(INTERNAL_EMPTY_ID);
            ListView lvContent = (ListView)root.findViewById(android.R.id.list);

    		// The footer is added only while the arguments don't mark it removed, so a view
    		// rebuilt after the last page has none.
    		if(!getArguments().getBoolean(isFooterViewRemovedKey)){
	            loadingMoreFootView = inflater.inflate(R.layout.listview_footer_more, null);
	            lvContent.addFooterView(loadingMoreFootView);
    		}

            lvContent.setFooterDividersEnabled(true);
            lvContent.setOnScrollListener(this);

            if(getArguments().getBoolean( titleBarkey ) ){
                showTitleBar(root);
            }

	        return root;
		}

		private void showTitleBar(RelativeLayout root) {
			root.findViewById(R.id.titleLayout).setVisibility(View.VISIBLE);
			((TextView)root.findViewById(R.id.tvTitle)).setText( getArguments().getString("areaName") );
			Button btnBack = (Button)root.findViewById(R.id.btnOpdsHome);
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finishes directly, so unlike the back key or a fling no groupPosition result
					// is set.
					getActivity().finish();
				}
			});
		}

		@Override
	    public void onDestroy() {
	    	super.onDestroy();
	    	Log.i( TAG , "onDestroy" );
	    	// Balances the bindService call in onActivityCreated.
	    	getActivity().unbindService(this);
	    }

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			Log.i("LoaderCustom", "Item clicked: " + id);
			// Positions at or beyond the list size belong to the footer row and are ignored.
			if(position < channelList.size()){
				RssChannelInfo channelInfo = channelList.get(position);
				Intent intent = new Intent(getActivity(), RssChannelContentActivity.class);
				intent.putExtra("channelInfo", channelInfo);
				intent.putExtra("from", "contentCenter");
				// Sent so onActivityResult can find this entry again without searching.
				intent.putExtra("position", position);
				intent.putExtra("cataId", "-2");
				startActivityForResult(intent, CHANNEL_REQUEST_CODE);

				getActivity().overridePendingTransition( R.anim.slide_in_right, R.anim.scale_out_left );
			}

		}
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

	    @Override
		public void onActivityResult(int requestCode, int resultCode, Intent intent) {
			// With isAdded set, a returned position of 0 or more marks that entry addState 2;
			// otherwise the entry whose uuid matches the returned channel is marked. The adapter
			// is then told something was added and redrawn.
			if(requestCode == CHANNEL_REQUEST_CODE){
				if(intent != null){
					boolean isAdded = intent.getBooleanExtra("isAdded", false);
					int position = intent.getIntExtra("position", -1);
					RssChannelInfo channelInfo = (RssChannelInfo) intent.getParcelableExtra("channelInfo");
					if(isAdded == true){
						if(position>-1){
							RssChannelInfo node = channelList.get(position);
							node.setAddState(2);
						}
						else if(channelInfo != null){
							String uuidTmp=channelInfo.getUuid();
							for(int i=0;i<channelList.size();i++){
								RssChannelInfo node = channelList.get(i);
								if(node.getUuid() == uuidTmp
										|| node.getUuid().equals(uuidTmp)){
									node.setAddState(2);
									break;
								}
							}
						}
						mAdapter.setAdded(true);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		public void onAddSubscription(RssChannelInfo channelInfo) {
			// Skipped until the service is connected; the statistic is still recorded.
			if(rssCloudBinder!=null){
				rssCloudBinder.addSubscription("-2",channelInfo.getUuid(),
						channelInfo.getChannel(),channelInfo.getResourceType());
			}
			StatWrapper.onAddSubscribe(getActivity());
		}

		@Override
	    public void onDelSubscription(RssChannelInfo channelInfo) {
			if(rssCloudBinder!=null&&channelInfo!=null){
				rssCloudBinder.deleteSubscription(channelInfo.getUuid(),channelInfo.getResourceType());
			}
			// Removes the locally cached cover for this channel.
			String coverPath = PathUtil.getLocalSiteCoverPath(channelInfo.getUuid());
			File cover = new File(coverPath);
			if(cover.exists()){
				cover.delete();
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			rssCloudBinder=(RssCloudService.RssCloudBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// An empty list, or one holding only the footer row, never pages.
			if(totalItemCount<=1){
    				return ;
    			}

			// Fires when the last row is visible and the list is either scrolled or exactly one
			// full page plus the footer. With numPerPage 24, a total of 25 triggers even at
			// firstVisibleItem 0.
			if((firstVisibleItem>0||((totalItemCount-1)==numPerPage))
					&&(visibleItemCount+firstVisibleItem)==totalItemCount){
				// A load is in flight or paging has ended.
				if(loadingMore)return;
				if(NetUtil.checkNetwork(getActivity())){
					// Set before loading so the repeated onScroll calls while the last row stays
					// visible start no more loads.
					loadingMore=true;
					curPage++;
					loadData();
				}
				else {
					ToastManager.showNoNetWorkMessage(getActivity());
				}
			}
		}
    }

}
