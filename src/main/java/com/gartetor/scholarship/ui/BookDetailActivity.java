/*
 * Shows the detail screen for one book. The activity copies its launch extras into arguments for a
 * single fragment. The fragment fills the header from the passed search result, then gets link
 * data: fetched on a worker thread, or taken straight from the arguments. A Handler applies that
 * data on the main thread, filling empty fields from the online record and choosing which action
 * rows appear. Clicks open the reader through a path-request activity whose result queues a shelf
 * download, or open holdings, review, share and favorite actions. Download callbacks and a
 * broadcast keep the download row's label current.
 */
package com.gartetor.scholarship.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnoren.core.DefaultFragmentActivity;
import com.elnoren.core.util.AlertDialogUtil;
import com.elnoren.core.util.StringUtil;
import com.elnoren.download.DownloadListenerImpl;
import com.elnoren.download.book.BookDownloadProvider;
import com.elnoren.download.error.FileAlreadyExistException;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.dao.SqliteShelfDao;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.other.util.UtilBookFileCover;
import com.elnoren.pathserver.AsynPathRequestHelper;
import com.elnoren.pathserver.PathRequestActivity;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.note.FileManager;
import com.gartetor.document.BookDetailUrlInfo;
import com.gartetor.document.RssFavoriteInfo;
import com.gartetor.document.SearchResultInfo;
import com.gartetor.imagecache.ImageCache;
import com.gartetor.imagecache.WebImgDownlaodTask;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.scholarship.R;
import com.gartetor.scholarship.ScholarshipConfig;
import com.gartetor.scholarship.ScholarshipManager;
import com.gartetor.scholarship.ScholarshipWebInterfaces;
import com.gartetor.scholarship.util.JsonParser;
import com.gartetor.task.AsyncTaskListenerImpl;
import com.gartetor.ui.TitledWebViewer;
import com.gartetor.util.AnimationHelper;
import com.gartetor.util.L;
import com.gartetor.util.MyGestureListener;
import com.gartetor.util.NetUtil;
import com.gartetor.util.StatWrapper;
import com.gartetor.util.StringHelper;
import com.gartetor.util.ToastManager;
import com.gartetor.weibo.WeiboApplicationConfig;
import com.gartetor.weibo.WeiboShareActivity;
import com.gartetor.widget.GestureRelativeLayout;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import roboguice.fragment.RoboFragment;

/**
 * 图书详情页框架
 *
 */
public class BookDetailActivity extends DefaultFragmentActivity {
	
	/**
	 * Action broadcast by BookDownloadListener.onCompleted with an int "ssid" extra; every
	 * registered detail fragment compares that ssid with its own SSID to mark the row downloaded.
	 */
	public static final String BOOK_DOWNLOADED = "com.superlib.bookdetail.downloaded";
	
	/**
	 * Entry-type codes passed under TYPE. They decide which ids configViews reads and how
	 * configViewsForDifferentType obtains link data; FROM_SEARCH_RESULTS is the default when the
	 * extra is absent.
	 */
	public static final int FROM_SEARCH_RESULTS = 0;
	public static final int FROM_ISBN_SCANNER = 1;
	public static final int FROM_RSS_CONTENT_CENTER_OPDS = 2;
	public static final int FROM_MY_FOVORITE = 3;
	
	/**
	 * Keys used for both the launch intent extras and the fragment arguments; onCreate copies each
	 * extra under the same key.
	 */
	public static String TYPE = "type";
	public static String SEARCH_RESULT_INFO = "searchResultInfo";
	public static String BOOK_TYPE = "bookType";
	public static String DX_NUMBER = "dxNumberUrl";
	public static String D = "d";
	public static String LANGUAGE = "language";
	public static String URL_INFO = "bookDetailUrlInfo";
	public static String JSON_STRING = "jsonString";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentManager fm = this.getSupportFragmentManager();
		// Only add a fragment when the content container has none; after recreation the fragment
		// manager restores the previous one, and adding again would stack a second copy over it.
		if(fm.findFragmentById(android.R.id.content) == null) {
			BookDetailFragment bookInfoBodyFragment = new BookDetailFragment();
        	Bundle bundle = new Bundle();
        	// Missing extras fall back to type FROM_SEARCH_RESULTS, book type 1 and language true
        	// (Chinese detail URL).
        	bundle.putInt(TYPE, getIntent().getIntExtra(TYPE, FROM_SEARCH_RESULTS));
        	bundle.putParcelable(SEARCH_RESULT_INFO, getIntent().getParcelableExtra(SEARCH_RESULT_INFO));
        	bundle.putInt(BOOK_TYPE, getIntent().getIntExtra(BOOK_TYPE, 1));
        	bundle.putString(DX_NUMBER, getIntent().getStringExtra(DX_NUMBER));
        	bundle.putString(D, getIntent().getStringExtra(D));
        	bundle.putBoolean(LANGUAGE, getIntent().getBooleanExtra(LANGUAGE, true));
        	bundle.putParcelable(URL_INFO, getIntent().getParcelableExtra(URL_INFO));
        	bundle.putString(JSON_STRING, getIntent().getStringExtra(JSON_STRING));
        	bookInfoBodyFragment.setArguments(bundle);
        	fm.beginTransaction().add(android.R.id.content, bookInfoBodyFragment).commit();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatWrapper.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatWrapper.onResume(this);
	}
	
	@Override
    public void onBackPressed(){
        finish();
        overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
        super.onBackPressed();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Carries all the screen's logic. mContext is set in onAttach, the view is inflated in
	 * onCreateView, and setup runs in onActivityCreated, so no field that depends on the view is
	 * usable before then.
	 */
	public static class BookDetailFragment extends RoboFragment implements View.OnClickListener
	{
		private String TAG = BookDetailFragment.class.getSimpleName();
		
		private BookDownloadProvider bookDownloadProvider;
		private BookDownloadListener bookDownloadListener;
		
		private View rootView;						// 根视图
		private AsynPathRequestHelper pathRequestHelper;
		
		private TextView tvTitle;					// 标题
		private ImageView ivCover;					// 封面
		private TextView tvAuthor,tvData,			// 作者,出版日期
		tvIsbn, tvPages, tvCollected,tvDownload,tvContentData;			// ISBN、页数、馆藏、下载、简介
		private LinearLayout llDownload,llCollected, llDocument,llContent;			// 下载、馆藏、在线阅读(读文)、简介
		private LinearLayout llReadImage;			// 在线阅读(读图)
		private LinearLayout llRecommendBuy;
		
		private ImageView ivFavorite;
		private ImageView ivShare;
		private ImageView ivBookReView;
		private ImageView ivBack;
		
		private ProgressBar pbWait;
		
		/**
		 * Introduction text: the passed search result's, or the online record's when that is
		 * empty; shown in llContent and saved with a favorite.
		 */
		private String content;
		
		private BookDetailHandler mHandler;
		
		/**
		 * Link set the buttons act on; an empty object from initData until
		 * dealWithBookDetailUrlInfo replaces it with the first entry of urlList.
		 */
		private BookDetailUrlInfo bookDetailUrlInfo;
		private List<BookDetailUrlInfo> urlList;
		
		/**
		 * Chooses the holdings target in onClick: true opens the own-library web page, false the
		 * nationwide holdings screen.
		 */
		private boolean isMyLibrary = false;		// 标识"收藏"中的"本馆藏"和"他馆藏"
		
		private int type;
		
		private ScholarshipManager scholarshipManager;
		private boolean isFavorite = false;
		private SearchResultInfo searchResultInfo;
		/**
		 * transferUrl and pageNum are set together by getTransferUrl; pageNum stays null when the
		 * "pages" parameter is missing, which makes the read-text click show a toast.
		 */
		private String transferUrl;					// 跳转URL
		protected String pageNum;					// 页码
		protected List<NameValuePair> params;
		
		/**
		 * Filled on the worker thread in getDetailUrl; on the ISBN and OPDS paths it stays the
		 * empty object from initData, so merging from it changes nothing there.
		 */
		SearchResultInfo searchResultInfo2;// 此对象用来保存从网络获得的图书详细信息
		ImageCache imgCache;
		
		private GestureRelativeLayout grlContainer;
		private GestureDetector gestureDetector;
		
		/**封面URL*/
		private String coverUrl;
		/**详情页面URL*/
		String detailUrl;
		String jsonString;
		
		
		private Intent intent;
		/**
		 * Stays null unless a detail URL is built from dxNumber or setButtonEnable falls back to
		 * the online dxid.
		 */
		private String dxNumberUrl;			// "dxNumber=" 参数
		private String dxNumber;
		
		/**
		 * Injected device id, passed to the reader in openBook.
		 */
		@Inject
		@Named("uniqueId")
		public String uniqueId;	
		
		@Inject
		public SharedPreferences preferences;
		@Inject
		public IShelfDao shelfDao;

		/**
		 * Created on first use and reused by later recommend-buy requests.
		 */
		private ProgressDialog progressDlg;
		
		public static BookDetailFragment newInstance(Bundle bundle) {
			BookDetailFragment bookDetailFragment = new BookDetailFragment();
			bookDetailFragment.setArguments(bundle);
			return bookDetailFragment;
		}
		
		Context mContext;
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			mContext = this.getActivity();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
			rootView = inflater.inflate(R.layout.book_detail, null);
			return rootView;
		}
		
	    /**
	     * SSID is the shelf id as text, used for shelf lookups and to match download broadcasts;
	     * DXID keys favorites, cover cache paths and the nationwide holdings query.
	     */
	    String SSID = null;
		private String DXID = null;
		@Override
		public void onStart() {
			super.onStart();
		}
		
		@Override
		public void onStop(){
			super.onStop();
		}
		
		@Override
		public void onResume(){
			super.onResume();
			// Returning from elsewhere: if the book is no longer on the shelf, re-enable the
			// download row that showDownloadState or the listener had disabled.
			if(!StringUtil.isEmpty(SSID)){
				if(!shelfDao.isExist(Integer.valueOf(SSID))){
					tvDownload.setText("下　　载");
					llDownload.setBackgroundResource(R.color.light_blue);
					llDownload.setEnabled(true);
				}
			}
		}
		
		@Override
		public void onDestroy(){
			// The receiver was registered in onActivityCreated.
			mContext.unregisterReceiver(downloadedReceiver);
			// Detach this fragment's listener before destroying the provider so later callbacks
			// don't touch this view; the task id is the book's ssid as a string, the same value
			// addTask was given the book with.
			if(bookDownloadListener != null) {
				String taskId = String.valueOf(bookDownloadListener.book.ssid);
				bookDownloadProvider.removeListener(taskId, bookDownloadListener);
			}
			if(bookDownloadProvider != null) {
				bookDownloadProvider.destroy();
			}
			super.onDestroy();
		}
		
		/**
		 * Chooses between the Chinese and the foreign detail URL templates.
		 */
		boolean chinese = true;
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Order matters: initData creates mHandler and urlList before anything posts to them,
			// initView must run before code touches the views, and configViews sets type and
			// searchResultInfo, which configViewsForDifferentType reads.
			initData();
			
			initView();
			configViews();
			setGestureListener();
			initListeners();
			
			// Its response hook is empty; onActivityResult only uses it to pass on result codes
			// that are not RESULT_OK.
			pathRequestHelper = new AsynPathRequestHelper() {
				
				@Override
				protected void proccesPathResponse(String bookProtocol,
						PathResponse resData) {
				}
			}.setContext(mContext);
			
			configViewsForDifferentType(); // 根据不同type，对不同跳转过来的界面进行不同设置（详情界面、收藏界面）
			IntentFilter filter = new IntentFilter();
			filter.addAction(BOOK_DOWNLOADED);//下载完成
			mContext.registerReceiver(downloadedReceiver,filter);
			
			// The provider is needed only after the reader returns a download response in
			// onActivityResult, so creating it last is enough.
			bookDownloadProvider = new BookDownloadProvider();
			bookDownloadProvider.bridge(mContext);
		}
		
		/**
		 * Search and favorite entries build or reuse a detail URL and fetch it off the main
		 * thread. ISBN entries use the passed link info directly. OPDS entries post it through the
		 * Handler so it is processed after this lifecycle step. Search and favorite entries need a
		 * non-null searchResultInfo.
		 */
		protected void configViewsForDifferentType() {
			// 从搜索结果或收藏夹进入
			if(type == FROM_SEARCH_RESULTS || type == FROM_MY_FOVORITE) {
				
				dxNumber = getArguments().getString(DX_NUMBER);
				
				final String d = getArguments().getString(D);
				
				// The argument wins; the search result's dxid is only a fallback.
				if(StringUtil.isEmpty(dxNumber)) {
					dxNumber = searchResultInfo.getDxid();
				}
				
				if(StringUtil.isEmpty(searchResultInfo.getDetailUrl())) {
					// With no detail URL and no dxNumber nothing is fetched, so the progress bar
					// stays and no action row appears.
					if(dxNumber != null && !dxNumber.equals("")) {
						dxNumberUrl = "dxNumber=" + dxNumber;
						String dUrl = "&d=" + d;
						
						chinese = getArguments().getBoolean(LANGUAGE, true);
						if(chinese) {
							// E.g. dxNumber "123" and d "abc" append "dxNumber=123&d=abc" to the
							// base URL; the foreign template receives the same two values as
							// format arguments instead.
							detailUrl = new StringBuilder().append(ScholarshipWebInterfaces.BOOK_DETAIL_URL).append(dxNumberUrl).append(dUrl).toString();
						} else {
							detailUrl = String.format(ScholarshipWebInterfaces.BOOK_DETAIL_URL_FOREIGN, dxNumber, d);
						}
						
						getDetailUrl();
					}
				} else {
					detailUrl = searchResultInfo.getDetailUrl();
					getDetailUrl();
				}
				
				// 从ISBN条码扫描进入
			} else if(type == FROM_ISBN_SCANNER) {
				BookDetailUrlInfo bookDetailUrlInfo = getArguments().getParcelable(URL_INFO);
				dxNumber = getArguments().getString(DX_NUMBER);
				
				ArrayList<BookDetailUrlInfo> infoList = new ArrayList<BookDetailUrlInfo>();
				infoList.add(bookDetailUrlInfo);
				
				// Called synchronously on the main thread, unlike the other paths, which arrive
				// through the Handler.
				dealWithBookDetailUrlInfo(infoList);
				
				// rss内容中心OPDS
			} else if(type == FROM_RSS_CONTENT_CENTER_OPDS){
				BookDetailUrlInfo bookDetailUrlInfo = getArguments().getParcelable(URL_INFO);
				ArrayList<BookDetailUrlInfo> infoList = new ArrayList<BookDetailUrlInfo>();
				infoList.add(bookDetailUrlInfo);
				
				mHandler.obtainMessage(BookDetailHandler.URL_READY, infoList).sendToTarget();
			}
			
		}

		/**
		 * Every clickable view shares onClick, which dispatches on the view id.
		 */
		protected void initListeners() {
			llReadImage.setOnClickListener(this);
			llDownload.setOnClickListener(this);
			llDocument.setOnClickListener(this);
			llCollected.setOnClickListener(this);
			llRecommendBuy.setOnClickListener(this);
			ivShare.setOnClickListener(this);
			ivBack.setOnClickListener(this);			
			ivBookReView.setOnClickListener(this);			
			ivFavorite.setOnClickListener(this);
		}

		protected void initData() {
			urlList = new ArrayList<BookDetailUrlInfo>();
			// Created here on the main thread, so its messages are handled on the main thread even
			// when sent from worker threads.
			mHandler = new BookDetailHandler();
			
			bookDetailUrlInfo = new BookDetailUrlInfo();
			
			searchResultInfo2 = new SearchResultInfo();

			imgCache = ImageCache.getInstance();
			
			scholarshipManager = ScholarshipManager.getInstance();
		}
		
		/**
		 * A rightward fling finishes the activity with an animation; the cast requires mContext to
		 * be an Activity.
		 */
		private void setGestureListener() {
			gestureDetector = new GestureDetector(mContext, new MyGestureListener(mContext) {
				
				@Override
				public void onFling2RightDetected() {
					AnimationHelper.finishWithAnimation((Activity) mContext);
				}
			});
			grlContainer.setGestureDetector(gestureDetector);
		}
		
		private void initView() {
			grlContainer = (GestureRelativeLayout) rootView.findViewById(R.id.grlContainer); 
			tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
			ivCover = (ImageView) rootView.findViewById(R.id.ivCover);
			tvAuthor = (TextView) rootView.findViewById(R.id.tvAuthor);
			tvData = (TextView) rootView.findViewById(R.id.tvData);
			tvIsbn = (TextView) rootView.findViewById(R.id.tvIsbn);
			tvPages = (TextView) rootView.findViewById(R.id.tvPages);
			llCollected = (LinearLayout) rootView.findViewById(R.id.llCollected);
			llDownload = (LinearLayout) rootView.findViewById(R.id.llDownload);
			tvDownload = (TextView) rootView.findViewById(R.id.tvDownload);			
			llDocument = (LinearLayout) rootView.findViewById(R.id.llDocument);
			llReadImage = (LinearLayout) rootView.findViewById(R.id.llReadImage);
			llRecommendBuy = (LinearLayout) rootView.findViewById(R.id.llRecommendBuy);
			tvCollected = (TextView) rootView.findViewById(R.id.tvCollected);
			tvContentData = (TextView) rootView.findViewById(R.id.tvContentData);
			llContent = (LinearLayout) rootView.findViewById(R.id.llContent);
			pbWait = (ProgressBar) rootView.findViewById(R.id.pbWait);
			
			// The back, favorite, share and review buttons are looked up inside the bottom bar,
			// not the root.
			View bottomView = rootView.findViewById(R.id.bottom_bar);
			
			ivBack = (ImageView) bottomView.findViewById(R.id.rss_read_back);
			ivFavorite = (ImageView) bottomView.findViewById(R.id.rss_read_collect);
			ivShare = (ImageView) bottomView.findViewById(R.id.rss_read_share);
			ivBookReView = (ImageView) bottomView.findViewById(R.id.book_review);
		}
		
		protected void configViews() {
			type = getArguments().getInt(TYPE);
			// Favorite is hidden when configuration disallows it or for OPDS content, and stays
			// disabled until setButtonEnable has link data.
			if(!ScholarshipConfig.isAddResourceToFavorite || type == FROM_RSS_CONTENT_CENTER_OPDS) {
				//从opds过来的时候，是看内容信息，不能添加到收藏夹中
				ivFavorite.setVisibility(View.GONE);
			}
			ivFavorite.setEnabled(false);
			searchResultInfo = getArguments().getParcelable(SEARCH_RESULT_INFO);
		
			if(searchResultInfo != null){
				
				L.i(TAG, "searchResultInfo:" + searchResultInfo.toString());
				
				// Search results carry DXID in the DX_NUMBER argument and leave SSID null for
				// later filling; other entries take SSID from ssnum, and OPDS also uses ssnum as
				// DXID.
				if(type != FROM_SEARCH_RESULTS){
					SSID = searchResultInfo.getSsnum();
					if(type != FROM_RSS_CONTENT_CENTER_OPDS) {
						DXID = searchResultInfo.getDxid();
					} else {
						DXID = searchResultInfo.getSsnum();
					}
				}else{
					DXID = getArguments().getString(DX_NUMBER);
				}
				String year = searchResultInfo.getYear();

				
				tvTitle.setText(searchResultInfo.getTitle());
				// Each bibliographic line is labelled when its value is present and collapsed when
				// it is empty, so dealWithBookDetailUrlInfo can reveal it later from the online
				// record.
				if(type != FROM_RSS_CONTENT_CENTER_OPDS){
					if(!StringUtil.isEmpty(searchResultInfo.getAuthor()))
						tvAuthor.setText("作者:"+searchResultInfo.getAuthor());
					else
						tvAuthor.setVisibility(View.GONE);
					
					if(year != null && !year.equals(""))
						tvData.setText("出版日期:"+year);
					else
						tvData.setVisibility(View.GONE);
					if(searchResultInfo.getIsbn() != null && !searchResultInfo.getIsbn().equals(""))
						tvIsbn.setText("ISBN:"+searchResultInfo.getIsbn());
					else
						tvIsbn.setVisibility(View.GONE);
					
					
					if(!StringUtil.isEmpty(searchResultInfo.getPages()))
						tvPages.setText("页数:"+searchResultInfo.getPages());
					else
						tvPages.setVisibility(View.GONE);
					
					content = searchResultInfo.getIntroduce();
					
					setIvDrawableByCoverService();
				}
				else {
					// OPDS reuses the fields: the author line shows the title, the date line an
					// update time cut to 10 characters (e.g. "2013-05-20T08:00:00Z" gives
					// "2013-05-20"), and the ISBN line the author.
					tvAuthor.setText("\n" +searchResultInfo.getTitle());
					if(year != null && !year.equals(""))
						tvData.setText("更新时间: " + (year.length() >= 10 ? year.substring(0,10) : year));
					else
						tvData.setVisibility(View.GONE);
					tvIsbn.setText(getOpdsAuthor());
					
					llContent.setVisibility(View.VISIBLE);
					if(!StringUtil.isEmpty(searchResultInfo.getIntroduce())){
						// OPDS introductions are HTML and rendered as such;
						// dealWithBookDetailUrlInfo does not overwrite them for this type.
						tvContentData.setText(Html.fromHtml(searchResultInfo.getIntroduce()));
					}else{
						llContent.setVisibility(View.GONE);
					}
										
					pbWait.setVisibility(View.GONE);
					setIvDrawableByImageInstance();
				}
				
				
			}
		}
		
		/**
		 * Cover for OPDS entries: uses the cached file at a path keyed by DXID parsed as an
		 * integer, otherwise downloads to that path and rereads the file when done; an invalid URL
		 * or a failed download shows the placeholder.
		 */
		protected void setIvDrawableByImageInstance() {
			if(StringHelper.isValidateUrl(searchResultInfo.getCoverUrl())){
				final String coverPath = PathUtil.getLocalOpdsCoverPath(Integer.valueOf(DXID));
				Bitmap localBitmap = imgCache.getLocalImgByPath(coverPath);
				if(localBitmap != null){
					ivCover.setImageBitmap(localBitmap);
					ivCover.setBackgroundResource(R.drawable.book_cover_bg);
				}else{
					WebImgDownlaodTask webTask = new WebImgDownlaodTask(mContext);
					webTask.setAsyncTaskListener(new AsyncTaskListenerImpl(){

						@Override
						public void onPostExecute(Object result) {
							Bitmap coverBitmap = imgCache.getLocalImgByPath(coverPath);
							if(coverBitmap != null){
								ivCover.setImageBitmap(coverBitmap);
								ivCover.setBackgroundResource(R.drawable.book_cover_bg);
							}else{
								ivCover.setBackgroundResource(R.drawable.opds_book_loading_cover);
								ivCover.setImageDrawable(null);
							}
						}});
					webTask.execute(searchResultInfo.getCoverUrl(), PathUtil.getLocalOpdsCoverPath(Integer.valueOf(DXID)));
				}
			}else{
				ivCover.setBackgroundResource(R.drawable.opds_book_loading_cover);
				ivCover.setImageDrawable(null);
			}
			
		}
		
		/**
		 * Cover for catalogue entries: checks the resource cover cache keyed by DXID, shows the
		 * loading placeholder while downloading to that path, and rereads the file on completion.
		 * An empty cover URL leaves the view as laid out.
		 */
		protected void setIvDrawableByCoverService(){
			if(searchResultInfo.getCoverUrl() != null && !searchResultInfo.getCoverUrl().equals("")){
				Bitmap localImg = imgCache.getLocalImgByPath(PathUtil.getLocalResourceCoverPath(DXID));
				if(localImg != null){
					ivCover.setImageBitmap(localImg);
					ivCover.setBackgroundResource(R.drawable.book_cover_bg);
				} else {
					ivCover.setBackgroundResource(R.drawable.book_loading_cover);
					ivCover.setImageDrawable(null);
					WebImgDownlaodTask task = new WebImgDownlaodTask(this.getActivity());
					task.setFromResource(true);
					final String path = PathUtil.getLocalResourceCoverPath(DXID);
					task.execute(searchResultInfo.getCoverUrl(), path);
					
					task.setAsyncTaskListener(new AsyncTaskListenerImpl(){

						@Override
						public void onPostExecute(Object result) {
							Bitmap coverBitmap = imgCache.getLocalImgByPath(path);
							if(coverBitmap != null){
								ivCover.setImageBitmap(coverBitmap);
								ivCover.setBackgroundResource(R.drawable.book_cover_bg);
							}else{
								ivCover.setBackgroundResource(R.drawable.book_loading_cover);
								ivCover.setImageDrawable(null);
							}
						}});
						
				}
			}
		}

		/**
		 * Removes newlines and tabs, and adds the "作者:" label only when the text lacks it; "\nA.
		 * Writer\t" becomes "作者:A. Writer". Spaces are kept.
		 */
		private String getOpdsAuthor(){
			String str = searchResultInfo.getAuthor();
			str = str.replaceAll("\n|\t", "");
			if(!str.contains("作者")){
				str = "作者:" + str;
			}
			return str;
		}
		
		// 详情界面得到内容
		private void getDetailUrl() {
					new Thread()
					{
						public void run()
						{
							try
							{
									ArrayList<BookDetailUrlInfo> tempList = new ArrayList<BookDetailUrlInfo>();
									Log.w("BookDetail", "phone's detailUrl = " + detailUrl);
									jsonString = JsonParser.getISBNDetailUrl(detailUrl, tempList, searchResultInfo2);
									mHandler.obtainMessage(BookDetailHandler.URL_READY, tempList).sendToTarget();
							}
							catch (Exception e)
							{
								e.printStackTrace();
								mHandler.obtainMessage(BookDetailHandler.URL_READY, new ArrayList<BookDetailUrlInfo>()).sendToTarget();
							}
						}
					}.start();
		}
		
		// 处理获取到的图书链接数据
		private void dealWithBookDetailUrlInfo(List<BookDetailUrlInfo> urlInfo) {
			pbWait.setVisibility(View.GONE);
			
			addUrlData(urlInfo);
			
			// A field is taken from the online record only when the passed search result left it
			// empty, so passed values are never overwritten.
			if(StringUtil.isEmpty(searchResultInfo.getAuthor()) && !StringUtil.isEmpty(searchResultInfo2.getAuthor())) { // opds和service获取数据结合
				tvAuthor.setText("作者:" + searchResultInfo2.getAuthor());
				tvAuthor.setVisibility(View.VISIBLE);
				
			}
			
			if(StringUtil.isEmpty(searchResultInfo.getYear()) && !StringUtil.isEmpty(searchResultInfo2.getYear())) { // opds和service获取数据结合
				tvData.setText("出版日期:" + searchResultInfo2.getYear());
				tvData.setVisibility(View.VISIBLE);
			}
			
			if(StringUtil.isEmpty(searchResultInfo.getIsbn()) && !StringUtil.isEmpty(searchResultInfo2.getIsbn())) { // opds和service获取数据结合
				tvIsbn.setText("ISBN:" + searchResultInfo2.getIsbn());
				tvIsbn.setVisibility(View.VISIBLE);
				
			}
			
			if(StringUtil.isEmpty(searchResultInfo.getPages()) && !StringUtil.isEmpty(searchResultInfo2.getPages())) { // opds和service获取数据结合
				tvPages.setText("页数:" + searchResultInfo2.getPages());
				tvPages.setVisibility(View.VISIBLE);
			}
			
			if(StringUtil.isEmpty(content) && !StringUtil.isEmpty(searchResultInfo2.getIntroduce())) { // opds和service获取数据结合
				content = searchResultInfo2.getIntroduce();
			}
			
			// service（rss）和service(图书一扫)获取ssid
			if(SSID == null && searchResultInfo2 != null) { // opds和service获取数据结合
				SSID = searchResultInfo2.getSsnum();
			}
			
			
			// 是否是收藏
			isFavorite = scholarshipManager.isInFavorite(DXID);
			if(isFavorite) {
				ivFavorite.setImageResource(R.drawable.rss_collected);
			} else {
				ivFavorite.setImageResource(R.drawable.rss_uncollected);
			}
			
			// With an empty list the action rows stay hidden and favorite stays disabled.
			if(urlList.size() > 0) {
				bookDetailUrlInfo = urlList.get(0);
				setButtonEnable();
			}
			
			// OPDS introductions were already rendered as HTML in configViews.
			if(content != null && !content.equals("") && type != FROM_RSS_CONTENT_CENTER_OPDS) {
				llContent.setVisibility(View.VISIBLE);
				tvContentData.setText(content);
			}
		}
		
		/**
		 * 判断书是否已下载
		 */
		private void showDownloadState(){
			Log.i("BookDetail","SSID : " + SSID);
			if(!StringUtil.isEmpty(SSID)) {
				Log.i("BookDetail","isExist ? " + shelfDao.isExist(Integer.parseInt(SSID)));
			}
			if(!StringUtil.isEmpty(SSID) && shelfDao.isExist(Integer.parseInt(SSID))){
				Book book = shelfDao.get(Integer.parseInt(SSID), SqliteShelfDao.BOOK_INFO_MAPPER);
				if(book.getCompleted() == 1) {
					tvDownload.setText("已下载　");
				} else {
					tvDownload.setText("正在下载");
				}				
				llDownload.setBackgroundResource(R.color.dark_blue);
				llDownload.setEnabled(false);
			}
			
		}
		
		/**
		 * An epub link means download only. Otherwise read-image and download appear for their
		 * links, and with neither both are hidden. Holdings depend on entry type: ISBN scans
		 * prefer own-library holdings and may offer recommend-buy; search and favorite entries
		 * offer other libraries only. Read-text and review follow their links.
		 */
		private void setButtonEnable() {
			
			if(bookDetailUrlInfo != null){
				
				// 下载；在线阅读 (读图)
				
				// 先判断epub，有epub时为只有下载，没有epub再判断
				if(bookDetailUrlInfo.getEpuburl() != null && !bookDetailUrlInfo.getEpuburl().equals("")) {
					showDownloadState();//判断是否已下载
					llReadImage.setVisibility(View.GONE);	
					llDownload.setVisibility(View.VISIBLE);
				} else {
					if(bookDetailUrlInfo.getReadurl() != null && !bookDetailUrlInfo.getReadurl().equals("")) {
						llReadImage.setVisibility(View.VISIBLE);
					}
					
					if(bookDetailUrlInfo.getDownurl() != null && !bookDetailUrlInfo.getDownurl().equals("")) {
						// Without an SSID from earlier steps, take the "ssid" query parameter of
						// the download link so showDownloadState can check the shelf.
						if(StringUtil.isEmpty(SSID))
							SSID = NetUtil.getParam(NetUtil.parseUrl(bookDetailUrlInfo.getDownurl()), "ssid");
						showDownloadState();
						llDownload.setVisibility(View.VISIBLE);
					} else if( bookDetailUrlInfo.getReadurl() == null || bookDetailUrlInfo.getReadurl().equals("") ){
						llReadImage.setVisibility(View.GONE);	
						llDownload.setVisibility(View.GONE);
					}
				}
				
				// 馆藏（本馆、他馆）
				if(type == FROM_ISBN_SCANNER) {
					if(bookDetailUrlInfo.getGcurl() != null && !bookDetailUrlInfo.getGcurl().equals("")) {
						tvCollected.setText("本馆馆藏");
						llCollected.setVisibility(View.VISIBLE);
						isMyLibrary = true;
					} else if(bookDetailUrlInfo.getOthergcurl() != null && !bookDetailUrlInfo.getOthergcurl().equals("")){
						// The nationwide holdings screen needs a dxNumber; after a scan it may
						// only be known from the online record.
						if(StringUtil.isEmpty(dxNumberUrl) && searchResultInfo2 != null && !StringUtil.isEmpty(searchResultInfo2.getDxid())) {
							dxNumber = searchResultInfo2.getDxid();
							dxNumberUrl = "dxNumber=" + dxNumber;
						}
						llCollected.setVisibility(View.VISIBLE);
						isMyLibrary = false;
					}
					
					// 推荐购买
					if(!StringUtil.isEmpty(bookDetailUrlInfo.getRecommendBuyUrl())) {
						llRecommendBuy.setVisibility(View.VISIBLE);
					} else {
						llRecommendBuy.setVisibility(View.GONE);
					}
				} else if(type == FROM_SEARCH_RESULTS || type == FROM_MY_FOVORITE){
					if(bookDetailUrlInfo.getOthergcurl() != null && !bookDetailUrlInfo.getOthergcurl().equals("")){
						llCollected.setVisibility(View.VISIBLE);
						isMyLibrary = false;
					}
				}
				
				// 在线阅读（读文）
				if(bookDetailUrlInfo.getFirsturl() != null && !bookDetailUrlInfo.getFirsturl().equals("")) {
					llDocument.setVisibility(View.VISIBLE);
					
					showTransfer(bookDetailUrlInfo.getFirsturl());
				} else {
					// 在线阅读（读文）跟 本馆、他馆藏并列
					if(llCollected.getVisibility() != View.VISIBLE) {
						llCollected.setVisibility(View.GONE);
					}
				}
				
				// 显示图书评论按钮
				if(bookDetailUrlInfo.getCommenturl() != null && !bookDetailUrlInfo.getCommenturl().equals("")) {
					ivBookReView.setVisibility(View.VISIBLE);
				} else {
					ivBookReView.setVisibility(View.GONE);
				}
				
				// Enabled only after link data exists, so favorites are saved with complete
				// details.
				ivFavorite.setEnabled(true);
			}
		}
		
		/**
		 * Moves the entries into urlList and clears the caller's list. Repeated calls append, so
		 * the first entry ever received stays at index 0.
		 */
		private void addUrlData(List<BookDetailUrlInfo> tempList) {
			if(tempList.size() > 0){
				urlList.addAll(tempList);
				tempList.clear();
			}
		}
		
		private void showTransfer(String firstUrl) {
			getTransferUrl(firstUrl);
		}
		
		/**
		 * Keeps firstUrl from "fbf.bookname=" to its end and appends that to the transmit base
		 * URL, then reads "pages" from it. A tail "fbf.bookname=abc&pages=300" yields pageNum
		 * "300".
		 */
		private void getTransferUrl(String firstUrl) {
			int index = firstUrl.indexOf("fbf.bookname=");
			String transmitParam = firstUrl.substring(index);
			
			transferUrl = ScholarshipWebInterfaces.BOOK_DOCUMENT_TRANSMIT_REQUEST_URL + transmitParam;
			
			params = parseUrl(transferUrl);
			
			pageNum = getPageNum();
		}
		
		/**
		 * Returns null for a malformed URI or bad encoding; getParam then returns null, so pageNum
		 * is null.
		 */
		private List<NameValuePair> parseUrl(String url){
			List<NameValuePair> params = null;
			try{
				params = URLEncodedUtils.parse(new URI(url),"utf-8");//UTF-8
			}catch(URISyntaxException e){
				L.i("BookDetail", "", e);
			}catch(IllegalArgumentException iae){
				L.i("BookDetail", "", iae);
			}
			return params;
		}
		
		private String getPageNum(){
			String pages = getParam(params, "pages");
			return pages;
		}
		
		/**
		 * Returns the first parameter with that exact name, or null when the list is null or lacks
		 * it.
		 */
		private String getParam(List<NameValuePair> params, String name){
			if(params == null){
				return null;
			}
			for(NameValuePair p : params){
				if(p.getName().equals(name)){
					return p.getValue();
				}
			}
			return null;
		}
		
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.llReadImage) {
				// Only links with the reader prefix are opened; String.replace strips every
				// occurrence of the prefix, and the rest goes to openBook.
				if(bookDetailUrlInfo.getReadurl() != null && !bookDetailUrlInfo.getReadurl().equals("") 
						&& bookDetailUrlInfo.getReadurl().startsWith(ScholarshipWebInterfaces.PROTOCOL_BOOK_READ_URL)) {
					
					String url = new String(bookDetailUrlInfo.getReadurl().replace(ScholarshipWebInterfaces.PROTOCOL_BOOK_READ_URL, ""));
					openBook(url, 0, 0);
					StatWrapper.onReadBookOnLine(mContext);
				}
			} else if (id == R.id.llDownload) {
				String url = null;
				// The epub link takes priority over the plain download link. The cover URL is
				// appended when the link lacks one, and getDownloadUrl then encodes that cover
				// value.
				if(bookDetailUrlInfo.getEpuburl() != null && !bookDetailUrlInfo.getEpuburl().equals("")){
					if(bookDetailUrlInfo.getEpuburl().startsWith(ScholarshipWebInterfaces.PROTOCOL_BOOK_DOWNLOAD_URL)) {
						String epubUrl = bookDetailUrlInfo.getEpuburl();
						if(!bookDetailUrlInfo.getEpuburl().contains("&coverurl=") 
								&& searchResultInfo.getCoverUrl() != null && !searchResultInfo.getCoverUrl().equals("")) {
							epubUrl = bookDetailUrlInfo.getEpuburl() + "&coverurl=" + searchResultInfo.getCoverUrl();
						}
						url = getDownloadUrl(new String(epubUrl.replace(ScholarshipWebInterfaces.PROTOCOL_BOOK_DOWNLOAD_URL, "")));
						openBook(url, 0, 0);
						StatWrapper.onDownloadBook(mContext);
				}
				}else if(bookDetailUrlInfo.getDownurl().startsWith(ScholarshipWebInterfaces.PROTOCOL_BOOK_READ_URL)) {
					url = getDownloadUrl(new String(bookDetailUrlInfo.getDownurl().replace(ScholarshipWebInterfaces.PROTOCOL_BOOK_READ_URL, "")));
					openBook(url, 0, 0);
					StatWrapper.onDownloadBook(mContext);
				}
			} else if (id == R.id.llDocument) {	// 在线阅读（读文）
				if(pageNum != null && !pageNum.equals("")) {
					Intent intent = new Intent(mContext, BookDocumentTransfer.class);
					intent.putExtra("pageNum", pageNum);
					intent.putExtra("transferUrl",transferUrl);
					startActivity(intent);
					
					getActivity().overridePendingTransition(R.anim.slide_in_right,
							R.anim.scale_out_left);
				} else {
					ToastManager.showTextToast(mContext, "图书页码获取失败");
				}
			} else if (id == R.id.llCollected) {			// 收藏列表
				// 本馆馆藏跳到 收藏 一级页面
				if(isMyLibrary) {
					Intent collectedIntent = null;
					if(ScholarshipConfig.isUseAction4TitledWebviewer){
						collectedIntent = new Intent();
						collectedIntent.setAction(ScholarshipConfig.titledWebviewerAction);
					}else{
						collectedIntent = new Intent(mContext, TitledWebViewer.class);
					}
					String url = bookDetailUrlInfo.getGcurl();
					String title = "本馆馆藏查阅";
					collectedIntent.putExtra("url",url);
					collectedIntent.putExtra("title",title);
					startActivity(collectedIntent);
				} else {		// 跳到RSS栏目内二级页面
					Intent collectedIntent = new Intent(mContext, BookNationwideCollected.class);
					collectedIntent.putExtra("dxNumber", "dxNumber=" + DXID);
					startActivity(collectedIntent);
				}
				getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.scale_out_left);
			} else if (id == R.id.llRecommendBuy) {
				showRecommendBuyDialog();
			} else if (id == R.id.rss_read_share) {//分享
				shareToWeibo();
			} else if (id == R.id.rss_read_back) {
				((Activity) mContext).onBackPressed();//返回
			} else if (id == R.id.book_review) {
				if(bookDetailUrlInfo.getCommenturl() != null && !bookDetailUrlInfo.getCommenturl().equals("")) {// 点击图书点评进入图书点评页面
					Intent intent = new Intent(mContext,BookReviewActivity.class);
					intent.putExtra("dxid", dxNumber);
					intent.putExtra("commentUrl", bookDetailUrlInfo.getCommenturl());
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.scale_out_left);	
				}
			} else if (id == R.id.rss_read_collect) {//收藏
				// getFavoriteInfo runs before setCollectView flips isFavorite, so it still sees
				// the state before the click.
				if(isFavorite){
					scholarshipManager.deleteFromFavorite(getFavoriteInfo());
					setCollectView(false);
				}else{
					scholarshipManager.add2Favorite(getFavoriteInfo());
					setCollectView(true);
				}
			}
		}
		
		/**
		 * Keeps isFavorite, the icon and the toast in step; the manager call has already been made
		 * by onClick.
		 */
		private void setCollectView(boolean tag) {
			if(tag) {
				isFavorite = true;
				ivFavorite.setImageResource(R.drawable.rss_collected);
				ToastManager.showTextToast(mContext, mContext.getString(R.string.message_add_to_favorite));
			} else {
				isFavorite = false;
				ivFavorite.setImageResource(R.drawable.rss_uncollected);
				ToastManager.showTextToast(mContext, mContext.getString(R.string.message_remove_from_favorite));
			}
		}

		/**
		 * Depends on isFavorite still holding the state before the toggle: removal needs only the
		 * DXID key, while adding stores the full record with the current time.
		 */
		private RssFavoriteInfo getFavoriteInfo() {
			RssFavoriteInfo favoriteInfo = new RssFavoriteInfo();
			favoriteInfo.setNewsId(DXID);
			
			// 取消收藏时只需设置 newsId
			if (!isFavorite) {
				favoriteInfo.setTitle(searchResultInfo.getTitle());
				favoriteInfo.setAuthor(searchResultInfo.getAuthor());
				favoriteInfo.setPubData(searchResultInfo.getYear());
				favoriteInfo.setIsbn(searchResultInfo.getIsbn());
				favoriteInfo.setCover(searchResultInfo.getCoverUrl());
				favoriteInfo.setAbstracts(content);
				favoriteInfo.setDetailUrl(searchResultInfo.getDetailUrl());
				favoriteInfo.setArticle(getArguments().getString(D));
				favoriteInfo.setResourceType(11);
				favoriteInfo.setInsertTime(System.currentTimeMillis());
			}
			
			return favoriteInfo;
		}

		/**
		 * The request runs on a worker thread; a result of 1 counts as success, and the Handler
		 * dismisses the dialog and shows the message on the main thread.
		 */
		private void showRecommendBuyDialog() {
			final String url = bookDetailUrlInfo.getRecommendBuyUrl();
			
			if (progressDlg == null) {
				progressDlg = new ProgressDialog(mContext);
			}
			progressDlg.setMessage("正在推荐购买…");
			progressDlg.show();
			
			new Thread(){

				@Override
				public void run() {
					if(JsonParser.visitForResult(url)==1)
					{
						mHandler.obtainMessage(BookDetailHandler.RECOMMEND_BUY_OK,"推荐购买成功").sendToTarget();
					}
					else
					{
						mHandler.obtainMessage(BookDetailHandler.RECOMMEND_BUY_OK,"推荐购买失败").sendToTarget();
					}
				}
			}.start();
		}
		
		/**
		 * The share text budget is 140 minus the length of the app download URL. An over-long
		 * title is cut so it plus "...\n" fills the budget exactly. Each later field is appended
		 * with a label, and if that overflows the budget the buffer goes back to len, dropping the
		 * whole field. E.g. a 40-character URL leaves 100; a 120-character title becomes 96
		 * characters plus "...\n", and every later field is dropped.
		 */
		public void shareToWeibo() 
		{ 
			Intent intent = new Intent(mContext, WeiboShareActivity.class);
			
			StringBuffer sbShareContent = new StringBuffer();
			int maxLen = 140;
			int len = maxLen;
			
			String weibourl = WeiboApplicationConfig.APP_DOWNLOAD_URL;
			maxLen -= weibourl.length();
			if(searchResultInfo != null)
			{	
				if(!StringUtil.isEmpty(searchResultInfo.getTitle()))
				{
					sbShareContent.append("《").append(searchResultInfo.getTitle()).append("》");
					len = sbShareContent.length();
					if(len > maxLen && maxLen >= 4)
					{
						sbShareContent.setLength(maxLen - 4);
						sbShareContent.append("...\n");
						len = sbShareContent.length();
					}
				}
				if(!StringUtil.isEmpty(searchResultInfo.getAuthor()))
				{
					sbShareContent.append(" ").append("作者:").append(searchResultInfo.getAuthor());
					if(sbShareContent.length() > maxLen)
					{
						sbShareContent.setLength(len);
					}else
					{
						len = sbShareContent.length();
					}
				}
				if(!StringUtil.isEmpty(searchResultInfo.getPublisher()))
				{
					sbShareContent.append(" ").append("出版社:").append(searchResultInfo.getPublisher());
					if(sbShareContent.length() > maxLen)
					{
						sbShareContent.setLength(len);
					}else
					{
						len = sbShareContent.length();
					}
				}
				if(!StringUtil.isEmpty(searchResultInfo.getYear()))
				{
					sbShareContent.append(" ").append("出版日期:").append(searchResultInfo.getYear());
					if(sbShareContent.length() > maxLen)
					{
						sbShareContent.setLength(len);
					}else
					{
						len = sbShareContent.length();
					}
				}
				if(!StringUtil.isEmpty(searchResultInfo.getIsbn()))
				{
					sbShareContent.append(" ").append("ISBN:").append(searchResultInfo.getIsbn());
					if(sbShareContent.length() > maxLen)
					{
						sbShareContent.setLength(len);
					}else
					{
						len = sbShareContent.length();
					}
				}
				if(!StringUtil.isEmpty(searchResultInfo.getPages()))
				{
					sbShareContent.append(" ").append("页数:").append(searchResultInfo.getPages());
					if(sbShareContent.length() > maxLen)
					{
						sbShareContent.setLength(len);
					}else
					{
						len = sbShareContent.length();
					}
				}
					
				if (!StringUtil.isEmpty(searchResultInfo.getCoverUrl())) 
				{
					intent.putExtra("img", searchResultInfo.getCoverUrl());
				}
			}
			
			intent.putExtra("content", sbShareContent.toString());
			intent.putExtra("name", searchResultInfo.getTitle());
			intent.putExtra("url", ""+WeiboApplicationConfig.APP_DOWNLOAD_URL);
			intent.putExtra("img", searchResultInfo.getCoverUrl());

			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_right,
					R.anim.scale_out_left);
		}
		
		/**
		 * The protocol's query is decoded as GBK to read "ssid" and "usestyle". A parse failure or
		 * an ssid of 0 returns false. When usestyle is 2 and the shelf already has the ssid, an
		 * alert is shown instead. Otherwise PathRequestActivity starts with request code 0,
		 * handled in onActivityResult. The type parameter hides the field; callers here pass 0.
		 */
		public boolean openBook(String bookProtocol, int type, int pageno)	{
			int ssid = 0;
			int usestyle = -1;
			URI u;
			List<NameValuePair> pairs;
			try {
				u = new URI(bookProtocol);
				pairs = URLEncodedUtils.parse(u, "gbk");
			} catch (Exception e) {
				return false;
			}
			for (NameValuePair p : pairs) {
				if (p.getName().equals("ssid"))
					ssid = StringUtil.parseInt(p.getValue());
				else if (p.getName().equals("usestyle"))
					usestyle = StringUtil.parseInt(p.getValue());
			}
			if (ssid == 0)
				return false;
			
			if (usestyle == 2 && shelfDao.isExist(ssid)) {
				// Alerts are shown on the parent activity when this one is embedded in another;
				// otherwise on this one.
				Context context = ((Activity) mContext).getParent();
				if (context == null) {
					context = mContext;
				}
				AlertDialogUtil.alert(context, "这本书已经存在!");
				return false;
			}
			try {
				Log.v("BookReader", "--------" + bookProtocol);
				Intent intent = new Intent();
				intent.setFlags(0x40000000);

				intent.setClass(mContext, PathRequestActivity.class);
				intent.putExtra("bookProtocal", bookProtocol);
				intent.putExtra("readerAction",
						ConstantModule.ReaderExAction);
				String userName = ScholarshipManager.getInstance().getUsername4BookReader();
				intent.putExtra("userName", userName);
				intent.putExtra("uniqueId", uniqueId);
				intent.putExtra("page_type", type);
				intent.putExtra("page_no", pageno);
				intent.putExtra("extra_user_name", userName);
				intent.putExtra("extra_cloud_svr", "http://cloud.example/cloud");
				startActivityForResult(intent, 0);
			} catch (ActivityNotFoundException nfe) {

			}
			return true;
		}
		
		/**
		 * URL-encodes, as GB2312, everything after the last "coverurl="; "ssid=1&coverurl=img/a
		 * b.jpg" becomes "ssid=1&coverurl=img%2Fa+b.jpg". Text without "coverurl=" is returned
		 * unchanged.
		 */
		protected String getDownloadUrl(String downUrl){
			int index = -1;
			String prefixUrl = "coverurl=";
			if((index = downUrl.lastIndexOf(prefixUrl)) != -1){
				int length = downUrl.length();
				String beforIndex = downUrl.substring(0, index + prefixUrl.length());
				String afterIndex = downUrl.substring(index + prefixUrl.length(), length);
				StringBuffer prefixBuffer = new StringBuffer(beforIndex);
				String encoded = null;
				try {
					encoded = URLEncoder.encode(afterIndex, "gb2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return prefixBuffer.append(encoded).toString();
			}
			return downUrl;
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			switch (requestCode) {
			case 0:
				// Result codes that are not RESULT_OK go to pathRequestHelper as message codes.
				if (resultCode != Activity.RESULT_OK) {
					pathRequestHelper.sendEmptyMessage(resultCode);

				} else {
					if (resultCode == Activity.RESULT_OK) {
						int usestyle = data.getIntExtra("usestyle", -1);
						PathResponse response = (PathResponse) data.getSerializableExtra("response");
						String bookUrl = data.getStringExtra("bookProtocal");
						// Only usestyle 2 queues a download here; once it is queued, the dialog
						// offers a jump to the bookshelf.
						if (usestyle == 1) {
						} else if (usestyle == 2) {
							if (proccesPathResponse0(response, bookUrl)) {
								showBookShelfDialog(R.string.already_add_to_bookshelf);
							}
						}
					}
				}
				break;

			default:
				break;
			}
		}
		private void showBookShelfDialog(int resid) {
			Context context = ((Activity) mContext).getParent();
			if (context == null) {
				context = mContext;
			}
			AlertDialog alertDialog = new AlertDialog.Builder(context)
					.setTitle(R.string.prompt)
					.setMessage(resid)
					.setPositiveButton(R.string.goto_bookshelf,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									gotoBookShelf();
								}
							}).setNegativeButton(R.string.i_know, null)
					.create();
			alertDialog.show();
		}
		
		/**
		 * Opens the bookshelf by action, clearing activities above an existing bookshelf instance.
		 */
		final void gotoBookShelf() {
			Intent intentBookShelf = new Intent(ConstantModule.BookShelfAction);
			intentBookShelf.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentBookShelf);
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
		}
		
		/**
		 * Builds a shelf Book from the reader's response. Media type "book/epubpdg" gives book
		 * type 5, anything else 0. A missing pdz URL or an ssid of 0 returns false without
		 * queuing.
		 */
		private boolean proccesPathResponse0(PathResponse resData,
				String bookProtocol) {
			boolean ret = false;
			Book book = new Book();
			book.title = resData.getBookName();
			book.author = resData.getAuthor();
			book.ssid = StringUtil.parseInt(resData.getSSId());
			book.publisher = resData.getPublisher();
			book.publishdate = resData.getPublishDate();
			book.pageNum = resData.getPages();
			book.bookProtocol = bookProtocol;
			if (resData.getMediaType() != null
					&& resData.getMediaType().equals("book/epubpdg"))
				book.bookType = 5;
			else
				book.bookType = 0;
			String bookUrl = resData.getPdzUrl();
			if (bookUrl == null || book.ssid == 0)
				return false;
			// 对下载地址中的文件名进行编码
			try {
				// Only the last path segment is encoded, as UTF-8: "a/b/My Book.pdz" becomes
				// "a/b/My+Book.pdz".
				int index = bookUrl.lastIndexOf('/');
				if (index > -1) {
					String bookPath = bookUrl.substring(0, index + 1);
					String bookName = bookUrl.substring(index + 1);
					bookName = URLEncoder.encode(bookName, "utf-8");
					bookUrl = bookPath + bookName;
				}
				book.pdzUrl = bookUrl;
				String classifyId = preferences.getString("classify", null);
				book.classify = classifyId;
				// Kept in a field so onDestroy can detach it from the provider.
				bookDownloadListener = new BookDownloadListener(book);
				bookDownloadProvider.addTask(book, shelfDao,bookDownloadListener);
				String d = getArguments().getString(D);
				scholarshipManager.onBookDownload(scholarshipManager.getSchoolId(), dxNumber, book.getSsid(), d);
				ret = true;
			} catch (IOException e) {
				Log.e(TAG, "", e);
			}
			return ret;
		}
		
		/**
		 * Bound to the main thread because initData creates it there; worker threads and download
		 * callbacks send these codes to change views safely.
		 */
		class BookDetailHandler extends Handler
		{
			private final static int URL_READY = 0;
			private final static int URL_RESET = 2;
			private static final int RECOMMEND_BUY_OK = 3;
			private static final int DOWNLOAD_COMPLETED = 4;
			public void handleMessage(Message msg)
			{
				switch (msg.what){
				case URL_READY:
					List<BookDetailUrlInfo> urlInfo = (List<BookDetailUrlInfo>) msg.obj;
					dealWithBookDetailUrlInfo(urlInfo);
					break;
				case URL_RESET:
					pbWait.setVisibility(View.VISIBLE);
					break;
				case DOWNLOAD_COMPLETED:
					Log.d("BookDetail", "onCompleted()");
					tvDownload.setText("已下载　");
					break;
				case RECOMMEND_BUY_OK:
					// progressDlg is non-null here because only showRecommendBuyDialog, which
					// creates it, sends this code.
					String strMsg = (String)msg.obj;
					progressDlg.dismiss();
					ToastManager.showTextToast(mContext, strMsg);
					break;
				default:
					break;
				}
			}
	    }
		
		private BroadcastReceiver downloadedReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				int ssid = intent.getIntExtra("ssid", 0);
				Log.e("BookDetail", "接受ssid = " + ssid);
				String intentAciton = intent.getAction();
				if(intentAciton.equals(BOOK_DOWNLOADED)) {
					// Broadcasts for other books, or an ssid of 0, are ignored.
					if(ssid != 0 && (SSID != null) && SSID.equals(String.valueOf(ssid))) {
						tvDownload.setText("已下载　");
						llDownload.setBackgroundResource(R.color.dark_blue);
						llDownload.setEnabled(false);
					}
				}
			}
		};
		
		/**
		 * Copies the cached resource cover into the folder of the shelf book with this SSID,
		 * unless the target already exists or the source is missing; mkdir creates only the last
		 * missing directory level.
		 */
		private void copyCover2BookFolder(){
			String coverPathFrom = PathUtil.getLocalResourceCoverPath(DXID);
			File coverFileTo = UtilBookFileCover.getCoverFile(Integer.parseInt(SSID));
			File coverFileFrom = new File(coverPathFrom);
			if(!coverFileTo.getParentFile().exists()) coverFileTo.getParentFile().mkdir();
			if(!coverFileTo.exists() && coverFileFrom.exists()){
				FileManager.copyFile(coverFileFrom, coverFileTo.getParentFile(), coverFileTo.getName());
			}
		}
		
		/**
		 * Holds the queued book so onDestroy can rebuild the task id from its ssid.
		 */
		class BookDownloadListener extends DownloadListenerImpl {
			private Book book;

			public BookDownloadListener(Book book) {
				this.book = book;
			}

	        @Override
	        public void onStart(String id) {
	        	Log.d("BookDetail", "onStart()");
	        	// The cover is copied as soon as the download starts, before the label changes.
	        	copyCover2BookFolder();
	        	tvDownload.setText("正在下载");
	        	llDownload.setEnabled(false);
	        	llDownload.setBackgroundResource(R.color.dark_blue);
	        }

	        @Override
	        public void onProgress(String id, long existLength, long totalLength,long speed) {

	        }

		
	        @Override
	        public void onCompleted(String id) {
	        	// The label change goes through mHandler to the main thread; the broadcast also
	        	// updates other detail screens showing the same ssid.
	        	mHandler.obtainMessage(BookDetailHandler.DOWNLOAD_COMPLETED).sendToTarget();
	        	Intent intent = new Intent();
				intent.setAction(BOOK_DOWNLOADED);
				intent.putExtra("ssid", book.ssid);
				mContext.sendBroadcast(intent);
	        }

	        @Override
	        public void onError(String id, Throwable error) {
	            // A file that already exists counts as a completed download; other errors leave
	            // the row as it is.
	            if(error instanceof FileAlreadyExistException){
	                onCompleted(id);
	            }
	        }

	        @Override
	        public void onPending(String id) {
	            super.onPending(id);
	            // A pending task gets the same disabled "正在下载" state as a started one.
	            onStart(id);
	        }

		
		}
	}
}
