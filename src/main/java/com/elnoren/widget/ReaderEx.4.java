package com.elnoren.widget;

import android.content.ContentResolver;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFCore;
import com.elnoren.ReaderApplication;
import com.elnoren.dao.BookmarkMgrEx;
import com.elnoren.document.PdgInfo;
import com.elnoren.http.HttpAsyncClientProvider;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.ReaderViewEx;
import com.elnoren.reader.ScreenProvider;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.NoteDrawView;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.document.PageTypeInfo;
import com.elnoren.reader.document.PageWordInfo;
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.NoteListPopupWindow;
import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.note.TagEditor;
import com.elnoren.reader.note.TagEditorPdf;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.NoteXmlParser;
import com.elnoren.reader.util.NoteXmlParserPdf;
import com.elnoren.reader.util.UsersUtil;
import com.elnoren.readerex.R;
import com.elnoren.util.EpubParser;
import com.elnoren.util.PdgParserEx;
import com.elnoren.util.StatWrapper;
import com.elnoren.util.Util;
import com.elnoren.util.pdzParser;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import java.io.File;
import java.util.HashMap;

import roboguice.activity.RoboActivity;

public class ReaderEx<MainActivity> extends RoboActivity implements
		SeekBar.OnSeekBarChangeListener, View.OnTouchListener,
		ReaderViewActionListener, ScreenProvider {

	@Inject
	private HttpAsyncClientProvider httpClientProvider;

	@Inject
	@Named("uniqueId")
	private String uniqueId;

	private PdfNoteView mPdfNoteView;

	private static MuPDFCore mupdfCore;

	protected ReaderViewEx mReaderViewEx;
	private ReaderApplication ssreader;
	private TextView textBookName;
	private TextView readPageTip;
	private LinearLayout toolBarTop;
	private LinearLayout toolBarBottom;
	private RelativeLayout toolBarBottom_bg;
	private RelativeLayout readExLayout;
	private boolean fromOut;
	protected String ssId;
	private SeekBar seekBar;
	private SeekBar seekBarNight;
	private SeekBar seekBarEp;
	private SeekBar seekBarEpNight;
	private ProgressBar loadingImg;
	private ImageButton bookmarksButton;
	private ImageButton categoryButton;
	private ImageButton prevPageButton;
	private ImageButton nextPageButton;
	private ImageButton mNoteListBtn;
	private ImageButton mNoteActvBtn;

	private ImageButton mNoteCloseBtn;
	private ImageButton mNoteTagBtn;
	private ImageButton mNoteLineBtn;
	private ImageButton mNoteLiberalBtn;
	private ImageButton mNoteHighLtBtn;
	private ImageButton mNoteRectBtn;
	private ImageButton mNoteUndoBtn;
	private ImageButton mNoteLinkBtn;
	private ImageButton mNoteColorBtn;
	private ImageButton mNoteLineSizeBtn;
	private ImageButton mZoomInBtn;
	private ImageButton mZoomOutBtn;
	private ImageButton mReadSettingsBtn;
	private RelativeLayout mReadBackgroundLayout;
	private LinearLayout mNoteLinePaint; // 选择笔或线的宽选择
	private LinearLayout mNoteColorPaint; // 笔或线的颜色选择
	private RelativeLayout mNoteToolsBar;
	private NoteView mNoteView;
	private NoteContainer mNoteContainer;
	private NotePopViewContainer mNotePopViewContainer;
	private NoteListPopupWindow mNoteListPopupWindow;
	private NoteDrawView mNoteViewEp;
	private TrianglePopWindow trianglePopWindow;
	private ContentResolver c;

	private File homeFolder;
	private View lightnessView;
	private int mScreenIches;
	protected int mState; // 阅读模式
	private pdzParser pdfparser;
	private PdgParserEx parser;
	private EpubParser epubParser;

	private HashMap<Integer, Integer> pageInfo;
	private int startPage;
	protected int mTotalPage;
	private HashMap<Integer, Integer> validPageType;
	private HashMap<Integer, PageTypeInfo> mMapPageTypeInfos;
	private PdgInfo pdgInfo;
	private String pdfCacheFile;
	private String mBookPath;
	private int mReadType;
	private int mBookType;
	private boolean toolBarView;
	private ReaderEx<MainActivity>.ButtonClickListener mClickedListener;
	protected BitmapProvider mBitmapProvider;
	protected NoteXmlParser mNoteXmlParser;
	private NoteXmlParserPdf mPdfNoteXmlParser;
	private BitmapManager bmManager;

	protected String mFontName;
	protected String mFontRootDir;
	protected String mFontFilePath;
	private int mFontSize;

	@Inject
	private BookmarkMgrEx bookmarkMgr;
	private PageInfo openBookPI;
	private boolean mPageModeChanged;
	protected boolean mStop;
	protected boolean mPause;

	private int mScreenCloseMode;
	private int oldScreenTimeout;

	protected String mFontNameEng;// 英文字体名
	protected String mFontFilePathEng;// 英文字体文件路径

	private TagEditor mTagEditor;
	private TagEditorPdf mTagEditorPdf;
	protected boolean extraRead;
	private int mExtraPageType;
	private int mExtraPageNo;

	public final Handler handler;

	protected void initFontInfo() {

		mFontName = "默认细黑体";
		// homeFolder must be set before this runs; the Chinese and English defaults share one font
		// file.
		mFontRootDir = homeFolder.getAbsolutePath() + "/resources/fonts/";
		mFontFilePath = mFontRootDir + "fzxh_GBK.ttf";

		mFontNameEng = "默认黑体";
		mFontFilePathEng = mFontRootDir + "fzxh_GBK.ttf";
	}

	private void injectViews() {

		// 根据阅读模式使用不同的ReaderView
		if (mState == 2) {

			mReaderViewEx = (ReaderViewEx) Util.v(this, R.id.reader_ex_verslip_view);
		} else {
			mReaderViewEx = (ReaderViewEx) Util.v(this, R.id.reader_ex_multi_view);
		}
		textBookName = (TextView) Util.v(this, R.id.book_name);
		readPageTip = (TextView) Util.v(this, R.id.read_page_tip);
		// mScreenIches must already be set, since the pop window is built with it here.
		trianglePopWindow = new TrianglePopWindow(this, mScreenIches);
		readExLayout = (RelativeLayout) Util.v(this, R.id.read_background);

		// 日夜间进度条
		seekBar = (SeekBar) Util.v(this, R.id.read_progress);
		seekBarNight = (SeekBar) Util.v(this, R.id.read_progress_night);

		seekBarEp = (SeekBar) Util.v(this, R.id.read_progressepub);
		seekBarEpNight = (SeekBar) Util.v(this, R.id.read_progressepub_night);

		loadingImg = (ProgressBar) Util.v(this, R.id.loading_img);

		bookmarksButton = (ImageButton) Util.v(this, R.id.go_bookmarks_button);
		categoryButton = (ImageButton) Util.v(this, R.id.go_category_button);

		mNoteListBtn = (ImageButton) Util.v(this, R.id.go_note_list_button);
		mNoteActvBtn = (ImageButton) Util.v(this, R.id.go_note_button);

		mNoteCloseBtn = (ImageButton) Util.v(this, R.id.mNoteCloseBtn);
		mNoteTagBtn = (ImageButton) Util.v(this, R.id.mNoteTag);
		mNoteLineBtn = (ImageButton) Util.v(this, R.id.mNoteLine);
		mNoteLiberalBtn = (ImageButton) Util.v(this, R.id.mNoteLiberalLine);
		mNoteHighLtBtn = (ImageButton) Util.v(this, R.id.mNoteHighLt);
		mNoteRectBtn = (ImageButton) Util.v(this, R.id.mNoteRect);
		mNoteUndoBtn = (ImageButton) Util.v(this, R.id.mNoteUndoBtn);
		mNoteLinkBtn = (ImageButton) Util.v(this, R.id.mNoteLink);
		
		mNoteLinePaint = (LinearLayout) Util.v(this, R.id.mNoteLinePaint);
		mNoteColorPaint = (LinearLayout) Util.v(this, R.id.mNoteColorPaint);

		mNoteColorBtn = (ImageButton) Util.v(this, R.id.mNoteColor);
		mNoteLineSizeBtn = (ImageButton) Util.v(this, R.id.mNoteLineSize);

		lightnessView = Util.v(this, R.id.lightness_view);
		prevPageButton = (ImageButton) Util.v(this, R.id.btn_prev);
		nextPageButton = (ImageButton) Util.v(this, R.id.btn_next);

		mPdfNoteView = (PdfNoteView) Util.v(this, R.id.pdf_note_view);

		toolBarTop = (LinearLayout) Util.v(this,
				R.id.read_tool_bar_top);
		toolBarBottom = (LinearLayout) Util.v(this,
				R.id.read_tool_bar_bottom);
		toolBarBottom_bg = (RelativeLayout) Util.v(this,
				R.id.read_toolbar_bottom_bg);

		// 记笔记view体
		mNoteView = (NoteView) Util.v(this, R.id.mNoteView);
		mNoteContainer = (NoteContainer) Util.v(this, R.id.mNoteContainer);
		mNotePopViewContainer = (NotePopViewContainer) Util.v(this,
				R.id.mNotePopViewContainer);
		mNoteToolsBar = (RelativeLayout) Util.v(this, R.id.mNoteTools);
		mTagEditor = (TagEditor) Util.v(this, R.id.mTagEditor);
		mTagEditorPdf = (TagEditorPdf) Util.v(this, R.id.mTagEditorPdf);

		// 记笔记flow体
		mNoteViewEp = (NoteDrawView) Util.v(this, R.id.noteViewEp);	
		
		// 缩放及阅读设置按钮
		mZoomInBtn = (ImageButton)Util.v(this,R.id.zoom_in_btn);
		mZoomOutBtn = (ImageButton)Util.v(this, R.id.zoom_out_btn);
		mReadSettingsBtn = (ImageButton)Util.v(this, R.id.btn_read_settings);

		mReadBackgroundLayout = (RelativeLayout)Util.v(this, R.id.read_background);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pdfparser != null)
			pdfparser.EndPdf();

		if (mPdfNoteView != null) {
			mPdfNoteView.destoryOverlayBitmap();
			mPdfNoteView = null;
		}

		// Only non-101/102 books with a note parser get their notes saved here; every other case,
		// including all 101 and 102 books, goes through closeBookOnCurl instead, so the two paths
		// never both run.
		if (mNoteXmlParser != null
				&& (mBookType != 101 && mBookType != 102)) {

			mNoteXmlParser.asychronousSave();

		} else {

			closeBookOnCurl();
		}
	}

	private void initMember() {

		// The cache folder is created before its path is handed to the bitmap manager; the result
		// of mkdirs is not checked.
		File pdfCacheFolder = new File(homeFolder, "pdf_cache");
		if (!pdfCacheFolder.exists())
			pdfCacheFolder.mkdirs();

		mExtraPageType = 0; // 透传页类型
		mExtraPageNo = 0; // 透传页码
		initFontInfo();

		pdfCacheFile = pdfCacheFolder.getAbsolutePath();
		extraRead = false;
		ssreader = (ReaderApplication) this.getApplication();
		openBookPI = new PageInfo();
		mReadType = 0;
		toolBarView = true;
		parser = new PdgParserEx();
		pdfparser = new pdzParser();
		// An existing epub parser is kept, while the PDG and PDF parsers are recreated on every
		// call.
		if (epubParser == null)
			epubParser = new EpubParser(this);

		bmManager = new BitmapManager(this);
		bmManager.setCount(50);
		bmManager.setUniqueId(uniqueId);
		bmManager.setPdfCacheFile(pdfCacheFile);

		// 字体
		bmManager.setFontFilePath(mFontFilePath);

		bmManager.setEpubParser(epubParser);

		// The manager is normally injected; this builds one only when injection left it null.
		if (bookmarkMgr == null) {
			bookmarkMgr = new BookmarkMgrEx(this);
		}
		mClickedListener = new ButtonClickListener(); // 设置按键监听
		pageInfo = new HashMap<Integer, Integer>();
		validPageType = new HashMap<Integer, Integer>();
		mMapPageTypeInfos = new HashMap<Integer, PageTypeInfo>();
		// Keys 1 to 9 start at -1 in pageInfo and at 0 in pdgInfo.pageInfo.
		for (int i = 1; i <= 9; i++) {
			pageInfo.put(i, -1);
		}
		startPage = 1;
		mTotalPage = 0;
		pdgInfo = new PdgInfo();
		for (int i = 1; i <= 9; i++) {
			pdgInfo.pageInfo.put(i, 0);
		}
	}

	private class ButtonClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {

			// Any exception from a button action is logged and swallowed, so a failed action
			// leaves the reader open.
			try {
				if (v.getId() == R.id.go_bookmarks_button) {
					ShowBookmarks(v);
				} else if (v.getId() == R.id.go_category_button) {
					ShowCatalog(v);
				} else if (v.getId() == R.id.read_page_tip) {
					showDialog(2);
				} else if (v.getId() == R.id.btn_prev) {
					goPrevPage();
				} else if (v.getId() == R.id.btn_next) {
					goNextPage();
				}
			} catch (Exception ex) {
				Log.e("ReaderEx", ex.toString());
			}
		}
	}

	// 保存当前阅读位置为默认书签
	private PageInfo setDefaultBookmark() {

		// mState must be 0, 1 or 2 here; any other value leaves pi null, and it is dereferenced
		// below whenever ssId is set.
		PageInfo pi = null;
		if (mState == 0 || mState == 2) {
			pi = mReaderViewEx.getCurPageInfo();

		} else if (mState == 1) {
			pi = mBitmapProvider.getCurPageInfo();

		}
		// The default bookmark is written only when ssId is set and the page mode is not being
		// switched; ssId must parse as an integer or Integer.valueOf throws.
		if (ssId != null && !mPageModeChanged) {
			// Types 101 and 102 also store font size, font path and the first word on the page, so
			// the position survives re-layout; other types store 0 and empty strings.
			if (mBookType == 101
					|| mBookType == 102) {
				mFontSize = epubParser.getFontSize();
				mFontFilePath = epubParser.getFontFilePath();

				String sRecord = "";
				PageWordInfo pwi = null;
				if (mState == 0 || mState == 2)
					pwi = bmManager.getCurrentPageInfo(pi.pageNo);

				else if (mState == 1)
					pwi = mBitmapProvider.getCurrentPageInfo(false);

				if (pwi != null)
					sRecord = pwi.getFirstWordRecord();
				bookmarkMgr.setDefaultBookmark(Integer.valueOf(ssId),
						pi.pageType, pi.pageNo, mFontSize, mFontFilePath,
						sRecord);
			} else {
				bookmarkMgr.setDefaultBookmark(Integer.valueOf(ssId),
						pi.pageType, pi.pageNo, 0, "", "");
			}
		}
		return pi;
	}

	// 释放书相关资源
	private void closeBookOnCurl() {

		destroyBitmapProvider();

		closeEpubParser();

		// Cleared last because both calls above read the flag.
		mPageModeChanged = false;
	}

	private void destroyBitmapProvider() {

		// Runs only in mode 1 and only when the page mode is not being switched, so it must run
		// before closeBookOnCurl clears mPageModeChanged.
		if (mState == 1 && !mPageModeChanged) {
			mBitmapProvider.onDestroy();
		}
	}

	private void closeEpubParser() {

		if ((mBookType == 101 || mBookType == 102)
				&& epubParser != null && !mPageModeChanged) {

			epubParser.closeBook();
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

		// 根据原先的setting值restore
		if (oldScreenTimeout > 0)
			if (!Settings.System.putInt(c,
					Settings.System.SCREEN_OFF_TIMEOUT, oldScreenTimeout)) {
				Log.d("ReaderEx", "Error reseting screen timeout");
			}

		StatWrapper.onPause(this);
		// Drops every pending handler message, so queued loading, draw or hint messages cannot run
		// after the activity pauses.
		handler.removeCallbacksAndMessages(null);

		PageInfo pi = setDefaultBookmark();

		mPause = true;

		if (!fromOut) {
			setRecentRead(pi);
		}
		cloudUserData(2);

		// Pairs with registerReceiver in onResume, which creates a new receiver on every resume.
		unregisterReceiver(rnfReceiver);
	}

	private CloudNotifyReceiver rnfReceiver;
	@Override
	protected void onResume() {
		super.onResume();
		
		// 根据mScreenCloseMode设置屏幕超时
		if (mScreenCloseMode != 0) {
			
			int screenTimeout = -1;
			// Mode 1 is 300000 ms (5 min), 2 is 600000 ms (10 min), 3 is 1800000 ms (30 min); 100
			// and unknown modes leave -1.
			switch (mScreenCloseMode) {
				case 1:
					screenTimeout = 300000;
					break;
					
				case 2:
					screenTimeout = 600000;
					break;
					
				case 3:
					screenTimeout = 1800000;
					break;
					
				case 100:
					screenTimeout = -1;
					break;
					
				default:
					break;
			}
			
			if (oldScreenTimeout > 0)
				if (!Settings.System.putInt(c,
						Settings.System.SCREEN_OFF_TIMEOUT, screenTimeout)) {
					Log.d("ReaderEx", "Error reseting screen timeout");
				}
		}
		
		// 统计onResume
		StatWrapper.onResume(this);
		rnfReceiver = new CloudNotifyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.CLOUD_NOTIFY");
		registerReceiver(rnfReceiver, filter);
		// Hides the loading indicator through message 104, with the visibility in arg1.
		sendMessageLoading(View.INVISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Bridged on start and destroyed in onStop, so HTTP use is limited to the visible
		// lifetime.
		httpClientProvider.bridge(this);
		mStop = false;
		mPause = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		httpClientProvider.destroy();
		
		if (mBitmapProvider != null) {
			// Stops in-flight page loads when the activity leaves the screen.
			mBitmapProvider.cancelLoad();
		}
		mStop = true;
	}

	/**
	 * Message 100 starts loading the book info on the handler.
	 */
	private void sendInitialMessage() {
		Message getBookInfo = new Message();
		getBookInfo.what = 100;
		handler.sendMessage(getBookInfo);
	}

	private void sendOnDrawMessage() {
		Message msgOnDraw = new Message();
		msgOnDraw.what = 105;
		handler.sendMessage(msgOnDraw);
	}

	public Bitmap getResourcesBmp(int resId) {
		return BitmapFactory.decodeResource(this.getResources(), resId);
	}

	/**
	 * Message 104 carries the requested visibility in arg1.
	 */
	public void sendMessageLoading(int visible) {

		Message msg = handler.obtainMessage();
		msg.what = 104;
		msg.arg1 = visible;
		handler.sendMessage(msg);
	}

	/**
	 * Message 107 carries the hint text in obj.
	 */
	public void showHintMessage(String msgHint) {
		Message msg = handler.obtainMessage();
		msg.what = 107;
		msg.obj = msgHint;
		handler.sendMessage(msg);
	}

	// 重新加载笔记文件
	private void reloadNoteFile(String notePath) {
		// The new parser must be set on the container and the note list before reLoad, and
		// setIsLoaded(false) makes reLoad read the notes again.
		mNoteXmlParser = new NoteXmlParser(this, mNoteView, mNoteContainer,
				mNotePopViewContainer, ssId);
		mNoteXmlParser.setHomeFolder(homeFolder);
		mNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
		mNoteXmlParser.loadDom(notePath);
		mNoteContainer.mXmlParser = mNoteXmlParser;
		if (mNoteListPopupWindow != null) {
			mNoteListPopupWindow.setmNoteXmlParser(mNoteXmlParser);
		}
		mNoteContainer.setIsLoaded(false);
		mNoteContainer.reLoad();
	}

	// 重新加载pdf笔记文件并刷新当前页
	private void reloadPdfNoteFile(String notePath) {
		mPdfNoteXmlParser = new NoteXmlParserPdf(this, mPdfNoteView, ssId);
		mPdfNoteXmlParser.setHomeFolder(homeFolder);
		mPdfNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
		// The view gets the new parser before loadDom, then the current page is redrawn; mode 1
		// takes its page from the bitmap provider, other modes from the reader view.
		mPdfNoteView.setNoteXmlParser(mPdfNoteXmlParser);
		mPdfNoteXmlParser.loadDom(notePath);
		if (mNoteListPopupWindow != null) {
			mNoteListPopupWindow.setPdfNoteXmlParser(mPdfNoteXmlParser);
		}
		PageInfo pi;
		if (mState == 1) {
			pi = mBitmapProvider.getCurPageInfo();
		} else {
			pi = mReaderViewEx.getCurPageInfo();
		}
		mPdfNoteView.update(pi.pageType, pi.pageNo);
		mPdfNoteView.updateScreen();
	}

	private void openPdf(String bookPath) {
		StatWrapper.onReadPdf(this);
		File bookFile = new File(bookPath);
		// A missing file is skipped silently, and nothing is opened.
		if (bookFile.exists()) {
			(new int[1])[0] = 0;
			(new int[1])[0] = 0;
			if (textBookName != null) {
				// Shows the text after the last '/': "/sdcard/a.pdf" gives "a.pdf"; with no '/',
				// lastIndexOf returns -1, so the whole path is shown.
				textBookName.setText(bookPath.substring(bookPath.lastIndexOf("/") + 1));
			}
			bmManager.setBookKey("");
			bmManager.setFilePath(bookPath);
			bmManager.setParser(parser);
			bmManager.setPdfParser(pdfparser);
			if (mState == 1) {
				mBitmapProvider.setReadType(mReadType);
				mBitmapProvider.setBookType(mBookType);
			}
			bmManager.setReadType(mReadType);
			bmManager.setBookType(mBookType);
			bmManager.setHomeFolder(homeFolder);
			mupdf(bookPath);
		}
	}

	// 使用MuPDF打开pdf
	private void mupdf(String bookPath) {
		mBookPath = bookPath;
		// 100 marks a PDF opened through MuPDF, and 101 and 102 take the font and word-record
		// paths elsewhere in this class.
		mBookType = 100;
		try {
			Log.d("ReaderEx", "mupdfCore:" + mupdfCore);
			// mupdfCore is static and is built only when null, so it outlives this activity and
			// later calls reuse the existing core whatever bookPath is passed.
			if (mupdfCore == null) {
				mupdfCore = new MuPDFCore(bookPath);
			}
			// The font path is set before pages are counted.
			MuPDFCore.setFontFilePath(mFontFilePath);
			// The real page count replaces the placeholder count of 50 set in initMember; if
			// opening throws, the error is only printed and mTotalPage keeps its earlier value.
			mTotalPage = mupdfCore.countPages();
			bmManager.setCount(mTotalPage);
			bmManager.setMupdfCore(mupdfCore);
			bmManager.setBookType(mBookType);
			if (mState == 1) {
				mBitmapProvider.setBookType(mBookType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
