/*
 * Base screen for a one-level catalogue: a list with a metadata header and a "more" footer, filled
 * page by page on background threads. startCatalogData spawns a worker that calls the overridable
 * getCategoryData, then posts the rows to a handler that appends them on the UI thread. Scrolling
 * to the bottom posts MORE_DATA, which bumps currentPage and loads the next page while fewer rows
 * than hitCount are held. Subclasses supply view2Data, getCategoryData, onClickMore and
 * OnItemClickToTransition; the defaults here do nothing.
 */
package com.gartetor.scholarship.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoren.core.DefaultActivity;
import com.gartetor.document.SearchResultInfo;
import com.gartetor.imagecache.ImageCache;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.scholarship.R;
import com.gartetor.scholarship.document.JourCategoryInfo;
import com.gartetor.scholarship.document.NPCategoryInfo;
import com.gartetor.util.AnimationHelper;
import com.gartetor.util.MyGestureListener;
import com.gartetor.util.ToastManager;
import com.gartetor.widget.GestureRelativeLayout;

import java.util.ArrayList;
import java.util.Map;

public class OneCategoryInfoAcitvity extends DefaultActivity implements AbsListView.OnScrollListener, View.OnClickListener, AdapterView.OnItemClickListener{

	protected TextView tvTitle;
	protected JourCategoryInfo jourCateInfo;
	protected NPCategoryInfo npCategoryInfo;
	
	/**
	 * Passed to the adapter's setType to pick its item layout mode.
	 */
	private int TYPE_JOURNAL_CATEGORY = 8;// 期刊刊物目录
	
	private GestureRelativeLayout grlContainer;
	private GestureDetector gestureDetector;
	private ListView lvContent;
	private ProgressBar pbWait;
	
	private View headerView;
	protected ImageView jourCover;
	protected TextView jcName;
	protected TextView jcIssn;
	protected TextView jcPublishDate;
	protected TextView jcqihao;
	private RelativeLayout view1;
	private Button jcButton;

	private View footerView;
	private RelativeLayout rlWaitMore;
	private Button btnMore;
	
	/**
	 * Built in onCreate on the UI thread, so every message is handled there; workers touch
	 * dataList and views only through it.
	 */
	protected OneCategoryInfotHandler handler;
	private SearchResultsAdapter adapter;
	private ArrayList<Map<String, Object>> dataList;
	
	/**
	 * Set when a "load more" is requested and cleared only when MORE_DATA_READY arrives, so scroll
	 * events do not start parallel loads.
	 */
	private boolean isLoadingMore = false;
	/**
	 * 1-based page index; only MORE_DATA increments it, and nothing here resets it.
	 */
	protected int currentPage = 1;
	protected int hitCount = 0;
	protected String magid;
	protected String title;
	protected String searchUrl;
	protected ProgressDialog progressDlg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_category);
		injectViews();
		handler = new OneCategoryInfotHandler();
		dataList = new ArrayList<Map<String, Object>>();
		jourCateInfo = new JourCategoryInfo();
		// Empty defaults so the fields are non-null until a subclass replaces them.
		npCategoryInfo = new NPCategoryInfo();
		adapter = new SearchResultsAdapter(this, dataList, R.layout.search_results_journal_list_item);
		adapter.setType(TYPE_JOURNAL_CATEGORY);
		lvContent.setAdapter(adapter);
		lvContent.setOnItemClickListener(this);
		lvContent.setOnScrollListener(this);
		jcButton.setOnClickListener(this);
		
		// A rightward fling on the container closes the screen with an animation.
		gestureDetector = new GestureDetector(this, new MyGestureListener(this){

			@Override
			public void onFling2RightDetected() {
				AnimationHelper.finishWithAnimation(OneCategoryInfoAcitvity.this);
			}
		});
		grlContainer.setGestureDetector(gestureDetector);
		
		// Shared with subclasses for long actions such as document transfer; handler cases dismiss
		// it.
		progressDlg = new ProgressDialog(this);
		progressDlg.setCancelable(true);
	}
	
	/**
	 * Header filled from jourCateInfo; the base onCreate does not call it, so subclasses call it
	 * once their data is set.
	 */
	protected void view2Data() {
		magid = jourCateInfo.getMagid();
		title = jourCateInfo.getMagname();
		tvTitle.setText(title);
		jcName.setText("刊名：" + title);
		jcIssn.setText("ISSN：" + jourCateInfo.getIssn());
		jcPublishDate.setText("出版周期："+jourCateInfo.getPeriod());

		ImageCache cache  = ImageCache.getInstance();
		String url  = PathUtil.getLocalResourceCoverPath(magid);

		Bitmap  bitmap = cache.get(url);
		if (bitmap != null){
			jourCover.setImageBitmap(bitmap);
		}
		else
		{
			jourCover.setImageResource(R.drawable.newspaper_cover_content);
		}
	}
	
	public void injectViews() {
		grlContainer = (GestureRelativeLayout) findViewById(R.id.grlContainer);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		lvContent = (ListView)findViewById(R.id.lvContent);
		pbWait = (ProgressBar)findViewById(R.id.pbWait);
		
		// Added as a list header, so it takes adapter position 0 and data row i sits at position
		// i+1.
		headerView = LayoutInflater.from(this).inflate(R.layout.jour_content_head, null);
		jcName = (TextView)headerView.findViewById(R.id.jcName);
		jcIssn = (TextView)headerView.findViewById(R.id.jcIssn);
		jcPublishDate = (TextView)headerView.findViewById(R.id.jcPublishDate);
		jourCover = (ImageView)headerView.findViewById(R.id.jourCover);
		jcButton = (Button)headerView.findViewById(R.id.jcButton);
		jcqihao = (TextView)headerView.findViewById(R.id.jcqihao);
		view1 = (RelativeLayout)headerView.findViewById(R.id.view1);
		lvContent.addHeaderView(headerView);
	
		footerView = LayoutInflater.from(this).inflate(R.layout.listview_footer_more, null);
		rlWaitMore = (RelativeLayout)footerView.findViewById(R.id.rlWaitMore);
		btnMore = (Button)footerView.findViewById(R.id.btnMore);
		lvContent.addFooterView(footerView);

		// Both footer parts start hidden; onScroll shows the wait row when paging begins.
		btnMore.setVisibility(View.GONE);
		rlWaitMore.setVisibility(View.GONE);
	}

	public void startCatalogData(boolean more) {
		
		GetCatalogDataThread thread = new GetCatalogDataThread(more);
		thread.start();
	}

	class GetCatalogDataThread extends Thread{
		
		private boolean more;
		
		public GetCatalogDataThread(boolean more){
			this.more = more;
		}
		
		@Override
		public void run() {
			// A first load asks the UI thread to clear the old rows before fetching.
			if(!more){
				handler.obtainMessage(OneCategoryInfotHandler.DATA_RESET).sendToTarget();				
			}
			
			ArrayList<Map<String, Object>> temList = new ArrayList<Map<String,Object>>();
			// Fills temList synchronously on this worker thread; the list is then handed to the
			// handler, which empties it after copying.
			getCategoryData(temList);
			
			if(more){
				handler.obtainMessage(OneCategoryInfotHandler.MORE_DATA_READY,temList).sendToTarget();
			}
			else{
				handler.obtainMessage(OneCategoryInfotHandler.DATA_READY,temList).sendToTarget();
			}
		}
		
	}
	
	protected void getCategoryData(ArrayList<Map<String, Object>> temList) {
	}
	
	@Override
	public void onClick(View arg0) {
		if(arg0.getId() == R.id.jcButton){
			onClickMore();
			overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
		}
	}
	
	protected void onClickMore() {
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// totalItemCount counts header and footer, e.g. header + 1 row + footer = 3 passes; the
		// condition holds when the last item is visible.
		if(totalItemCount > 2 && (totalItemCount == firstVisibleItem + visibleItemCount)){
			//加载更多
			if(!isLoadingMore){
				isLoadingMore = true;
				footerView.setVisibility(View.VISIBLE);
				rlWaitMore.setVisibility(View.VISIBLE);
				lvContent.setFooterDividersEnabled(true);
				
				// The page check happens in the handler; if all rows are loaded, isLoadingMore
				// stays true and no further request is posted.
				handler.obtainMessage(OneCategoryInfotHandler.MORE_DATA).sendToTarget();
			}
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
		// Position size+1 is the footer, e.g. with 10 rows the footer is position 11 and is
		// ignored; position 0 is the header.
		if(arg2 > dataList.size()){
			return;
		}
		if(arg2==0 || dataList == null){
			return;
		}
		Map<String, Object> infoMap = dataList.get(arg2 - 1);
		SearchResultInfo searchResultInfo = (SearchResultInfo) infoMap.get("resultInfo");
		OnItemClickToTransition(searchResultInfo);
		overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
	}

	protected void OnItemClickToTransition(SearchResultInfo searchResultInfo) {
	}

	@Override
	public void onBackPressed() {
		// Sets the exit animation, then calls super.onBackPressed.
		this.finish();
		overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
		super.onBackPressed();
	}
	
	class OneCategoryInfotHandler extends Handler{
		public final static int DATA_RESET = 1;
		public final static int DATA_READY = 2;
		public final static int MORE_DATA = 3;
		public final static int MORE_DATA_READY = 4;
		
		public final static int TRANSMIT_OK = 6;
		public final static int TRANSMIT_ERROR = 7;
		public final static int TRANSMIT_ERRORS = 8;
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// Shows the spinner and drops old rows before a fresh page 1.
			case DATA_RESET:
				pbWait.setVisibility(View.VISIBLE);
				dataList.clear();
				break;
			case DATA_READY:
				pbWait.setVisibility(View.GONE);
				addData((ArrayList<Map<String, Object>>) msg.obj);
				// The issue label is taken from the first row's year and issue number.
				if(dataList.size()>0){
					view1.setVisibility(View.VISIBLE);
					 SearchResultInfo searchResultInfo = (SearchResultInfo)dataList.get(0).get("resultInfo");
					 jcqihao.setText(searchResultInfo.getYear()+"."+searchResultInfo.getQiHao()+"   刊内文章");
				}
				adapter.notifyDataSetChanged();
				// hitCount comes from the worker's getCategoryData; zero means the search found
				// nothing.
				if(hitCount == 0){
					ToastManager.showTextToast(OneCategoryInfoAcitvity.this, "未找到相关内容");
				}
				break;
			case MORE_DATA:
				// Loads the next page only while fewer rows than hitCount are held.
				if(dataList.size() < hitCount){
					currentPage += 1;
					startCatalogData(true);
				}
				break;
			case MORE_DATA_READY:
				addData((ArrayList<Map<String, Object>>) msg.obj);
				adapter.notifyDataSetChanged();
				// Reopens onScroll for the next page.
				isLoadingMore = false;
				break;
			// The three transfer cases act the same way: dismiss the dialog if shown and toast the
			// message carried in msg.obj.
			case TRANSMIT_OK:
				if (progressDlg != null && progressDlg.isShowing()) {
					progressDlg.dismiss();
				}
				String msgStr = (String) msg.obj;
				ToastManager.showTextToast(OneCategoryInfoAcitvity.this, msgStr);
				break;
			case TRANSMIT_ERROR:
				if (progressDlg != null && progressDlg.isShowing()) {
					progressDlg.dismiss();
				}
				String msgstr1 = (String) msg.obj;
				ToastManager.showTextToast(OneCategoryInfoAcitvity.this, msgstr1);
				break;
			case TRANSMIT_ERRORS:
				if (progressDlg != null && progressDlg.isShowing()) {
					progressDlg.dismiss();
				}
				String msgstr2 = (String) msg.obj;
				ToastManager.showTextToast(OneCategoryInfoAcitvity.this, msgstr2);
				break;
			}
		}

		/**
		 * Appends a page, clears the passed list and hides the wait row.
		 */
		private void addData(ArrayList<Map<String, Object>> tempList) {
			if(tempList.size() > 0){
				dataList.addAll(tempList);
				tempList.clear();
			}
			
			rlWaitMore.setVisibility(View.GONE);
			// Once every hit is loaded the footer is removed, e.g. hitCount 25 with 25 rows; the
			// list is then shorter and the end-of-list condition changes.
			if(hitCount <= dataList.size()){
				lvContent.removeFooterView(footerView);
			}
		}
	}
}
