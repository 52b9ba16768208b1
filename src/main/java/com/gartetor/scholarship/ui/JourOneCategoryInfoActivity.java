/*
 * Shows one journal's header (name, ISSN, publishing period, locally cached cover, latest issue
 * line) above a paged list of its articles. onCreate reads a JourCategoryInfo parcelable and a
 * language flag from the Intent, fills the header, then starts a loader thread for page 1. The
 * thread fetches a page, stores the total hit count in hitCount and posts the results to a Handler
 * created on the main thread, which merges them into dataList and refreshes the adapter. Reaching
 * the bottom of the list posts MORE_DATA, which loads the next page while fewer than hitCount
 * items are held. The scroll listener, handler and loader thread coordinate through dataList,
 * hitCount, currentPage and isLoadingMore.
 */
package com.gartetor.scholarship.ui;

import android.content.Intent;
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
import com.elnoren.core.util.StringUtil;
import com.gartetor.document.SearchResultInfo;
import com.gartetor.imagecache.ImageCache;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.scholarship.R;
import com.gartetor.scholarship.ScholarshipManager;
import com.gartetor.scholarship.ScholarshipWebInterfaces;
import com.gartetor.scholarship.document.JourCategoryInfo;
import com.gartetor.scholarship.util.JsonParser;
import com.gartetor.util.AnimationHelper;
import com.gartetor.util.MyGestureListener;
import com.gartetor.util.ToastManager;
import com.gartetor.widget.GestureRelativeLayout;

import java.util.ArrayList;
import java.util.Map;

public class JourOneCategoryInfoActivity extends DefaultActivity implements AbsListView.OnScrollListener,
		View.OnClickListener, AdapterView.OnItemClickListener {

	// 手势监听器处理 返回
	private GestureDetector gestureDetector;
	// 手势布局
	private GestureRelativeLayout grlContainer;
	
	private RelativeLayout view1;
	
	/**
	 * Passed to the adapter's setType in onCreate.
	 */
	private int TYPE_JOURNAL_CATEGORY = 8;// 期刊分类
	
	/**
	 * Backing list shared with the adapter and changed only inside handleMessage; each map holds a
	 * SearchResultInfo under the key "resultInfo".
	 */
	private ArrayList<Map<String, Object>> dataList;
	private SearchResultsAdapter adapter;

	private View headerView;
	private View footerView;
	private TextView tvTitle,jcName,jcIssn,jcPublishDate,jcqihao;
	private ProgressBar pbWait;
	private RelativeLayout rlWaitMore;
	private ListView lvContent;
	/**
	 * Set in onScroll and cleared on MORE_DATA_READY, so one bottom reach requests one page.
	 */
	private boolean isLoadingMore = false;
	private ImageView jourCover;
	private JourOneCategoryInfotHandler handler;
	private Button btnMore, jcButton;
	/**
	 * Read by the loader thread when it formats the URL; MORE_DATA increments it before each
	 * further load.
	 */
	private int currentPage = 1;
	/**
	 * Total result count returned by the parser for the latest page; the handler compares it with
	 * dataList.size() to decide on more loads and on removing the footer.
	 */
	public int hitCount = 0;
	private String magid, title, coverUrl;
	private ImageCache imageCache;
	private JourCategoryInfo jourCateInfo;
	// 是否是中文语言，默认是中文
	private boolean language_chinese = true;

	/***************************** 线程消息控制 ************************************/
	class JourOneCategoryInfotHandler extends Handler {
		/**
		 * DATA_RESET and DATA_READY bracket the first load, MORE_DATA is posted from onScroll, and
		 * MORE_DATA_READY ends a further load.
		 */
		public static final int DATA_RESET = 1;
		public static final int DATA_READY = 2;
		public static final int MORE_DATA = 3;
		public static final int MORE_DATA_READY = 4;

		@Override
		public void handleMessage(Message msg) {
			// The handler is created in onCreate, so this runs on the main thread and may touch
			// views and dataList directly.
			switch (msg.what) {
			case DATA_RESET:
				pbWait.setVisibility(View.VISIBLE);
				dataList.clear();
				break;
			case MORE_DATA:
				// With hitCount 45 and 20 items held, currentPage goes from 1 to 2 and a new
				// thread fetches it; once 45 are held, nothing is requested.
				if(dataList.size()<hitCount){
					currentPage ++;
					startCatalogData(true);					
				}
				break;
			case DATA_READY:
				pbWait.setVisibility(View.GONE);
				addData((ArrayList<Map<String, Object>>) msg.obj);
				if(dataList.size()>0){
				
				view1.setVisibility(View.VISIBLE);
				// The issue line is built from the first article's year and issue number.
				SearchResultInfo searchResultInfo = (SearchResultInfo) dataList.get(0).get("resultInfo");
				jcqihao.setText(searchResultInfo.getYear()+"."+searchResultInfo.getQiHao()+"   刊内文章");
				}
				adapter.notifyDataSetChanged();
				// A hit count of 0 from the parser means the journal returned no articles.
				if (hitCount == 0) {
					ToastManager.showTextToast(JourOneCategoryInfoActivity.this,
							"未找到相关内容");
				}
				break;
			case MORE_DATA_READY:
				ArrayList<Map<String, Object>> tempList = (ArrayList<Map<String, Object>>) msg.obj;
				addData(tempList);
				adapter.notifyDataSetChanged();
				// Cleared only after the page is merged, so the next bottom reach can request
				// another page.
				isLoadingMore = false;
				break;
			default:
				break;
			}
		}

		/**
		 * Appends a fetched page, hides the footer spinner, and removes the footer once every hit
		 * is loaded; the thread's list is cleared after copying.
		 */
		private void addData(ArrayList<Map<String, Object>> tempList) {
			if (tempList.size() > 0) {
				dataList.addAll(tempList);
				tempList.clear();
			}

			rlWaitMore.setVisibility(View.GONE);
			// For example, hitCount 45 and 45 items held removes the footer; hitCount 0 with an
			// empty list removes it too.
			if (hitCount <= dataList.size()) {
				lvContent.removeFooterView(footerView);
			}
		}

	}

	/*****************************數據連接讀取************************************/
	class GetCatalogDataThread extends Thread {

		/**
		 * False is the first load (DATA_RESET then DATA_READY); true posts only MORE_DATA_READY.
		 */
		private boolean more;

		public GetCatalogDataThread(boolean more) {
			this.more = more;
		}

		@Override
		public void run() {
			// Posted before the fetch on the same handler queue, so the list is cleared before
			// DATA_READY adds the new page.
			if (!more) {
				handler.obtainMessage(JourOneCategoryInfotHandler.DATA_RESET)
						.sendToTarget();
			}
			String url = null;
			// 中文库
			if (language_chinese) {
				url = String.format(
						ScholarshipWebInterfaces.URL_JOURNAL_INFO,
						magid, currentPage, ScholarshipManager.getInstance().getSchoolId());
			} else {
				// 外文库
				url = String.format(
						ScholarshipWebInterfaces.URL_JOURNAL_INFO_FOREIGN,
						magid, currentPage);
			}
			ArrayList<Map<String, Object>> temList = new ArrayList<Map<String,Object>>();
			// Blocking fetch that fills temList and returns the total hit count; it runs here
			// rather than on the main thread.
			hitCount = JsonParser.getSearchResultJourList(url, temList);
			if (more) {
				handler.obtainMessage(
						JourOneCategoryInfotHandler.MORE_DATA_READY, temList)
						.sendToTarget();
			} else {
				handler.obtainMessage(JourOneCategoryInfotHandler.DATA_READY,
						temList).sendToTarget();
			}

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// injectViews needs the inflated layout, and it adds the header and footer before
		// setAdapter below, an order older ListView versions require.
		setContentView(R.layout.channel_category);
		injectViews();
		handler = new JourOneCategoryInfotHandler();

		dataList = new ArrayList<Map<String, Object>>();
		jourCateInfo = new JourCategoryInfo();
		imageCache=ImageCache.getInstance();
		
		adapter = new SearchResultsAdapter(this, dataList,R.layout.search_results_journal_list_item);
		adapter.setType(TYPE_JOURNAL_CATEGORY);
		lvContent.setAdapter(adapter);
		lvContent.setOnItemClickListener(this);
		lvContent.setOnScrollListener(this);
		jcButton.setOnClickListener(this);
		gestureDetector = new GestureDetector(this, new MyGestureListener(this) {
			@Override
			public void onFling2RightDetected() {
				AnimationHelper.finishWithAnimation(JourOneCategoryInfoActivity.this);
			}
		});
		grlContainer.setGestureDetector(gestureDetector);
		// Replaces the empty instance created above; view2Data reads this field.
		jourCateInfo = (JourCategoryInfo)getIntent().getParcelableExtra("jourCateInfo");
		language_chinese = getIntent().getBooleanExtra("language_chinese", true);
		 
		// view2Data sets magid, which the loader thread needs for its URL, so it must run before
		// startCatalogData.
		view2Data(jourCateInfo);
		startCatalogData(false);
	}
	private void view2Data(JourCategoryInfo categoryInfo){
		
		magid = jourCateInfo.getMagid();
		title = jourCateInfo.getMagname();
		
		tvTitle.setText(title);
		jcName.setText("刊名："+title);
		jcIssn.setText("ISSN："+jourCateInfo.getIssn());
		jcPublishDate.setText("出版周期："+jourCateInfo.getPeriod());
		coverUrl = jourCateInfo.getImgLink();
		// 加载封面图片
		if (!StringUtil.isEmpty(magid)) {
			// The cover comes only from the local cache path keyed by magid, with a placeholder if
			// absent; an empty magid leaves the layout's default image.
			Bitmap coverBitmap = imageCache.getLocalImgByPath(PathUtil.getLocalResourceCoverPath(magid));
			if (coverBitmap != null) {
				jourCover.setImageBitmap(coverBitmap);

			} else {
				jourCover.setImageResource(R.drawable.newspaper_cover_content);
			}
		}
		
	}

	public void injectViews() {
		grlContainer = (GestureRelativeLayout) findViewById(R.id.grlContainer);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		lvContent = (ListView) findViewById(R.id.lvContent);
		pbWait = (ProgressBar) findViewById(R.id.pbWait);

		// 头部1
		headerView = LayoutInflater.from(this).inflate(
				R.layout.jour_content_head, null);
		jcName = (TextView) headerView.findViewById(R.id.jcName);
		jcIssn = (TextView) headerView.findViewById(R.id.jcIssn);
		jcPublishDate = (TextView) headerView.findViewById(R.id.jcPublishDate);
		jourCover = (ImageView) headerView.findViewById(R.id.jourCover);
		jcButton = (Button) headerView.findViewById(R.id.jcButton);
		jcqihao = (TextView) headerView.findViewById(R.id.jcqihao);
		view1 = (RelativeLayout) headerView.findViewById(R.id.view1);
		
		lvContent.addHeaderView(headerView);
		// 底部
		footerView = LayoutInflater.from(this).inflate(
				R.layout.listview_footer_more, null);
		rlWaitMore = (RelativeLayout) footerView.findViewById(R.id.rlWaitMore);
		btnMore = (Button) footerView.findViewById(R.id.btnMore);
		lvContent.addFooterView(footerView);
		// 初始化寻找更多不可见
		btnMore.setVisibility(View.GONE);
		rlWaitMore.setVisibility(View.GONE);
	}

	/**
	 * Each call starts a new, independent thread.
	 */
	public void startCatalogData(boolean more) {
		GetCatalogDataThread getDataThread = new GetCatalogDataThread(more);
		getDataThread.start();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.jcButton) {
			
			Intent intent = new Intent(this,JourYearActivity.class);
			intent.putExtra("magid", magid);
			intent.putExtra("title", title);
			intent.putExtra("language_chinese", language_chinese);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right,R.anim.scale_out_left);		
			
		}
	}


	/*****************************************新建后台加载更多************************************/

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// totalItemCount includes the header and footer, so at least one article row must exist,
		// e.g. header, one article and footer make 3.
		if(totalItemCount>2){
			if ((totalItemCount == (firstVisibleItem + visibleItemCount)) && !isLoadingMore) {
				isLoadingMore = true;
				footerView.setVisibility(View.VISIBLE);
				rlWaitMore.setVisibility(View.VISIBLE);
				lvContent.setFooterDividersEnabled(true);
				// Posted rather than loaded here so the hitCount check in MORE_DATA runs on the
				// handler.
				handler.obtainMessage(JourOneCategoryInfotHandler.MORE_DATA).sendToTarget();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Position 0 is the header, so article i sits at position i+1; with 10 articles, positions
		// 1 to 10 are valid and 11 is the footer.
		if(position>dataList.size())
			return;
		if(position == 0 || dataList==null)
			return;
			
		// 第0项是头部
		Map<String, Object> map = dataList.get(position-1);
		SearchResultInfo searchResultInfo = (SearchResultInfo) map.get("resultInfo");
		// getFrom's value goes to the detail screen as the jsonString extra.
		String jsonString = searchResultInfo.getFrom();
	
		Intent intent = new Intent(this, JournalDetailActivity.class);
		intent.putExtra("searchResultInfo", searchResultInfo);
		intent.putExtra("jsonString", jsonString);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right,R.anim.scale_out_left);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
		super.onBackPressed();
	}



}
