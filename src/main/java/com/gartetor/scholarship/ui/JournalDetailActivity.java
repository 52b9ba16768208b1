/*
 * Shows the detail page of a journal article that arrives as a SearchResultInfo extra, by hosting
 * one fragment in the activity's content view. The fragment fills the header from that result and
 * works out a dxid, which decides the favorite icon. When a detail URL is present, a worker thread
 * fetches the read and document-transfer links and posts them to a Handler, so views change only
 * on the main thread. The read and transfer buttons are made visible only after that URL_READY
 * message. The user can then read online (book protocol, picture reader, PDF or web view), request
 * a document transfer, share, or toggle the favorite.
 */
package com.gartetor.scholarship.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.pathserver.AsynPathRequestHelper;
import com.elnoren.pathserver.PathRequestActivity;
import com.elnoren.pathserver.PathResponse;
import com.gartetor.document.BookDetailUrlInfo;
import com.gartetor.document.RssFavoriteInfo;
import com.gartetor.document.SearchResultInfo;
import com.gartetor.scholarship.R;
import com.gartetor.scholarship.ScholarshipConfig;
import com.gartetor.scholarship.ScholarshipManager;
import com.gartetor.scholarship.ScholarshipWebInterfaces;
import com.gartetor.scholarship.document.DocumentTransferInfo;
import com.gartetor.scholarship.util.JsonParser;
import com.gartetor.ui.TitledWebViewer;
import com.gartetor.util.AnimationHelper;
import com.gartetor.util.MyGestureListener;
import com.gartetor.util.NetUtil;
import com.gartetor.util.StatWrapper;
import com.gartetor.util.ToastManager;
import com.gartetor.weibo.WeiboApplicationConfig;
import com.gartetor.weibo.WeiboShareActivity;
import com.gartetor.widget.GestureRelativeLayout;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import roboguice.fragment.RoboFragment;

public class JournalDetailActivity extends DefaultFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment is added only when none is in android.R.id.content, because after
		// recreation the fragment manager restores the existing one and an unconditional add would
		// stack a second copy. Only searchResultInfo is forwarded, so isFromFavorite defaults to
		// false for fragments created here.
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragComponent = fragmentManager.findFragmentById(android.R.id.content);
		if (fragComponent == null) {
			fragComponent = new JournalDetailFragment();
			Bundle args = new Bundle();
			args.putParcelable("searchResultInfo", getIntent().getParcelableExtra("searchResultInfo"));
			fragComponent.setArguments(args);
			fragmentManager.beginTransaction().add(android.R.id.content, fragComponent).commit();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// This call comes after super.onBackPressed, which finishes the activity, so the given
		// pair replaces the default exit animation.
		overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// StatWrapper.onPause is paired with StatWrapper.onResume below, so each visible period of
		// the activity is reported to the statistics wrapper.
		StatWrapper.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatWrapper.onResume(this);
	}
	
	/**
	 * Holds the detail state for one article: the search result, the read and transfer URLs found
	 * for it, and its favorite flag. These are shared by the click listener, the message handler
	 * and the worker threads.
	 */
	public static class JournalDetailFragment extends RoboFragment {

		/**
		 * Handler message codes. ACTIVITY_PATH_REQUEST is a request code for
		 * startActivityForResult, so its value 1 sharing a number with TRANSFER_OK does not clash.
		 */
		private static final int URL_READY = 3;
		private static final int TRANSFER_ERROR = 2;
		private static final int TRANSFER_OK = 1;
		private static final int INFO_READY = 4;
		protected static final int ACTIVITY_PATH_REQUEST = 1;
		
		/**
		 * Filled by RoboGuice injection; setInjectInfo can set the same two fields directly.
		 */
		@Inject
		protected IShelfDao shelfDao;
		@Inject
		@Named("uniqueId")
		private String uniqueId;
		
		private View rootView;

		private GestureRelativeLayout grlContainer;
		private TextView tvName;
		private TextView tvTile;
		private TextView tvAuthor;
		private TextView tvJourName;
		private TextView tvPublishDate;
		private TextView tvStageNum; 
		private TextView tvPageNum;
		private TextView tvKeyword;
		private TextView tvFrom;
		private LinearLayout llIntroduce;
		private TextView tvIntroduceData;
		private LinearLayout llRead;
		private LinearLayout llTransfer;
		private ImageView ivBack;
		private ImageView ivFavorite;
		private ImageView ivShare;
		private ImageView ivTextSize;
		private ProgressBar pbWait;
		
		JournalDetailHandler handler;
		protected ProgressDialog progressDlg;
		private ScholarshipManager scholarshipManager;
		
		/**
		 * Mirrors whether the article's dxid is in the favorites store; setIsFavorite and
		 * setCollectView write it, and the click listener and getFavoriteInfo read it.
		 */
		private boolean isFavorite = false;
		/**
		 * Set only by the URL_READY case of the handler; both stay null until that message is
		 * handled.
		 */
		private String readUrl;
		String transferUrl;
		private SearchResultInfo searchResultInfo;
		private GestureDetector gestureDetector;
		/**
		 * When true, the header is filled from the fetched detail (INFO_READY) instead of from the
		 * passed search result.
		 */
		boolean isFromFavorite = false;
		
		private AsynPathRequestHelper pathRequestHelper;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Inflating with a null parent means the root's layout parameters are not resolved
			// against the container.
			rootView = inflater.inflate(R.layout.jouranl_detail, null);
			return rootView;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			scholarshipManager = ScholarshipManager.getInstance();
			
			// The handler is created here on the main thread, before initView, because initView
			// can start getDetailUrl, whose worker thread posts to this handler at once.
			handler = new JournalDetailHandler();
			
			initView();
			
			// A fling to the right closes the activity with its animation; the gesture reaches the
			// detector through grlContainer.
			gestureDetector = new GestureDetector(getActivity(), new MyGestureListener(getActivity()){
				
				@Override
				public void onFling2RightDetected() {
					AnimationHelper.finishWithAnimation(getActivity());
				}
			});
			grlContainer.setGestureDetector(gestureDetector);
			
			// Each view gets its own listener instance; MyClickListener tells them apart by view
			// id.
			llRead.setOnClickListener(new MyClickListener());
			llTransfer.setOnClickListener(new MyClickListener());
			ivShare.setOnClickListener(new MyClickListener());
			ivFavorite.setOnClickListener(new MyClickListener());
			
			progressDlg = new ProgressDialog(getActivity());
			progressDlg.setCancelable(true);
			
			// Used only by onActivityResult, which forwards failed result codes from the path
			// request screen to it.
			pathRequestHelper = new AsynPathRequestHelper(){
				@Override
				protected void proccesPathResponse(String bookProtocol,
						PathResponse pathResponse) {
					
				}
				
			}.setContext(getActivity());
		}
		
		/**
		 * Lets a caller supply the shelf DAO and unique id directly, for example when the fragment
		 * is built without injection.
		 */
		public void setInjectInfo(IShelfDao shelfDao, String uniqueId) {
			this.shelfDao = shelfDao;
			this.uniqueId = uniqueId;
		}
		
		private void initView() {
			grlContainer = (GestureRelativeLayout)rootView.findViewById(R.id.grlContainer);
			// tvName is bound to the tvTitle view and shows the journal name; tvTile is bound to
			// the tvName view and shows the article title.
			tvName = (TextView) rootView.findViewById(R.id.tvTitle);
			tvTile = (TextView) rootView.findViewById(R.id.tvName);
			tvAuthor = (TextView) rootView.findViewById(R.id.tvAuthor);
			tvJourName = (TextView)rootView.findViewById(R.id.tvJourName);
			tvPublishDate = (TextView) rootView.findViewById(R.id.tvPublishDate);
			tvStageNum = (TextView)rootView. findViewById(R.id.tvStageNum); 
			tvPageNum = (TextView) rootView.findViewById(R.id.tvPageNum);
			tvKeyword = (TextView) rootView.findViewById(R.id.tvKeyword);
			tvFrom = (TextView) rootView.findViewById(R.id.tvFrom);
			
			llRead = (LinearLayout)rootView.findViewById(R.id.llRead);
			llTransfer = (LinearLayout)rootView.findViewById(R.id.llTransfer);
			llIntroduce = (LinearLayout) rootView.findViewById(R.id.llIntroduce);
			tvIntroduceData = (TextView) rootView.findViewById(R.id.tvContentData);
			
			pbWait = (ProgressBar) rootView.findViewById(R.id.pbWait);
			
			View bottombar = rootView.findViewById(R.id.bottom_bar);
			ivBack = (ImageView) bottombar.findViewById(R.id.rss_read_back);
			ivFavorite = (ImageView) bottombar.findViewById(R.id.rss_read_collect);
			ivShare = (ImageView) bottombar.findViewById(R.id.rss_read_share);
			ivTextSize = (ImageView) bottombar.findViewById(R.id.rss_read_text);
			
			// The favorite button stays disabled until setIsFavorite finds a dxid. If no dxid is
			// found it remains disabled, so no favorite is ever stored without an id.
			ivBack.setVisibility(View.INVISIBLE);
			if(!ScholarshipConfig.isAddResourceToFavorite){
				ivFavorite.setVisibility(View.GONE);
			}
			ivFavorite.setEnabled(false);
			ivTextSize.setVisibility(View.GONE);
			ivShare.setVisibility(View.VISIBLE);
			
			// The arguments must contain searchResultInfo, because it is dereferenced below
			// without a null check.
			searchResultInfo = getArguments().getParcelable("searchResultInfo");
			isFromFavorite = getArguments().getBoolean("isFromFavorite", false);
			// When opened from favorites, the header is left empty here and filled later by the
			// INFO_READY message.
			if (!isFromFavorite) {
				setViewState(searchResultInfo);
			}
			if (!StringUtil.isEmpty(searchResultInfo.getDxid())) {
				setIsFavorite(searchResultInfo.getDxid());
			} else {
				// Fallback order for the dxid: the query parameter dxNumber of url, then dxid from
				// firsturl, or from readerUrl when firsturl is empty. For example, a url ending in
				// "?dxNumber=123" yields "123", which is stored back so that favorites and sharing
				// use it.
				String dxid = null;
				List<NameValuePair> nameValuePairs = null;
				if(!StringUtil.isEmpty(searchResultInfo.getUrl())){
					nameValuePairs = NetUtil.parseUrl(searchResultInfo.getUrl());
					dxid = NetUtil.getParam(nameValuePairs, "dxNumber");
				}
				if (StringUtil.isEmpty(dxid)) {
					if (!StringUtil.isEmpty(searchResultInfo.getFirsturl())) {
						nameValuePairs = NetUtil.parseUrl(searchResultInfo.getFirsturl());
					} else if (!StringUtil.isEmpty(searchResultInfo.getReaderUrl())){
						nameValuePairs = NetUtil.parseUrl(searchResultInfo.getReaderUrl());
					}
					dxid = NetUtil.getParam(nameValuePairs, "dxid");
				}
				if (!StringUtil.isEmpty(dxid)) {
					setIsFavorite(dxid);
					searchResultInfo.setDxid(dxid);
				}
			}
			
			// Without a detail URL no fetch starts, so URL_READY never arrives and setButtonState
			// never makes the read or transfer buttons visible.
			if (!StringUtil.isEmpty(searchResultInfo.getDetailUrl())) {
				getDetailUrl(searchResultInfo.getDetailUrl());
			}
		}
		
		/**
		 * Each non-empty field is shown with its label prefix, and empty fields are hidden. The
		 * journal name appears twice: unlabelled in tvName and with the journal-name label in
		 * tvJourName. The introduction block is only ever made visible, never hidden.
		 */
		private void setViewState(SearchResultInfo searchResultInfo) {
			setText(searchResultInfo.getKname(), tvName,"");
			setText(searchResultInfo.getTitle(), tvTile, "");
			setText(searchResultInfo.getAuthor(), tvAuthor, "作者：");
			setText(searchResultInfo.getKname(), tvJourName, "刊名：");
			setText(searchResultInfo.getYear(), tvPublishDate, "出版日期：");
			setText(searchResultInfo.getQiHao(), tvStageNum, "期号：");
			setText(searchResultInfo.getPages(), tvPageNum, "页码：");
			setText(searchResultInfo.getKeyword(), tvKeyword, "关键词：");
			setText(searchResultInfo.getFrom(), tvFrom, "来源：");
			if(!StringUtil.isEmpty(searchResultInfo.getIntroduce())) {
				tvIntroduceData.setText(searchResultInfo.getIntroduce());
				llIntroduce.setVisibility(View.VISIBLE);
			}
		}
			
		
		/**
		 * Sets the flag and icon from the favorites store, then enables the button; this is the
		 * only place that enables it.
		 */
		private void setIsFavorite(String dxid) {
			if (scholarshipManager.isInFavorite(dxid)) {
				isFavorite = true;
				ivFavorite.setImageResource(R.drawable.rss_collected);
			} else {
				isFavorite = false;
				ivFavorite.setImageResource(R.drawable.rss_uncollected);
			}
			ivFavorite.setEnabled(true);
		}

		/**
		 * Fetches and parses on a worker thread and posts the results to the handler, so views are
		 * touched only on the main thread. When isFromFavorite is set, INFO_READY is posted before
		 * URL_READY, so the header is filled before the buttons. On an exception URL_READY is
		 * posted with no result, so the search result's URLs are used.
		 */
		private void getDetailUrl(final String detailUrl) {
			new Thread(){
				@Override
				public void run() {
					try {
						Log.w("wsg", "phone's detailUrl = "+detailUrl);
						SearchResultInfo info = new SearchResultInfo();
						// The parser gets an empty info object and the flag; that object is sent
						// to the handler only when isFromFavorite is set.
						BookDetailUrlInfo detailUrlInfo = JsonParser.getJourForeignDetailUrl(detailUrl, info, isFromFavorite);
						if (isFromFavorite) {
							handler.obtainMessage(INFO_READY, info).sendToTarget();
						}
						handler.obtainMessage(URL_READY, detailUrlInfo).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
						handler.obtainMessage(URL_READY, null).sendToTarget();
					}
				}
			}.start();
		}
		
		/**
		 * Prefixes the label and shows the view; for example "2010" with the publish-date label
		 * becomes that label followed by 2010. Empty or null text hides the view instead.
		 */
		private void setText(String str, TextView tv, String top) {
			if(!StringUtil.isEmpty(str)){
				tv.setText(top + str);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Only shows buttons, never hides them, so a button already shown stays visible.
		 */
		private void setButtonState() {
			if(!StringUtil.isEmpty(readUrl)) {
				llRead.setVisibility(View.VISIBLE);
			}
			if(!StringUtil.isEmpty(transferUrl)) {
				llTransfer.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Created on the main thread, so handleMessage runs there and may touch views. TRANSFER_OK
		 * and TRANSFER_ERROR close the progress dialog that transfer() opened and toast the
		 * server's message.
		 */
		class JournalDetailHandler extends Handler {
			
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case TRANSFER_OK:
					progressDlg.dismiss();
					String message = (String)msg.obj;
					ToastManager.showTextToast(getActivity(), message);
					break;
				case TRANSFER_ERROR:
					progressDlg.dismiss();
					String errorMessage = (String)msg.obj;
					ToastManager.showTextToast(getActivity(), errorMessage);
					break;
					
				case URL_READY:
					pbWait.setVisibility(View.GONE);
					BookDetailUrlInfo detailUrlInfo = (BookDetailUrlInfo)msg.obj;
					// A null result means the fetch threw, so the links carried by the search
					// result are used instead.
					if(detailUrlInfo != null) {
						readUrl = detailUrlInfo.getReadurl();
						transferUrl = detailUrlInfo.getFirsturl();
					} else {
						readUrl = searchResultInfo.getReaderUrl();
						transferUrl = searchResultInfo.getFirsturl();
					}
					setButtonState();
					
					break;
					
				case INFO_READY:
					// The fetched info only fills the views. The searchResultInfo field is not
					// replaced, so favorites and sharing still use the passed-in result.
					SearchResultInfo info = (SearchResultInfo)msg.obj;
					setViewState(info);
					
					break;
					
				default:
					break;
				}
			}
		}
		
		/**
		 * When the article is already a favorite, only the news id is filled, and that object is
		 * what the delete path receives. Otherwise a full record is built. pubData joins year and
		 * issue, so year "2010" and issue "3" give "2010 - 3", and an issue alone gives " - 3".
		 * The author field receives the journal name, and the resource type is 12.
		 */
		private RssFavoriteInfo getFavoriteInfo() {
			RssFavoriteInfo info = new RssFavoriteInfo();
			//将searchResultInfo的信息转存到RssFavoriteInfo中
			info.setNewsId(searchResultInfo.getDxid());
			if (!isFavorite) {
				StringBuffer sb = new StringBuffer();
				if (!StringUtil.isEmpty(searchResultInfo.getYear())) {
					sb.append(searchResultInfo.getYear());
				}
				if (!StringUtil.isEmpty(searchResultInfo.getQiHao())) {
					sb.append(" - " + searchResultInfo.getQiHao());
				}
				info.setTitle(searchResultInfo.getTitle());
				info.setCover(searchResultInfo.getCoverUrl());
				if (!StringUtil.isEmpty(searchResultInfo.getIntroduce())) {
					info.setAbstracts(searchResultInfo.getIntroduce());
				}
				info.setAuthor(searchResultInfo.getKname());
				info.setDetailUrl(searchResultInfo.getDetailUrl());
				info.setPubData(sb.toString());
				info.setResourceType(12);
				info.setInsertTime(System.currentTimeMillis());
			}
			return info;
		}
		
		class MyClickListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.llRead) {
					readJournal(readUrl);
				} else if (v.getId() == R.id.llTransfer) {
					showDialog();
				} else if (v.getId() == R.id.rss_read_share) {
					shareToWeibo();
				} else if (v.getId() == R.id.rss_read_collect) {
					// The store is updated first; setCollectView then flips isFavorite, swaps the
					// icon and toasts the matching message.
					if (isFavorite) {
						scholarshipManager.deleteFromFavorite(getFavoriteInfo());
						setCollectView(false);
					} else {
						scholarshipManager.add2Favorite(getFavoriteInfo());
						setCollectView(true);
					}
				}
			}
		}
		
		private void setCollectView(boolean hasCollected) {
			if (hasCollected) {
				isFavorite = true;
				ivFavorite.setImageResource(R.drawable.rss_collected);
				ToastManager.showTextToast(getActivity(), getActivity().getString(R.string.message_add_to_favorite));
			} else {
				isFavorite = false;
				ivFavorite.setImageResource(R.drawable.rss_uncollected);
				ToastManager.showTextToast(getActivity(), getActivity().getString(R.string.message_remove_from_favorite));
			}
		}
		
		/**
		 * The text budget is 140 minus the length of the download URL. The journal name and the
		 * title are cut to budget minus 4 and then end with "...\n", so the whole text equals the
		 * budget. For a budget of 100, a 30-character name plus an 80-character bracketed title
		 * (112 chars) is cut to 96 plus 4, which is 100. Each later field is appended and rolled
		 * back to the previous length if it overflows. A budget under 4 skips the cutting.
		 */
		public void shareToWeibo() {
			
			Intent intent = new Intent(getActivity(), WeiboShareActivity.class);
			StringBuffer sbShareContent = new StringBuffer();
			int contentLen = 140;
			int remaindLen = contentLen - WeiboApplicationConfig.APP_DOWNLOAD_URL.length();

			if (searchResultInfo != null) {
				if (!StringUtil.isEmpty(searchResultInfo.getKname())) {
					sbShareContent.append(searchResultInfo.getKname());
					contentLen = sbShareContent.length();
					if(contentLen > remaindLen && remaindLen >= 4){
						sbShareContent.setLength(remaindLen - 4);
						sbShareContent.append("...\n");
						contentLen = sbShareContent.length();
					}
				}
				if (!StringUtil.isEmpty(searchResultInfo.getTitle())) {
					sbShareContent.append("《").append(searchResultInfo.getTitle()).append("》");
					contentLen = sbShareContent.length();
					if(contentLen > remaindLen && remaindLen >= 4){
						sbShareContent.setLength(remaindLen - 4);
						sbShareContent.append("...\n");
						contentLen = sbShareContent.length();
					}
				}
				if (!StringUtil.isEmpty(searchResultInfo.getAuthor())) {
					sbShareContent.append(" 作者:").append(searchResultInfo.getAuthor());
					if(sbShareContent.length() > remaindLen){
						sbShareContent.setLength(contentLen);
					}else{
						contentLen = sbShareContent.length();
					}
				}
				if (!StringUtil.isEmpty(searchResultInfo.getPublisher())) {
					sbShareContent.append(" 出版社:").append(searchResultInfo.getPublisher());
					if(sbShareContent.length() > remaindLen){
						sbShareContent.setLength(contentLen);
					}else{
						contentLen = sbShareContent.length();
					}
				}
				if (!StringUtil.isEmpty(searchResultInfo.getYear())){
					sbShareContent.append(" 出版日期:").append(searchResultInfo.getYear());
					if(sbShareContent.length() > remaindLen){
						sbShareContent.setLength(contentLen);
					}else{
						contentLen = sbShareContent.length();
					}
				}
				if (!StringUtil.isEmpty(searchResultInfo.getIsbn())) {
					sbShareContent.append(" ISBN:").append(searchResultInfo.getIsbn());
					if(sbShareContent.length() > remaindLen){
						sbShareContent.setLength(contentLen);
					}else{
						contentLen = sbShareContent.length();
					}
				}
				if (!StringUtil.isEmpty(searchResultInfo.getPages())) {
					sbShareContent.append(" 页码:").append(searchResultInfo.getPages());
					if(sbShareContent.length() > remaindLen){
						sbShareContent.setLength(contentLen);
					}else{
						contentLen = sbShareContent.length();
					}
				}
				if (!StringUtil.isEmpty(searchResultInfo.getKeyword())) {
					sbShareContent.append(" 关键字:").append(searchResultInfo.getKeyword());
					if(sbShareContent.length() > remaindLen){
						sbShareContent.setLength(contentLen);
					}else{
						contentLen = sbShareContent.length();
					}
				}
				
				if (!StringUtil.isEmpty(searchResultInfo.getCoverUrl())) {
					intent.putExtra("img", searchResultInfo.getCoverUrl());
				}
			}

			intent.putExtra("name", searchResultInfo.getTitle());
			intent.putExtra("url", "" + WeiboApplicationConfig.APP_DOWNLOAD_URL);
			intent.putExtra("content", sbShareContent.toString());
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
			
		}
		
		private void readJournal(String readUrl) {
			if (readUrl.startsWith(ScholarshipWebInterfaces.PROTOCOL_READ_URL)) {
				int index = readUrl.indexOf("book://");
				if (index > -1) {
					String url = readUrl.substring(index);
					openBook(url);
					/**
					 * 记录在线读书
					 */
					StatWrapper.onReadBookOnLine(getActivity());
				} else {
					index = readUrl.indexOf("readurl=") + "readurl=".length();
					String url = readUrl.substring(index);
					startReadOnlinePdf(url);
				}
				
			} else if (readUrl.contains(ScholarshipWebInterfaces.PROTOCOL_PIC_READ_FLAG)) {
				// Picture-reader links carry the journal id in their dxid query parameter, which
				// LoadingJournalActivity receives.
				List<NameValuePair> nameValuePairs = NetUtil.parseUrl(readUrl);
				String dxid = NetUtil.getParam(nameValuePairs, "dxid");
				Intent intent = new Intent(getActivity(), LoadingJournalActivity.class);
				intent.putExtra("dxid", dxid);
				startActivity(intent);
				
				/**
				 * 记录在线读期刊
				 */
				StatWrapper.onReadJournalOnLine(getActivity());
			} else if(readUrl.contains("eng.m.5read.com/")){	//外文期刊在线阅读
				// Links to the foreign-journal reader host go to the PDF reader unchanged;
				// everything else opens in the titled web viewer.
				startReadOnlinePdf(readUrl);
			} else {
				Intent intent = new Intent(getActivity(), TitledWebViewer.class);
				intent.putExtra("url", readUrl);
				intent.putExtra("title", searchResultInfo.getTitle());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
			}
		}
		
		/**
		 * 启动在线pdf阅读界面
		 * @param url	阅读链接
		 */
		protected void startReadOnlinePdf(String url) {
			// deleteAfterRead asks the PDF screen to remove its file when reading ends.
			Intent intent = new Intent(getActivity(), ReadOnlinePdf.class);
			intent.putExtra("url", url);
			intent.putExtra("deleteAfterRead", true);
			startActivity(intent);
			
			/**
			 * 记录在线读期刊
			 */
			StatWrapper.onReadJournalOnLine(getActivity());
		}

		/**
		 * Parses the protocol's query as GBK and reads ssid and usestyle. It returns false when
		 * the URI can't be parsed, when ssid is missing or 0, or when usestyle is 2 and the shelf
		 * already has that ssid. In the last case an alert is shown on the parent activity, or on
		 * this one if there is none. It returns true even when the launch throws
		 * ActivityNotFoundException.
		 */
		private boolean openBook(String protocol) {
			boolean succ=false;
			int usestyle=-1;
			int ssid=0;
		    List<NameValuePair> params;
			try {
			 params = URLEncodedUtils.parse(new URI(protocol), "gbk");
			} catch (Exception e) {
				return succ;
			}
			for (NameValuePair param : params) {
				if(param.getName().equals("ssid")){
					ssid=StringUtil.parseInt(param.getValue());
				}
				else if(param.getName().equals("usestyle")){
					usestyle=StringUtil.parseInt(param.getValue());
				}
			}
			if(ssid==0){
				return succ;
			}
			if(usestyle==2&&shelfDao.isExist(ssid)){
				
				Context prentContext = getActivity().getParent();
				
				
				if(null==prentContext){
					prentContext=getActivity();
				}
				
				AlertDialogUtil.alert(prentContext, "这本书已经存在!");
				return succ;
			}
			
			try {
				Intent localIntent = new Intent();
				localIntent.setFlags(0x40000000);
				localIntent.setClass(getActivity(), PathRequestActivity.class);
				localIntent.putExtra("bookProtocal", protocol);
				localIntent.putExtra("readerAction", ConstantModule.ReaderExAction);
				// The reader user name and the injected unique id go with the protocol to the path
				// request screen.
				String username = ScholarshipManager.getInstance().getUsername4BookReader();
				localIntent.putExtra("userName", username);
				//添加uniqueId
				localIntent.putExtra("uniqueId", uniqueId);
				startActivityForResult(localIntent,
						ACTIVITY_PATH_REQUEST);
			} catch (ActivityNotFoundException e) {
			}

			succ = true;

			return succ;
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Any result other than RESULT_OK is passed to pathRequestHelper as an empty message
			// whose what is the result code.
			if(requestCode == ACTIVITY_PATH_REQUEST){			
				if (resultCode != Activity.RESULT_OK){
					pathRequestHelper.sendEmptyMessage(resultCode);
				}else if (resultCode == Activity.RESULT_OK) {
					int usestyle=data.getIntExtra("usestyle", -1);
					PathResponse pathResponse = (PathResponse)data.getSerializableExtra("response");
					String bookProtocal = data.getStringExtra("bookProtocal");
				}
			}
		}
		
		/**
		 * Asks for confirmation before a transfer; the negative button only closes the dialog.
		 */
		private void showDialog() {
			new AlertDialog.Builder(getActivity())
				.setTitle("提示")
				.setMessage(R.string.transfer_message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						transfer();
					}
				
				})
				.setNegativeButton(R.string.no, null)
				.create()
				.show();
		}
		
		/**
		 * The progress dialog is shown before the worker thread starts, and the handler closes it.
		 * transferUrl is non-empty here because setButtonState shows llTransfer only for a
		 * non-empty value. The tail from "mf.title=" on is appended to the request URL, so
		 * "x?a=1&mf.title=abc&b=2" sends "mf.title=abc&b=2". Server codes 0 and 1 count as
		 * success.
		 */
		final void transfer() {
			progressDlg.setMessage("正在进行文献传递…");
			progressDlg.show();
			new Thread() {
				public void run() {
					if (transferUrl.contains("mf.title=")) {
						String param = transferUrl.substring(transferUrl.indexOf("mf.title="));
						DocumentTransferInfo transferInfo = JsonParser.documentTransfer(ScholarshipWebInterfaces.JOURNAL_DOCUMENT_TRANSMIT_REQUEST_URL + param);
						int code = transferInfo.getCode();
						if (code == 0 || code == 1) {
							handler.obtainMessage(TRANSFER_OK, transferInfo.getMsg()).sendToTarget();
						} else {
							handler.obtainMessage(TRANSFER_ERROR, transferInfo.getMsg()).sendToTarget();
						}
					} else {
						handler.obtainMessage(TRANSFER_ERROR, "咨询提交失败！").sendToTarget();
					}
				}
			}.start();
		}
			
	}
	
}
