/*
 * Shows one OPDS catalogue book and lets the user download it to the shelf, share it or toggle it
 * as a favourite. The activity copies its intent extras into an argument bundle and adds a single
 * OpdsBookDetailFragment, which holds all the UI and logic. The fragment fills its text views from
 * the SearchResultInfo argument, then posts the URL_INFO parcel to BookDetailHandler; handling
 * that message chooses which buttons to show. Download state is kept in the SSID string, the shelf
 * DAO and a BookDownloadProvider whose listener relabels the button. A receiver for
 * BOOK_DOWNLOADED also marks the button done when the broadcast's ssid matches SSID.
 */
package com.gartetor.opds;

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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnoren.bookshelf.BookShelf;
import com.elnoren.reader.note.FileManager;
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
import com.elnoren.util.Md5Util;
import com.gartetor.WebInterfaces;
import com.gartetor.dao.RssSharedData;
import com.gartetor.dao.SqliteBookDownloadAssistDao;
import com.gartetor.dao.SqliteFavoriteDao;
import com.gartetor.dao.SqliteLibraryLoginInfoDao;
import com.gartetor.document.BookDetailUrlInfo;
import com.gartetor.document.BookDownloadAssistInfo;
import com.gartetor.document.OpdsLoginInfo;
import com.gartetor.document.RssFavoriteInfo;
import com.gartetor.document.SearchResultInfo;
import com.gartetor.imagecache.ImageCache;
import com.gartetor.imagecache.WebImgDownlaodTask;
import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.logic.AddResourceToFavoriteTask;
import com.gartetor.scholarship.ui.BookReviewActivity;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.task.AsyncTaskListenerImpl;
import com.gartetor.util.L;
import com.gartetor.util.NetUtil;
import com.gartetor.util.StatWrapper;
import com.gartetor.util.StringHelper;
import com.gartetor.util.ToastManager;
import com.gartetor.weibo.WeiboShareActivity;
import com.gartetor.widget.GestureRelativeLayout;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.superlib.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import roboguice.fragment.RoboFragment;

public class OpdsBookDetailActivity extends DefaultFragmentActivity {

	/**
	 * Reuses the action string defined by OpdsSiteActivity, so this screen listens for the same
	 * downloaded broadcast action.
	 */
	public static final String BOOK_DOWNLOADED = OpdsSiteActivity.BOOK_DOWNLOADED;
	public static final int FROM_ISBN_SCANNER = 1;
	public static final int FROM_SEARCH_RESULTS = 0;
	public static final int FROM_RSS_CONTENT_CENTER_OPDS = 2;
	public static final int FROM_MY_FOVORITE = 3;

	/**
	 * Arguments come from the bundle built in the activity's onCreate. Views, DAOs and the handler
	 * are set up in onActivityCreated, not in the constructor or onCreateView.
	 */
	public static class OpdsBookDetailFragment extends RoboFragment implements View.OnClickListener {

		private String TAG = OpdsBookDetailFragment.class.getSimpleName();

		LinearLayout llDownload;
		TextView tvDownload;
		ImageView ivCover;
		Context mContext;
		@Inject
		public SharedPreferences preferences;
		/**
		 * Read from the SEARCH_RESULT_INFO argument in configViews. When it is null, the text
		 * views stay at their layout defaults.
		 */
		private SearchResultInfo searchResultInfo;
		private List<BookDetailUrlInfo> urlList;
		private BookDetailUrlInfo bookDetailUrlInfo;
		private String dxNumber;
		private BookDetailHandler mHandler;
		private TextView tvTitle, tvAuthor, tvData, tvIsbn, tvPages, tvContentData;
		private LinearLayout llReadImage;
		private LinearLayout llContent;
		private AsynPathRequestHelper pathRequestHelper;
		private ProgressBar pbWait;
		/**
		 * Request code for PathRequestActivity, matched again in onActivityResult.
		 */
		protected static final int PATH_REQUEST = 0;
		protected String pageNum;
		protected List<NameValuePair> params;

		private ImageView ivFavorite;
		private ImageView ivShare;
		private ImageView ivBookReView;
		private View rootView;
		private ProgressDialog progressDlg;
		private ImageView ivBack;
		private SqliteFavoriteDao favoriteDao;
		private boolean isFavorite = false;
		private String content;
		private String transferUrl;

		@Inject
		public IShelfDao shelfDao;

		@Inject
		@Named("uniqueId")
		public String uniqueId;

		/**
		 * Shelf id kept as text. It comes from getSsnum in configViews, or later from
		 * searchResultInfo2 or from the ssid query parameter of the download URL. It is parsed
		 * with Integer, so whenever it is non-empty it must be numeric.
		 */
		String SSID = null;
		/**
		 * Holds the same getSsnum value as SSID, but it is never replaced afterwards. It keys the
		 * cached cover path and the favourite record.
		 */
		private String DXID = null;
		boolean chinese = true;
		// 图片缓存控制类
		ImageCache imgCache;
		private SqliteBookDownloadAssistDao bookDownloadAssistDao;
		private GestureDetector gestureDetector;
		private GestureRelativeLayout grlContainer;

		private SqliteLibraryLoginInfoDao loginInfoDao;

		/**
		 * Created empty in initData. Its author, ISBN, introduction and ssnum serve only as
		 * fallbacks in dealWithBookDetailUrlInfo.
		 */
		private SearchResultInfo searchResultInfo2;
		/**
		 * Created and bridged to the activity at the end of onActivityCreated, and destroyed in
		 * onDestroy after the listener is detached.
		 */
		private BookDownloadProvider bookDownloadProvider;
		/**
		 * Assigned only in beginOPDSDownload, so it stays null until a download is queued;
		 * onDestroy checks for that.
		 */
		private BookDownloadListener bookDownloadListener;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// Holds the hosting activity. Later code casts it to Activity for onBackPressed and
			// getParent.
			mContext = getActivity();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Kept in rootView because initView looks up every child view through it.
			rootView = inflater.inflate(R.layout.book_detail, null);
			return rootView;
		}

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onStop() {
			super.onStop();
		}

		@Override
		public void onResume() {
			super.onResume();
			// If the book with SSID is no longer on the shelf, the button goes back to its enabled
			// 下载 state. Marking a book that is present is left to showDownloadState.
			if (!StringUtil.isEmpty(SSID)) {
				// Integer.valueOf throws NumberFormatException when SSID holds non-digits, for
				// example an ssid query value with letters.
				if(!shelfDao.isExist(Integer.valueOf(SSID))){								
					tvDownload.setText("下　　载");
					llDownload.setBackgroundResource(R.color.light_blue);
					llDownload.setEnabled(true);
				}
			}
		}

		@Override
		public void onDestroy() {
			// The login DAO is created lazily in beginOPDSDownload, so it exists only if a
			// download was attempted.
			if (loginInfoDao != null) {
				loginInfoDao.close();
			}
			// Undoes the registration made in onActivityCreated. Unregistering a receiver that was
			// never registered throws IllegalArgumentException.
			mContext.unregisterReceiver(downloadedReceiver);
			if(bookDownloadListener != null){
				// The listener is removed under its book's ssid as text, before the provider
				// itself is destroyed.
				String taskId = String.valueOf(bookDownloadListener.book.ssid);
				bookDownloadProvider.removeListener(taskId, bookDownloadListener);
			}
			bookDownloadProvider.destroy();
			super.onDestroy();
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// initData must run first because configViews needs imgCache and the handler. initView
			// must precede configViews, setGestureListener and initListeners, which all touch the
			// looked-up views.
			initData();
			initView();
			configViews();
			setGestureListener();
			initListeners();
			// Anonymous helper with an empty response hook. In this file it only receives non-OK
			// result codes forwarded from onActivityResult.
			pathRequestHelper = new AsynPathRequestHelper() {

				@Override
				protected void proccesPathResponse(String bookProtocol,
						PathResponse response) {

				}
			}.setContext(mContext);

			// Posts URL_READY, which is handled later on the main looper, so by then the receiver
			// and provider set up below already exist.
			configViewsForDifferentType();
			
			IntentFilter filter = new IntentFilter();
			filter.addAction(BOOK_DOWNLOADED);
			// Registered once per fragment instance, paired with the unregister call in onDestroy.
			mContext.registerReceiver(downloadedReceiver, filter);
			
			bookDownloadProvider = new BookDownloadProvider();
			bookDownloadProvider.bridge(getActivity());
		}

		protected void configViewsForDifferentType() {
			// Wraps the single URL_INFO parcel in a list. If the argument is missing, the list
			// holds one null; dealWithBookDetailUrlInfo then sets bookDetailUrlInfo to null, and
			// setButtonEnable does nothing.
			BookDetailUrlInfo bookDetailUrlInfo = 
					(BookDetailUrlInfo)getArguments().getParcelable(URL_INFO);
			List<BookDetailUrlInfo> tempList = new ArrayList<BookDetailUrlInfo>();
			tempList.add(bookDetailUrlInfo);
			mHandler.obtainMessage(BookDetailHandler.URL_READY, tempList)
					.sendToTarget();
		}

		protected void initListeners() {
			// Every clickable view is routed to onClick, which dispatches on the view id.
			llReadImage.setOnClickListener(OpdsBookDetailFragment.this);
			llDownload.setOnClickListener(OpdsBookDetailFragment.this);
			ivShare.setOnClickListener(OpdsBookDetailFragment.this);
			ivBack.setOnClickListener(OpdsBookDetailFragment.this);
			ivBookReView.setOnClickListener(OpdsBookDetailFragment.this);
			ivFavorite.setOnClickListener(OpdsBookDetailFragment.this);
		}

		protected void initData() {
			urlList = new ArrayList<BookDetailUrlInfo>();
			mHandler = new BookDetailHandler();
			bookDetailUrlInfo = new BookDetailUrlInfo();
			searchResultInfo2 = new SearchResultInfo();
			imgCache = ImageCache.getInstance();
			bookDownloadAssistDao=SqliteBookDownloadAssistDao
					.getInstance(mContext);
			// The favourites DAO is scoped to the logged-in user name, so each user's favourites
			// are looked up separately.
			favoriteDao = SqliteFavoriteDao.getInstance(mContext,
					SaveLoginInfo.getUsername(mContext));
		}

		private void setGestureListener() {
			gestureDetector = new GestureDetector(mContext,
					new GestureDetector.SimpleOnGestureListener() {
						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2,
								float velocityX, float velocityY) {
							// Either event can be null when the detector did not see the initial
							// down event, so no swipe is recognised.
							if (e1 == null || e2 == null)
								return false;
							DisplayMetrics metrics = getResources().getDisplayMetrics();
							// A swipe closes the screen when the finger moves leftward by more
							// than 50 dp at over 1000 px/s. For example, at density 2 the distance
							// threshold is 100 px.
							int distance = (int) (50 * metrics.density);
							if ((e1.getX() - e2.getX()) > distance
									&& Math.abs(velocityX) > 1000) {
								((Activity) mContext).onBackPressed();
								return true;
							}

							return false;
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
			llReadImage = (LinearLayout) rootView.findViewById(R.id.llReadImage);
			llDownload = (LinearLayout) rootView.findViewById(R.id.llDownload);
			tvDownload = (TextView) rootView.findViewById(R.id.tvDownload);
			// The second button row is always hidden on this screen.
			rootView.findViewById(R.id.llButton2).setVisibility(View.GONE);
			tvContentData = (TextView) rootView.findViewById(R.id.tvContentData);
			llContent = (LinearLayout) rootView.findViewById(R.id.llContent);
			pbWait = (ProgressBar) rootView.findViewById(R.id.pbWait);
			
			// The back, favourite, share and review icons live inside the bottom bar, so they are
			// looked up from it.
			View bottomView = rootView.findViewById(R.id.bottom_bar);
			ivBack = (ImageView) bottomView.findViewById(R.id.rss_read_back);
			ivFavorite = (ImageView) bottomView.findViewById(R.id.rss_read_collect);
			ivShare = (ImageView) bottomView.findViewById(R.id.rss_read_share);
			ivBookReView = (ImageView) bottomView.findViewById(R.id.book_review);
		}

		protected void configViews() {
			// Hidden and disabled up front. setButtonEnable later enables it but never makes it
			// visible again.
			ivFavorite.setVisibility(View.GONE);
			ivFavorite.setEnabled(false);
			searchResultInfo = (SearchResultInfo) getArguments()
					.getParcelable(OpdsBookDetailActivity.SEARCH_RESULT_INFO);
			if (searchResultInfo != null) {
				L.i(TAG, "searchResultInfo:" + searchResultInfo.toString());
				SSID = searchResultInfo.getSsnum();
				
				// Both ids take the same ssnum. SSID may later be replaced, while DXID stays fixed
				// as the cache and favourite key.
				DXID = searchResultInfo.getSsnum();
				tvTitle.setText(searchResultInfo.getTitle());
				tvAuthor.setText(getOpdsAuthor());
				// The ISBN and pages views show the date and publisher here.
				// dealWithBookDetailUrlInfo may later overwrite tvIsbn with an ISBN from
				// searchResultInfo2.
				tvIsbn.setText("日期：" + searchResultInfo.getYear());
				tvPages.setText("出版社："+ searchResultInfo.getPublisher());
				Log.d("opdsDebug", "出版日期：" + searchResultInfo.getYear());
				Log.d("opdsDebug", "出版社：" + searchResultInfo.getPublisher());

				llContent.setVisibility(View.VISIBLE);
				// The introduction is rendered as HTML. Its section is hidden when the text is
				// empty.
				if (!StringUtil.isEmpty(searchResultInfo.getIntroduce())) {
					tvContentData .setText(Html.fromHtml(searchResultInfo.getIntroduce()));
				} else {
					llContent.setVisibility(View.GONE);
				}
				// The spinner is hidden once the local data is shown; a URL_RESET message shows it
				// again.
				pbWait.setVisibility(View.GONE);

				setIvDrawableByImageInstance();
			}
		}

		protected void setIvDrawableByImageInstance() {
			// Tries the locally cached cover file at the DXID path first. Otherwise it downloads
			// the cover URL to that same path, and the callback rereads the file. When nothing is
			// loaded, or the URL is invalid, the loading placeholder is shown. DXID must be
			// numeric, because Integer.valueOf is applied to it.
			if (StringHelper.isValidateUrl(searchResultInfo.getCoverUrl())) {
				final String coverPath = PathUtil
						.getLocalOpdsCoverPath(Integer.valueOf(DXID));
				Bitmap bitmap = imgCache.getLocalImgByPath(coverPath);
				if (bitmap != null) {
					ivCover.setImageBitmap(bitmap);
					ivCover.setBackgroundResource(R.drawable.book_cover_bg);
				} else {
					WebImgDownlaodTask task = new WebImgDownlaodTask(mContext);
					task.setAsyncTaskListener(new AsyncTaskListenerImpl() {
						@Override
						public void onPostExecute(Object obj) {
							Bitmap bitmap = imgCache.getLocalImgByPath(coverPath);
							if (bitmap != null) {
								ivCover.setImageBitmap(bitmap);
								ivCover.setBackgroundResource(R.drawable.book_cover_bg);
							} else {
								ivCover.setBackgroundResource(R.drawable.opds_book_loading_cover);
								ivCover.setImageDrawable(null);
							}
						}
					});
					task.execute(new String[] {
							searchResultInfo.getCoverUrl(),
							PathUtil.getLocalOpdsCoverPath(Integer
									.valueOf(DXID)) });
				}
			} else {
				ivCover.setBackgroundResource(R.drawable.opds_book_loading_cover);
				ivCover.setImageDrawable(null);
			}
		}

		protected void setIvDrawableByCoverService() {
			// Returns without touching the cover when no cover URL is given. Otherwise it works
			// like setIvDrawableByImageInstance, with these differences: it uses the resource
			// cover path keyed by the DXID text, sets the task's from-resource flag, and shows the
			// placeholder while downloading.
			if (searchResultInfo.getCoverUrl() == null
					|| searchResultInfo.getCoverUrl().equals("")) {
				return;
			}
			
			Bitmap bitmap=imgCache.getLocalImgByPath(PathUtil.getLocalResourceCoverPath(DXID));
			if(bitmap != null){
				ivCover.setImageBitmap(bitmap);
				ivCover.setBackgroundResource(R.drawable.book_cover_bg);
			}else{
				ivCover.setBackgroundResource(R.drawable.book_loading_cover);
				ivCover.setImageDrawable(null);
				WebImgDownlaodTask task = new WebImgDownlaodTask(getActivity());
				task.setFromResource(true);
				final String path = PathUtil.getLocalResourceCoverPath(DXID);
				task.execute(new String[]{searchResultInfo.getCoverUrl(), path});
				task.setAsyncTaskListener(new AsyncTaskListenerImpl(){
					@Override
					public void onPostExecute(Object obj) {
						Bitmap coverBitmap = imgCache.getLocalImgByPath(path);
						if(coverBitmap != null){
							ivCover.setImageBitmap(coverBitmap);
							ivCover.setBackgroundResource(R.drawable.book_cover_bg);
						}else{
							ivCover.setBackgroundResource(R.drawable.book_loading_cover);
							ivCover.setImageDrawable(null);
						}
					}
				});
			}
		}

		private String getOpdsAuthor() {
			// Strips newlines and tabs and adds the 作者: prefix unless the text already contains
			// 作者. For example, "abc\n" becomes "作者:abc". The author must not be null.
			String author = searchResultInfo.getAuthor().replaceAll("\n|\t", "");
			if (!author.contains("作者")) {
				author = "作者:" + author;
			}
			return author;
		}

		private void dealWithBookDetailUrlInfo(List<BookDetailUrlInfo> urlInfo) {
			// Hides the spinner and moves the posted list into urlList. Author and ISBN from
			// searchResultInfo2 fill in only where the primary info is empty and the fallback is
			// not.
			pbWait.setVisibility(View.GONE);
			addUrlData(urlInfo);
			if (StringUtil.isEmpty(searchResultInfo.getAuthor())
					&& !StringUtil.isEmpty(searchResultInfo2.getAuthor())) {
				tvAuthor.setText("作者:" + searchResultInfo2.getAuthor());
				tvAuthor.setVisibility(View.VISIBLE);
			}
			if (StringUtil.isEmpty(searchResultInfo.getIsbn())
					&& !StringUtil.isEmpty(searchResultInfo2.getIsbn())) {
				tvIsbn.setText("ISBN:" + searchResultInfo2.getIsbn());
				tvIsbn.setVisibility(View.VISIBLE);
			}
			if (StringUtil.isEmpty(content)
					&& !StringUtil.isEmpty(searchResultInfo2.getIntroduce())) {
				content = searchResultInfo2.getIntroduce();
			}			
			// Replaces SSID only when it is still null, not when it is an empty string.
			// searchResultInfo2 is always non-null here, because initData creates it.
			if(SSID==null && searchResultInfo2!=null){
				SSID = searchResultInfo2.getSsnum();
			}

			// isFavorite, read from the DAO by DXID, decides whether onClick adds or deletes the
			// favourite.
			isFavorite = favoriteDao.exist(DXID);
			if (isFavorite) {
				ivFavorite.setImageResource(R.drawable.rss_collected);
			} else {
				ivFavorite.setImageResource(R.drawable.rss_uncollected);
			}
			
			// Only the first URL entry drives the buttons. Later entries just accumulate in
			// urlList.
			if (urlList.size() > 0) {
				bookDetailUrlInfo = urlList.get(0);
				setButtonEnable();
			}
		}
		
		private void showDownloadState() {
			Log.i("opdsDebug", "SSID : " + SSID);
			// If the book is on the shelf, the label reads 已下载 when completed is 1 and 正在下载
			// otherwise, and the button is disabled in dark blue. If the book is absent, the
			// button is left as it is.
			if (!StringUtil.isEmpty(SSID)) {
				if (shelfDao.isExist(Integer.parseInt(SSID))) {
					Book book = shelfDao.get(Integer.parseInt(SSID),
							SqliteShelfDao.BOOK_INFO_MAPPER);
					if (book.getCompleted() == 1) {
						tvDownload.setText("已下载　");
					} else {
						tvDownload.setText("正在下载");
					}
					llDownload.setBackgroundResource(R.color.dark_blue);
					llDownload.setEnabled(false);
				}
			}
		}

		private void setButtonEnable() {
			// Choice of buttons: an epub URL shows download and hides read. Otherwise a read URL
			// shows read, and a download URL shows download. When both are empty, both are hidden.
			// For example, with epub empty, read set and download empty, read is shown and the
			// download view keeps its current visibility.
			if(bookDetailUrlInfo != null){
				if (bookDetailUrlInfo.getEpuburl() != null
						&& !bookDetailUrlInfo.getEpuburl().equals("")) {
					showDownloadState();
					llReadImage.setVisibility(View.GONE);
					llDownload.setVisibility(View.VISIBLE);
				} else {
					if (bookDetailUrlInfo.getReadurl() != null
							&& !bookDetailUrlInfo.getReadurl().equals("")) {
						llReadImage.setVisibility(View.VISIBLE);
					}
					if (bookDetailUrlInfo.getDownurl() != null
							&& !bookDetailUrlInfo.getDownurl().equals("")) {
						if (StringUtil.isEmpty(SSID)) {
							// With no known ssid, it is taken from the ssid query parameter of the
							// download URL, so that showDownloadState can check the shelf.
							SSID = NetUtil.getParam(
									NetUtil.parseUrl(bookDetailUrlInfo
											.getDownurl()), "ssid");
						}
						showDownloadState();
						llDownload.setVisibility(View.VISIBLE);
					} else if (bookDetailUrlInfo.getReadurl() == null
							|| bookDetailUrlInfo.getReadurl().equals("")) {
						llReadImage.setVisibility(View.GONE);
						llDownload.setVisibility(View.GONE);
					}
				}
				// The review icon is always hidden and the favourite icon enabled once URL info is
				// known.
				ivBookReView.setVisibility(View.GONE);
				ivFavorite.setEnabled(true);
			}
		}

		private void addUrlData(List<BookDetailUrlInfo> tempList) {
			// Moves the items and then clears the caller's list, so the list carried in the
			// URL_READY message is empty afterwards. An empty list changes nothing.
			if (tempList.size() > 0) {
				urlList.addAll(tempList);
				tempList.clear();
			}
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// A download tap also records a statistics event. A review tap opens the review screen
			// only when a comment URL exists. A favourite tap adds or deletes depending on
			// isFavorite.
			if (id == R.id.llDownload) {
				startOpdsDownloadActivity();
				StatWrapper.onDownloadBook(mContext);
			} else if (id == R.id.rss_read_share) {
				shareToWeibo();
			} else if (id == R.id.rss_read_back) {
				((Activity) mContext).onBackPressed();
			} else if (id == R.id.book_review) {
				if (bookDetailUrlInfo.getCommenturl() != null
						&& !bookDetailUrlInfo.getCommenturl().equals("")) {
					Intent intent = new Intent(mContext,
							BookReviewActivity.class);
					intent.putExtra("dxid", dxNumber);
					intent.putExtra("commentUrl",
							bookDetailUrlInfo.getCommenturl());
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
				}	
			}else if (id == R.id.rss_read_collect) {
				if (isFavorite) {
					deleteFromFavorite(getFavoriteInfo());
				} else {
					addToFavorite(getFavoriteInfo());
				}
			}
		}

		private void deleteFromFavorite(RssFavoriteInfo favoriteInfo) {
			// The false flag makes the task remove the record. On success, the favourites version
			// timestamp is bumped and the icon updated; on failure nothing changes. The result is
			// unboxed from Boolean, so it must not be null.
			AddResourceToFavoriteTask task = new AddResourceToFavoriteTask(favoriteDao, false);
			task.setAsyncTaskListener(new AsyncTaskListenerImpl(){
				@Override
				public void onPostExecute(Object obj) {
					boolean successed = (Boolean) obj;
					if(successed){
						RssSharedData
						.saveFavoriteVersion(mContext, System.currentTimeMillis());
						setCollectView(false);
					}					
				}});
			task.execute(new RssFavoriteInfo[]{favoriteInfo});
		}

		private void addToFavorite(RssFavoriteInfo favoriteInfo) {
			// Same flow as deleteFromFavorite, except the true flag makes the task add the record.
			AddResourceToFavoriteTask task = new AddResourceToFavoriteTask(favoriteDao, true);
			task.setAsyncTaskListener(new AsyncTaskListenerImpl(){
				@Override
				public void onPostExecute(Object obj) {
					boolean successed = (Boolean) obj;
					if(successed){
						RssSharedData
						.saveFavoriteVersion(mContext, System.currentTimeMillis());
						setCollectView(true);
					}					
				}});
			task.execute(new RssFavoriteInfo[]{favoriteInfo});
		}

		final void setCollectView(boolean favorite) {
			// Keeps isFavorite in step with the icon and tells the user about the change with a
			// toast.
			if (favorite) {
				isFavorite = true;
				ivFavorite.setImageResource(R.drawable.rss_collected);
				ToastManager.showTextToast(mContext, mContext.getString(R.string.message_add_to_favorite));
			} else {
				isFavorite = false;
				ivFavorite.setImageResource(R.drawable.rss_uncollected);
				ToastManager.showTextToast(mContext, mContext.getString(R.string.message_remove_from_favorite));
			}
		}
		
		private RssFavoriteInfo getFavoriteInfo() {
			RssFavoriteInfo favoriteInfo = new RssFavoriteInfo();
			
				// The id is always set. The full metadata is filled in only when adding, since
				// deletion needs just the id.
				favoriteInfo.setNewsId(DXID);
			if (!isFavorite) {
				favoriteInfo.setTitle(searchResultInfo.getTitle());
				favoriteInfo.setAuthor(searchResultInfo.getAuthor());
				favoriteInfo.setPubData(searchResultInfo.getYear());
				favoriteInfo.setIsbn(searchResultInfo.getIsbn());
				favoriteInfo.setCover(searchResultInfo.getCoverUrl());
				favoriteInfo.setAbstracts(content);
				favoriteInfo.setDetailUrl(searchResultInfo.getDetailUrl());
				favoriteInfo.setArticle(getArguments().getString(D));
				// Favourites saved from this screen are stored with resource type 11, and the
				// article field comes from the D argument.
				favoriteInfo.setResourceType(11);
				favoriteInfo.setInsertTime(System.currentTimeMillis());
			}
			return favoriteInfo;
		}

		public void shareToWeibo() {
			Intent intent = new Intent(mContext, WeiboShareActivity.class);
			StringBuffer sbShareContent = new StringBuffer();
			int limit = 140;
			int len = limit;
			String linkUrl = WebInterfaces.SUPERLIB_DOWNLOAD_URL;
			// The title and details share a 140-character budget minus the length of the download
			// link, which is appended at the end. For example, a 40-character link leaves limit at
			// 100.
			limit -= linkUrl.length();

			if (searchResultInfo != null) {
				if (!StringUtil.isEmpty(searchResultInfo.getTitle())) {
					sbShareContent.append("《").append(searchResultInfo.getTitle()).append("》");
					len = sbShareContent.length();
					// A title too long for the budget is cut to limit-4 characters and ends with
					// "...\n", giving exactly limit characters. For example, a 120-character title
					// becomes 96 characters plus 4. The limit >= 4 check keeps setLength from
					// getting a negative value.
					if (len > limit && limit >= 4) {
						sbShareContent.setLength(limit - 4);
						sbShareContent.append("...\n");
						len = sbShareContent.length();
					}
				}
				if (!StringUtil.isEmpty(searchResultInfo.getAuthor())) {
					sbShareContent.append(" 作者:").append(searchResultInfo.getAuthor());
					// Each field is all-or-nothing. If appending it goes over the limit, the
					// buffer is cut back to len, the length before that field.
					if (sbShareContent.length() > limit) {
						sbShareContent.setLength(len);
					} else {
						len = sbShareContent.length();
					}
				}
				if (!StringUtil.isEmpty(searchResultInfo.getPublisher())) {
					sbShareContent.append(" 出版社:").append(searchResultInfo.getPublisher());
					if (sbShareContent.length() > limit) {
						sbShareContent.setLength(len);
					} else {
						len = sbShareContent.length();
					}
				}
				if (!StringUtil.isEmpty(searchResultInfo.getYear())) {
					sbShareContent.append(" 出版日期:").append(searchResultInfo.getYear());
					if (sbShareContent.length() > limit) {
						sbShareContent.setLength(len);
					} else {
						len = sbShareContent.length();
					}
				}
				if (!StringUtil.isEmpty(searchResultInfo.getIsbn())) {
					sbShareContent.append(" ISBN:").append(searchResultInfo.getIsbn());
					if (sbShareContent.length() > limit) {
						sbShareContent.setLength(len);
					} else {
						len = sbShareContent.length();
					}
				}
				if (!StringUtil.isEmpty(searchResultInfo.getPages())) {
					sbShareContent.append(" 页数:").append(searchResultInfo.getPages());
					if (sbShareContent.length() > limit) {
						sbShareContent.setLength(len);
					} else {
						len = sbShareContent.length();
					}
				}
				// The cover URL is passed as the share image only when one exists.
				if (!StringUtil.isEmpty(searchResultInfo.getCoverUrl())) {
					intent.putExtra("img", searchResultInfo.getCoverUrl());
				}
			}
			sbShareContent.append("\n").append(linkUrl);
			intent.putExtra("name", searchResultInfo.getTitle());
			intent.putExtra("url", searchResultInfo.getPdfUrl());
			intent.putExtra("content", sbShareContent.toString());
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
		}

		private void startOpdsDownloadActivity() {
			// Re-reads the argument into a local, which shadows the field of the same name.
			SearchResultInfo searchResultInfo = getArguments().getParcelable(
					OpdsBookDetailActivity.SEARCH_RESULT_INFO);

			String ext = null;
			int bookType = -1;
			
			String downloadUrl = searchResultInfo.getPdfUrl();
			if (downloadUrl != null) {
				// The extension is everything from the last dot, dot included; for example,
				// "…/book.epub" gives ".epub".
				int index = downloadUrl.lastIndexOf('.');
				if (index > -1) {
					ext = downloadUrl.substring(index);
				}
			}
			if (ext != null) {
				bookType = Book.getBookType(ext);
			}
			
			// If the extension maps to -1, the BOOK_TYPE argument is used instead, and 1 if that
			// is also -1. onCreate defaults the argument to 1.
			if(bookType == -1){
				int initBookType = getArguments().getInt(OpdsBookDetailActivity.BOOK_TYPE);
				if(initBookType == -1){
					bookType = 1;
				}else{
					bookType = initBookType;
				}
			}
			
			Log.i(TAG, "download opds\ntitle:"
					+ searchResultInfo.getTitle()
					+ "\nbookUrl:"
					+ searchResultInfo.getPdfUrl() + "\ncoverUrl:"
					+ searchResultInfo.getCoverUrl() + "\ntype:" + bookType);
			String bookUrl = searchResultInfo.getPdfUrl();
			String coverUrl = searchResultInfo.getCoverUrl();
			Book book = new Book();
			// The shelf id is built by Md5Util from the cover and book URLs. beginOPDSDownload
			// queues nothing if it is 0.
			book.setSsid(Md5Util.buildSsidByUrl(coverUrl, bookUrl));
			book.title = searchResultInfo.getTitle();
			book.bookProtocol = bookUrl;
			book.bookType = bookType;
			book.cover = coverUrl;

			// The bookshelf prompt appears only when the download was actually queued.
			if (beginOPDSDownload(book, bookUrl)) {
				showBookShelfDialog(R.string.already_add_to_bookshelf);
			}
		}

		public boolean openBook(String bookProtocol, int pageType, int pageNo) {
			boolean isSuccess = true;
			List<NameValuePair> params;
			// The protocol's query parameters are decoded as GBK. A malformed URI returns false.
			try {
				URI uri = new URI(bookProtocol);
				params = URLEncodedUtils.parse(uri, "gbk");
			} catch (Exception e) {
				return false;
			}

			int usestyle = -1;
			int ssid = 0;
			for (NameValuePair p : params) {

				if (p.getName().equals("ssid")) {
					ssid = StringUtil.parseInt(p.getValue());
				} else if (p.getName().equals("usestyle")) {
					usestyle = StringUtil.parseInt(p.getValue());
				}
			}

			// Without a non-zero ssid parameter, nothing is opened.
			if (ssid == 0) {
				return false;
			}

			// With usestyle 2, a book already on the shelf is reported and not fetched again.
			if ((usestyle == 2) && shelfDao.isExist(ssid)) {
				// The alert is shown on the parent activity when this one is nested inside
				// another, and on this activity otherwise.
				Context context = ((Activity) mContext).getParent();
				if (context == null) {
					context = mContext;
				}
				AlertDialogUtil.alert(context, "这本书已经存在!");
				return false;
			}

			try {
				Log.v("pathDebug", "--------" + bookProtocol);
				Intent intent = new Intent();
				// No-history keeps the path-request screen out of the back stack; its outcome
				// comes back through onActivityResult with PATH_REQUEST.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.setClass(mContext, PathRequestActivity.class);
				intent.putExtra("bookProtocal", bookProtocol);
				intent.putExtra("readerAction",
						ConstantModule.ReaderExAction);
				intent.putExtra("uniqueId", uniqueId);
				intent.putExtra("page_type", pageType);
				intent.putExtra("page_no", pageNo);

				String userName = SaveLoginInfo.getUsername(mContext);
				// Logged-in users other than guest get the school id as a prefix; for example,
				// school 12 and user abc give "12_abc". An empty or guest name sends no user
				// extras.
				if (!StringUtil.isEmpty(userName) && !userName.equals("guest")) {
					userName = SaveLoginInfo.getSchoolId(mContext) + "_"
							+ userName;
					intent.putExtra("extra_user_name", userName);
					intent.putExtra("extra_cloud_svr",
							"http://cloud.example/cloud_service");
				}
				startActivityForResult(intent, PATH_REQUEST);
			} catch (ActivityNotFoundException e) {
			}
			return isSuccess;
		}

		protected String getDownloadUrl(String downUrl) {
			int index = downUrl.lastIndexOf("coverurl=");
			if(index != -1){
				int length = downUrl.length();
				String beforIndex = downUrl.substring(0, index + 9);
				String afterIndex = downUrl.substring(index + 9, length);
				StringBuffer sBuffer1 = new StringBuffer(beforIndex);
				String string = null;
				try {
					string = URLEncoder.encode(afterIndex, "gb2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				StringBuffer sBuffer = sBuffer1.append(string);
				String downloadUrl = sBuffer.toString();
				downUrl = downloadUrl;
			}
			
			return downUrl;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Non-OK results are forwarded to pathRequestHelper as empty messages. OK results with
			// usestyle 2 are turned into shelf data, and the bookshelf prompt is shown on success.
			if (requestCode == PATH_REQUEST) {
				if (resultCode != Activity.RESULT_OK) {
					pathRequestHelper.sendEmptyMessage(resultCode);
				}
				if (resultCode == Activity.RESULT_OK) {
					int usestyle = data.getIntExtra("usestyle", -1);
					PathResponse response = (PathResponse) data.getSerializableExtra("response");
					String bookProtocol = data.getStringExtra("bookProtocal");
					if (usestyle == 2) {
						if (proccesPathResponse0(response, bookProtocol)) {
							showBookShelfDialog(R.string.already_add_to_bookshelf);
						}
					}
				}
			}
		}
		
		private void showBookShelfDialog(int message) {
			// Uses the parent activity when there is one, as openBook does. The positive button
			// opens the bookshelf and the negative one just closes the dialog.
			Context context = ((Activity) mContext).getParent();
			if (context == null) {
				context = mContext;
			}
			new AlertDialog.Builder(context).setTitle(R.string.prompt)
					.setMessage(message)
					.setPositiveButton(R.string.goto_bookshelf,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									gotoBookShelf();
								}

							}).setNegativeButton(R.string.i_know, null).create()
					.show();
		}
		
		final void gotoBookShelf() {
			Intent intent = new Intent(mContext, BookShelf.class);
			// CLEAR_TOP brings an existing BookShelf in the task to the front and finishes the
			// activities above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_right, 
					R.anim.scale_out_left);
		}

		private boolean proccesPathResponse0(PathResponse resData,
				String bookProtocol) {
			boolean isSuccess = true;
			Book book = new Book();
			book.title = resData.getBookName();
			book.author = resData.getAuthor();
			book.ssid = StringUtil.parseInt(resData.getSSId());
			book.publisher = resData.getPublisher();
			book.publishdate = resData.getPublishDate();
			book.pageNum = resData.getPages();
			book.bookProtocol = bookProtocol;
			if (resData.getMediaType() != null
					&& resData.getMediaType().equals("book/epubpdg")) {
				book.bookType = 5;
			} else {
				book.bookType = 0;
			}

			String bookUrl = resData.getPdzUrl();

			// Succeeds only with a PDZ URL and a non-zero ssid.
			if (bookUrl != null && book.ssid != 0) {
				try {
					// Only the last path segment is encoded as UTF-8; for example, "…/a b.pdz"
					// becomes "…/a+b.pdz".
					int index = bookUrl.lastIndexOf('/');
					if (index > -1) {
						String bookPath = bookUrl.substring(0, index + 1);
						String bookName = bookUrl.substring(index + 1);
						bookName = URLEncoder.encode(bookName, "utf-8");
						bookUrl = bookPath + bookName;
					}

					// Records which ssid and school unit belong to dxNumber, inserting or updating
					// the assist row.
					BookDownloadAssistInfo assist = new BookDownloadAssistInfo();
					assist.setDxNumber(dxNumber);
					assist.setSsid(String.valueOf(book.getSsid()));
					assist.setUnitid(String.valueOf(SaveLoginInfo
							.getSchoolId(mContext)));
					bookDownloadAssistDao.insertOrUpdate(assist);
				} catch (IOException e) {
					Log.e(TAG, "", e);
					isSuccess = false;
				}
			} else {
				isSuccess = false;
			}
			return isSuccess;
		}
		
		private boolean beginOPDSDownload(Book book, String bookUrl) {
			// Returns false and queues nothing when the book's ssid is 0.
			StatWrapper.onOpenBookShelf(mContext);
			if (book.ssid != 0) {
				if (loginInfoDao == null) {
					loginInfoDao = new SqliteLibraryLoginInfoDao(mContext);
				}
				List<OpdsLoginInfo> loginInfos = loginInfoDao.getAll();
				// The shared credentials are cleared first, so those of an earlier book don't
				// carry over when no saved login matches.
				ConstantModule.LoginName = null;
				ConstantModule.LoginPw = null;
				for (OpdsLoginInfo opdsLoginInfo : loginInfos) {
					int domainPosition = opdsLoginInfo.getMainUrl().indexOf(".");
					String linkStringAfterWWW = opdsLoginInfo.getMainUrl()
							.substring(domainPosition);
					if (book.bookProtocol.contains(linkStringAfterWWW)) {
						ConstantModule.LoginName = opdsLoginInfo.getUsername();
						ConstantModule.LoginPw = opdsLoginInfo.getPassword();
					}
				}

				
				book.pdzUrl = bookUrl;
				// Attaches the shelf category stored under "classify" in preferences, or null if
				// none is set.
				String classifyId = preferences.getString("classify", null);
				book.classify = classifyId;
				
				// The listener is kept in a field so onDestroy can detach it from the provider.
				bookDownloadListener = new BookDownloadListener(book);
				bookDownloadProvider.addTask(book, shelfDao, bookDownloadListener);
				return true;
			}
			return false;
		}
		
		private void copyOpdsCover2BookFolder() {
			// Copies the cached OPDS cover into the book's cover location, but only if the target
			// is missing and the cache file exists. Both paths are keyed by the fragment's SSID,
			// which must be numeric at that point. mkdir creates only the last directory level.
			String coverPathFrom = PathUtil.getLocalOpdsCoverPath(Integer.valueOf(SSID));
			File coverFileTo = UtilBookFileCover.getCoverFile(Integer.parseInt(SSID));
			File coverFileFrom = new File(coverPathFrom);
			
			if(!coverFileTo.getParentFile().exists()){
				coverFileTo.getParentFile().mkdir();
			}
			
			if(!coverFileTo.exists()){
				if(coverFileFrom.exists()){
					FileManager fileManager = new FileManager();
					fileManager.copyFile(coverFileFrom, coverFileTo.getParentFile(), coverFileTo.getName());
				}
			}
		}

		/**
		 * Created on the main thread in initData with no looper argument, so all its cases run on
		 * the UI thread and may touch views.
		 */
		class BookDetailHandler extends Handler {
			private static final int RECOMMEND_BUY_OK = 3;
			private static final int URL_READY = 0;
			private static final int URL_RESET = 2;
			private static final int DOWNLOAD_COMPLETED = 4;

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case URL_READY:
					@SuppressWarnings("unchecked")
					List<BookDetailUrlInfo> urlInfo = (List<BookDetailUrlInfo>) msg.obj;
					dealWithBookDetailUrlInfo(urlInfo);
					break;
				case URL_RESET:
					pbWait.setVisibility(View.VISIBLE);
					break;
				case RECOMMEND_BUY_OK:
					// obj must be a String, and progressDlg must already be showing.
					String strMsg = (String) msg.obj;
					progressDlg.dismiss();
					ToastManager.showTextToast(mContext, strMsg);
					break;
				case DOWNLOAD_COMPLETED:
					Log.d("opdsDebug", "onCompleted()");
					// Changes only the label, because onStart has already disabled the button.
					tvDownload.setText("已下载　");
					break;
				}
			}
		};
		
		class BookDownloadListener extends DownloadListenerImpl{
			/**
			 * Held so onDestroy can get the ssid under which the task is registered.
			 */
			private Book book;
						
			public BookDownloadListener(Book book) {
				this.book = book;
			}

			@Override
			public void onStart(String id) {
				Log.d("opdsDebug", "onStart()");
				copyOpdsCover2BookFolder();
				tvDownload.setText("正在下载");
				llDownload.setEnabled(false);
				llDownload.setBackgroundResource(R.color.dark_blue);			
			}

			@Override
			public void onCancel(String id) {
					
			}

			@Override
			public void onProgress(String id, long existLength,
					long totalLength, long speedInBytesPerMS) {
				
			}

			@Override
			public void onCompleted(String id) {
				// Routes the label change through mHandler so it runs on the handler's looper. The
				// broadcast carries no ssid, so this fragment's own receiver ignores it.
				mHandler.obtainMessage(BookDetailHandler.DOWNLOAD_COMPLETED).sendToTarget();
				Intent intent = new Intent();
				intent.setAction("com.superlib.opds.downloaded");
				mContext.sendBroadcast(intent);
			}

			@Override
			public void onError(String id, Throwable error) {
				// Treats an already existing file as a finished download; an expired link is
				// fetched again by the provider, and other errors re-enable the download button so
				// it can be retried.
				if(error instanceof FileAlreadyExistException){
					onCompleted(id);
				} else if (!(error instanceof HttpRetryException
						&& ((HttpRetryException) error).responseCode() == HttpURLConnection.HTTP_GONE)) {
					ToastManager.showTextToast(mContext, "下载失败");
					tvDownload.setText("下　　载");
					llDownload.setBackgroundResource(R.color.light_blue);
					llDownload.setEnabled(true);
				}
			}

			@Override
			public void onPending(String id) {
				super.onPending(id);
				onStart(id);
			}		
		}
		
		private BroadcastReceiver downloadedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context mContext, Intent intent) {
				// A missing ssid extra reads as 0 and is ignored. Only a broadcast whose ssid
				// equals SSID marks the button as downloaded.
				int ssid = intent.getIntExtra("ssid", 0);
				Log.e("opdsDebug", "接受ssid = "+ssid);
				String intentAciton = intent.getAction();
				if(intentAciton.equals(BOOK_DOWNLOADED)){
				    if(ssid != 0 && SSID != null && SSID.equals(String.valueOf(ssid))){
						tvDownload.setText("已下载　");
						llDownload.setBackgroundResource(R.color.dark_blue);
						llDownload.setEnabled(false);
				    }
				}
			}
		};
	}	
	
	/**
	 * Keys shared by the launching intent and the fragment's argument bundle.
	 */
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
		FragmentManager fm = getSupportFragmentManager();
		// A fragment is added only when none is in the content area yet. After a recreation the
		// fragment manager restores the old one, so a second copy isn't stacked on top. BOOK_TYPE
		// defaults to 1 and LANGUAGE to true.
		if (fm.findFragmentById(android.R.id.content) == null) {
			OpdsBookDetailFragment fragment = new OpdsBookDetailFragment();
			Bundle b = new Bundle();
			b.putParcelable(SEARCH_RESULT_INFO, getIntent().getParcelableExtra(SEARCH_RESULT_INFO));
			b.putInt(BOOK_TYPE, getIntent().getIntExtra(BOOK_TYPE, 1));
			b.putString(DX_NUMBER,getIntent().getStringExtra(DX_NUMBER));
			b.putString(D, getIntent().getStringExtra(D));
			b.putBoolean(LANGUAGE, getIntent().getBooleanExtra(LANGUAGE,true));
			b.putParcelable(URL_INFO, getIntent().getParcelableExtra(URL_INFO));
			b.putString(JSON_STRING, getIntent().getStringExtra(JSON_STRING));
			fragment.setArguments(b);
			fm.beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
	
	@Override public void onPause() {
		super.onPause();
		// Pairs with StatWrapper.onResume so the statistics library can track time on this screen.
		StatWrapper.onPause(this);
	}

	@Override public void onResume() {
		super.onResume();
		StatWrapper.onResume(this);
	}

	@Override
	public void onBackPressed() {
		// Finishes with a slide-out exit animation before the default back handling runs.
		finish();
		overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
