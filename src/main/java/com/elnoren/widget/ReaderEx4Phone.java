/*
 * Shows a single book in an Android activity. getBookInfo reads the launching intent and picks an
 * open path by file ending or by the stored book type: MuPDF file, pdz, pdg folder, online pages,
 * picture resources, epub or txt. Each path configures a shared BitmapManager with parser, page
 * count and type. Pages are shown by a ReaderViewEx in page modes 0 and 2, or by a CurlView fed by
 * a BitmapProvider in mode 1, and both report back through the ReaderViewActionListener callbacks
 * implemented here. Worker threads and callbacks post to BookLoadStateHandler, so seek bars, page
 * tips and note overlays change on the main thread. Notes use three XML parsers chosen by book
 * type, bookmarks use BookmarkMgrEx, and syncing goes through CloudService operations answered by
 * CLOUD_NOTIFY local broadcasts; onCreate must read preferences, then find views, then wire
 * listeners and providers before getBookInfo opens the book.
 */
package com.elnoren.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdf.MuPDFCore;
import com.elnoren.CloudService;
import com.elnoren.ReaderApplication;
import com.elnoren.core.HttpAsyncClient;
import com.elnoren.core.util.StringUtil;
import com.elnoren.dao.BookmarkMgrEx;
import com.elnoren.document.MuluElement;
import com.elnoren.document.PdgInfo;
import com.elnoren.document.ULibInfo;
import com.elnoren.document.bookCert;
import com.elnoren.http.HttpAsyncClientProvider;
import com.elnoren.other.dao.IBookDao;
import com.elnoren.other.dao.IRecentBookDao;
import com.elnoren.other.dao.SqliteBookDao;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.other.util.StringParser;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.ReaderViewEx;
import com.elnoren.reader.ScreenProvider;
import com.elnoren.reader.curl.BitmapProvider2;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.curl.NoteDrawView;
import com.elnoren.reader.document.BookCertInfo;
import com.elnoren.reader.document.BookPagesInfo;
import com.elnoren.reader.document.CurPageNotes;
import com.elnoren.reader.document.NoteInfo;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.document.PageTypeInfo;
import com.elnoren.reader.document.PageWordInfo;
import com.elnoren.reader.document.WordInfo;
import com.elnoren.reader.document.bookCatelog;
import com.elnoren.reader.note.BookNoteLineSizeAdapter;
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.NoteListPopupWindow;
import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.note.TagEditorPdf;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.CheckBookCert;
import com.elnoren.reader.util.NoteXmlParser;
import com.elnoren.reader.util.NoteXmlParserEpub;
import com.elnoren.reader.util.NoteXmlParserPdf;
import com.elnoren.reader.util.PdgNameUtil;
import com.elnoren.reader.util.UsersUtil;
import com.elnoren.readerex.phone.R;
import com.elnoren.util.DownloadData;
import com.elnoren.util.EpubParser;
import com.elnoren.util.Md5Util;
import com.elnoren.util.PdgParserEx;
import com.elnoren.util.Security;
import com.elnoren.util.UserLibInfoHandler;
import com.elnoren.util.UsersDbHelper;
import com.elnoren.bookshelf.util.UtilBookshelf;
import com.elnoren.core.util.Util;
import com.elnoren.util.certHandler;
import com.elnoren.util.metaDataHandler;
import com.elnoren.util.pdzParser;
import com.elnoren.widget.readerex.ScreenParam;
import com.gartetor.util.DisplayUtil;
import com.gartetor.util.StatWrapper;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.apache.http.util.EncodingUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import roboguice.activity.RoboActivity;

public class ReaderEx4Phone<MainActivity> extends RoboActivity implements SeekBar.OnSeekBarChangeListener,
		View.OnTouchListener, ReaderViewActionListener, ScreenProvider {

	private final String TAG = "ReaderEx4Phone";
	
	/*** 屏幕大小 ***/
	private static final int SCREEN_SMALL = 101;
	/**
	 * Overwritten in onCreate by the numeric tag of the top tool bar layout when that tag is not
	 * empty; changeToNight and changeToNormal compare it with SCREEN_SMALL.
	 */
	private int mScreenType = SCREEN_SMALL;
	/**
	 * Display size in pixels, filled by setScreenWidthAndHeightValue at the start of onCreate.
	 * Being static, every instance shares the last measured values; they size the bitmap provider,
	 * the epub output area and the synthetic taps of goPrevPage and goNextPage.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Page view for page modes 0 and 2. injectViews picks its layout id from mState, and onDestroy
	 * empties it and sets it to null.
	 */
	private ReaderViewEx mReaderViewEx = null;
	/**
	 * Page-curl view, looked up only by initCurlMember when mState is 1, so it stays null in the
	 * other modes.
	 */
	private CurlView mCurlView = null;
	//手势监控
	private GridInputProcessorCurl mInputProcessorCurl = null;
	/**
	 * Renders pages for the curl view. initCurlMember creates it and picks BitmapProvider2 when
	 * showTwoPages is set; code for modes 0 and 2 either checks it for null or avoids it.
	 */
	private BitmapProvider mBitmapProvider = null;
	/**
	 * Shared page source. Every open path sets its file path, parsers, count, book type and read
	 * mode here, and the reader view, bitmap provider and pdf note view read pages through it.
	 */
	private BitmapManager bmManager = null;

	/**
	 * Created once in initMember and configured in openEpub; closeEpubParser closes it unless the
	 * activity is being rebuilt for a new page mode.
	 */
	private EpubParser epubParser;
	/**
	 * Built in onCreate; supplies the epub margins and the large-screen flag that decides margin
	 * units and book edge bitmaps.
	 */
	private ScreenParam mScreenParam;
	private ScreenParam.EpubMarginParam epubMarginParam;
	/**
	 * Opened by mupdf(). The back key and the back button destroy it and set it to null before
	 * deletePdfCache removes the cache files.
	 */
	private MuPDFCore mupdfCore;

	/**
	 * Parallel arrays filled by judgeUserBinding: index i of both holds one library entry's id and
	 * binding number, and both go to bmManager.setLibInfo together.
	 */
	private int[] libIds;
	private int[] libBindingNums;
	/**
	 * Page count of page type 6. Each open path sets it, and the epub counting thread or
	 * UPDATE_PAGE_INFO messages replace it; the go-to-page dialog accepts pages from startPage up
	 * to this value.
	 */
	private int mTotalPage;				// 总页数
	
	/**
	 * Receives the page type and number of the saved bookmark when getDefaultBookmark restores
	 * one.
	 */
	private PageInfo openBookPI;
	/**
	 * Digests of the note files taken when the book opens, by operation 1 or by the note parser
	 * setup. cloudUserData compares fresh digests with these on save and close to decide whether
	 * notes need uploading.
	 */
	private String openBookNoteMd5;			// 打开文献页笔记md5
	private String openBookOldNoteMd5;		// 打开文献页e5e笔记md5
	/**
	 * Set by the note parser setup methods; NoteHandler case 3 reloads the user's own notes from
	 * these paths after shared notes were shown. The second path is set only for book types 51, 2
	 * and 100.
	 */
	private String nowUserNotePath;			// 当前用户页笔记路径
	private String nowUserOldNotePath;		// 当前用户e5e笔记路径
	/**
	 * Root folder for pdf_cache, fonts, online_cache and the per-book folders named by ssId.
	 */
	@Inject 
	@Named("homeFolder")
	private File homeFolder;
	/**
	 * Passed to bmManager, to the certificate lookups and to the user binding lookups.
	 */
	@Inject 
	@Named("uniqueId")
	private String uniqueId;
	@Inject
	private IBookDao bookDao;
	@Inject
	private IRecentBookDao recentBookDao;
	@Inject 
	private HttpAsyncClientProvider httpClientProvider;
	/**
	 * Created on the first catalog request for a non-epub book and reused; ShowCatalog replaces
	 * its lists on each call.
	 */
	private ReadCatalogManager catalogManager;
	/**
	 * Resolver used to read and write the system screen-off timeout.
	 */
	private ContentResolver c;
	/**
	 * Catalog XML file, assigned by the downloadCat worker thread; GetCatalog adds no entries
	 * while it is still null.
	 */
	private File catFile;
	/**
	 * InfoRule.dat of a type-51 book. getPdgInfo sets it for a local folder and
	 * downloadInfoRuleDat for online reading.
	 */
	private File infoRuleFile;
	
	private PdgParserEx parser;
	private PdgInfo pdgInfo;
	private pdzParser pdfparser;

	/**
	 * 0 for local files, 1 for online reading (onlineReadBook), 2 for picture resources (fromPic).
	 */
	private int mReadType = 0;		// 书籍类别
	/**
	 * Format code: 101 epub, 102 txt, 100 any file opened through MuPDF, 50 and 51 pdg folders or
	 * online books, plus the values parser.getBookType returns for pdz files. Types 51, 2 and 100
	 * use the pdf note parser.
	 */
	private int mBookType = 0;		// 书籍来源
	/**
	 * The fromType extra: 1 online, 2 a path in extInfo, 3 pictures, any other value a shelf book
	 * looked up by ssid. It is also forwarded to the login screen.
	 */
	private int bookFromType;
	/**
	 * PathResponse from the extras for online and picture reading; it supplies ssid, start page,
	 * page count, page types and the book URL.
	 */
	private PathResponse resData = null;
	/**
	 * Book id as a decimal string, or null for a file opened without one. Bookmarks, recent-read
	 * records and cloud calls are skipped while it is null, and note file names fall back to the
	 * MD5 of the book path.
	 */
	private String ssId;
	/**
	 * First page number of page type 6. Seek bar progress is the page number minus this value, so
	 * progress 0 is this page.
	 */
	private int startPage;

	private static final int DIALOG_BOOK_DETAIL = 1;				// 书籍信息
	private static final int DIALOG_GOTO_PAGE = 2;					// 跳转页
	private BookmarkMgrEx bookmarkMgr;								// 书签
	/**
	 * Saved default bookmark that readEpubBook reads for epub and txt books; getDefaultBookmark
	 * reads the database again for other types.
	 */
	private Map<String, Object> mapDefaultBookmark;
	/**
	 * Page count per page type 1 to 9, set to -1 by initMember. getPageInfo may replace the map
	 * object with pdgInfo.pageInfo or resData.pageInfo, so later writes land in those shared maps.
	 */
	private HashMap<Integer, Integer> pageInfo;
	private BookmarkAdapterEx bookmarkAdapter = null;				// 书签配接
	private MuluAdapter muluAdapter = null;							// 目录
	
	/**
	 * Catalog lists given to the adapters. The first holds only top-level entries and the second
	 * every entry in order; ShowCatalog clears and refills both.
	 */
	private ArrayList<MuluElement> mPdfTopOutlines = new ArrayList<MuluElement>();
	private ArrayList<MuluElement> mPdfOutlines = new ArrayList<MuluElement>();

	/**
	 * Application object; cloudUserData reads its cloudSets.autoCloud setting.
	 */
	private ReaderApplication ssreader;
	/**
	 * Filled by parseMetaData and shown by the book detail dialog during extra reading.
	 */
	public Book metaData = null;
	/**
	 * Filled by checkBookCert; its book key is used to decrypt pdz and pdzx files.
	 */
	public bookCert certData = null;
	
	//笔记相关
	private boolean mPageModeChanged = false;	// 页面状态切换（单页、双页）
	/**
	 * Stop flag polled by the loadTotalPageThread worker. It is set to true before a new layout so
	 * the running worker exits before another one starts.
	 */
	private boolean mStopPreWait = false;		// 预加载等待标志（结束该线程标志）
	/**
	 * Runs NoteHandler on the main thread; NoteView and ReadNoteListManager post page jumps and
	 * note sharing requests to it.
	 */
	private Handler noteHandler = new Handler(new NoteHandler());

	/**
	 * Page mode from preferences: 0 and 2 show pages in mReaderViewEx, 1 in mCurlView.
	 */
	private int mState = 0;
	/**
	 * Alpha of the lightness overlay background, stored under the key Alpha; 0 leaves the page
	 * uncovered.
	 */
	private int mAlpha = 0;
	//笔记
	private NoteView mNoteView;		// 笔记
	private NoteDrawView mNoteViewEp;	// EpuB笔记
	private LinearLayout toolBarBottom;
	private RelativeLayout toolBarBottom_bg;	// 底部toolBar
	/**
	 * Tracks whether the tool bars count as shown; viewToolBar flips it and viewToolBars sets it.
	 */
	private boolean toolBarView;
	// 底部笔记功能按钮
	private ImageButton mNoteActvBtn;
	private ImageButton mNoteCloseBtn;
	private ImageButton mNoteUndoBtn;
	private ImageButton mNoteLineBtn;
	private ImageButton mNoteRectBtn;
	private ImageButton mNoteHighLtBtn;
	private ImageButton mNoteTagBtn;
	private ImageButton mNoteLiberalBtn;
	private ImageButton mNoteLinkBtn;
	// 目录
	private ReadCatalogPopupWindow readCatalogPopupWindow;
	// 笔记
	private ReadNoteListManager readNoteListManager;
	// 搜索
	EditText edtSearchKey;

	private NoteContainer mNoteContainer;	// 笔记容器
	private TagEditorPdf mTagEditorPdf;
	private PdfNoteView mPdfNoteView;		// Pdf笔记
	private NotePopViewContainer mNotePopViewContainer;
	private NoteListPopupWindow mNoteListPopupWindow;

	private String mBookPath;				// 书籍路径
	private String pdfCacheFile; 			// 图片缓存路径
	//笔记相关
	private NoteXmlParser  mNoteXmlParser;						// 笔记解析
	private NoteXmlParserPdf mPdfNoteXmlParser;					// 丹科、PDF笔记解析
	private NoteXmlParserEpub mEpubNoteXmlParser;
	private String workSpace;
	/**
	 * 1 when the user's notes for this book are shared. It is read from share_records, updated by
	 * cloud notify type 5 and sent with operation 5.
	 */
	private int share_note = 0;
	/**
	 * User whose shared notes operation 6 requests from the cloud service.
	 */
	private String queryUserName = "";		// 读取笔记用户
	/**
	 * False while another user's shared notes are loaded. Note editing is refused with a toast
	 * until NoteHandler case 3 switches back.
	 */
	private boolean isMyNote = true;		// 查看自己笔记
	/**
	 * Set when the fromJCXT extra is true; onPause then writes no recent-read record.
	 */
	private boolean fromOut = false;
	/**
	 * When extra_user_name is non-empty, getBookInfo sets extraRead and closes the current user
	 * database. These three values are forwarded with every CloudService request and to a rebuilt
	 * activity.
	 */
	private String extraUserName = "";
	private String extraCloudSvr = "";
	private boolean extraRead = false;
	private ReaderEx4Phone<MainActivity>.CloudNotifyReceiver rnfReceiver;

	// 顶部工具条
	private LinearLayout toolBarTop;
	private RelativeLayout mReadBackgroundLayout;
	private ImageButton ibtnReadBack;
	private TextView textBookName;

	/**
	 * 0 keeps the system timeout; 1, 2 and 3 set five, ten and thirty minutes; 100 writes -1.
	 */
	private int mScreenCloseMode = 0;
	private ReaderEx4Phone<MainActivity>.ButtonClickListener mClickedListener; 			// 屏幕点击监听事件
	/**
	 * 100 or -100 after a normal zoom in or out, 1 or -1 when the largest or smallest font was
	 * reached; the settings popup uses it to enable its zoom buttons.
	 */
	private int mZoomFontState = 100;	// 缩放倍数
	private ImageButton mZoomInBtn;
	private ImageButton mZoomOutBtn;
	private TrianglePopWindow trianglePopWindow;				// 底部弹出框
	private ImageButton categoryButton;							// 目录
	private ImageButton bookmarksButton;						// 书签
	/**
	 * System screen-off timeout read in initConfig. It stays -1 when unreadable, timeouts are
	 * written only while it is positive, and onPause writes it back.
	 */
	private int oldScreenTimeout = -1;
	/**
	 * 0 for day and 1 for night, from the ReadModeDayNight preference.
	 */
	private int mReadMode = 0;
	/**
	 * Set by onReadModeChange. The next VIEW_ON_DRAW in curl mode clears it and swaps the seek bar
	 * and button images after the pages are redrawn.
	 */
	private boolean mReadModeChanged = false;
	/**
	 * Page requested by the page_type and page_no extras. When both are positive,
	 * getDefaultBookmark jumps there instead of to the saved bookmark, and a rebuilt activity
	 * receives them again.
	 */
	private int mExtraPageType = 0;
	private int mExtraPageNo = 0;
	// buttons
	private ImageButton ibtnGotoPage;			// 跳转
	
	/**
	 * Note list read once, when the note list view is first built.
	 */
	private List<Map<String, Object>> oldNoteList;
	private List<Map<String, Object>> lineSizeList;
	/**
	 * Pen widths. The line size popup reports an index into this array, and index 1, width 5, is
	 * the default.
	 */
	private int[] lineSizes = {2, 5, 10};
	// 翻页、护眼、目录、跳页
	private View vReadBottomToolBtns;
	// 页面灯光调整
	private RelativeLayout readExLayout;	// 页面灯光调整父布局
	private View lightnessView;					// 页面灯光调整
	private SeekBar seekBarEp;
	private SeekBar seekBarEpNight;
	private ImageButton ibtnReadLightness;
	// 跳页
	private ImageButton ibtnReadPdfSettings;
	private TextView readPageTip;
	EditText inputPageNo;
	private ImageButton mReadSettingsBtn;
	
	private ProgressBar loadingImg;				//等待图标
	private Panel bottomNotePanel;				//笔记底部面板
	/**
	 * Start page and count per page type, handed to mReaderViewEx; type 6 starts at startPage and
	 * every other type at 1.
	 */
	private HashMap<Integer, PageTypeInfo> mMapPageTypeInfos;
	/**
	 * Maps the position of a page-type item built by getPageType to its page type number;
	 * GetCatalog uses it for the page-type catalog entries.
	 */
	private HashMap<Integer, Integer> validPageType;

	private String mFontName;				// 字体名称
	private String mFontNameEng;
	private String mFontFilePath;			// 存储路径
	private String mFontFilePathEng;		// 存储路径
	/**
	 * Passed to epubParser together with the size table from initSizemap; a positive font size in
	 * the saved bookmark replaces it.
	 */
	private int mFontSize = 6;				// 字体大小（默认6号）
	
	protected boolean mDrawToolbarInPage = false;
	/**
	 * True from onStop until onStart. While it is set, the counting thread leaves its loop and the
	 * handler skips drawing and bookmark restore.
	 */
	protected boolean mStop = false;
	/**
	 * Set in onPause; rebuildReaderExActivity saves the bookmark itself only while this is still
	 * false.
	 */
	protected boolean mPause = false;

	public static final String KEY_DELETE = "deleteAfterRead";
	public static final String ACTION = ReaderEx4Phone.class.getName();
	
	protected boolean mIsNextPage = false;

	/**
	 * Position given to the triangle popup shown above the seek bar.
	 */
	private int pointX;
	private int pointY;
	/**
	 * Whether notes are shown. onNotifyMessage case 1 changes it, and note editing is refused
	 * while it is false.
	 */
	private boolean mViewNote = true;
	/**
	 * False while epub pages are counted in modes 0 and 2; onPrepareOptionsMenu hides the
	 * go-to-page item until LOAD_TOTAL_PAGE_FINISHED sets it back.
	 */
	private boolean isShowGotopageItem = true;
	/**
	 * False as declared. When true, curl mode uses the curl2 view, BitmapProvider2 and half-width
	 * output, and getBookInfo turns notes off.
	 */
	private boolean showTwoPages = false;

	private View.OnClickListener mZoomIn;
	private View.OnClickListener mZoomOut;
	private final ReaderEx4Phone<MainActivity>.BookLoadStateHandler bookLoadStateHandler;
	private View.OnClickListener mNoteListener;
	private ReaderViewEx.OnGoToPageListener gotoPageListener;
	TextWatcher mTextWatcher;
	private View.OnClickListener mReadSettingsClickListener;

	/**
	 * 实例化所需控件
	 */
	public ReaderEx4Phone() {

		// The constructor only builds listeners and the load handler. The views they use are
		// assigned in onCreate, so none of these listeners can work before onCreate has run.
		mCurlView = null;
		this.mInputProcessorCurl = null;
		mBitmapProvider = null;
		bmManager = null;

		mReadType = 0;
		mBookType = 0;
		resData = null;

		bookmarkAdapter = null;
		muluAdapter = null;
		mPdfTopOutlines = new ArrayList<MuluElement>();
		mPdfOutlines = new ArrayList<MuluElement>();

		metaData = null;
		certData = null;

		mPageModeChanged = false;
		mStopPreWait = false;

		// onCreate attaches these zoom listeners only when the page mode is not 1.
		mZoomIn = new View.OnClickListener() {

			public void onClick(View v) {
				mReaderViewEx.zoomIn();
			}
		};
		mZoomOut = new View.OnClickListener() {

			public void onClick(View v) {
				mReaderViewEx.zoomOut();
			}
		};

		// Created here because the field is final. Android constructs activities on the main
		// thread, so this handler's messages run there even when worker threads post them.
		bookLoadStateHandler = new BookLoadStateHandler();

		// 笔记工具栏按钮
		mNoteListener = new View.OnClickListener() {

			// Dispatches every note tool bar button by view id. Opening the note tool is refused
			// while another user's notes are loaded or notes are hidden; otherwise the overlay is
			// created before setNoteConfig restores the last style, colour and width.
			public void onClick(View btn) {
				int id = btn.getId();
				if (id == R.id.go_note_button) {
					if (!isMyNote) {
						Toast.makeText(ReaderEx4Phone.this, R.string.switch_note_tip, Toast.LENGTH_SHORT).show();
					} else if (!mViewNote) {
						Toast.makeText(ReaderEx4Phone.this, R.string.view_note_tip, Toast.LENGTH_SHORT).show();
					} else {
						showNoteView(true);
						mNoteView.createOverlayBitmap();
						setNoteConfig();
						mNoteContainer.setVisibility(View.VISIBLE);
					}
				} else if (id == R.id.mNoteCloseBtn) {
					noteCompleted();
				} else if (id == R.id.mNoteUndoBtn) {
					// Undo removes the last note from the container, then clears any exact-trace
					// selection on the view.
					mNoteContainer.undo();
					mNoteView.clearExactModel();
				} else if (id == R.id.mNoteLine) {
					// Each style button records a statistic, selects its style (which also saves
					// it) and clears any exact-trace selection left by the previous tool.
					StatWrapper.onAnnoLine(ReaderEx4Phone.this);
					noteLineBtnSelected();
					mNoteView.clearExactModel();
				} else if (id == R.id.mNoteLiberalLine) {
					StatWrapper.onAnnoLiberaline(ReaderEx4Phone.this);
					noteLiberalLineSelected();
					mNoteView.clearExactModel();
				} else if (id == R.id.mNoteRect) {
					StatWrapper.onAnnoHighlight(ReaderEx4Phone.this);
					noteRectSelected();
					mNoteView.clearExactModel();
				} else if (id == R.id.mNoteLink) {
					StatWrapper.onAnnohLink(ReaderEx4Phone.this);
					noteLinkSelected();
					mNoteView.clearExactModel();
				} else if (id == R.id.mNoteTag) {
					StatWrapper.onAnnoNote(ReaderEx4Phone.this);
					noteTagSelected();
					mNoteView.clearExactModel();
				} else if (id == R.id.mNoteHighLt) {
					StatWrapper.onAnnoBrush(ReaderEx4Phone.this);
					noteHighLtSelected();
					mNoteView.clearExactModel();
				} else if (id == R.id.mNoteColor) {
					// The colour and width buttons only open a popup; the choice comes back
					// through onNoteAttrChange.
					StatWrapper.onAnnoChangeColor(ReaderEx4Phone.this);
					showNoteColorPopup(btn);
				} else if (id == R.id.mNoteLineSize) {
					StatWrapper.onAnnoChangeLine(ReaderEx4Phone.this);
					showNoteLineSizePopup(btn);
				}
			}

			// 恢复上次保存的笔记样式、颜色和线宽
			private void setNoteConfig() {
				// getConfig returns 0 for a missing key, so 0 means no style was ever saved and
				// the line tool is chosen. Saved styles 1 to 6 map to highlight, tag, line, rect,
				// liberal line and link; any other value leaves the current style.
				int noteStyle = getConfig("noteStyle");
				if (noteStyle != 0) {
					switch (noteStyle) {
					case 1:
						noteHighLtSelected();
						break;
					case 2:
						noteTagSelected();
						break;
					case 3:
						noteLineBtnSelected();
						break;
					case 4:
						noteRectSelected();
						break;
					case 5:
						noteLiberalLineSelected();
						break;
					case 6:
						noteLinkSelected();
						break;
					default:
						break;
					}
				} else {
					noteLineBtnSelected();
				}
				// A missing colour falls back to the default, which is then saved; a saved colour
				// is applied without saving it again.
				int noteColor = getConfig("noteColor");
				if (noteColor != 0) {
					setNoteColorSelected(noteColor);
				} else {
					noteColorBluSelected();
				}
				// Same rule for the pen width: a missing value becomes lineSizes[1] and is saved.
				int noteLineSize = getConfig("noteLineSize");
				if (noteLineSize != 0) {
					setNoteLineSize(noteLineSize);
				} else {
					noteDefaultLineSize();
				}
			}

			// Highlight strokes use a fixed 20-pixel square-capped pen instead of the chosen
			// width; style 1 is saved.
			private void noteHighLtSelected() {
				setBtnsDefaultBg();
				mNoteView.paintChooser(Paint.Style.STROKE, Paint.Cap.SQUARE, 20.0F);
				mNoteView.mNoteStyle = 1;
				mNoteHighLtBtn.setSelected(true);
				SaveConfig("noteStyle", 1);
			}

			// The tag tool changes no paint settings; style 2 is saved.
			private void noteTagSelected() {
				setBtnsDefaultBg();
				mNoteView.mNoteStyle = 2;
				mNoteTagBtn.setSelected(true);
				SaveConfig("noteStyle", 2);
			}

			// The link tool strokes with a round cap at the current pen width; style 6 is saved.
			private void noteLinkSelected() {
				setBtnsDefaultBg();
				mNoteView.paintChooser(Paint.Style.STROKE, Paint.Cap.ROUND, mNoteView.getmPenWidth());
				mNoteView.mNoteStyle = 6;
				mNoteLinkBtn.setSelected(true);
				SaveConfig("noteStyle", 6);
			}

			// The rect tool fills instead of stroking, at the current pen width; style 4 is saved.
			private void noteRectSelected() {
				setBtnsDefaultBg();
				mNoteView.paintChooser(Paint.Style.FILL, Paint.Cap.ROUND, mNoteView.getmPenWidth());
				mNoteView.mNoteStyle = 4;
				mNoteRectBtn.setSelected(true);
				SaveConfig("noteStyle", 4);
			}

			// The liberal line tool strokes with a round cap at the current pen width; style 5 is
			// saved.
			private void noteLiberalLineSelected() {
				setBtnsDefaultBg();
				mNoteView.paintChooser(Paint.Style.STROKE, Paint.Cap.ROUND, mNoteView.getmPenWidth());
				mNoteView.mNoteStyle = 5;
				mNoteLiberalBtn.setSelected(true);
				SaveConfig("noteStyle", 5);
			}

			// A new popup is built on each click; it reports the chosen colour through
			// onNoteAttrChange with attrType 1.
			private void showNoteColorPopup(View v) {
				LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService("layout_inflater");
				View popupView = mLayoutInflater.inflate(R.layout.note_color_dlg, null);
				NoteColorPopupWindow ncw = new NoteColorPopupWindow(ReaderEx4Phone.this, v, popupView);
				ncw.setReaderViewActionListener(ReaderEx4Phone.this);
				ncw.changeBackground(mReadMode);
				ncw.setReadMode(mReadMode);
				ncw.initViews();
				ncw.show();
			}

			// One map per entry of lineSizes, so the list offers three widths. The popup reports
			// the chosen index through onNoteAttrChange with attrType 2, which indexes lineSizes
			// again.
			private void showNoteLineSizePopup(View v) {
				LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService("layout_inflater");
				View popupView = mLayoutInflater.inflate(R.layout.note_line_size_dlg, null);
				lineSizeList = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < lineSizes.length; i++) {
					Map<String, Object> line = new HashMap<String, Object>();
					line.put("lineSize", lineSizes[i]);
					lineSizeList.add(line);
				}
				BookNoteLineSizeAdapter adapter = new BookNoteLineSizeAdapter(ReaderEx4Phone.this, lineSizeList);
				NoteLineSizePopupWindow nlsw = new NoteLineSizePopupWindow(ReaderEx4Phone.this, v, popupView);
				nlsw.setReaderViewActionListener(ReaderEx4Phone.this);
				nlsw.setNoteLineSizeAdapter(adapter);
				nlsw.changeBackground(mReadMode);
				nlsw.setReadMode(mReadMode);
				nlsw.initViews();
				nlsw.show();
			}

			// Applies a saved colour to both the note style and the paint without writing the
			// preference.
			private void setNoteColorSelected(int color) {
				mNoteView.mColorStyle = color;
				mNoteView.mPaint.setColor(color);
			}

			// 默认颜色：半透明蓝色
			private void noteColorBluSelected() {
				// Saving the default means the next setNoteConfig finds a non-zero colour.
				mNoteView.mColorStyle = 0x800000FF;
				mNoteView.mPaint.setColor(0x800000FF);
				SaveConfig("noteColor", 0x800000FF);
			}

			// The default width is lineSizes[1], 5; it is saved so the next restore finds a
			// non-zero value.
			private void noteDefaultLineSize() {
				mNoteView.setmPenWidth(lineSizes[1]);
				SaveConfig("noteLineSize", lineSizes[1]);
			}

			// Applies a saved width without writing the preference.
			private void setNoteLineSize(int size) {
				mNoteView.setmPenWidth(size);
				if (size != lineSizes[0]) {
					int i = lineSizes[1];
				}
			}

			// Style 3, which is also the fallback when no style was saved.
			private void noteLineBtnSelected() {
				setBtnsDefaultBg();
				mNoteView.paintChooser(Paint.Style.STROKE, Paint.Cap.ROUND, mNoteView.getmPenWidth());
				mNoteView.mNoteStyle = 3;
				mNoteLineBtn.setSelected(true);
				SaveConfig("noteStyle", 3);
			}

			// Clears all six tool buttons, so the calling select method leaves exactly its own
			// button selected.
			private void setBtnsDefaultBg() {
				mNoteLineBtn.setSelected(false);
				mNoteHighLtBtn.setSelected(false);
				mNoteRectBtn.setSelected(false);
				mNoteTagBtn.setSelected(false);
				mNoteLiberalBtn.setSelected(false);
				mNoteLinkBtn.setSelected(false);
			}
		};

		gotoPageListener = new ReaderViewEx.OnGoToPageListener() {

			// ReaderViewEx calls this when the user asks for the page number dialog.
			public void showGotoPageDialog() {
				showDialog(DIALOG_GOTO_PAGE);
			}
		};

		// 跳页输入校验
		mTextWatcher = new TextWatcher() {
			// Cursor range captured on each edit, so the character just typed can be removed.
			private int editEnd;
			private int editStart;

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Checks the page number after every edit. Text that is not an integer only shows a
			// toast. A number outside 1 to mTotalPage is shortened by deleting from editStart - 1
			// to editEnd, the character before the cursor: with 120 pages, typing "123" at the end
			// leaves "12". Since editStart must exceed 1, a single out-of-range digit such as "0"
			// stays and only the OK button rejects it. setText runs this watcher again on the
			// shortened text.
			public void afterTextChanged(Editable s) {
				if (s != null) {
					editStart = inputPageNo.getSelectionStart();
					editEnd = inputPageNo.getSelectionEnd();
					String tempValue = s.toString().trim();
					if (tempValue != null && tempValue.length() > 0) {
						int pageNo;
						try {
							pageNo = Integer.parseInt(tempValue);
						} catch (NumberFormatException e) {
							Toast.makeText(ReaderEx4Phone.this,
									getString(R.string.input_page_no_error), Toast.LENGTH_SHORT).show();
							return;
						}
						if ((pageNo > mTotalPage || pageNo <= 0) && editStart > 1 && editEnd >= editStart) {
							s.delete(editStart - 1, editEnd);
							int tempSelection = editStart;
							inputPageNo.setText(s);
							inputPageNo.setSelection(tempSelection);
							Toast.makeText(ReaderEx4Phone.this,
									getString(R.string.input_page_no_error), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		};

		// Opens the read settings popup from the settings button.
		mReadSettingsClickListener = new View.OnClickListener(){

			public void onClick(View v) {
				showReadSettingsView(v);
			}
		};
	}

	/**
	 * Recomputes the epub output area whenever the curl view changes size. Two-page view mode gets
	 * half the width per page and single view mode the full width; both set near-zero margins on
	 * every side.
	 */
	private class SizeChangedObserver implements CurlView.SizeChangedObserver {
		@Override
		public void onSizeChanged(int w, int h) {
			if (showTwoPages) {
				mCurlView.setViewMode(2);
				mCurlView.setMargins(0.00001f, 0.00001f, 0.00001f, 0.00001f);
				setEpubOutputSize(w / 2, h);
			} else {
				mCurlView.setViewMode(1);
				mCurlView.setMargins(0.00001f, 0.00001f, 0.00001f, 0.00001f);
				setEpubOutputSize(w, h);
			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Set first because injectViews looks up every view in this layout.
        setContentView(R.layout.readerex_phone);

		// initConfig sets mState, which injectViews uses to choose between the two ReaderViewEx
		// layouts, so it runs before the views are looked up.
		initConfig();
        // Screen size must be known before initSetPar passes it to bmManager, the reader view and
        // the epub note layer.
        setScreenWidthAndHeightValue();
        /**
         * 初始化屏幕参数
         */
         mScreenParam = new ScreenParam(this);
	    epubMarginParam = mScreenParam.getEpubMrginParam();
		// initMember creates bmManager and the click listener that initSetPar and initListener
		// hand to the views.
		initMember();
		injectViews();

		// The top tool bar's tag holds the screen type as text; an empty tag keeps SCREEN_SMALL.
		String type = toolBarTop.getTag().toString();
		if (!"".equals(type)) {
			mScreenType = Integer.valueOf(type);
		}

		initSetPar();
		initListener();

		// In curl mode the book type is resolved from the intent first, and the curl view, gesture
		// processor and bitmap provider are built before the book opens; in the other modes only
		// the zoom buttons are wired here.
		if (mState == 1) {
			initmBookType();
			initCurlMember();
		} else {
			mZoomInBtn.setOnClickListener(mZoomIn);
			mZoomOutBtn.setOnClickListener(mZoomOut);
			if (mBookType == 101 || mBookType == 102) {
				 mBitmapProvider = new BitmapProvider(this);
				 mBitmapProvider.setActionListener(this);
				 mBitmapProvider.setBitmapManager(bmManager);
				 mBitmapProvider.setScreenSize(screenWidth-1, screenHeight-1);
				 setBookSideBitmap(mReadMode);
			}
		}
		setReadViewVisibility();

		// Restores the lightness overlay; a missing Alpha preference gives 0, a fully transparent
		// overlay.
		mAlpha = getConfig("Alpha");


		lightnessView.getBackground().setAlpha(mAlpha);

		// Opens the book last, once every view, parser and provider it configures exists.
		getBookInfo();

	}

    /**
     * 计算屏幕的宽和高，初始化screenWidth和screenHeigh，用于设置页边距等。
     */
    private void setScreenWidthAndHeightValue(){
        // Pixel size of the default display when the activity is created; onConfigurationChanged
        // does not call this again.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenWidth = metric.widthPixels;
        screenHeight = metric.heightPixels;
    }

	/**
	 * 根据阅读模式显示对应的视图
	 */
	private void setReadViewVisibility() {
		// Mode 1 hides the reader view and shows the curl view; modes 0 and 2 only make the reader
		// view visible.
		if (mState == 0 || mState == 2) {
			mReaderViewEx.setVisibility(View.VISIBLE);
		} else if (mState == 1) {
			mCurlView.setVisibility(View.VISIBLE);
			mReaderViewEx.setVisibility(View.GONE);
		}
	}


	private void initListener() {

		// mClickedListener, created in initMember, is shared by all top and bottom bar buttons and
		// switches on the view id.
		mReaderViewEx.setActionListener(this);
		mReaderViewEx.setGoToPageListener(gotoPageListener);

		mNoteActvBtn.setOnClickListener(mNoteListener);
		mNoteCloseBtn.setOnClickListener(mNoteListener);
		mNoteLineBtn.setOnClickListener(mNoteListener);
		mNoteHighLtBtn.setOnClickListener(mNoteListener);
		mNoteRectBtn.setOnClickListener(mNoteListener);
		mNoteTagBtn.setOnClickListener(mNoteListener);
		mNoteLiberalBtn.setOnClickListener(mNoteListener);
		mNoteUndoBtn.setOnClickListener(mNoteListener);
		mNoteLinkBtn.setOnClickListener(mNoteListener);

		// The activity listens to both the day and the night seek bar; onTouch returns false, so
		// each bar still handles its own drags.
		seekBarEp.setOnSeekBarChangeListener(this);
		seekBarEp.setOnTouchListener(this);

		seekBarEpNight.setOnSeekBarChangeListener(this);
		seekBarEpNight.setOnTouchListener(this);

		bookmarksButton.setOnClickListener(mClickedListener);
		categoryButton.setOnClickListener(mClickedListener);
		readPageTip.setOnClickListener(mClickedListener);
		ibtnReadBack.setOnClickListener(mClickedListener);
		ibtnGotoPage.setOnClickListener(mClickedListener);
		ibtnReadLightness.setOnClickListener(mClickedListener);
		ibtnReadPdfSettings.setOnClickListener(mClickedListener);
	}

    private void initSetPar() {
        // Links the note views to each other and to this activity before a book is opened, since
        // the open paths and note parsers reach them through these links.
        mNoteView.setScreenProvider(this);
        mNotePopViewContainer.setmNoteView(mNoteView);
        mNoteView.setNoteContainer(mNoteContainer);
        mNoteView.setNotePopViewContainer(mNotePopViewContainer);
        mNoteContainer.mToolBarBottom = toolBarBottom;
        mTagEditorPdf.setPdfNoteView(mPdfNoteView);
        mPdfNoteView.setBitmapManager(bmManager);
        mPdfNoteView.setTagEditor(mTagEditorPdf);
        mPdfNoteView.setNotePopViewContainer(mNotePopViewContainer);
        mPdfNoteView.setScreenProvider(this);
        mNoteViewEp.setReadModel(mState);
        mNoteViewEp.setScreenSize(screenWidth, screenHeight);
        mNoteViewEp.setActionListener(this);
        mNoteView.setmNoteHandler(noteHandler);
        mNoteContainer.setmNoteView(mNoteView);
        if (mBookType == 101 || mBookType == 102) {
            mReaderViewEx.setBackgroundColor(Color.argb(255, 255, 255, 255));
        }

        // 更新屏幕大小
        bmManager.updateScreenInfo(screenWidth, screenHeight);
        mReaderViewEx.setBitmapManager(bmManager);
        mReaderViewEx.setScreenWH(screenWidth, screenHeight);

        mReadSettingsBtn.setOnClickListener(mReadSettingsClickListener);

        // Applies day or night colours to the background and buttons from the saved read mode.
        if(mReadMode == 1) {
            changeToNight();
        } else {
            changeToNormal();
        }
    }


	private void initConfig() {
		// getConfigOfKey returns -1 for a missing key, so a first run uses mode 0.
		mState = getConfigOfKey("ReadMode");
		if (mState == -1)
			mState = 0;

		// getInt throws SettingNotFoundException when the setting is absent; oldScreenTimeout then
		// stays -1 and no timeout is ever written.
		try {
			c = getContentResolver();
			oldScreenTimeout = Settings.System.getInt(c,
					"screen_off_timeout");
		} catch (Settings.SettingNotFoundException e) {

			Log.d("ReaderEx4Phone", "Error getting old screen timeout");
		}

		// Both fall back to 0 when unset: the screen timeout is left alone and day mode is used.
		mScreenCloseMode = getConfig("ScreenCloseMode");
		mReadMode = getConfig("ReadModeDayNight");

		// 获得Intent
		Intent intentParent = getIntent();
		// Books of type 1, 4 or 5 passed as bookInfo read the separate ReadModeEp preference,
		// default 0, so their page mode is stored apart from that of other books.
		Book bookInfo = (Book) intentParent.getSerializableExtra("bookInfo");
		if (bookInfo != null
				&& (bookInfo.bookType == 1
						|| bookInfo.bookType == 4
						|| bookInfo.bookType == 5)) {
			mState = getConfigOfKey("ReadModeEp");
			if (mState == -1)
				mState = 0;

			if (mState == 1)
				mDrawToolbarInPage = true;
		}

		// 获得Action
		String action = intentParent.getAction();
		// A file opened by a view intent with an .epub or .txt ending also reads ReadModeEp but
		// defaults to 1, so the first such book opens in curl mode.
		if (Intent.ACTION_VIEW.equals(action)) {
			// 将path进行解码 处理%20符号
			String bookPath = Uri.decode(intentParent.getDataString());
			// 获得文件的类型
			if (bookPath.endsWith(".epub") || bookPath.endsWith(".txt")) {

				mState = getConfigOfKey("ReadModeEp");
				if (mState == -1)
					mState = 1;

			}
		}
	}

	private void initCurlMember() {
		// The two-page layout has its own curl view in the layout.
		if (showTwoPages) {
			mCurlView = (CurlView) findViewById(R.id.curl2);
		} else {
			mCurlView = (CurlView) findViewById(R.id.curl);
		}

		// Gesture processor for curl mode; it forwards note gestures to the epub note layer.
		mInputProcessorCurl = new GridInputProcessorCurl(this, mCurlView);

		mInputProcessorCurl.setActionListener(this);
		mInputProcessorCurl.setNoteView(mNoteViewEp);

		mInputProcessorCurl.setFromType(0);
		if (showTwoPages) {
			mBitmapProvider = new BitmapProvider2(this);
		} else {
			mBitmapProvider = new BitmapProvider(this);
		}
		mBitmapProvider.setActionListener(this);
		mBitmapProvider.setBitmapManager(bmManager);

		// In two-page mode the provider renders one page at half the screen width; both branches
		// subtract 1 pixel from each dimension.
		if (showTwoPages) {
			mBitmapProvider.setScreenSize(screenWidth / 2 - 1, screenHeight - 1);
		} else {
			mBitmapProvider.setScreenSize(screenWidth - 1, screenHeight - 1);
		}
		mCurlView.setBitmapProvider(mBitmapProvider);
		mCurlView.setSizeChangedObserver(new SizeChangedObserver());
		// Curling the last page is turned off.
		mCurlView.setAllowLastPageCurl(false);
		mCurlView.setBackgroundColor(Color.WHITE);
		// Night mode gets a dark blank-page colour here; setReadModeDayOrNight sets it again after
		// the book opens.
		if (mReadMode == 1) {
			mCurlView.setBlankPageColor(0xFF101010);
		}
		setBookSideBitmap(mReadMode);
		// The epub note layer takes its notes from this provider.
		mNoteViewEp.setNoteProvider(mBitmapProvider);
	}

	private void setBookSideBitmap(int mode) {
		// Large screens draw book edge bitmaps on all four sides of the page; other screens clear
		// all four.
		if (mScreenParam.isLargeInche()) {
			// 书的边框图片
			mBitmapProvider.setBackgroundRight(getResourcesBmp(R.drawable.whiteskin_bookbg_right));
			mBitmapProvider.setBackgroundTop(getResourcesBmp(R.drawable.whiteskin_bookbg_top));
			mBitmapProvider.setBackgroundBottom(getResourcesBmp(R.drawable.whiteskin_bookbg_bottom));
			mBitmapProvider.setBackgroundLeft(getResourcesBmp(R.drawable.whiteskin_bookbg_left));
		} else {
			mBitmapProvider.setBackgroundLeft(null);
			mBitmapProvider.setBackgroundRight(null);
			mBitmapProvider.setBackgroundTop(null);
			mBitmapProvider.setBackgroundBottom(null);
		}
	}

	/**
	 * 根据书的类型和目前的状态，初始化button的可见性
	 */
	private void initViewButton() {
		// 隐藏按钮
		if (mBookType == 101 || mBookType == 102) {
			// Epub and txt books hide the bottom tool buttons, note button and zoom buttons and
			// show the settings button and the day or night seek bar. Other books show the note
			// button and hide both epub seek bars, and in curl mode also hide the zoom buttons.
			bookmarksButton.setVisibility(View.VISIBLE);

			vReadBottomToolBtns.setVisibility(View.GONE);
			mNoteActvBtn.setVisibility(View.GONE);
			mZoomInBtn.setVisibility(View.GONE);
			mZoomOutBtn.setVisibility(View.GONE);
			// In curl mode the page tip keeps its current visibility.
			if (mState != 1)
				readPageTip.setVisibility(View.GONE);

            mReadSettingsBtn.setVisibility(View.VISIBLE);
			setSeekBarVisble(mReadMode);
			setBottomBarStyle(mReadMode);
		} else {
			bookmarksButton.setVisibility(View.VISIBLE);
			mNoteActvBtn.setVisibility(View.VISIBLE);
			seekBarEp.setVisibility(View.GONE);
			seekBarEpNight.setVisibility(View.GONE);
			if (mState == 1) {
				mZoomInBtn.setVisibility(View.GONE);
				mZoomOutBtn.setVisibility(View.GONE);
			}

		}
	}

	/* 设置顶部按钮的边距 */
	private void setTopButtonMargins(int style) {
		// Only epub and txt books change these buttons: style 0 picks the day images and 1 the
		// night images. In curl mode the buttons are moved in by the provider's bitmap margin plus
		// the epub margin, less 14 pixels.
		if (mBookType == 101 || mBookType == 102) {
			if(style == 0) {
				bookmarksButton.setImageResource(R.drawable.go_bookmarks_button_new);
				mReadSettingsBtn.setImageResource(R.drawable.btn_read_settings_new);
				categoryButton.setImageResource(R.drawable.go_category_button_new);
			} else if (style == 1){
				bookmarksButton.setImageResource(R.drawable.go_bookmarks_button_new_night);
				mReadSettingsBtn.setImageResource(R.drawable.btn_read_settings_new_night);
				categoryButton.setImageResource(R.drawable.go_category_button_new_night);
			}
			setTopButtonLayout();
			if (mState == 1){
				int left_Margin = 0;
				if(!mScreenParam.isLargeInche()){
					// Small screens give the category button 13 more pixels of left margin,
					// because -13 is subtracted: a bitmap margin of 20 and an epub left margin of
					// 30 give 20 + 30 - 14 + 13 = 49.
					left_Margin = -13;
				}
				((ViewGroup.MarginLayoutParams) bookmarksButton.getLayoutParams()).rightMargin = mBitmapProvider
						.getBmpMarginRight()
						+ epubMarginParam.right - 14;
				((ViewGroup.MarginLayoutParams) bookmarksButton.getLayoutParams()).leftMargin = 5;
				if(mState == 1 && mScreenParam.isLargeInche()) {
					((ViewGroup.MarginLayoutParams) categoryButton.getLayoutParams()).topMargin = DisplayUtil.dp2px(this, 5);
				}
				((ViewGroup.MarginLayoutParams) categoryButton.getLayoutParams()).leftMargin = mBitmapProvider
						.getBmpMarginRight()
						+ epubMarginParam.left - 14 - left_Margin;
			}
		}
	}

	private void setTopButtonLayout(){

		// Fixed dp sizes for all three top buttons, with their images scaled to fit inside.
		ViewGroup.LayoutParams pp1 = bookmarksButton.getLayoutParams();
		pp1.height = DisplayUtil.dp2px(this, 36);
		pp1.width = DisplayUtil.dp2px(this, 40);
		bookmarksButton.setLayoutParams(pp1);
		bookmarksButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		ViewGroup.LayoutParams pp2 = mReadSettingsBtn.getLayoutParams();
		pp2.height = DisplayUtil.dp2px(this, 36);
		pp2.width = DisplayUtil.dp2px(this, 40);
		mReadSettingsBtn.setLayoutParams(pp2);
		mReadSettingsBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		ViewGroup.LayoutParams pp3 = categoryButton.getLayoutParams();
		pp3.height = DisplayUtil.dp2px(this, 30);
		pp3.width = DisplayUtil.dp2px(this, 40);
		categoryButton.setLayoutParams(pp3);
		categoryButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

	}
	/* 设置底部栏样式 */
	private void setBottomBarStyle(int style) {

		// Moves the top buttons for the style, drops the bar backgrounds, then computes one margin
		// pair for both seek bars.
		setTopButtonMargins(style);
		toolBarTop.setBackgroundResource(0);
		if (toolBarBottom_bg != null)
			toolBarBottom_bg.setBackgroundResource(0);

		ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) seekBarEp.getLayoutParams();

		int marginBottom;
		int marginRight;
		// Bottom margin of the tool bar. Small screens use (bottom - 29) / 2 + 29, so 60 gives 15
		// + 29 = 44; large screens use half the bottom margin, plus the provider's bitmap margin
		// in curl mode.
		if(!mScreenParam.isLargeInche()) {
			marginBottom =  ((epubMarginParam.bottom - 29) / 2 + 29);
		}
		else if (mState != 1) {
				 marginBottom = epubMarginParam.bottom / 2;
		}else {
				 marginBottom = mBitmapProvider.getBmpMarginBottom()
					+ epubMarginParam.bottom / 2;
		}
		// The right margin in dp, plus the bitmap margin in curl mode, is applied to both sides of
		// the seek bar.
		if (mState != 1) {
				marginRight = DisplayUtil.dp2px(this, epubMarginParam.right);
		}else{
				marginRight = mBitmapProvider.getBmpMarginRight()
					+ DisplayUtil.dp2px(this, epubMarginParam.right);
		}
		mp.rightMargin = marginRight;
		mp.leftMargin = marginRight;

		((ViewGroup.MarginLayoutParams) toolBarBottom.getLayoutParams()).bottomMargin = marginBottom;

		// 设置seekbar的样式
		seekBarEp.setLayoutParams(mp);
		// The same params object goes to both seek bars, so the day and night bars keep identical
		// margins.
		seekBarEpNight.setLayoutParams(mp);

	}

	/* 白天和夜间模式使用不同的滑动条 */
	private void setSeekBarVisble(int style) {
		// For epub and txt books exactly one seek bar is visible: the day bar for style 0 and the
		// night bar for style 1.
		if (mBookType == 101 || mBookType == 102) {
			if (style == 0) {
				seekBarEp.setVisibility(View.VISIBLE);
				seekBarEpNight.setVisibility(View.GONE);
			} else if (style == 1) {
				seekBarEp.setVisibility(View.GONE);
				seekBarEpNight.setVisibility(View.VISIBLE);
			}
		}
	}

	private void injectViews() {

		// Mode 2 uses a different ReaderViewEx from the layout than modes 0 and 1.
		if (mState == 2) {
			mReaderViewEx = (ReaderViewEx) Util.v(this, R.id.reader_ex_verslip_view);
		} else {
			mReaderViewEx = (ReaderViewEx) Util.v(this, R.id.reader_ex_multi_view);
		}

		textBookName = (TextView) Util.v(this, R.id.book_name);
		readPageTip = (TextView) Util.v(this, R.id.read_page_tip);

		// 三角按钮 界面
		trianglePopWindow = new TrianglePopWindow(ReaderEx4Phone.this, mScreenParam.getScreenStyle());

		readExLayout = (RelativeLayout) Util.v(this, R.id.read_background);
		seekBarEp = (SeekBar) Util.v(this, R.id.read_progressepub);
		seekBarEpNight = (SeekBar) Util.v(this, R.id.read_progressepub_night);
		loadingImg = (ProgressBar) Util.v(this, R.id.loading_img);

		bookmarksButton = (ImageButton) Util.v(this, R.id.go_bookmarks_button);
		categoryButton = (ImageButton) Util.v(this, R.id.go_category_button);

		vReadBottomToolBtns = Util.v(this, R.id.read_bottom_toolbtns);
		bottomNotePanel = (Panel)Util.v(this, R.id.bottomNotePanel);

		bottomNotePanel.setInterpolator(new ElasticInterpolator(
                EasingType.Type.OUT, 1.0f, 0.3f));
        bottomNotePanel.setChangeHandle(false);

		mNoteActvBtn = (ImageButton) Util.v(this, R.id.go_note_button);
		mNoteCloseBtn = (ImageButton) Util.v(this, R.id.mNoteCloseBtn);
		mNoteTagBtn = (ImageButton) Util.v(this, R.id.mNoteTag);
		mNoteLineBtn = (ImageButton) Util.v(this, R.id.mNoteLine);
		mNoteLiberalBtn = (ImageButton) Util.v(this, R.id.mNoteLiberalLine);
		mNoteHighLtBtn = (ImageButton) Util.v(this, R.id.mNoteHighLt);
		mNoteRectBtn = (ImageButton) Util.v(this, R.id.mNoteRect);
		mNoteUndoBtn = (ImageButton) Util.v(this, R.id.mNoteUndoBtn);
        mNoteLinkBtn = (ImageButton)Util.v(this, R.id.mNoteLink);

		ibtnReadBack = (ImageButton) Util.v(this, R.id.ibtn_read_back);
		ibtnReadPdfSettings = (ImageButton) Util.v(this, R.id.ibtn_read_pdf_settings);
		ibtnGotoPage = (ImageButton) Util.v(this, R.id.ibtn_read_goto_page);
		ibtnReadLightness = (ImageButton) Util.v(this, R.id.ibtn_read_lightness);
		lightnessView = Util.v(this, R.id.lightness_view);

		mPdfNoteView = (PdfNoteView)Util.v(this, R.id.pdf_note_view);

		toolBarTop = (LinearLayout) Util.v(this, R.id.read_tool_bar_top);
		toolBarBottom = (LinearLayout) Util.v(this, R.id.read_tool_bar_bottom);
		toolBarBottom_bg = (RelativeLayout) Util.v(this, R.id.read_toolbar_bottom_bg);

		mNoteView = (NoteView)Util.v(this, R.id.mNoteView);
    	mNoteContainer = (NoteContainer)Util.v(this, R.id.mNoteContainer);
		mNotePopViewContainer = (NotePopViewContainer)Util.v(this, R.id.mNotePopViewContainer);
		mTagEditorPdf = (TagEditorPdf)Util.v(this, R.id.mTagEditorPdf);

		mNoteViewEp = (NoteDrawView)Util.v(this, R.id.noteViewEp); //ePub笔迹复写层

		mZoomInBtn = (ImageButton) Util.v(this, R.id.zoom_in_btn);
		mZoomOutBtn = (ImageButton) Util.v(this, R.id.zoom_out_btn);

		mReadSettingsBtn = (ImageButton) Util.v(this, R.id.btn_read_settings);
		mReadBackgroundLayout = (RelativeLayout)Util.v(this, R.id.read_background);
	}

    /**
     * Tears the book down. For local reads with the deleteAfterRead extra the book file is
     * removed. Non-epub books save notes asynchronously, while epub and txt books release the
     * provider and parser instead. Operation 2 then lets the cloud service upload notes whose
     * digest changed since opening.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReadType == 0 && getIntent().getBooleanExtra("deleteAfterRead", false)) {	// 删除文件
            File file = new File(mBookPath);
            if (file.exists()) {
                file.delete();
                Log.i("ReaderEx4Phone", "delete file:" + mBookPath);
            }
        }
        // Ends the pdf state of the pdz parser.
        if (pdfparser != null)
            pdfparser.EndPdf();
        if (mPdfNoteView != null) {
            mPdfNoteView.destoryOverlayBitmap();
            mPdfNoteView = null;
        }
        if (mNoteXmlParser != null && ((mBookType != 101) && (mBookType != 102))) {
            mNoteXmlParser.asychronousSave();
        } else {
            closeBookOnCurl();
        }
        if (mReaderViewEx != null) {
            mReaderViewEx.removeAllViews();
            mReaderViewEx = null;
        }
        cloudUserData(2);
    }

    /**
     * Saves the current page as the default bookmark and returns it for setRecentRead. Epub and
     * txt also store the font size, font file and a record of the page's first word, so the
     * position can be found again under a different layout. Nothing is saved without ssId or while
     * the page mode is being rebuilt.
     */
    private PageInfo setDefaultBookmark() {
    	PageInfo pi = null;
    	if(mState == 0 || mState == 2) {
    		pi = mReaderViewEx.getCurPageInfo();
    	}
    	else if(mState == 1) {
    		pi = mBitmapProvider.getCurPageInfo();
    	}
        if (ssId != null && mPageModeChanged == false){
        	if ((mBookType == 101) || (mBookType == 102)) {
        		mFontSize = epubParser.getFontSize();
        		mFontFilePath = epubParser.getFontFilePath();
        		String sRecord = "";
        		PageWordInfo pwi = null;
            	if(mState == 0 || mState == 2) {
            		// Modes 0 and 2 read the word record from bmManager by page number; curl mode
            		// asks the provider.
            		pwi = bmManager.getCurrentPageInfo(pi.pageNo);
            	}
            	else if(mState == 1) {
            		pwi = mBitmapProvider.getCurrentPageInfo(false);
            	}
            	if(pwi != null) {
            		sRecord = pwi.getFirstWordRecord();
            	}
        		bookmarkMgr.setDefaultBookmark(Integer.valueOf(ssId),pi.pageType, pi.pageNo,mFontSize,mFontFilePath,sRecord);
        	} else {
        		bookmarkMgr.setDefaultBookmark(Integer.valueOf(ssId),pi.pageType, pi.pageNo, 0,"","");
        	}
        }
        return pi;
    }

    /**
     * Resets mPageModeChanged only after both teardown calls have read it.
     */
    private void closeBookOnCurl() {
        destroyBitmapProvider();
        closeEpubParser();
        mPageModeChanged = false;
    }

    private void destroyBitmapProvider() {
        // Only curl mode has a provider to destroy, and not while the activity is rebuilt for a
        // new page mode.
        if (mState == 1 && mPageModeChanged == false) {
            mBitmapProvider.onDestroy();
        }
    }

    private void closeEpubParser() {
        if (((mBookType == 101) || (mBookType == 102)) && epubParser != null && !mPageModeChanged) {
            epubParser.closeBook();
        }
    }

    /**
     * Restores the system timeout and drops pending handler messages, so queued page updates do
     * not run while paused. Then it saves the default bookmark and, except for fromJCXT books and
     * fromType 1 or 3, a recent-read entry. The receiver registered in onResume is unregistered
     * here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (oldScreenTimeout > 0) {
            if (!Settings.System.putInt(c, "screen_off_timeout", oldScreenTimeout))
                Log.d("ReaderEx4Phone", "Error reseting screen timeout");
        }
        StatWrapper.onPause(this);
        bookLoadStateHandler.removeCallbacksAndMessages(null);
        PageInfo pi = setDefaultBookmark();
        mPause = true;
        int fromType = getIntent().getExtras().getInt("fromType", 0);

        if (!this.fromOut && fromType != 3 && fromType != 1) {
            setRecentRead(pi);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rnfReceiver);
    }

    /**
     * Applies the chosen screen timeout: mode 1 is 5 * 60 * 1000 = 300000 ms, mode 2 600000, mode
     * 3 1800000, and mode 100 writes -1. Nothing is written when the mode is 0 or the old timeout
     * could not be read.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mScreenCloseMode != 0) {
            int screenTimeout = -1;
            switch (mScreenCloseMode) {
            case 1:
                screenTimeout = 5 * 60 * 1000;
                break;
            case 2:
                screenTimeout = 10 * 60 * 1000;
                break;
            case 3:
                screenTimeout = 30 * 60 * 1000;
                break;
            case 100:
                screenTimeout = -1;
                break;
            }
            if (oldScreenTimeout > 0) {
                if (!Settings.System.putInt(c, "screen_off_timeout", screenTimeout))
                    Log.d("ReaderEx4Phone", "Error reseting screen timeout");
            }
        }
        StatWrapper.onResume(this);

        // A new receiver is registered on each resume, paired with the unregister in onPause.
        rnfReceiver = new CloudNotifyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.CLOUD_NOTIFY");
        LocalBroadcastManager.getInstance(this).registerReceiver(rnfReceiver, intentFilter);

        // viewLoadingBar shows the bar only for 0, which is View.VISIBLE, so INVISIBLE hides it.
        sendMessageLoading(View.INVISIBLE);
    }

    /**
     * onStart binds the HTTP client used by the download threads and clears the stop flags; onStop
     * destroys the client and sets mStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        httpClientProvider.bridge(this);
        mStop = false;
        mPause = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        httpClientProvider.destroy();
        mStop = true;
    }

    /**
     * Curl redraws requested by the provider run on the main thread through the handler.
     */
    private void sendOnDrawMessage() {
        Message msg = bookLoadStateHandler.obtainMessage(BookLoadStateHandler.VIEW_ON_DRAW);
        bookLoadStateHandler.sendMessage(msg);
    }

    private Bitmap getResourcesBmp(int id) {
        return BitmapFactory.decodeResource(getResources(), id);
    }

    /**
     * arg1 carries a View visibility constant; only View.VISIBLE, which is 0, shows the bar.
     */
    private void sendMessageLoading(int visibility) {
        Message msg = bookLoadStateHandler.obtainMessage();
        msg.what = BookLoadStateHandler.VIEW_LOADING_BAR;
        msg.arg1 = visibility;
        bookLoadStateHandler.sendMessage(msg);
    }

    /**
     * Lets worker threads show a toast by posting the text to the handler.
     */
    private void showHintMessage(String msgHint) {
        Message msg = bookLoadStateHandler.obtainMessage();
        msg.what = BookLoadStateHandler.VIEW_ON_HINT;
        msg.obj = msgHint;
        bookLoadStateHandler.sendMessage(msg);
    }

    /**
     * Prepares folders, default fonts, parsers and the shared BitmapManager before the views are
     * wired.
     */
    private void initMember() {

        File pdfCacheFolder = new File(homeFolder, "pdf_cache");
        if (!pdfCacheFolder.exists()) {
            pdfCacheFolder.mkdirs();
        }

        mExtraPageType = 0;
        mExtraPageNo = 0;

        // Display names passed to the epub parser as font titles; both font paths start at the
        // same bundled file.
        mFontName = "\u9ed8\u8ba4\u7ec6\u9ed1\u4f53";
        mFontFilePath = homeFolder.getAbsolutePath() + "/resources/fonts/fzxh_GBK.ttf";
        mFontNameEng = "\u9ed8\u8ba4\u9ed1\u4f53";
        mFontFilePathEng = homeFolder.getAbsolutePath() + "/resources/fonts/fzxh_GBK.ttf";
        pdfCacheFile = pdfCacheFolder.getAbsolutePath();

        extraRead = false;
        ssreader = (ReaderApplication)getApplication();

        openBookPI = new PageInfo();
        mReadType = 0;
        toolBarView = true;

        parser = new PdgParserEx();
        pdfparser = new pdzParser();
        
        if (epubParser == null) {
        	epubParser= new EpubParser(this);
        }

        bmManager = new BitmapManager(this);
        // The count of 50 is a placeholder; each open path sets the real page count.
        bmManager.setCount(50);
        bmManager.setUniqueId(uniqueId);
        bmManager.setPdfCacheFile(pdfCacheFile);
        bmManager.setFontFilePath(mFontFilePath);
        bmManager.setEpubParser(epubParser);

        bookmarkMgr = new BookmarkMgrEx(this);

        // Must exist before initListener assigns it to the buttons.
        mClickedListener = new ButtonClickListener();

        pageInfo = new HashMap<Integer, Integer>();
        validPageType = new HashMap<Integer, Integer>();
        mMapPageTypeInfos = new HashMap<Integer, PageTypeInfo>();

        // Page types 1 to 9 start at -1, which getPageType treats as absent; pdgInfo counts start
        // at 0 because getPdgInfo increments them.
        for (int i = 1; i <= 9; i++) {
            pageInfo.put(i, -1);
        }

        startPage = 1;
        mTotalPage = 0;

        // pdgInfo
        pdgInfo = new PdgInfo();
        for (int i = 1; i <= 9; i++)
            pdgInfo.pageInfo.put(i, 0);
    }

    /**
     * Loads a note file, the user's own or a shared one, into a new NoteXmlParser and rebinds the
     * container and both note list views to it before the container reloads.
     */
    private void reloadNoteFile(String filePath) {
    	mNoteXmlParser = new NoteXmlParser(this, mNoteView, mNoteContainer, mNotePopViewContainer, ssId);
        mNoteXmlParser.setHomeFolder(homeFolder);
        mNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
        mNoteXmlParser.loadDom(filePath);
        mNoteContainer.mXmlParser = mNoteXmlParser;

        if (mNoteListPopupWindow != null) {
            mNoteListPopupWindow.setmNoteXmlParser(mNoteXmlParser);
        }

        if (readNoteListManager != null) {
            readNoteListManager.setmNoteXmlParser(mNoteXmlParser);
        }

        mNoteContainer.setIsLoaded(false);
        mNoteContainer.reLoad();
    }

    /**
     * Same for pdf-type notes, then redraws the note overlay for the page shown in the current
     * mode.
     */
    private void reloadPdfNoteFile(String filePath) {
        mPdfNoteXmlParser = new NoteXmlParserPdf(this, mPdfNoteView, ssId);
        mPdfNoteXmlParser.setHomeFolder(homeFolder);
        mPdfNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
        mPdfNoteView.setNoteXmlParser(mPdfNoteXmlParser);
        mPdfNoteXmlParser.loadDom(filePath);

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

    /**
     * Opens a pdf-type file through MuPDF. A missing file does nothing, with no toast and no
     * finish. The title comes from bookName, or else from the text after the last slash of the
     * path.
     */
    private void openPdf(String filePath, String bookName) {//打开pdf文件
        StatWrapper.onReadPdf(this);

        File file = new File(filePath);
        if (file.exists()) {
            int[] widthAndHeight = new int[1];
            int[] rotate = new int[1];
            widthAndHeight[0] = 0;
            rotate[0] = 0;

            if (textBookName != null) {
                if (bookName != null)
                    textBookName.setText(bookName);
                else
                    textBookName.setText(filePath.substring(filePath.lastIndexOf("/") + 1));
            }

            bmManager.setBookKey("");
            bmManager.setFilePath(filePath);
            bmManager.setParser(parser);
            bmManager.setPdfParser(pdfparser);

            // The provider gets the same read type and book type as bmManager.
            if (mState == 1) {
                mBitmapProvider.setReadType(mReadType);
                mBitmapProvider.setBookType(mBookType);
            }

            bmManager.setReadType(mReadType);
            bmManager.setBookType(mBookType);
            bmManager.setHomeFolder(homeFolder);

            mupdf(filePath);
        }
    }

    private void mupdf(String filePath) {
        mBookPath = filePath;
        // Every file opened through MuPDF becomes type 100, including PDFs decoded from type 4 pdz
        // files. If MuPDFCore throws, the book is reported as failed to load and closed.
        mBookType = 100;
        // countPages gives mTotalPage and the bmManager count; the font path is set through a
        // static call on MuPDFCore.
        try {
            mupdfCore = new MuPDFCore(filePath);
            MuPDFCore.setFontFilePath(mFontFilePath);
            mTotalPage = mupdfCore.countPages();

            bmManager.setCount(mTotalPage);
            bmManager.setMupdfCore(mupdfCore);
            bmManager.setBookType(mBookType);
            
            if (mState == 1) {
                mBitmapProvider.setBookType(mBookType);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            // arg1 carries the book type, which replaces {1} in the load error toast.
            bookLoadStateHandler.obtainMessage(BookLoadStateHandler.LOAD_BOOK_ERROR, mBookType, 0).sendToTarget();
        }
    }


    /**
     * Opens a type-4 pdz. The certificate info from parser.getCertEx must pass CheckBookCert's
     * parameter check, parseCert must return 0, and a book key must come out. The file is then
     * written with that key as <name>.pdf into the pdf cache and opened with openPdf, which makes
     * it type 100. Any failed check returns silently.
     */
    private void openPdzCommon(String filePath) {
        BookCertInfo ci = parser.getCertEx(filePath, "1", "5110309462", "1", "1", "com/elnoren/reader/document/BookCertInfo");
        CheckBookCert cbc = new CheckBookCert();
        if (cbc.parseParam(ci)) {
            if (cbc.parseCert(ci) == 0) {
                String bookKey = cbc.getBookKey();
                if (bookKey != null) {
                    getMetaData(filePath);
                    File file = new File(filePath);
                    String pdzName = file.getName();
                    String pdfFile = pdfCacheFile + "/" + pdzName + ".pdf";
                    parser.getOutputFileEx(filePath, pdfFile, bookKey);
                    openPdf(pdfFile, null);
                }
            }
        }
    }

    /**
     * Opens a pdz file. A missing file or a failed certificate shows a toast and finishes. Type 4
     * goes to openPdzCommon; other types take title and page count from the metadata and configure
     * bmManager only when that count is positive.
     */
    private void openPdz(String filePath) {//打开pdz文件
        StatWrapper.onReadPdg(this);

        File file = new File(filePath);
        if (!file.exists()) {
            Toast.makeText(this, getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The parent folder becomes the workspace where downloadCat keeps the catalog file.
            workSpace = file.getParent();

            mBookType = parser.getBookType(filePath);
            if (mBookType == 4) {
                openPdzCommon(filePath);
                return;
            }

            if (!checkBookCert(filePath)) {// 证书错误处理
                Toast.makeText(this, getString(R.string.open_book_error), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // getMetaData reads from parser for type 1 and from pdfparser for type 2; for
                // other types it returns false and metaData stays null.
                getMetaData();
                if (metaData != null) {
                    int pageNum = metaData.getPageNum();
                    if (pageNum > 0) {
                        mTotalPage = pageNum;

                        if (textBookName != null) {
                            textBookName.setText(metaData.title);
                            bmManager.setBookName(metaData.title);
                        }

                        bmManager.setFilePath(filePath);

                        bmManager.setCount(mTotalPage);
                        bmManager.setParser(parser);
                        bmManager.setPdfParser(pdfparser);
                        bmManager.setBookKey(certData.getBookKey());

                        if (mState == 1) {
                            mBitmapProvider.setReadType(mReadType);
                            mBitmapProvider.setBookType(mBookType);
                        }

                        bmManager.setReadType(mReadType);
                        bmManager.setBookType(mBookType);
                        bmManager.setHomeFolder(homeFolder);
                    }
                }
            }
        }
    }

    /**
     * Opens a folder of .pdg page files; the folder itself is the workspace. When a page file
     * names a user, that user must have library binding info; otherwise judgeUserBinding has
     * already started the login screen and this method returns.
     */
    private void openPdg(String filePath) {
        StatWrapper.onReadPdg(this);


        workSpace = filePath;

        getPdgInfo(filePath);

        String userName = getUserName(filePath);
        if (userName != null) {
            // ret 1 means the binding info was found and parsed into libIds and libBindingNums.
            int ret = judgeUserBinding(userName);
            if (ret == 1) {
                bmManager.setBindingType(1);
                bmManager.setLibInfo(libIds, libBindingNums);

                String bdInfo = getBindingInfo(userName);
                String userNameAll = UsersUtil.getUserNameAll(userName, this.uniqueId);
                parser.setBindingInfo(bdInfo);
                parser.setDid(this.uniqueId);
                parser.setUserName(userNameAll);
                pdfparser.setBindingInfo(bdInfo);
                pdfparser.setDid(this.uniqueId);
                pdfparser.setUserName(userNameAll);
            } else {
                return;
            }
        }

        // Type 51 reads its counts from InfoRule.dat. Type 50 spans the lowest to the highest
        // type-6 page number found, so files 1 to 300 give 300 pages.
        if (mBookType == 51) {
            bmManager.setInfoRule(infoRuleFile);
            getPageInfo();
        } else if (mBookType == 50) {
            startPage = pdgInfo.startPage;
            mTotalPage = pdgInfo.endPage - pdgInfo.startPage + 1;
        }

        bmManager.setFilePath(filePath);
        bmManager.setCount(mTotalPage);
        bmManager.setParser(parser);
        bmManager.setPdfParser(pdfparser);

        if (mState == 1) {
            mBitmapProvider.setReadType(mReadType);
            mBitmapProvider.setBookType(mBookType);
        }
        bmManager.setReadType(mReadType);
        bmManager.setBookType(mBookType);
        bmManager.setHomeFolder(homeFolder);
    }

    private String getBindingInfo(String userName) {
        return UsersUtil.getBindingInfo(userName, uniqueId);
    }

    /**
     * Builds the name of the first page file from the start page (type 50) or from InfoRule.dat
     * (type 51) and reads the binding user name stored in it.
     */
    private String getUserName(String filePath) {
        String pdgName = null;
        if (mBookType == 50) {
            pdgName = PdgNameUtil.getPdgFileName(6, pdgInfo.startPage, 0);
        } else if (mBookType == 51) {
            pdgName = pdfparser.getPdgFileName(infoRuleFile.getAbsolutePath(), 6, 1);
        }
        String path = filePath + "/" + pdgName;

        return parser.getBindingInfo(path);
    }

    /**
     * Returns 1 when the user's library info exists; libIds and libBindingNums then hold one entry
     * per library. Returns 0 for an empty name, and also after starting the login screen and
     * finishing when no info exists.
     */
    private int judgeUserBinding(String userName) {
        if (userName != null && userName.length() > 0) {
            String xmlDoc = UsersUtil.getUserLibInfo(userName, uniqueId);
            if (xmlDoc == null) {
                Intent it = new Intent();
                it.setClass(this, Login.class);
                it.putExtra("loginType", 1);
                it.putExtra("userName", userName);
                it.putExtra("fromType", bookFromType);
                it.putExtra("ssid", Integer.parseInt(ssId));
                startActivity(it);
                finish();
            } else {
                try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    UserLibInfoHandler handler = new UserLibInfoHandler();
                    xr.setContentHandler(handler);
                    xr.parse(new InputSource(new ByteArrayInputStream(xmlDoc.getBytes())));

                    List<ULibInfo> liList = new ArrayList<ULibInfo>();
                    liList = handler.libInfoList;

                    int size = liList.size();
                    libIds = new int[size];
                    libBindingNums = new int[size];

                    for (int i = 0; i < size; i++) {
                        ULibInfo libInfo = liList.get(i);
                        libIds[i] = libInfo.id;
                        libBindingNums[i] = libInfo.bindnum;
                    }

                } catch (Exception e) {

                }
                return 1;
            }
        }
        return 0;
    }

    class PdgFilter implements FilenameFilter {
        /**
         * Matches .pdg regardless of case.
         */
        public boolean isPdg(final String name) {
            return name.toLowerCase().endsWith(".pdg");
        }

        @Override
        public boolean accept(final File dir, final String name) {
            return isPdg(name);
        }

    }

    /**
     * Scans the folder's .pdg files. The book type comes from each file name, and the first
     * type-51 name stops the scan. Otherwise each file adds one to the count of its page type 1 to
     * 9 and widens that type's lowest and highest page number.
     */
    private void getPdgInfo(String filePath) {
        File fileObj = new File(filePath);
        File[] lists = fileObj.listFiles(new PdgFilter());
        HashMap<Integer, Integer> minPageNo = new HashMap<Integer, Integer>();
        HashMap<Integer, Integer> maxPageNo = new HashMap<Integer, Integer>();
        for (int i = 0; i <= 9; i++) {
            minPageNo.put(i, 0);
            maxPageNo.put(i, 0);
        }

        for (int i = 0; i < lists.length; ++i) {
            File fileItem = lists[i];
            String filename = fileItem.getName();
            mBookType = PdgNameUtil.getBookType(filename);
            if (mBookType == 51) {
                break;
            }
            int pageType = PdgNameUtil.getPdgFileType(filename);
            int pageNo = PdgNameUtil.getPdgFileNo(filename);

            if (pageType > 0 && pageType <= 9) {
                int pages = pdgInfo.pageInfo.get(pageType);
                pdgInfo.pageInfo.put(pageType, pages + 1);
                // 0 means no minimum yet, so the first file sets it even when larger. Files 3, 1,
                // 2 of one type give minimum 3, then 1, then 1 again; the maximum ends at 3.
                int min = minPageNo.get(pageType);
                if (min > pageNo) {
                    minPageNo.put(pageType, pageNo);
                } else {
                    if (min == 0) {
                        minPageNo.put(pageType, pageNo);
                    }
                }

                int max = maxPageNo.get(pageType);
                if (max < pageNo) {
                    maxPageNo.put(pageType, pageNo);
                }
            }
        }
        // Type 50 takes its range from page type 6; type 51 uses the InfoRule.dat file in the same
        // folder.
        if (mBookType == 50) {

            pdgInfo.startPage = minPageNo.get(6);
            pdgInfo.endPage = maxPageNo.get(6);
        } else if (mBookType == 51) {

            String tmpFileName = "InfoRule.dat";
            infoRuleFile = new File(filePath, tmpFileName);

        }

    }

    /**
     * Resolves only mBookType, early, for curl mode. A view intent decides by file ending;
     * otherwise the book row for ssid decides, with types 1 and 4 becoming 101 and a missing row
     * finishing the activity. readEpubBook later turns type 4 into 102.
     */
    private void initmBookType() {
        Intent intent = getIntent();
        final String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            mReadType = 0;
            String bookpath = Uri.decode(intent.getDataString()).replaceAll("file://", "");
            if (bookpath.endsWith(".epub")) {
                mBookType = 101;
            } else if (bookpath.endsWith(".txt")) {
                mBookType = 102;
            }
        } else {
            Bundle mBundle = getIntent().getExtras();
            if (mBundle.getInt("fromType", 0) == 2) {
                int bookId = mBundle.getInt("ssid");
                ssId = String.format("%d", bookId);
                Book mBook = bookDao.get(bookId, SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER);
                if (mBook == null) {
                    ssId = null;
                    finish();
                } else if (mBook.bookType != 1 && mBook.bookType != 4) {
                    if (mBook.bookType == 4) {
                        mBookType = 102;
                    }
                } else {
                    mBookType = 101;
                }
            } else {
                int bookId = mBundle.getInt("ssid");
                ssId = String.format("%d", bookId);
                Book mBook = bookDao.get(bookId, SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER);
                if (mBook == null) {
                    ssId = null;
                    finish();
                } else if (mBook.bookType != 1 && mBook.bookType != 4) {
                    if (mBook.bookType == 4) {
                        mBookType = 102;
                    }
                } else {
                    mBookType = 101;
                }
            }
        }
    }

    /**
     * Reads the intent and opens the book through the matching path. It then builds the per-type
     * page infos, note parsers, buttons and colours that depend on the opened type, and non-epub
     * books post LOAD_BOOK_FIRST at the end.
     */
    private void getBookInfo() {

        this.openBookNoteMd5 = "";
        Intent intent = getIntent();
        final String action = intent.getAction();
        extraUserName = intent.getStringExtra("extra_user_name");
        // A non-empty extra user name switches to reading another user's data, so the current user
        // database is closed.
        if (null != extraUserName && 0 < extraUserName.length()) {
            extraRead = true;
            UsersDbHelper.close();//关闭当前用户数据库
        }
        mExtraPageType = intent.getIntExtra("page_type", 0);
        mExtraPageNo = intent.getIntExtra("page_no", 0);

        UsersUtil.setExtraRead(extraRead);
        UsersUtil.setExtraUserName(extraUserName);
        extraCloudSvr = intent.getStringExtra("extra_cloud_svr");
        mNoteContainer.mHomeFolderPath = homeFolder.getAbsolutePath();

        if (Intent.ACTION_VIEW.equals(action)) {
            mReadType = 0;
            String bookpath = Uri.decode(intent.getDataString());
            bookpath = bookpath.replaceAll("file://", "");
            mBookPath = bookpath;
            mNoteContainer.mBookPath = bookpath;

            // View intents dispatch on the file ending: .pdf, .epub and .txt have their own paths,
            // and anything else is treated as pdz.
            if (bookpath.endsWith(".pdf")) {
                openPdf(bookpath, null);

            } else if (bookpath.endsWith(".epub")) {
                mBookType = 101;
                openEpub(bookpath);
            } else if (bookpath.endsWith(".txt")) {
                mBookType = 102;
                openEpub(bookpath);
            } else {

                if (intent.getBooleanExtra("fromJCXT", false)) {
                    fromOut = true;
                    Bundle bundle = intent.getExtras();
                    int bookId = bundle.getInt("ssid");
                    ssId = String.valueOf(bookId);
                }
                openPdz(bookpath);
            }
            getPageInfo();

        } else {
            if (intent.getBooleanExtra("fromJCXT", false)) {
                fromOut = true;
            }

            Bundle mBundle = getIntent().getExtras();

            mReadType = 0;
            bookFromType = mBundle.getInt("fromType", 0);
            // fromType 2 opens the path in extInfo; the stored book type selects pdz (0), pdf (2),
            // pdg folder (3), epub or txt (1, 4) or pdzx (5).
            if (bookFromType == 2) {
                String path = mBundle.getString("extInfo");
                mReadType = 0;
                int bookId = mBundle.getInt("ssid");
                ssId = String.format("%d", bookId);
                mNoteContainer.mSsid = ssId;
                Book mBook = bookDao.get(bookId, SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER);
                if (mBook == null) {
                    ssId = null;
                    finish();
                    return;
                }
                if (mBook.bookType == 0) {
                    openPdz(path);// 打开图片文件
                } else if (mBook.bookType == 2) {
                    openPdf(path, mBook.getTitle());// 打开PDF文件

                } else if (mBook.bookType == 3) {
                    if (textBookName != null) {
                        textBookName.setText(mBook.getTitle());
                        bmManager.setBookName(mBook.getTitle());
                    }
                    openPdg(path);
                } else if (mBook.bookType == 1 || mBook.bookType == 4) {
                    readEpubBook(mBook, path);
                } else if (mBook.bookType == 5) {
                    mBook.setBookPath(path);
                    getPdzxInfo(mBook);
                }
            } else if (bookFromType == 1) {
                onlineReadBook();
            }
            // 如果是从上传图片页跳转过来,直接显示网络资源图片
            else if (bookFromType == 3) {
                fromPic(mBundle);
            } else {
                // Any other fromType opens the shelf copy of the book found by ssid.
                mReadType = 0;
                int bookId = mBundle.getInt("ssid");
                String bookID = String.format("%d", bookId);
                ssId = bookID;
                mNoteContainer.mSsid = ssId;
                Book mBook = bookDao.get(bookId, SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER);
                if (mBook == null) {
                    ssId = null;
                    finish();
                    return;
                }
                final File file = UtilBookshelf.getBookFile(mBook);
                if (mBook.bookType == 0) {
                    String filepath = file.getAbsolutePath();
                    openPdz(filepath);
                } else if (mBook.bookType == 2) {
                    String filepath = file.getAbsolutePath();
                    openPdf(filepath, mBook.getTitle());
                } else if (mBook.bookType == 3) {
                    String filepath = file.getAbsolutePath();

                    if (textBookName != null) {
                        textBookName.setText(mBook.getTitle());
                        bmManager.setBookName(mBook.getTitle());
                    }
                    openPdg(filepath);
                } else if (mBook.bookType == 1 || mBook.bookType == 4) {
                    String filepath = file.getAbsolutePath();
                    readEpubBook(mBook, filepath);

                } else if (mBook.bookType == 5) {
                    String filepath = file.getAbsolutePath();
                    mBook.setBookPath(filepath);
                    getPdzxInfo(mBook);
                }
            }
            getPageInfo();

        }
        bmManager.setReadMode(mReadMode);
        mReaderViewEx.setReadMode(mReadMode);
        bmManager.setStartPage(startPage);
        // Type 6 always gets the current total, whatever the open path stored there.
        pageInfo.put(6, mTotalPage);
        for (int i = 1; i <= 9; i++) {
            // This local startPage shadows the field. Only type 6 uses the field's start page,
            // other types start at 1, and counts left at -1 pass through unchanged.
            int startPage = 1;
            int totalPage = 0;
            Integer pages = pageInfo.get(i);
            if (null != pages) {
                totalPage = pages.intValue();
            }
            if (i == 6) {
                startPage = this.startPage;
            }
            PageTypeInfo pti = new PageTypeInfo();
            pti.mPageType = i;
            pti.mStartPage = startPage;
            pti.mTotalPage = totalPage;
            mMapPageTypeInfos.put(i, pti);
        }
        mReaderViewEx.setPageTypeInfos(mMapPageTypeInfos);
        // Outside the loop, startPage is the field again.
        mNoteView.setPageInfo(pageInfo, startPage);
        mNotePopViewContainer.setPageInfo(pageInfo, startPage);

        if (mState == 1) {
            mInputProcessorCurl.setBookType(this, mBookType);
        }
        initViewButton();
        // Operation 1 records the digests of the note files as they are at opening.
        cloudUserData(1);

        // Reads the share setting before the note list can display it.
        getNoteShareStatus();
        pageInfo.put(6, mTotalPage);
        initNoteXmlParser();
        // The general note parser is set up for every book. Types 51, 2 and 100 add the pdf note
        // parser and epub and txt the epub one, while other types hide the pdf note view.
        if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
            initPdfNoteXmlParser();
        } else if (mBookType == 101 || mBookType == 102) {
            initEpubNoteXmlParser();
        } else {
            mPdfNoteView.setVisibility(View.GONE);
        }

        mReaderViewEx.setBookType(mBookType);
        mPdfNoteView.setBookType(mBookType);
        if (bmManager != null)
            bmManager.setZoomInfo(screenWidth, screenHeight);
        // Two-page curl mode turns notes off entirely.
        if (mState == 1 && showTwoPages) {

            mNoteActvBtn.setVisibility(View.GONE);
            mNoteContainer.canView = false;
            mNoteContainer.setVisibility(View.GONE);
            mPdfNoteView.setVisibility(View.GONE);
        }

        setReadModeDayOrNight(mReadMode);
        // Epub and txt books post LOAD_BOOK_FIRST from openEpub or from the counting thread
        // instead.
        if (!(mBookType == 101 || mBookType == 102)) {
            bookLoadStateHandler.sendEmptyMessage(BookLoadStateHandler.LOAD_BOOK_FIRST);

        }
    }

    /**
     * Shows picture resources. The total page is startPage + pages - 1, so a start of 10 with 5
     * pages gives 14.
     */
    private void fromPic(Bundle mBundle) {
        mReadType = 2;
        String title = mBundle.getString("title");
        resData = (PathResponse) mBundle.getSerializable("resdata");
        startPage = mBundle.getInt("startPage", 1);
        ssId = resData.getSSId();
        mNoteContainer.mSsid = ssId;
        mTotalPage = startPage + resData.getPages() - 1;
        textBookName.setText(title);
        bmManager.setCount(mTotalPage);
        bmManager.setStartPage(startPage);
        bmManager.setPathResponse(resData);
        bmManager.setParser(parser);
        bmManager.setPdfParser(pdfparser);
        String username = UsersUtil.getCurUserName();
        bmManager.setUserName(username);
        if (mState == 1) {
            mBitmapProvider.setReadType(mReadType);
            mBitmapProvider.setBookType(mBookType);
        }
        bmManager.setReadType(mReadType);
        bmManager.setBookType(mBookType);
        bmManager.setHomeFolder(homeFolder);

    }

    /**
     * 将pdzx 文件解密为临时 epub 文件并打开
     *
     * @param book
     */
    private void getPdzxInfo(final Book book) {
        // Decrypts a pdzx file into the fixed file pdzx_temp.epub in the home folder and opens it
        // as an epub; the file is deleted first and again on each back press. A failed certificate
        // shows a toast and finishes.
        final String filepath = book.getBookPath();
        mBookType = parser.getBookType(filepath);

        if (!checkBookCert(filepath)) {
            Toast.makeText(this, getString(R.string.open_book_error), Toast.LENGTH_SHORT)
                    .show();
            finish();
        } else {
            final String bookkey = certData.getBookKey();
            String homePath = ConstantModule.homeFolder.toString();
            String epubPath = homePath + "/pdzx_temp.epub";
            File file = new File(epubPath);
            if (file.exists())
                file.delete();

            parser.getOutputFile(filepath, epubPath, bookkey);

            book.setBookPath(epubPath);
            readEpubBook(book, epubPath);
        }
    }

    /**
     * Opens an epub or txt book: book type 4 becomes 102 and 1 becomes 101. Without ssId no
     * bookmark map is read, and the default font stays.
     */
    private void readEpubBook(Book book, String path) {

        if (ssId != null) {

            mapDefaultBookmark = bookmarkMgr.getDefaultBookmark(Integer.valueOf(ssId));

        }
        mReadType = 0;
        mBookType = 101;
        if (book.bookType == 4) {
            StatWrapper.onReadTxt(this);
            mBookType = 102;
        } else if (book.bookType == 1) {
            StatWrapper.onReadEpub(this);
            mBookType = 101;
        }
        if (textBookName != null) {
            // All three page modes clear the title; the else branch runs only for other mode
            // values.
            if (mState == 1 ||
                    mState == 0 ||
                    mState == 2) {
                textBookName.setText("");
            } else {
                textBookName.setText(book.getTitle());
            }

            bmManager.setBookName(book.getTitle());
        }
        // A non-empty bookmark map gives the saved font size, if positive, and the stored font
        // path. An empty map falls back to the default font name from bookmarkMgr under the fonts
        // folder. Only an existing regular file replaces mFontFilePath.
        if (mapDefaultBookmark != null) {
            String fontName = "";
            if (mapDefaultBookmark.size() > 0) {
                int fontSize = (Integer) mapDefaultBookmark.get("fontSize");
                if (fontSize > 0) {
                    mFontSize = fontSize;
                }
                fontName = (String) mapDefaultBookmark.get("fontName");
            } else {
                Map<String, Object> mapFontName = bookmarkMgr.getDefaultFontName();
                if (mapFontName.size() > 0) {
                    fontName = homeFolder.getAbsolutePath() + "/resources/fonts/" +
                            (String) (mapFontName.get("name"));
                }
            }
            if (fileExists(fontName))
                mFontFilePath = fontName;
        }

        openEpub(path);
    }

    /**
     * Online reading. The PathResponse gives ssid, start page, count and media type; book/pdfpdg
     * books are type 51 and start the InfoRule.dat download, and all others are type 50.
     */
    private void onlineReadBook() {
        mReadType = 1;
        Bundle mBundle = getIntent().getExtras();
        resData = (PathResponse) mBundle.getSerializable("resdata");
        ssId = resData.getSSId();
        mNoteContainer.mSsid = ssId;
        startPage = resData.getStartPage();
        mTotalPage = resData.getPages();
        if (textBookName != null) {
            textBookName.setText(resData.getBookName());
            bmManager.setBookName(resData.getBookName());
        }
        if (resData.getMediaType().equalsIgnoreCase("book/pdfpdg")) {
            mBookType = 51;
            downloadInfoRuleDat();
        } else {
            mBookType = 50;
        }
        bmManager.setCount(mTotalPage);
        bmManager.setPathResponse(resData);
        bmManager.setParser(parser);
        bmManager.setPdfParser(pdfparser);
        String username = UsersUtil.getCurUserName();
        bmManager.setUserName(username);
        if (mState == 1) {
            mBitmapProvider.setReadType(mReadType);
            mBitmapProvider.setBookType(mBookType);
        }

        bmManager.setReadType(mReadType);
        bmManager.setBookType(mBookType);
        bmManager.setHomeFolder(homeFolder);
    }

    /**
     * Configures epubParser and opens the book. mFontFilePathEng is handed to the parser before it
     * is reused below as the per-book cache folder, so the parser receives the font path, not the
     * folder.
     */
    private void openEpub(final String path) {
        bmManager.setFilePath(path);
        if (mState == 1) {
            mBitmapProvider.setBookType(mBookType);
        }
        setEpubOutputSize();
        epubParser.setFontSize(mFontSize);
        epubParser.setFontSizeMap(initSizemap());
        epubParser.setFontTitle(mFontName);
        epubParser.setFontTitleEng(mFontNameEng);
        epubParser.setFontFilePath(mFontFilePath);

        epubParser.setFontFilePathEng(mFontFilePathEng);
        // Line spacing of 12 dp and word spacing of 1 dp, converted to pixels.
        int lineSpace = DisplayUtil.dp2px(this, 12.0F);
        epubParser.setLineSpace(lineSpace);
        int wordSpace = DisplayUtil.dp2px(this, 1.0F);
        epubParser.setWordSpace(wordSpace);
        // Cache folder home/<ssId>/; checkAndCreateDirectory returns 0 when it exists or was
        // created.
        mFontFilePathEng = homeFolder.getAbsolutePath() + "/" + ssId + "/";
        int ret = checkAndCreateDirectory(mFontFilePathEng);
        if (ret == 0) {
            Log.d("PDGPARSER", "epub cachePath:" + mFontFilePathEng);
            epubParser.setCurrentBookRecordPath(mFontFilePathEng);//设置epub的缓存文件路径
        } else {
            Log.e("ReaderEx4Phone", "create epub cachePath error, path:" + mFontFilePathEng);
        }
        // Large screens take the margins as they are; other screens treat the left and right
        // margins as dp.
        int marginL = mScreenParam.isLargeInche() ? epubMarginParam.left : DisplayUtil.dp2px(this, epubMarginParam.left);
        int marginR = mScreenParam.isLargeInche() ? epubMarginParam.right : DisplayUtil.dp2px(this, epubMarginParam.right);
        epubParser.setMargin(marginL,
                epubMarginParam.top,
                marginR,
                epubMarginParam.bottom);

        // openBookNew returns a first count, which loadTotalPageThread replaces once the parser
        // finishes counting. Curl mode turns off drawing until that thread allows it.
        if (mState == 0 || mState == 2) {

            mTotalPage = epubParser.openBookNew(path);
            loadTotalPageThread();
            readPageTip.setVisibility(View.GONE);
            mNoteViewEp.setMarginLeft(0);
            mNoteViewEp.setMarginTop(0);
            mReaderViewEx.setmNoteView(mNoteViewEp);

        } else if (mState == 1) {
            mInputProcessorCurl.setBookType(this, mBookType);
            mBitmapProvider.setReadType(mReadType);
            mBitmapProvider.setBookType(mBookType);
            mNoteViewEp.setMarginLeft(mBitmapProvider.getMarginRight());
            mNoteViewEp.setMarginTop(mBitmapProvider.getMarginTop());
            mBitmapProvider.setDrawCurrentPageStates(false);
            mBitmapProvider.setSendDrawMessageStates(false);
            mTotalPage = epubParser.openBookNew(path);
            loadTotalPageThread();
            readPageTip.setVisibility(View.GONE);
            seekBarEp.setVisibility(View.GONE);
        }
        bmManager.setCount(mTotalPage);
        bmManager.setReadType(mReadType);
        bmManager.setBookType(mBookType);
        bmManager.setHomeFolder(homeFolder);

        // Modes 0 and 2 restore the saved page at once; curl mode waits for the counting thread.
        if (mState == 0 || mState == 2) {
            bookLoadStateHandler.sendEmptyMessage(BookLoadStateHandler.LOAD_BOOK_FIRST);
        }
        if (mReaderViewEx != null) {
            mReaderViewEx.setPageStyle(false, Color.GRAY, Typeface.DEFAULT_BOLD);
        }
        if (mCurlView != null) {
            mCurlView.setPageStyle(false, Color.GRAY, Typeface.DEFAULT_BOLD);
        }
    }

    /**
     * Font size table of 15 entries: 12 to 21 in steps of 1 at indexes 0 to 9, then 23, 25, 27,
     * then 30 and 33.
     */
    private int[] initSizemap() {
        int[] sizeMap = new int[15];
        sizeMap[0] = 12;
        for (int i = 1; i < sizeMap.length; i++) {
            if (i < 10) {
                sizeMap[i] = sizeMap[i - 1] + 1;
            } else if (i < 13) {
                sizeMap[i] = sizeMap[i - 1] + 2;
            } else {
                sizeMap[i] = sizeMap[i - 1] + 3;
            }
        }
        return sizeMap;
    }

	/**
	 * Starts a worker that polls epubParser.getStatus until the page count is known. Modes 0 and 2
	 * disable the catalog button and hide the page tip and the go-to-page item until
	 * LOAD_TOTAL_PAGE_FINISHED.
	 */
	private void loadTotalPageThread() {

		mStopPreWait = false;
		if (mState == 0 || mState == 2) {

			categoryButton.setEnabled(false);
			readPageTip.setVisibility(View.INVISIBLE);
			isShowGotopageItem = false;
		}

		Thread thread = new Thread() {

			@Override
			public void run() {
				boolean sendDraw = false;
				int mCount = 0;

				// Status 3 ends the wait, a negative status means failure, and any other value
				// keeps polling.
				while ((!mStop) && (!mStopPreWait)) {

					int status = epubParser.getStatus();
					if ((status != 3) && (status > -1) && !mStopPreWait) {
						// still calculating pages: draw the current page once and keep waiting
						if (status == 2 && !sendDraw && mState == 1) {
							// The draw goes through LOAD_BOOK_FIRST normally and through the
							// provider's own message during a font zoom; the zoom flag is then
							// cleared.
							mBitmapProvider.setDrawCurrentPageStates(true);
							sendDraw = true;
							if (!mBitmapProvider.getZoomFontState()) {
								bookLoadStateHandler.sendEmptyMessage(BookLoadStateHandler.LOAD_BOOK_FIRST);
							} else {
								mBitmapProvider.sendDrawCurrentPageMessage();
							}
							mBitmapProvider.setZoomFontState(false);
						}
						if (mState == 1) {
							// give up once the total page timeout has passed
							if (mCount > mBitmapProvider.getTotalPageTimeout() / 100) {
								// Each curl-mode poll sleeps 100 ms in the provider and 50 ms
								// here. A timeout of 12000 makes the limit 120, so the worker
								// stops after 121 polls.
								Log.d("loadThread",
										"loadTotalPage: Thread wait 120s, timeout...");
								showHintMessage(ReaderEx4Phone.this.getResources()
										.getString(R.string.timeout_get_totalpage));
								return;
							}
							if (mStop || mStopPreWait) {
								Log.d("loadThread",
										"loadTotalPage: Thread 强制退出2... stop ="
												+ mStop);
								return;
							}
							mBitmapProvider.sleepTime(100);
							mCount++;
						}
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					// A failed status only logs; in every case the worker returns after this pass.
					if ((status <= -1) && (!mStopPreWait))
						Log.d("loadThread",
								"loadTotalPage: get epub book totalPage: abnormal staus ="
										+ status);
					else {

						int totalPage = epubParser.getAllPageNum();
						Log.d("PDGPARSER",
								"loadTotalPage: Thread wait... totalPage ="
										+ totalPage);
						// A count of 0 or less keeps the earlier count.
						if (totalPage > 0) {

							bmManager.setCount(totalPage);

							mTotalPage = totalPage;
							if (mState == 1) {
								// Curl mode refreshes the provider for the new count, draws the
								// first page if status 2 never did, and after a font zoom moves
								// the seek bar to the current page.
								mBitmapProvider.refreshOnTotalPage();

								if (!sendDraw) {
									if (!mBitmapProvider.getZoomFontState()) {
										bookLoadStateHandler
												.sendEmptyMessage(BookLoadStateHandler.LOAD_BOOK_FIRST);
									} else {
										mBitmapProvider
												.sendDrawCurrentPageMessage();
									}
								}

								if (mBitmapProvider.getZoomFontState()) {
									int current = mBitmapProvider
											.getCurrentPageNo();
									setCurrentPageAndSeekBar(current,
											mTotalPage);
									onActionPageInfoChange(6, current,
											mTotalPage);
									mBitmapProvider
											.setZoomFontState(false);
								}
							} else if (mState == 0 || mState == 2) {

								// Modes 0 and 2 store the new type-6 count, tell the reader view
								// counting is done and restore the current page. setmCurrent takes
								// a zero-based index, so page 12 becomes 11.
								pageInfo.put(6, mTotalPage);

								PageTypeInfo pti = new PageTypeInfo();
								pti.mPageType = 6;
								pti.mStartPage = 1;
								pti.mTotalPage = mTotalPage;
								mMapPageTypeInfos.put(6, pti);

								mReaderViewEx
										.setPageTypeInfos(mMapPageTypeInfos);

								mReaderViewEx.setDoneCalculatingPages(true);
								int pageNum = mReaderViewEx
										.getCurrentPageNo();
								Message msg = new Message();
								msg.what = BookLoadStateHandler.LOAD_TOTAL_PAGE_FINISHED;
								bookLoadStateHandler.sendMessage(msg);
								if (pageNum > 1) {
									setCurrentPageAndSeekBar(pageNum,
											mTotalPage);
									onActionPageInfoChange(pti.mPageType,
											pageNum, pti.mTotalPage);
									mReaderViewEx.setmCurrent(pageNum - 1);
								}
							}
						}

					}
					return;
				}
				Log.d("loadThread", "loadTotalPage: Thread 强制退出... stop ="
						+ mStop);
			}
		};
		thread.start();
	}

	/**
	 * arg1 is the current page and arg2 the total.
	 */
	private void setCurrentPageAndSeekBar(int current, int sum) {
		Message msgPages = bookLoadStateHandler.obtainMessage();
		msgPages.what = BookLoadStateHandler.UPDATE_PAGE_CURRENT;
		msgPages.arg1 = current;
		msgPages.arg2 = sum;
		bookLoadStateHandler.sendMessage(msgPages);
	}

	/**
	 * Reads from the share_records table whether the user shares notes for this book; no row or an
	 * error gives 0. When the user database is open, operation 7 then asks the cloud for the
	 * setting, and the answer comes back as notify type 5.
	 */
	private void getNoteShareStatus() {
		String userName = UsersUtil.getCurUserName();
		SQLiteDatabase u_db = UsersDbHelper.getUserDBInstance();
		Cursor cursor = null;
		String sql_where = "ssid=? and user_name=?";
		String[] sql_args = new String[] { String.valueOf(ssId),
				String.valueOf(userName) };

		if (u_db != null) {
			try {
				cursor = u_db.query("share_records", null, sql_where, sql_args,
						null, null, null);
				int mCount = cursor.getCount();

				if (mCount > 0) {
					cursor.moveToFirst();
					share_note = cursor.getInt(cursor.getColumnIndex("share"));
				} else {
					share_note = 0;
				}

				cursor.close();
			} catch (Exception e) {
				share_note = 0;
			}

			this.cloudUserData(7);
		}
	}

	/**
	 * True only for an existing regular file; null, empty or a directory give false.
	 */
	private boolean fileExists(String file_path_name) {
		boolean rtVal = false;

		if (file_path_name != null && file_path_name.length() > 0) {
			File file = new File(file_path_name);
			if (file.exists() && file.isFile()) {
				rtVal = true;
			}
		}

		return rtVal;
	}

	/**
	 * Returns 0 when the folder exists or was created, -3 when mkdir fails and -1 for an empty
	 * path. mkdir creates only the last folder, so the parent must already exist.
	 */
	private int checkAndCreateDirectory(String dirpath) {
		int rtVal = 0;

		if (dirpath != "") {
			File file = new File(dirpath);
			if (!file.exists() || !file.isDirectory()) {
				if (!file.mkdir()) {
					rtVal = -3;
				}
			}
		} else {
			rtVal = -1;
		}

		return rtVal;
	}

	/**
	 * Reads the whole file into a string of ASCII characters and returns Security.MakeAuthCodeV1
	 * of it; on a read failure the empty string is passed instead. The result is compared with the
	 * digests kept at opening.
	 */
	private String getFileMd5(String filePathName) {
		String res = "";

		try {
			FileInputStream fin = new FileInputStream(filePathName);

			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getAsciiString(buffer);
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Security sec = new Security();

		return sec.MakeAuthCodeV1(res);
	}

	/**
	 * Asks the cloud service for another user's notes with operation 6, then loads the shared
	 * files already in the share folder. <ssid>_<user>.ann goes into the general parser, and for
	 * types 51, 2 and 100 <ssid>_<user>_txt.ann goes into the pdf parser. A later CLOUD_NOTIFY
	 * with dshare 1 reloads while isMyNote is false.
	 */
	private void getUserSharedNote(String userName) {
		StatWrapper.onOpenSharedAnno(this);
		this.getShareNoteFromCloud(userName);
		String usersRootDir = UsersUtil.getUsersRootDir();
		File shareDirFile = new File(usersRootDir + "/share");
		File shareNoteFile = new File(shareDirFile, ssId + "_" + userName
				+ ".ann");
		File shareOldNoteFile = new File(shareDirFile, ssId + "_" + userName
				+ "_txt.ann");

		if (shareNoteFile.exists()) {
			if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
				this.reloadNoteFile(shareNoteFile.getAbsolutePath());
				if (shareOldNoteFile.exists()) {
					this.reloadPdfNoteFile(shareOldNoteFile.getAbsolutePath());
				}
			} else {
				this.reloadNoteFile(shareNoteFile.getAbsolutePath());
			}

			if (mNoteListPopupWindow != null)
				mNoteListPopupWindow.refreshNoteList();

			if (readNoteListManager != null) {
				readNoteListManager.refreshNoteList();
			}
		}
	}

	private void getShareNoteFromCloud(String queryUserName) {
		this.queryUserName = queryUserName;
		this.cloudUserData(6);
	}

	/**
	 * Sends one request to CloudService by operation code: 1 on open, 2 on close, 3 after a
	 * successful save, 4 for the share user list, 5 to change the share setting, 6 to fetch a
	 * shared note, 7 to query the share setting. Nothing is sent without ssId. Operations 4 and 6
	 * are sent for any user; the others are skipped when auto sync is off outside extra reading,
	 * for the public folder and for the unRegister user.
	 */
	private void cloudUserData(int operation) {
		if ((ssId != null) && (ssId.length() > 0)) {
			String userName = UsersUtil.getCurUserName();
			String userRootDir = UsersUtil.getCurUserRootDir();
			String usersRootDir = UsersUtil.getUsersRootDir();
			if (operation == 4) {
				Intent intent = new Intent(ReaderEx4Phone.this,
						CloudService.class);
				intent.putExtra("ssid", ssId);
				intent.putExtra("book_type", mBookType);
				intent.putExtra("operation", operation);
				if (extraRead) {
					intent.putExtra("extra_read", extraRead);
					intent.putExtra("extra_user_name", extraUserName);
					intent.putExtra("extra_cloud_svr", extraCloudSvr);
				}

				startService(intent);
			} else if (operation == 6) { // query_shared_note
				File shareDirFile = new File(usersRootDir + "/share");
				if (!shareDirFile.exists()) {
					shareDirFile.mkdirs();
				}

				Intent intent = new Intent(ReaderEx4Phone.this,
						CloudService.class);
				intent.putExtra("ssid", ssId);
				intent.putExtra("book_type", mBookType);
				intent.putExtra("operation", operation);
				intent.putExtra("user_name", userName);
				intent.putExtra("query_user_name", this.queryUserName);
				intent.putExtra("share_dir", shareDirFile.getAbsolutePath());
				if (extraRead) {
					intent.putExtra("extra_read", extraRead);
					intent.putExtra("extra_user_name", extraUserName);
					intent.putExtra("extra_cloud_svr", extraCloudSvr);
				}
				startService(intent);
			} else if ((ssreader.cloudSets.autoCloud == 0 && !extraRead)
					|| userRootDir.endsWith("/public")
					|| userName.equalsIgnoreCase("unRegister")) {
				return; // no cloud service for this user
			} else if (operation == 5) { // update_book_share_settings
				Intent intent = new Intent(ReaderEx4Phone.this,
						CloudService.class);
				intent.putExtra("user_name", userName);
				intent.putExtra("ssid", ssId);
				intent.putExtra("book_type", mBookType);
				intent.putExtra("operation", operation);
				intent.putExtra("share", share_note);
				if (extraRead) {
					intent.putExtra("extra_read", extraRead);
					intent.putExtra("extra_user_name", extraUserName);
					intent.putExtra("extra_cloud_svr", extraCloudSvr);
				}

				startService(intent);
			} else if (operation == 7) { // query_book_share_settings
				Intent intent = new Intent(ReaderEx4Phone.this,
						CloudService.class);
				intent.putExtra("user_name", userName);
				intent.putExtra("ssid", ssId);
				intent.putExtra("book_type", mBookType);
				intent.putExtra("operation", operation);
				if (extraRead) {
					intent.putExtra("extra_read", extraRead);
					intent.putExtra("extra_user_name", extraUserName);
					intent.putExtra("extra_cloud_svr", extraCloudSvr);
				}

				startService(intent);
			} else {
				boolean needUpNote = true;
				boolean needUpOldNote = true;
				boolean needUpBookmark = true;
				// For types 51, 2 and 100 the note file is <ssid>_txt.ann and the old note file
				// <ssid>.ann; for other types both names are <ssid>.ann.
				String notePathName = userRootDir + "/note/" + ssId + ".ann";
				String oldNotePathName = notePathName;
				if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
					notePathName = userRootDir + "/note/" + ssId + "_txt.ann";
				}

				File noteFile = new File(notePathName);
				File oldNoteFile = new File(oldNotePathName);

				// Operation 1 records the digests of the files as opened. Operations 2 and 3 turn
				// the upload flag off when the digest still matches, so closing without edits
				// sends up_note 0. The bookmark flag is always 1.
				if (operation == 1) {
					if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
						notePathName = userRootDir + "/note/" + ssId
								+ "_txt.ann";
						if (oldNoteFile.exists()) {
							openBookOldNoteMd5 = getFileMd5(oldNoteFile
									.getAbsolutePath());
						}
					}

					if (noteFile.exists()) {
						openBookNoteMd5 = getFileMd5(noteFile.getAbsolutePath());
					}
				} else if (operation == 3 || operation == 2) {
					String noteMd5 = getFileMd5(noteFile.getAbsolutePath());

					if ((noteMd5 != null)
							&& noteMd5.equalsIgnoreCase(openBookNoteMd5)) {
						needUpNote = false;
					}

					if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
						String oldNoteMd5 = getFileMd5(oldNoteFile
								.getAbsolutePath());

						if ((oldNoteMd5 != null)
								&& oldNoteMd5.equalsIgnoreCase(openBookOldNoteMd5)) {
							needUpOldNote = false;
						}
					}
				}

				Intent intent = new Intent(ReaderEx4Phone.this,
						CloudService.class);
				intent.putExtra("user_name", userName);
				intent.putExtra("ssid", ssId);
				intent.putExtra("book_type", mBookType);
				intent.putExtra("user_root_dir", userRootDir);
				intent.putExtra("operation", operation);
				intent.putExtra("up_note", needUpNote ? 1 : 0);
				intent.putExtra("up_bookmark", needUpBookmark ? 1 : 0);
				if (extraRead) {
					intent.putExtra("extra_read", extraRead);
					intent.putExtra("extra_user_name", extraUserName);
					intent.putExtra("extra_cloud_svr", extraCloudSvr);
				}
				// The old-note flag is sent only for pdf-type books.
				if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
					intent.putExtra("up_oldnote", needUpOldNote ? 1 : 0);
				}

				startService(intent);
			}
		}
	}

	/**
	 * Sets up the general note parser once, skipping it when one is already loaded. Its file is
	 * <note dir>/<key>.ann, the key being ssId or the MD5 of the book path. For types 51, 2 and
	 * 100 that path is kept as nowUserOldNotePath, because initPdfNoteXmlParser then points
	 * nowUserNotePath at the _txt file.
	 */
	private void initNoteXmlParser() {
		// create note folder if it is not existed.
		String path = UsersUtil.getCurUserRootDir();
		String notePath = path + File.separator + "note";
		File noteFile = new File(notePath);

		if (!noteFile.exists()) {
			noteFile.mkdirs();
		}

		if (mNoteXmlParser == null || !mNoteXmlParser.isLoaded()) {
			String temSSid;

			if (ssId == null) {
				temSSid = Md5Util.strToMd5(mNoteContainer.mBookPath);
			} else {
				temSSid = ssId;
			}

			mNoteXmlParser = new NoteXmlParser(this, mNoteView, mNoteContainer,
					mNotePopViewContainer, temSSid);
			mNoteXmlParser.setHomeFolder(homeFolder);
			mNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
			nowUserNotePath = notePath + File.separator + temSSid
					+ ".ann";

			if (mBookType == 51 || mBookType == 2 || mBookType == 100)
				nowUserOldNotePath = nowUserNotePath;

			isMyNote = true;
			mNoteXmlParser.loadDom(nowUserNotePath);
			mNoteContainer.mXmlParser = mNoteXmlParser;

			// Records a digest only when operation 1 has not, and never for the public folder or
			// the unRegister user.
			if (openBookNoteMd5 == null || openBookNoteMd5.length() <= 0) {
				String userName = UsersUtil.getCurUserName();

				if (!path.endsWith("/public")
						&& !userName.equalsIgnoreCase("unRegister")) {
					openBookNoteMd5 = getFileMd5(notePath + File.separator
							+ temSSid + ".ann");
				}
			}
		}
	}

	/**
	 * Sets up the pdf-type note parser for <note dir>/<key>_txt.ann, marks the notes as the user's
	 * own and records a digest under the same conditions as the general parser.
	 */
	private void initPdfNoteXmlParser() {
		// create note folder if it is not existed.
		String path = UsersUtil.getCurUserRootDir();
		String notePath = path + File.separator + "note";
		File noteFile = new File(notePath);

		if (!noteFile.exists()) {
			noteFile.mkdirs();
		}

		if (mPdfNoteXmlParser == null || !mPdfNoteXmlParser.isLoaded()) {
			String temSSid;

			if (ssId == null) {
				temSSid = Md5Util.strToMd5(mBookPath);
			} else {
				temSSid = ssId;
			}

			mPdfNoteXmlParser = new NoteXmlParserPdf(this, mPdfNoteView,
					temSSid);
			mPdfNoteXmlParser.setHomeFolder(homeFolder);
			mPdfNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
			mPdfNoteView.setNoteXmlParser(mPdfNoteXmlParser);
			nowUserNotePath = notePath + File.separator + temSSid
					+ "_txt.ann";
			isMyNote = true;
			if (mPdfNoteView != null) {
				mPdfNoteView.setMyNote(isMyNote);
			}
			mPdfNoteXmlParser.loadDom(nowUserNotePath);

			if (openBookNoteMd5 == null || openBookNoteMd5.length() <= 0) {
				String userName = UsersUtil.getCurUserName();

				if (!path.endsWith("/public")
						&& !userName.equalsIgnoreCase("unRegister")) {
					openBookNoteMd5 = getFileMd5(notePath + File.separator
							+ temSSid + "_txt.ann");
				}
			}
		}
	}

	/**
	 * Sets up the epub note parser for <note dir>/<key>.ann and hands it to the provider in curl
	 * mode or to the reader view otherwise; all loaded notes go to bmManager for drawing.
	 */
	private void initEpubNoteXmlParser() {
		String userDir = UsersUtil.getCurUserRootDir();
		String noteDirPath = (userDir + File.separator + "note");
		File noteDir = new File(noteDirPath);
		if (!noteDir.exists()) {
			noteDir.mkdirs();
		}

		if (mEpubNoteXmlParser == null || !mEpubNoteXmlParser.isLoaded()) {
			String temSSid;
			if (ssId == null) {
				temSSid = Md5Util.strToMd5(mBookPath);
			} else {
				temSSid = ssId;
			}
			mEpubNoteXmlParser = new NoteXmlParserEpub(temSSid);
			mEpubNoteXmlParser.setHomeFolder(homeFolder);
			mEpubNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
			if (mBitmapProvider != null && mState == 1)
				mBitmapProvider.setmEpubNoteXmlParser(mEpubNoteXmlParser);
			else if (mState != 1) {
				mReaderViewEx.setmEpubNoteXmlParser(mEpubNoteXmlParser);
			}
			// 笔记文件：<note dir>/<ssid>.ann
			nowUserNotePath = noteDirPath + File.separator + temSSid + ".ann";
			isMyNote = true;

			mEpubNoteXmlParser.loadDom(nowUserNotePath);
			bmManager.setCurBookNotes(mEpubNoteXmlParser.getAllNotes());

			if (openBookNoteMd5 == null || openBookNoteMd5.length() <= 0) {
				String userName = UsersUtil.getCurUserName();
				if (!userDir.endsWith("/public") && !userName.equalsIgnoreCase("unRegister")) {
					openBookNoteMd5 = getFileMd5(noteDirPath + File.separator + temSSid + ".ann");
				}
			}
		}
	}

	/**
	 * Fetches the catalog XML on a worker thread. <key>_cat.xml lives in the workspace folder when
	 * one is set, otherwise in home/<key>. A non-empty existing file ends the work; a missing one
	 * is created empty, filled from the outline for MuPDF books, and then the catalog for ssId is
	 * downloaded into it. An empty file left by a failed download is tried again on the next call,
	 * and exceptions end the thread without notice.
	 */
	private void downloadCat() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					String temSSid = ssId == null ? Md5Util.strToMd5(mBookPath) : ssId;
					File bookFolder = new File(homeFolder, temSSid);
					if (!bookFolder.exists()) {
						bookFolder.mkdirs();
					}
					//本地目录
					String catFilePath = temSSid + "_cat.xml";
					if (workSpace != null && workSpace.length() > 0) {
						catFile = new File(workSpace, catFilePath);
					} else {
						catFile = new File(bookFolder, catFilePath);
					}

					if (!catFile.exists()) {
						try {
							catFile.createNewFile();
							if (mBookType == 100) {
								if (mupdfCore.creatCatxml(catFile.getAbsolutePath())) {
									mupdfCore.addCatxml(catFile.getAbsolutePath());
								}
							}
						} catch (IOException e) {
							return;
						}
					} else {
						if (catFile.length() > 0) {  //目录已下载
							return;
						}
					}

					DownloadData dlCat = new DownloadData();
					HttpAsyncClient client = checksClient();
					String url = DownloadData.getCatUrl(ssId);
					dlCat.download(client, url, catFile);
				} catch (Exception ex) {

				}
			}

		};

		thread.start();// 启动线程
	}

	/**
	 * Fetches InfoRule.dat of an online type-51 book into online_cache/<ssid>. The URL is the book
	 * URL up to its last slash plus InfoRule.dat, so a/b/book.pdz becomes a/b/InfoRule.dat. An
	 * existing non-empty file or a finished download posts INFORULEFILE_DOWNLOAD_FINISHED; other
	 * failures end silently.
	 */
	private void downloadInfoRuleDat() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					File onlineCacheFolder = new File(homeFolder, "online_cache");
					if (!onlineCacheFolder.exists()) {
						onlineCacheFolder.mkdirs();
					}

					String ssid = resData.getSSId();
					File bookFolder = new File(onlineCacheFolder, ssid);
					if (!bookFolder.exists()) {
						bookFolder.mkdirs();
					}
					//本地目录
					String datFilePath = "InfoRule.dat";
					infoRuleFile = new File(bookFolder, datFilePath);
					bmManager.setInfoRule(infoRuleFile);
					if (!infoRuleFile.exists()) {
						try {
							infoRuleFile.createNewFile();
						} catch (IOException e) {
							return;
						}
					} else {
						if (infoRuleFile.length() > 0) {  //infoRule.dat 已下载
							bookLoadStateHandler.sendEmptyMessage(BookLoadStateHandler.INFORULEFILE_DOWNLOAD_FINISHED);
							return;
						}
					}

					DownloadData dl = new DownloadData();
					HttpAsyncClient client = checksClient();
					String url = resData.getBookUrl().substring(0, resData.getBookUrl().lastIndexOf("/") + 1);
					String infoRuleUrl = String.format("%s%s", url, "InfoRule.dat");
					dl.downloadSync(client, infoRuleUrl, infoRuleFile);
					bookLoadStateHandler.sendEmptyMessage(BookLoadStateHandler.INFORULEFILE_DOWNLOAD_FINISHED);
				} catch (Exception ex) {

				}
			}

		};

		thread.start();// 启动线程
	}

	/**
	 * Reads the certificate for types 1 and 5 from parser and for type 2 from pdfparser, which is
	 * also started. A certificate starting with ver= is split into parameters, and type 3 marks a
	 * per-user certificate: the user named by un needs an id, or the login screen opens and this
	 * activity finishes. With an id, types 1 and 2 read the certificate again for that user. An
	 * empty certificate gives null.
	 */
	private String getBookCert(String bookPath) {
		String certXml = null;
		int[] outId = {0};
		int[] outB = {0};
		if (mBookType == 1 || mBookType == 5) {
			certXml = parser.getCert(bookPath, "0", uniqueId);
		} else if (mBookType == 2) {
			certXml = pdfparser.getCert(bookPath, "0", uniqueId);
			pdfparser.StartPdf(bookPath, "", "", outId, outB, "");
		}
		if (certXml != null && certXml.length() > 0) {
			int index = certXml.indexOf("ver=");
			if (index == 0) {
				StringParser sp = new StringParser();
				sp.parser(certXml);
				String userName = sp.getParameter("un");
				String encType = sp.getParameter("type");

				int nEncType = -1;
				if (encType != null)
					nEncType = Integer.parseInt(encType);
				// 按用户名加密的书籍
				if (nEncType == 3) {
					String userId = UsersUtil.getUserId(userName, uniqueId);
					if (userId == null) {
						Intent it = new Intent();
						it.setClass(this, Login.class);
						it.putExtra("loginType", 1);
						it.putExtra("userName", userName);
						it.putExtra("fromType", bookFromType);
						it.putExtra("ssid", Integer.parseInt(ssId));
						startActivity(it);
						finish();
					} else {
						if (mBookType == 1) {
							certXml = parser.getCert(bookPath, userId, uniqueId);
						} else if (mBookType == 2) {
							certXml = pdfparser.getCert(bookPath, userId, uniqueId);
							pdfparser.StartPdf(bookPath, "", "", outId, outB, "");
						}
					}
				}
			}
		} else {
			certXml = null;
		}
		return certXml;
	}

	//获取并检测book的证书
	private boolean checkBookCert(String bookPath) {
		// Parses the certificate XML; true only when it yields a non-empty book key, false on a
		// parse error.
		boolean result = false;
		String certXml = getBookCert(bookPath);
		if (certXml != null) {
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// 不解析外部实体
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				certHandler handler = new certHandler();
				xr.setContentHandler(handler);

				xr.parse(new InputSource(new ByteArrayInputStream(certXml.getBytes())));
				certData = new bookCert();
				certData = handler.getBookCert();
			} catch (Exception e) {
				return result;
			}
			if (certData != null) {
				if (!StringUtil.isEmpty(certData.getBookKey())) {
					result = true;
				}
			}
		}
		return result;
	}

	private boolean getMetaData() {
		String metaDataXml = null;
		if (mBookType == 1) {
			metaDataXml = parser.getMetaData();
		} else if (mBookType == 2) {
			metaDataXml = pdfparser.getMetaData();
		} else {
			return false;
		}
		return parseMetaData(metaDataXml);
	}

	/**
	 * Reads metadata straight from the file; a result shorter than 4 characters counts as missing.
	 */
	private boolean getMetaData(String bookPath) {

		String metaDataXml = parser.getMetaDataEx(bookPath);
		if (metaDataXml != null && metaDataXml.length() >= 4) {
			return parseMetaData(metaDataXml);
		} else {
			return false;
		}
	}

	/**
	 * Parses metadata XML into metaData. The result is true only when certData was already set by
	 * checkBookCert, so a successful parse can still return false.
	 */
	private boolean parseMetaData(String metaDataXml) {
		boolean result = false;
		if (metaDataXml != null && metaDataXml.length() >= 4) {
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// 不解析外部实体
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				metaDataHandler handler = new metaDataHandler();
				xr.setContentHandler(handler);

				xr.parse(new InputSource(new ByteArrayInputStream(metaDataXml.getBytes())));
				metaData = new Book();
				metaData = handler.getBookMetaData();
			} catch (Exception e) {
				return result;
			}
			if (certData != null) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Fills pageInfo by book type. Local epub stores its total as type 6, and type 50 shares
	 * pdgInfo.pageInfo. Type 51 reads counts from InfoRule.dat, element i being page type i, and
	 * takes the type-6 count as total. Type 1 also sets startPage to element 0 minus 1, so 3 gives
	 * 2. Online type 50 shares resData.pageInfo, and the method always returns true.
	 */
	private boolean getPageInfo() {
		if (mReadType == 0) {
			if (mBookType == 101 || mBookType == 102) {
				pageInfo.put(6, mTotalPage);
			} else if (mBookType == 50) {
				pageInfo = pdgInfo.pageInfo;
			} else if (mBookType == 51) {
				if (infoRuleFile.exists()) {
					int[] pageInfoEx = pdfparser.getPdgPageInfo(infoRuleFile.getAbsolutePath());
					int size = pageInfoEx.length;
					for (int i = 1; i < size; i++) {
						pageInfo.put(i, pageInfoEx[i]);
					}
					mTotalPage = pageInfo.get(6);
					return true;
				}
			} else if (mBookType == 1) {
				int[] pageInfoEx = parser.getPageInfo();
				if (pageInfoEx != null) {
					startPage = pageInfoEx[0] - 1;
					int size = pageInfoEx.length;
					for (int i = 1; i < size; i++) {
						pageInfo.put(i, pageInfoEx[i]);
					}
				}
			} else if (mBookType == 2) {
				int[] pageInfoEx = pdfparser.getPageInfo();
				if (pageInfoEx != null) {
					int size = pageInfoEx.length;
					for (int i = 1; i < size; i++) {
						pageInfo.put(i, pageInfoEx[i]);
					}
				}
			}
		} else if (mBookType == 50) {
			pageInfo = resData.pageInfo;
		}
		return true;
	}

	/**
	 * Curl mode hands every touch to the gesture processor; other modes consume it here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean rtv = true;
		if (mState == 1)
			rtv = mInputProcessorCurl.onTouchEvent(event);
		return rtv;
	}

	/**
	 * Night images for mode 1 and day images for mode 0, only for epub and txt in curl mode.
	 */
	private void setImageButtonBmp() {
		if ((mBookType == 101 || mBookType == 102)
				&& mState == 1) {
			//夜间模式
			if (mReadMode == 0) {
				bookmarksButton.setImageResource(R.drawable.go_bookmarks_button_new);
				mReadSettingsBtn.setImageResource(R.drawable.btn_read_settings_new);
				categoryButton.setImageResource(R.drawable.go_category_button_new);
			} else if (mReadMode == 1) {
				bookmarksButton.setImageResource(R.drawable.go_bookmarks_button_new_night);
				mReadSettingsBtn.setImageResource(R.drawable.btn_read_settings_new_night);
				categoryButton.setImageResource(R.drawable.go_category_button_new_night);
			}
		}
	}

	/**
	 * Flips toolBarView and slides both bars in or out.
	 */
	private void viewToolBar() {
		int visibility;
		if (toolBarView) {
			toolBarView = false;
			visibility = View.INVISIBLE;
		} else {
			toolBarView = true;
			visibility = View.VISIBLE;
		}
		viewTopToolBar(visibility);
		viewBottomToolBar(visibility);
	}

	/**
	 * Slides a bar by its own height over 400 ms: showFrom -1 comes from above and 1 from below.
	 * It becomes visible when the animation starts and invisible when it ends. A bar already in
	 * the wanted state is left alone, so repeated calls do not restart the animation.
	 */
	private void showView(final View view, boolean isShow, int showFrom) {
		int fromYValue = showFrom;
		if (isShow) {
			if (view.getVisibility() != View.VISIBLE) {
				Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, fromYValue,
						Animation.RELATIVE_TO_SELF, 0f);
				anim.setDuration(400);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						view.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

					}
				});
				view.startAnimation(anim);
			}
		} else {
			if (view.getVisibility() == View.VISIBLE) {
				Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, fromYValue);
				anim.setDuration(400);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						view.setVisibility(View.INVISIBLE);
					}
				});
				view.startAnimation(anim);
			}
		}

	}

	private void viewTopToolBar(int visibility) {
		boolean isShow = visibility == View.VISIBLE ? true : false;
		int showFrom = -1;
		showView(toolBarTop, isShow, showFrom);
	}

	private void viewBottomToolBar(int visibility) {
		boolean isShow = visibility == View.VISIBLE ? true : false;
		int showFrom = 1;
		showView(toolBarBottom, isShow, showFrom);
	}

	/**
	 * type 0 changes both bars, 1 the top bar and 2 the bottom bar; any value other than
	 * View.VISIBLE hides.
	 */
	private void viewToolBars(int visible, int type) {
		int visibility;
		if (visible == View.VISIBLE) {
			toolBarView = true;
			visibility = View.VISIBLE;
		} else {
			toolBarView = false;
			visibility = View.INVISIBLE;
		}
		// type: 0 两个工具栏, 1 顶部工具栏, 2 底部工具栏
		if (type == 0) {
			viewTopToolBar(visibility);
			viewBottomToolBar(visibility);
		} else if (type == 1) {
			viewTopToolBar(visibility);
		} else if (type == 2) {
			viewBottomToolBar(visibility);
		}
	}

	/**
	 * The popup reports slider moves through onLightnessValueChange.
	 */
	private void showLightnessPopupWindow() {
		LightnessPopupWindow popup = new LightnessPopupWindow(this,
				R.layout.read_lightness_setting);
		popup.setReaderViewActionListener(this);
		popup.setBackgroundDrawable(new ColorDrawable(0));
		popup.setOutsideTouchable(true);
		popup.setLightness(mAlpha);
		popup.setNightMode(mReadMode == 1);
		popup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	/**
	 * The progress popup starts at the current page of whichever view is active.
	 */
	private void showReadProgressPopupWindow() {
		ReadProgressPopupWindow popup = new ReadProgressPopupWindow(this,
				R.layout.read_progress);
		popup.setReaderViewActionListener(this);
		popup.setBackgroundDrawable(new ColorDrawable(0));
		popup.setOutsideTouchable(true);
		popup.setTotalPage(mTotalPage);
		int currentPageNum;
		if (mState == 1)
			currentPageNum = mBitmapProvider.getCurrentPageNo();
		else
			currentPageNum = mReaderViewEx.getCurrentPageNo();
		popup.setCurrentPage(currentPageNum);
		popup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Shows the page mode and screen timeout settings used for non-epub books.
	 */
	private void showReadPdfSettingPopupWindow() {
		ReadPdgSettingPopupWindow popup = new ReadPdgSettingPopupWindow(this,
				R.layout.read_pdg_setting);
		popup.setBackgroundDrawable(new ColorDrawable(0));
		popup.setOutsideTouchable(true);
		popup.setPageTurningMode(mState);
		popup.setScreenCloseMode(mScreenCloseMode);
		popup.setReaderViewActionListener(this);
		popup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Zoom requests are ignored while a font zoom is still being laid out.
	 */
	private void bookFontZoomOut() {
		boolean zoomState = mBitmapProvider.getZoomFontState();
		if (!zoomState) {
			mCurlView.zoomEpubOutput(-1);
		}
	}

	private void bookFontZoomIn() {
		boolean zoomState = mBitmapProvider.getZoomFontState();
		if (!zoomState) {
			mCurlView.zoomEpubOutput(1);
		}
	}

	@Override
	public void onDeleteAllBookmarks() {
		deleteAllBookmark();
	}

	/**
	 * Only refreshes the bookmark icon for that page.
	 */
	@Override
	public void onDeleteBookmark(int pageType, int pageNo) {
		setBookmarkBtnImage(hasBookmark(pageType, pageNo));
	}

	/**
	 * Jumps to a chosen bookmark. Epub and txt bookmarks carry a word record, which goes to the
	 * views with the page number when present.
	 */
	@Override
	public void onBookmarkSel(int pageType, int pageNo, String record) {
		BookPagesInfo bpi = null;
		StatWrapper.onUseBookMark(this);
		if ((mBookType == 101 || mBookType == 102)
				&& (record != null && !record.equals(""))) {
			bpi = new BookPagesInfo();
			bpi.setRecord(record);
		}
		if (mState == 0 || mState == 2) {
			mReaderViewEx.setDisplayedViewIndex(pageType, pageNo, bpi);
		} else if (mState == 1) {
			mCurlView.gotoPage(pageType, pageNo, true, bpi, "bookmarkSel");// 设置跳转书签
		}
		// 从目录跳转书签后隐藏目录
		if (readCatalogPopupWindow != null && readCatalogPopupWindow.isShowing()) {
			readCatalogPopupWindow.dismiss();
		}
	}

	@Override
	public void onAddBookmark(String title) {
		addBookmark(title, null);
	}

	/**
	 * Bookmark popup for epub and txt books; it needs ssId.
	 */
	private void ShowBookmarks(View v) {
		if (ssId != null) {
			LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupView = mLayoutInflater.inflate(R.layout.popup_bookmarks_window, null);
			bookmarkAdapter = new BookmarkAdapterEx(this, R.layout.bookmark_listitem,
					Integer.valueOf(ssId), bookmarkMgr);
			bookmarkAdapter.setReadMode(mReadMode);
			BookmarkPopupWindow bw = new BookmarkPopupWindow(this, v, popupView);
			bw.setReaderViewActionListener(this);
			bw.changeBackground(mReadMode);
			bw.setReadMode(mReadMode);
			bw.setBookmarkAdapter(bookmarkAdapter);
			bw.initViews();
			bw.show();
		}

	}

	/**
	 * Bookmark page of the combined catalog popup for non-epub books, always drawn in day colours;
	 * a missing ssId uses 0.
	 */
	private View getPdfBookmarksView() {
		int ssid = ssId == null ? 0 : Integer.valueOf(ssId);
		bookmarkAdapter = new BookmarkAdapterEx(this,
				R.layout.pdg_bookmark_list_item, ssid, bookmarkMgr);
		bookmarkAdapter.setReadMode(0);
		bookmarkAdapter.setNormalModeTextColor(getResources().getColor(
				R.color.read_pdg_catalog_text_normal));
		PdgBookmarkManager pdfBookmarkPopupWindow = new PdgBookmarkManager(this,
				R.layout.pdg_bookmark_list_popup, bookmarkAdapter);
		pdfBookmarkPopupWindow.setReaderViewActionListener(this);
		return pdfBookmarkPopupWindow.getRootView();
	}

    // mState 0 and 2 show pages in mReaderViewEx, mState 1 in mCurlView.
    private void getDefaultBookmark() {
        // Picks the start page in this order: the page extras, page 1 when ssId is null, then the
        // saved bookmark. Non-epub books read the bookmark from the database on each call, which
        // lets cloud notify type 1 run it again.
        Map<String, Object> map = mapDefaultBookmark;
        BookPagesInfo bpi=null;
        int pageType = 6;
        int position = startPage;
        if(mExtraPageType>0&&mExtraPageNo>0){
            if (mState == 0 || mState == 2) {
                mReaderViewEx.setDisplayedViewIndex(mExtraPageType, mExtraPageNo);
            } else if (mState == 1) {
                mCurlView.gotoPage(mExtraPageType, mExtraPageNo, true, bpi, "defaultBookmark0");
            }
        	return;
        }
        
        if (ssId == null) {
            Log.d("goto-Page", "default-bookmark: ssid or book mark is null");
            if (mState == 0 || mState == 2) {
                mReaderViewEx.setDisplayedViewIndex(6, 1);
            } else if (mState == 1) {
                mCurlView.gotoPage(6, 1, true, bpi, "defaultBookmark1");
            }
            return;
        }
        
        if (mBookType != 101 && mBookType != 102) {
            map = bookmarkMgr.getDefaultBookmark(Integer.valueOf(ssId));
        }
        if (map.size() > 0) {
            position = (Integer) map.get("pageNo");
            pageType = (Integer) map.get("pageType");
            // Saved type-6 pages outside startPage to mTotalPage return to startPage: with pages 5
            // to 300, a saved 400 opens page 5.
            if (mBookType != 101 && mBookType != 102 && pageType == 6) {
                if (position < startPage || position > mTotalPage) {
                    position = startPage;
                }
            }
            openBookPI.pageType = pageType;
            openBookPI.pageNo = position;
        }
        if (mState == 0 || mState == 2) {
            // In modes 0 and 2 epub pages past the current count are cut to it. In both modes an
            // epub bookmark without a word record opens page 1 instead of its stored number.
            if ((mBookType == 101 || mBookType == 102) && mTotalPage > 0 && position > mTotalPage) {
                position = mTotalPage;
            }
            if (pageType <= 0 || pageType > 9) {
                pageType = 6;
            }
            bpi = null;

            if (mBookType == 101 || mBookType == 102) {
                String readRecord = (String) map.get("readRecord");
                if (readRecord != null && !readRecord.equals("")) {
                    bpi = new BookPagesInfo();
                    bpi.setRecord(readRecord);
                } else {
                    position = 1;
                }
            }
            mReaderViewEx.setDisplayedViewIndex(pageType, position, bpi);
        } else if (mState == 1) {
            bpi = null;

            if (mBookType == 101 || mBookType == 102) {
                String readRecord = (String) map.get("readRecord");
                if (readRecord != null && !readRecord.equals("")) {
                    bpi = new BookPagesInfo();
                    bpi.setRecord(readRecord);
                } else {
                    position = 1;
                }
            }
            mCurlView.gotoPage(pageType, position, true, bpi, "defaultBookmark2");
        }
    }

    /**
     * Adds a bookmark for the current page. Without a title, the first 30 characters of the page
     * text become the title and the first-word record is stored. insertNewBookmark returns -2 for
     * a duplicate (toast, still true) and -1 for a failure.
     */
    private boolean addBookmark(String title, String remark) {
        PageInfo pi = null;
        PageWordInfo pwi = null;
        if (mState == 0 || mState == 2) {
            pi = mReaderViewEx.getCurPageInfo();
            pwi = mReaderViewEx.getCurPageWordInfo();
        } else if (mState == 1 && mBitmapProvider != null) {
            pi = mBitmapProvider.getCurPageInfo();
            pwi = mBitmapProvider.getCurrentPageInfo(false);
        }
        String sRecord = "";
        if (title == null || "".equals(title)) {
            String sTitle = "";
            if (pwi != null) {
                sTitle = pwi.subString(30);
                sRecord = pwi.getFirstWordRecord();
            }
            if (!sTitle.equals("") && (title == null || title.equals(""))) {
                title = sTitle;
            }
        }
        int ssid = (ssId == null) ? 0 : Integer.valueOf(ssId);
        long br = bookmarkMgr.insertNewBookmark(ssid, title, pi.pageType, pi.pageNo, sRecord, remark);
        if (br == -2) {
            Toast.makeText(this, R.string.bookmark_exist, Toast.LENGTH_SHORT).show();
            return true;
        } else if (br == -1) {
            return false;
        }
        if (bookmarkAdapter != null)
            bookmarkAdapter.refresh();
        return true;
    }

    /**
     * Adds a bookmark for a given page; any non-negative id counts as success.
     */
    private boolean addBookmark(String title, int pageType, int pageNum) {
        int ssid = (ssId == null) ? 0 : Integer.valueOf(ssId);
        long ret = bookmarkMgr.insertBookmark(ssid, title, pageType, pageNum, null, 0, null,null);
        boolean b = (ret >= 0);
        if (bookmarkAdapter != null)
            bookmarkAdapter.refresh();
        return b;
    }

    /**
     * Deletes the bookmark on one page and refreshes the list.
     */
    private boolean deleteBookmark(int pageType, int pageNum) {
        int i = (ssId == null) ? 0 : Integer.valueOf(ssId);
        boolean ret = bookmarkMgr.deleteBookMarkInPage(i, pageType, pageNum);
        if (bookmarkAdapter != null)
            bookmarkAdapter.refresh();
        return ret;
    }

    /**
     * Asks for confirmation before deleting every bookmark of the book.
     */
    private void deleteAllBookmark() {
        new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(R.string.bookmark_alert_clear)
                .setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                        if (ssId != null) {
                            bookmarkMgr.deleteAllUserBookmark(Integer.valueOf(ssId));
                            bookmarkAdapter.refresh();
                        }
                    }
                }).setNegativeButton(R.string.no, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                    }
                }).show();
    }

    /**
     * Jumps to a catalog entry. For epub and txt the value is a catalog index:
     * bmManager.gotoCatalog lays that chapter out and returns 0 on success, and the page comes
     * from getCurrentPageNum. Pages outside 1 to mTotalPage are logged and not shown.
     */
    @Override
    public void onCategoryChange(int pageType, int pageNo) {
        int iPage = pageNo;
        if (mBookType == 101 || mBookType == 102) {
            int state = bmManager.gotoCatalog(pageNo);
            if (state == 0) {
                iPage = bmManager.getCurrentPageNum();
            } else {
                Log.e("jump2Catelog", "get Catalog Page Error. state is " + state);
            }

        }
        if (iPage > 0 && iPage <= mTotalPage) {
            if (mState == 1) {
                BookPagesInfo bpi = null;
                mCurlView.gotoPage(pageType, iPage, false, bpi, "categoryChange");
            } else if (mState == 0 || mState == 2) {
                mReaderViewEx.setDisplayedViewIndex(pageType, iPage);
            }

        } else {
            Log.e("jump2Catelog", "catalog Page " + iPage + " is overflow (1~" + mTotalPage + ")");
        }

        if (readCatalogPopupWindow != null && readCatalogPopupWindow.isShowing()) {
            readCatalogPopupWindow.dismiss();
        }

    }

    /**
     * Rebuilds the catalog lists. Non-epub books parse catFile and return the catalog manager's
     * view for the combined popup; epub and txt books show their own popup and return null. A
     * parse failure returns null.
     */
    private View ShowCatalog(View v) {
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = mLayoutInflater.inflate(R.layout.popup_cacatalog_window, null);
        if (muluAdapter != null) {
            muluAdapter.clear();
        }

        if (mPdfTopOutlines != null) {
            mPdfTopOutlines.clear();
        }

        if (mPdfOutlines != null) {
            mPdfOutlines.clear();
        }
        
        try {
            if (mBookType != 101 && mBookType != 102) {
                GetCatalog();
            } else {
                GetCatalogEpub();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        }

        muluAdapter = new MuluAdapter(this, R.layout.catalog_listitem, mPdfTopOutlines, mPdfOutlines);
        muluAdapter.setReadMode(mReadMode);
        int curPageType, curPageNo;
        if (mState == 1) {
            curPageType = mBitmapProvider.getCurPageInfo().pageType;
            curPageNo = mBitmapProvider.getCurPageInfo().pageNo;
        } else {
            PageInfo pi = mReaderViewEx.getCurPageInfo();
            curPageType = pi.pageType;
            curPageNo = pi.pageNo;
        }

        View rootView = null;
        if (mBookType != 101 && mBookType != 102) {
            if (catalogManager == null) {
                catalogManager = new ReadCatalogManager(this, R.layout.read_catalog_list);
            }
            catalogManager.setPdfOutlines(mPdfOutlines);
            catalogManager.setPdfTopOutlines(mPdfTopOutlines);
            catalogManager.setReaderViewActionListener(this);

            catalogManager.setCurrentPage(curPageType, curPageNo);
            rootView = catalogManager.getRootView();
        } else {
            // Epub catalog entries are marked by chapter index, so the page number is turned into
            // its chapter's index.
            bookCatelog catelog = bmManager.getChapterInfoByPageNumber(curPageNo);
            if (catelog != null) {
                curPageNo = catelog.index;
            }
            CategoryPopupWindow cw = new CategoryPopupWindow(ReaderEx4Phone.this, v, popupView);
            muluAdapter.setCurPage(curPageType, curPageNo);
            cw.setReaderViewActionListener(this);
            cw.changeBackground(mReadMode);
            cw.setReadMode(mReadMode);
            cw.setMuluAdapter(muluAdapter);
            cw.initViews();
            cw.show();
        }

        return rootView;
    }

    /**
     * Reads catalog entries from catFile. A tree element makes a top-level entry, node elements
     * after it become its children, and a node before any tree is top-level. Attributes are read
     * by position: 1 title, 2 page number, 4 page type. Entry ids come from the running event
     * count, so each element gets its own id.
     */
    private void GetCatalog() throws XmlPullParserException, FileNotFoundException {
        // 解析xml
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xrp = factory.newPullParser();
        int pageType, pageNo;
        int count = 0;
        int parentId = 0;
        Boolean isMulLevel = false;
        int childNo = 0;
        if (catFile != null) {
            InputStream in = new FileInputStream(catFile);
            xrp.setInput(in, "UTF-8");
            try {
                while (xrp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (xrp.getEventType() == XmlPullParser.START_TAG) {
                        String name = xrp.getName();
                        if (name.equals("tree")) {
                            String title = xrp.getAttributeValue(1);
                            pageNo = Integer.valueOf(xrp.getAttributeValue(2));
                            pageType = Integer.valueOf(xrp.getAttributeValue(4));
                            MuluElement parentCatalogElement = new MuluElement(String.valueOf(count), title, false,
                                    false, "00", 0, pageNo, pageType, false);

                            mPdfTopOutlines.add(parentCatalogElement);
                            mPdfOutlines.add(parentCatalogElement);
                            parentId = count;
                            isMulLevel = true;
                        } else if (name.equals("node")) {
                            String title = xrp.getAttributeValue(1);
                            pageNo = Integer.valueOf(xrp.getAttributeValue(2));
                            pageType = Integer.valueOf(xrp.getAttributeValue(4));
                            if (isMulLevel) {
                                MuluElement CatalogElement = new MuluElement(String.valueOf(count), title, true, false,
                                        String.valueOf(parentId), 1, pageNo, pageType, false);
                                mPdfOutlines.add(CatalogElement);
                            } else {
                                MuluElement CatalogElement = new MuluElement(String.valueOf(count), title, false,
                                        false, "00", 0, pageNo, pageType, false);
                                mPdfTopOutlines.add(CatalogElement);
                                mPdfOutlines.add(CatalogElement);
                            }
                            childNo++;
                        }
                    } else if (xrp.getEventType() == XmlPullParser.END_TAG) {
                        // Closing a tree marks the last top-level entry as having children when
                        // any node followed it.
                        if (xrp.getName().equals("tree")) {
                            if (childNo > 0) {
                                mPdfTopOutlines.get(mPdfTopOutlines.size() - 1).setMhasChild(true);
                                childNo = 0;
                            }
                        }

                    }
                    xrp.next();
                    count++;
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Adds one entry per page type present, at position i among the top entries, except
            // the att_page entry, which goes to the end. With items for types 1 and 6, the type-1
            // entry lands at index 0.
            String[] pageTypeItems = getPageType();
            int i = 0;
            if (pageTypeItems != null) {
                for (String item : pageTypeItems) {
                    MuluElement mulu = new MuluElement("-1", item, false, false, "00", 0, 1, validPageType.get(i), false);

                    // text pages are skipped once the catalog file has produced entries
                    if (count <= 0 || !pageTypeItems[i].equalsIgnoreCase(getString(R.string.txt_page))) {
                        if (pageTypeItems[i].equalsIgnoreCase(getString(R.string.att_page))) {
                            mPdfTopOutlines.add(mPdfTopOutlines.size(), mulu);
                            mPdfOutlines.add(mPdfOutlines.size(), mulu);
                        } else {
                            mPdfTopOutlines.add(i, mulu);
                            mPdfOutlines.add(i, mulu);
                        }
                    }
                    i++;
                }
            }
        }
    }

    /**
     * Builds the epub catalog from bmManager. Level-1 chapters are top entries and deeper chapters
     * become children of the last level-1 entry; an entry has children when the next one is
     * deeper. cate.id is the target and type 6 is used for all.
     */
    private void GetCatalogEpub() {
        bookCatelog[] catelogList = bmManager.getCatalog();
        if (catelogList == null || catelogList.length == 0) {
            return;
        }
        bookCatelog cate;
        int iLen = catelogList.length;
        int i;
        int parentId = 0;
        int[] lv = new int[10];

        for (i = 0; i < iLen; i++) {
            cate = catelogList[i];
            if (cate.level == 1) {
                MuluElement parentCatalog = new MuluElement(String.valueOf(i), cate.title, false, false, "00", 0,
                        cate.id, 6, false);
                parentCatalog.setCatelogIndex(cate.index);
                if (i < iLen - 1) {
                    int nextLevel = catelogList[i + 1].level;
                    if (cate.level < nextLevel) {
                        parentCatalog.setMhasChild(true);
                    }
                }
                mPdfTopOutlines.add(parentCatalog);
                mPdfOutlines.add(parentCatalog);
                parentId = i;
                lv[cate.level - 1] = i;

            } else {
                MuluElement childCatalog = new MuluElement(String.valueOf(i), cate.title, true, false,
                        String.valueOf(parentId), 1, cate.id, 6, false);
                childCatalog.setCatelogIndex(cate.index);
                if (i < iLen - 1) {
                    int nextLevel = catelogList[i + 1].level;
                    if (cate.level < nextLevel) {
                        lv[cate.level - 1] = i;
                    }
                }
                mPdfOutlines.add(childCatalog);
            }
        }
    }

    /**
     * Lists page-type names for the catalog. Local books take types 1 to 6 with a positive count,
     * in order; online books take resData.pageType. validPageType maps list position to type, so
     * counts {1:2, 6:300} give the names for 1 and 6 and the map {0:1, 1:6}. Returns null when
     * nothing qualifies.
     */
    private String[] getPageType() {
        String[] pageTypeArray = this.getResources().getStringArray(R.array.page_type);
        String[] ss = null;
        int i, size, count;
        if (mReadType == 0) {
            count = 0;
            for (i = 1; i <= 6; i++) {
                size = pageInfo.get(i).intValue();
                if (size > 0) {
                    count++;
                }
            }
            if (count > 0) {
                ss = new String[count];
                count = 0;
                for (i = 1; i <= 6; i++) {
                    size = pageInfo.get(i).intValue();
                    if (size > 0) {
                        ss[count] = pageTypeArray[i];
                        validPageType.put(count, i);
                        count++;
                    }
                }

                return ss;
            }
        } else if (mReadType == 1) {
            size = resData.pageType.size();
            if (size > 0) {
                ss = new String[size];
                for (i = 0; i < size; i++) {
                    int pageType = resData.pageType.get(i);
                    validPageType.put(i, pageType);
                    ss[i] = pageTypeArray[pageType];
                }

                return ss;
            }
        }
        return ss;
    }

    /**
     * Epub and txt go to setSeekBarEp. For other books, type 6 shows "current/total" in the page
     * tip and hides it when the total is 0 or less; types 1 to 5, 8 and 9 show the type name and
     * page, and type 7 or others clear the tip. Pages below 1 change nothing.
     */
    private void setSeekBar(int pageType, int curPage, int totalPage) {
        if ((mBookType == 101 || mBookType == 102)
                && (mState == 1 || mState == 0 || mState == 2)) {
            setSeekBarEp(pageType, curPage, totalPage);
            return;
        }
        String tipText = "";
        String tip;

        if (curPage > 0) {
            switch (pageType) {
            case 1:
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.cov_page) + ":" + tip;
                break;
            case 2:
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.bok_page) + ":" + tip;
                break;
            case 3:
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.leg_page) + ":" + tip;
                break;
            case 4:
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.fow_page) + ":" + tip;
                break;
            case 5:
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.cat_page) + ":" + tip;
                break;
            case 6:
                if (totalPage <= 0) {
                    readPageTip.setVisibility(View.GONE);
                } else {
                    if (readPageTip.getVisibility() == View.GONE && (mBookType != 101 && mBookType != 102)) {
                        readPageTip.setVisibility(View.VISIBLE);
                    }
                    readPageTip.setText(new StringBuilder(String.valueOf(curPage)).append("/").append(totalPage)
                            .toString());
                }
                return;
            case 8:
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.att_page) + ":" + tip;
                break;
            case 9:
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.bac_page) + ":" + tip;
                break;
            }
            readPageTip.setText(tipText);
        }
    }

    /**
     * The bar range starts at startPage: pages 5 to 300 give max 295, page 5 is progress 0 and
     * page 300 is 295.
     */
    private void setSeekBarMax(int max) {
        if (seekBarEp != null) {
            seekBarEp.setMax(max - startPage);
        }
        if (seekBarEpNight != null) {
            seekBarEpNight.setMax(max - startPage);
        }

    }

    private void setSeekBarProgress(int curPage) {
        if (seekBarEp != null) {
            seekBarEp.setProgress(curPage - startPage);
        }
        if (seekBarEpNight != null) {
            seekBarEpNight.setProgress(curPage - startPage);
        }
    }

    /**
     * Epub version: page types other than 6 reset the bar to 0. For type 6 the max is set while
     * the page tip is GONE, and for epub and txt books it stays GONE, so the max follows each new
     * total.
     */
    private void setSeekBarEp(int pageType, int curPage, int totalPage) {
        if (seekBarEp == null) {
            return;
        }

        String tipText = "";
        String tip;

        if (curPage > 0) {
            switch (pageType) {
            case 1:
                seekBarEp.setProgress(0);
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.cov_page) + ":" + tip;
                break;
            case 2:
                seekBarEp.setProgress(0);
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.bok_page) + ":" + tip;
                break;
            case 3:
                seekBarEp.setProgress(0);
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.leg_page) + ":" + tip;
                break;
            case 4:
                seekBarEp.setProgress(0);
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.fow_page) + ":" + tip;
                break;
            case 5:
                seekBarEp.setProgress(0);
                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.cat_page) + ":" + tip;
                break;
            case 6:
                if (totalPage <= 0) {
                    readPageTip.setVisibility(View.GONE);
                    seekBarEp.setVisibility(View.GONE);
                    seekBarEpNight.setVisibility(View.GONE);
                } else {
                    if (readPageTip.getVisibility() == View.GONE) {
                        if (mBookType != 101 && mBookType != 102) {
                            readPageTip.setVisibility(View.VISIBLE);
                        }
                        if (mReadMode == 0) {
                            if (seekBarEp.getVisibility() == View.GONE) {
                                seekBarEp.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (seekBarEpNight.getVisibility() == View.GONE) {
                                seekBarEpNight.setVisibility(View.VISIBLE);
                            }
                        }
                        setSeekBarMax(totalPage);
                    }
                }
                setSeekBarProgress(curPage);
                return;
            case 8:
                seekBarEp.setProgress(0);

                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.att_page) + ":" + tip;
                break;
            case 9:
                seekBarEp.setProgress(0);

                tip = getString(R.string.page_no_tip);
                tip = tip.replace("{1}", "" + curPage);
                tipText = getString(R.string.bac_page) + ":" + tip;
                break;
            default:
                seekBarEp.setProgress(0);
                break;
            }
            readPageTip.setText(tipText);
        }
    }

    /**
     * 0, which is View.VISIBLE, shows the spinner; anything else removes it.
     */
    private void viewLoadingBar(int status) {
        if (status == 0) {
            loadingImg.setVisibility(View.VISIBLE);
        } else {
            loadingImg.setVisibility(View.GONE);
        }
    }

	/**
	 * Sets the triangle popup to the chapter title of the page and its page label.
	 */
	private void setReadPageTips(int pageNum) {
		if (mBookType == 101 || mBookType == 102) {
			String s = getString(R.string.page_index, pageNum);
			bookCatelog cate = bmManager.getChapterInfoByPageNumber(pageNum, 1);
			if (cate != null) {
				String sTitle = cate.title;
				trianglePopWindow.setBookName(sTitle);
			}
			trianglePopWindow.setBookNo(s);
		}

	}
	
	/**
	 * Returns false, so the seek bar still handles the event itself.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		event.getAction();
		return false;

	}



	/**
	 * Places the triangle popup above the thumb, x running across the bar between the margins:
	 * width 1080, margin 40, max 295 and progress 100 give (1080 - 80) * 100 / 295 + 40 = 378.
	 * Removing before adding keeps one copy, on top.
	 */
	private void setTouchPageTips(int progress) {
		
		
		trianglePopWindow.setReadMode(mReadMode);
		int x;
		if (mState != 1) {
			x = epubMarginParam.right;
		} else {
			x = mBitmapProvider.getBmpMarginRight() + epubMarginParam.right;
		}
		pointX = (screenWidth  - x*2)*progress / seekBarEp.getMax() + x;
		pointY =  screenHeight - ((epubMarginParam.bottom - 36) / 2 + 36);
		trianglePopWindow.setPoint(pointX, pointY);
		readExLayout.removeView(trianglePopWindow);
		readExLayout.addView(trianglePopWindow);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Dragging only updates labels; the jump happens in onStopTrackingTouch.
		int pos = progress + startPage;
		if (mBookType == 101 || mBookType == 102) {
			if (fromUser) {
				setReadPageTips(pos);
				setTouchPageTips(progress);
			}
		} else {

			if (fromUser) {
				readPageTip.setText(new StringBuilder(String.valueOf(pos))
						.append("/").append(mTotalPage).toString());
			}
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

		// The popup appears only for epub books (101) whose bar has more than one step.
		if (mBookType == 101) {
			if (seekBar.getMax() > 1) {
				setReadPageTips(seekBarEp.getProgress() + startPage);
				setTouchPageTips(seekBarEp.getProgress());
			}
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Jumps to startPage plus the progress. In curl mode the third gotoPage argument follows
		// the provider's getOpenStates().
		int x = seekBar.getProgress();
		if (mState == 0 || mState == 2) {
			mReaderViewEx.setDisplayedViewIndex(6,
					startPage + x);
		} else if (mState == 1) {
			if (mBitmapProvider.getOpenStates()) {
				mCurlView.gotoPage(6, startPage
						+ x, true, null,"stopTrackingTouch0");
			} else {
				mCurlView.gotoPage(6, startPage
						+ x, false, null,"stopTrackingTouch1");
			}
		}

		if (mBookType == 101 || mBookType == 102) {
			readExLayout.removeView(trianglePopWindow);
		}
	}
	
	/**
	 * Loops until the provider reports ready; both callers are download worker threads.
	 */
	private HttpAsyncClient checksClient() {
        while (!httpClientProvider.isReady()) {
        }
        return httpClientProvider;
	}

	/**
	 * In curl mode a previous-page turn is faked as a tap on the left quarter at two thirds
	 * height: on a 1080 by 1920 screen it lands at (269, 1281). Nothing happens during a zoom
	 * gesture.
	 */
	private void goPrevPage() {

			if (mState == 0 || mState == 2) {
					mNotePopViewContainer.showNoteMenuPopup(0, 0, false);
					mReaderViewEx.moveToPrevious();
					mReaderViewEx.requestLayout();
			} else if (mState == 1) {
				if (!mInputProcessorCurl.getZoomGesture()) {
					if (mBookType != 101 && mBookType!=102) {
						mNotePopViewContainer.showNoteMenuPopup(0, 0, false);
					} 

					mCurlView.setTouchBegin(1, screenHeight);
					mCurlView.onSingleTapConfirmed(null, screenWidth / 4 - 1,
							screenHeight / 3 * 2 + 1);
					mCurlView
							.setTouchEnd(screenWidth / 4 - 1, screenHeight / 3
									* 2 + 1);
					mCurlView.actionUp(null);
				}
			}
	}

	/**
	 * Next page taps the right side: x = 1080 / 4 * 3 - 2 = 808 on the same screen.
	 */
	private void goNextPage() {

			if (mState == 0 || mState == 2) {
					mNotePopViewContainer.showNoteMenuPopup(0, 0, false);
					mReaderViewEx.moveToNext();
					mReaderViewEx.requestLayout();
			} else if (mState == 1) {
				if (!mInputProcessorCurl.getZoomGesture()) {
					if (mBookType != 101 && mBookType!=102) {
						mNotePopViewContainer.showNoteMenuPopup(0, 0, false);
					}

					mCurlView.setTouchBegin(screenWidth, screenHeight);
					mCurlView
							.onSingleTapConfirmed(null, screenWidth / 4 * 3
									- 2, screenHeight / 3 * 2 + 1);
					mCurlView.setTouchEnd(screenWidth / 4 * 3 - 2,
							screenHeight / 3 * 2 + 1);
					mCurlView.actionUp(null);
				}
			}
	}

	/**
	 * Back first leaves an active note tool, then pdf note edit mode, then curl note mode. Only
	 * when none is active does it free MuPDF, clear the pdf cache and leave.
	 */
	@Override
	public void onBackPressed() {
		// These steps run on every back press, even when the press only leaves a note mode below.
		File file1 = new File(ConstantModule.homeFolder, "pdzx_temp.epub");
		if (file1.exists()) {
			file1.delete();
		}
		if (mReadType == 1) {
			stopDownload();
		}

		if (mNoteView.mNoteStyle != 0) {
			noteCompleted();
		} else if (mPdfNoteView != null && mPdfNoteView.getMode() == 1) {
			mPdfNoteView.setMode(0);
			setInputProcessorNoteMode(false);
		} else if (mState == 1 && mInputProcessorCurl.getNoteMode() != 0) {
			cancelNoteMode();
		} else {
			// The cache is cleared before finishing, so the pdf object is released before its
			// files are deleted. mupdfCore is nulled so a later press does not destroy it twice.
			if (mupdfCore != null) {
				mupdfCore.onDestroy();
			}
			mupdfCore = null;
			deletePdfCache();
			super.onBackPressed();
		}
	}

	/**
	 * Deletes every file in pdf_cache, including pdz books decoded to pdf, for types 51, 2 and
	 * 100; subfolders are not entered.
	 */
	private void deletePdfCache() {
		if ((mBookType == 51 ||mBookType == 2 ||mBookType == 100)
				&& pdfCacheFile != null) {
			if (bmManager != null) {
				bmManager.destroyPdfObj();
			}
			File pdfCache = new File(pdfCacheFile);
			File[] lists = pdfCache.listFiles();
			// listFiles() returns null when the cache directory does not exist
			if (lists != null) {
				for (File file : lists) {
					file.delete();
				}
			}
			return;
		}
	}

	/**
	 * Closes the note tool: hides it, frees the overlay, sets style 0 (no tool active, which
	 * onBackPressed checks) and saves with retry count 0.
	 */
	private void noteCompleted() {
		showNoteView(false);
		mNoteView.destoryOverlayBitmap();
		mNoteView.mNoteStyle = 0;
		mNoteView.clearExactModel();
		mNotePopViewContainer.setSelectedNote(null);
		mNoteXmlParser.asychronousSave(0);
	}

	/**
	 * Cancels bmManager's work every 5 ms until it reports idle, blocking the caller meanwhile.
	 */
	private void stopDownload() {
		while (true) {
			if (!bmManager.isWorking()) {
				break;
			}
			bmManager.cancel();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Showing hides the tool bars and opens the note panel. Hiding slides the panel down over 400
	 * ms, collapses it at the end and brings the tool bars back.
	 */
	private void showNoteView(boolean isShow) {
		if (isShow) {
			mNoteView.setVisibility(View.VISIBLE);
			viewToolBars(View.INVISIBLE, 0);
			bottomNotePanel.setVisibility(View.VISIBLE);
			bottomNotePanel.setOpen(true, true);
			bottomNotePanel.setOnPanelListener(null);
		} else {
			mNoteView.setVisibility(View.GONE);
			Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f);
			anim.setDuration(400);
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					bottomNotePanel.setVisibility(View.INVISIBLE);
					bottomNotePanel.setOpen(false, false);
				}
			});
			bottomNotePanel.startAnimation(anim);
			viewToolBars(View.VISIBLE, 0);
		}
	}

	/**
	 * Note page of the combined popup. The manager is built once; each call refreshes its
	 * settings, asks for the share user list with operation 4 and shows the share button only for
	 * a registered user.
	 */
	private View getReadNoteListView() {
		if (readNoteListManager == null) {
			readNoteListManager = new ReadNoteListManager(this,
					R.layout.pdg_book_note_list_popup, noteHandler,
					mNoteXmlParser);
			readNoteListManager.setPdfNoteXmlParser(mPdfNoteXmlParser);
			readNoteListManager.setNoteShared(share_note == 1);
			readNoteListManager.setBookType(mBookType);
			readNoteListManager.setPdfNoteView(mPdfNoteView);
			oldNoteList = new ArrayList<Map<String, Object>>();
			mNoteXmlParser.getNoteList(oldNoteList, null);
		}
		readNoteListManager.setReaderViewActionListener(this);
		readNoteListManager.setViewNote(mViewNote);
		StatWrapper.onAnnoList(this);
		cloudUserData(4);
		String userName = UsersUtil.getCurUserName();
		readNoteListManager.setUserName(userName);
		if (userName != null && userName.length() > 0
				&& !userName.equalsIgnoreCase("unRegister")) {
			readNoteListManager.showShareMyNoteButton(View.VISIBLE);
		} else {
			readNoteListManager.showShareMyNoteButton(View.GONE);
		}
		return readNoteListManager.getRootView();
	}

	/**
	 * Updates the seek bar with bmManager's count before jumping.
	 */
	private void gotoPage(int pageType, int pageNum) {
		int totalPage = bmManager.getCount();
		setSeekBar(pageType, pageNum, totalPage);
		if (mState == 0 || mState == 2) {
			mReaderViewEx.setDisplayedViewIndex(pageType, pageNum);
		} else if (mState == 1) {
			mCurlView.gotoPage(pageType, pageNum, false, null,"gotoPages");
		}
	}

	/**
	 * A tap outside a selection handle (0) leaves epub note mode.
	 */
	private void onSingleTapConfirmedCurl(MotionEvent e) {
		int verifyRect = mNoteViewEp.getSelectedHandle();
		if ((mBookType == 101||mBookType==102) && verifyRect == 0) {
			if (mInputProcessorCurl.getNoteMode() != 0) {
				cancelNoteMode();
			}
		}
	}

	private void onSingleTapConfirmed(MotionEvent e) {
		int verifyRect = mNoteViewEp.getSelectedHandle();
		if ((mBookType == 101 ||mBookType==102)&& verifyRect == 0) {
			if (mReaderViewEx.getNoteMode() != 0) {
				cancelNoteMode();
			}
		}
	}

	private void cancelNoteMode() {
		setInputProcessorNoteMode(false);
		mNoteViewEp.clearView();
		mNoteViewEp.setDrawNoteMode(false);
	}

	/**
	 * true sets note mode 1 and false sets 0, on the curl processor or on the reader view.
	 */
	private void setInputProcessorNoteMode(boolean mode) {
		if (mState == 1) {
			mInputProcessorCurl.setNoteMode(!mode ? 0
					: 1);
		} else if (mReaderViewEx != null) {
			mReaderViewEx.setNoteMode(!mode ? 0
					: 1);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu1) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_mod, menu1);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		if (item.getItemId() == R.id.book_detail) {
			showDialog(DIALOG_BOOK_DETAIL);
		} else if (item.getItemId() == R.id.gotopage) {
			showDialog(DIALOG_GOTO_PAGE);
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * All settings live in the ss_Config preferences file in private mode; commit writes
	 * synchronously.
	 */
	private void SaveConfig(String mode, int i) {
		SharedPreferences share = this.getSharedPreferences("ss_Config", 0);
		SharedPreferences.Editor edit = share.edit();
		edit.putInt(mode, i);
		edit.commit();
	}

	/**
	 * Returns 0 for a missing key, so 0 also means not set.
	 */
	private int getConfig(String mode) {
		SharedPreferences share = this.getSharedPreferences("ss_Config", 0);
		return share.getInt(mode, 0);
	}

	/**
	 * Returns -1 for a missing key, so callers can tell an unset page mode from mode 0.
	 */
	private int getConfigOfKey(String mode) {
		return this.getSharedPreferences("ss_Config", 0).getInt(mode, -1);
	}

	/**
	 * Records the last read page. fromType 2 stores the file path and fromType 1 the bookProtocal
	 * extra as extInfo. Epub and txt also store the page count, which depends on the layout.
	 */
	private void setRecentRead(PageInfo pi) {
		if (ssId == null) {
			Log.d("ReaderEx4Phone", "ssId is null! function return!");
			return;
		}
		Intent intent = getIntent();
		int fromType = intent.getIntExtra("fromType", 0);
		String extInfo = "";

		if (fromType == 2) {
			extInfo = intent.getStringExtra("extInfo");
		} else if (fromType == 1) {
			extInfo = intent.getStringExtra("bookProtocal");
		}
		Book book = new Book();
		book.ssid = Integer.valueOf(ssId);
		book.pageType = pi.pageType;
		book.pageNo = pi.pageNo;
		book.fromType = fromType;
		book.extInfo = extInfo;

		recentBookDao.insertOrUpdate(book);
		if (mBookType == 101 || mBookType == 102) {
			recentBookDao.updatePageNum(ssId, mTotalPage); // 更新阅读书籍的页数
		}
	}

	private void setEpubOutputSize() {
		Log.d("ReaderEx4Phone", "screenWidth:" + screenWidth + ";screenHeight:"
				+ screenHeight + ";mState:" + mState);
		// Two-page curl mode lays out one page per half screen.
		if (showTwoPages && mState == 1) {
			setEpubOutputSize(screenWidth / 2, screenHeight);
		} else {
			setEpubOutputSize(screenWidth, screenHeight);
		}
	}

	/**
	 * Curl mode subtracts the provider margins on both sides: 1080 by 1920 with right margin 30
	 * and top margin 40 gives 1020 by 1840.
	 */
	private void setEpubOutputSize(int w, int h) {
		if (epubParser != null) {
			int vWidth = w;
			int vHeight = h;
			if (mState == 0 || mState == 2) {
				int ileft = 0;
				vWidth = w - ileft;
			} else if (mState == 1) {

				int iright = mBitmapProvider.getMarginRight();
				vWidth = w - iright * 2;

				int itop = mBitmapProvider.getMarginTop();
				vHeight = h - itop * 2;
			}
			epubParser.setOutputWidth(vWidth);
			epubParser.setOutputHeight(vHeight);
		}
	}
	/**
	 * Fills the book detail view. Extra reading shows the parsed metadata, and other reads show
	 * the book row; a count of 0 is replaced by mTotalPage. Outside extra reading, online books
	 * show pdg and the read-online label.
	 */
	private void viewBookInfo(View view) {
		File bookFile;
		if (ssId != null && ssId.length() >= 0) {
			int ssid = Integer.parseInt(ssId);
			TextView bkName = (TextView) view.findViewById(R.id.book_name_detail);
			TextView bkAuthor = (TextView) view.findViewById(R.id.author_detail);
			TextView bkPublisher = (TextView) view.findViewById(R.id.publisher_detail);
			TextView bkPublishDate = (TextView) view.findViewById(R.id.publish_date_detail);
			TextView bkPages = (TextView) view.findViewById(R.id.total_pages_detail);
			TextView bkBookType = (TextView) view.findViewById(R.id.book_type_detail);

			TextView bkFilePath = (TextView) view.findViewById(R.id.file_path_detail);

			if (extraRead) {
				if (metaData != null) {
					bkName.setText(metaData.getTitle());
					bkAuthor.setText(metaData.getAuthor());
					bkPublisher.setText(metaData.getPublisher());
					bkPublishDate.setText(metaData.getPublishdate());
					int pageNum = metaData.getPageNum();
					if (pageNum == 0) {
						pageNum = mTotalPage;
					}
					bkPages.setText(String.valueOf(pageNum));
				}
			} else {
					Book book = bookDao.get(ssid, SqliteBookDao.BOOK_INFO_MAPPER);
					bookFile = UtilBookshelf.getBookFile(book);
					bkName.setText(book.getTitle());
					bkAuthor.setText(book.getAuthor());
					bkPublisher.setText(book.getPublisher());
					bkPublishDate.setText(book.getPublishdate());
					int pageNum = book.getPageNum();
					if (pageNum == 0) {
						pageNum = mTotalPage;
					}
					bkPages.setText(String.valueOf(pageNum));
				switch (book.bookType) {

				case 0:
					bkBookType.setText("pdz");
					break;
				case 1:
					bkBookType.setText("epub");
					break;
				case 2:
					bkBookType.setText("pdf");
					break;
				case 3:
					bkBookType.setText("pdg");
					break;
				default:
					break;

				}
				if (bookFromType == 1) {
					bkBookType.setText("pdg");
					bkFilePath.setText(getString(R.string.read_online));
				} else {
					bkFilePath.setText(bookFile.getAbsolutePath());
				}
			}
		}
	}
	
	@Override
    @Deprecated
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		
		// Runs on every show, so the field is reset to the current page with the cursor at its
		// end.
		switch (id) {
			case DIALOG_GOTO_PAGE:
				int curPage;
				if (mState == 1) {
					curPage = mBitmapProvider.getCurrentPageNo();
				} else {
					curPage = mReaderViewEx.getCurrentPageNo();
				}
				String strCurPage = String.valueOf(curPage);
				inputPageNo.setText(strCurPage);
				inputPageNo.setSelection(strCurPage.length());
				break;
		}

		super.onPrepareDialog(id, dialog, args);
	}

	/**
	 * showDialog builds each dialog once, so the page range hint keeps the startPage and
	 * mTotalPage of the first show; later shows only go through onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case DIALOG_GOTO_PAGE:

			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.goto_page, null);
			TextView pageTip = (TextView) textEntryView
					.findViewById(R.id.page_tip);
			String strPageTip = this.getString(R.string.page_no_range);
			strPageTip = strPageTip.replace("{1}", startPage + "-"
					+ mTotalPage);
			pageTip.setText(strPageTip);
			inputPageNo = (EditText) textEntryView.findViewById(R.id.page_no);
			inputPageNo.addTextChangedListener(mTextWatcher);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.goto_page_title).setView(textEntryView)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// 这里处理跳转页面逻辑
									Editable et = inputPageNo.getText();
									if (et != null) {
										String pageno = et.toString().trim();
										if (pageno != null && pageno.length() > 0) {
											int pageNo;
											try {
												pageNo = Integer
														.parseInt(pageno);
											} catch (NumberFormatException e) {
												Toast.makeText(
														ReaderEx4Phone.this,
														getString(R.string.input_page_no_error),
														Toast.LENGTH_SHORT)
														.show();
												return;
											}
											// Accepts pages from startPage to mTotalPage, for
											// example 5 to 300; other numbers show a toast.
											if (pageNo <= mTotalPage
													&& pageNo >= startPage) {
												if (mState == 0 || mState == 2) {
													mReaderViewEx
															.setDisplayedViewIndex(
																	6,
																	pageNo);
												} else {
													BookPagesInfo bpi = null;
													mCurlView
															.gotoPage(
																	6,
																	pageNo,
																	false,
																	bpi,
																	"DIALOG_GOTO_PAGE");
												}
											} else
												Toast.makeText(
														ReaderEx4Phone.this,
														getString(R.string.input_page_no_error),
														Toast.LENGTH_SHORT)
														.show();
										}
									}

								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// do nothing, just quit.
								}
							}).create();
			break;
		// Case 1 is DIALOG_BOOK_DETAIL.
		case 1:
			LayoutInflater factory_detail = LayoutInflater.from(this);
			View detailView = factory_detail.inflate(R.layout.book_info_detail,
					null);
			viewBookInfo(detailView);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.book_detail_title).setView(detailView)
					.setPositiveButton(R.string.close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		}
		return dialog;
	}

	/**
	 * In curl mode 1 zooms in and 0 zooms out through the curl view. In other modes, epub and txt
	 * stop the counting worker, wait 110 ms so its 50 ms poll sees the flag, lay the book out
	 * again and restart counting. zoomEpub returns -1 at a size limit, and 0 becomes -1 for the
	 * hint. The method always returns 0.
	 */
	@Override
	public int onActionZoom(int zoom) {
		if (mState == 1) {
			if (zoom == 1) {
				bookFontZoomIn();
			} else if (zoom == 0) {
				bookFontZoomOut();
			}
		} else {
			if (mBookType == 101 || mBookType == 102) {
				mStopPreWait = true;
				try {
					Thread.sleep(110);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mReaderViewEx.setDoneCalculatingPages(false);
				int ret = mReaderViewEx.zoomEpub(zoom);
				if (zoom == 0) {
					zoom = -1;
				}
				showZoomFontHint(zoom, ret);
				loadTotalPageThread();
				mReaderViewEx.resetDisplayedViewIndex();
			}
		}
		return 0;
	}

	// 重建读书的Activity
	private void rebuildReaderExActivity() {

		// Relaunches the reader for a new page mode. The bookmark is saved only if onPause has not
		// already done it. Provider and parser are released while mPageModeChanged is still false,
		// then the flag is set so this instance's onPause and onDestroy skip them.
		if (!mPause) {
			setDefaultBookmark();
		}
		// 废弃BitmapProvider
		destroyBitmapProvider();
		closeEpubParser();

		// 打开Activity
		mPageModeChanged = true;
		Intent intentParent = getIntent();
		Book bookInfo = (Book) intentParent.getSerializableExtra("bookInfo");
		PathResponse pr = null;
		// Online books need the PathResponse from the old intent, read before finish.
		if (bookInfo != null && bookInfo.fromType == 1) {
			pr = (PathResponse) intentParent.getSerializableExtra("resdata");
		}
		finish();
		if (bookInfo != null) {
			if (bookInfo.fromType == 1) {
				if (pr != null) {
					gotoBookReader(bookInfo.getBookProtocol(), pr);
				}
			} else {
				Intent intent = UtilBookshelf.getOpenIntent(ReaderEx4Phone.this, bookInfo);
				if (intent != null && bookInfo != null) {
					// Non-epub books also pass the top of the visible window frame.
					if (bookInfo.bookType != 1) {
						Rect frame = new Rect();
						this.getWindow().getDecorView()
								.getWindowVisibleDisplayFrame(frame);
						intent.putExtra("statustop", frame.top);
					}
					intent.putExtra("extra_user_name", extraUserName);
					intent.putExtra("extra_cloud_svr", extraCloudSvr);
					intent.putExtra("page_type", mExtraPageType);
					intent.putExtra("page_no", mExtraPageNo);
					startActivity(intent);
					overridePendingTransition(R.anim.reaeviewfadein,
							R.anim.readviewfadeout);

				}
			}
		}
	}


	/**
	 * Makes sure the book row exists, then starts a new reader for online reading with the
	 * PathResponse, ssid, fromType 1 and the book URL.
	 */
	private void gotoBookReader(String bookUrl, PathResponse resData) {
		Book book = new Book();
		book.ssid = StringUtil.parseInt(resData.getSSId());
		if (!bookDao.exist(book.ssid)) {
			book.title = resData.getBookName();
			book.author = resData.getAuthor();
			book.publisher = resData.getPublisher();
			book.publishdate = resData.getPublishDate();
			book.pageNum = resData.getPages();
			bookDao.insertIfNotExist(book);
		}
		book.fromType = 1;
		book.extInfo = bookUrl;
		Intent intent = new Intent(this, ReaderEx4Phone.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle bundle = new Bundle();
		bundle.putInt("readtype", 1);
		bundle.putSerializable("resdata", resData);
		bundle.putInt("ssid", book.ssid);
		intent.putExtras(bundle);
		intent.putExtra("fromType", 1);
		intent.putExtra("bookProtocal", bookUrl);
		intent.putExtra("bookInfo", book);

		Rect frame = new Rect();
		this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		intent.putExtra("statustop", frame.top);

		startActivity(intent);
	}

	// 显示字体缩放状态
	private void showZoomFontHint(int type, int state) {
		// State -1 means a limit was hit: 1 at the maximum and -1 at the minimum. Otherwise 100
		// after zoom in and -100 after zoom out.
		if (state == -1) {
			if (type == 1) {
				mZoomFontState = 1;
				showHintMessage(getResources().getString(
						R.string.font_zoom_maximum));
			} else if (type == -1) {
				mZoomFontState = -1;
				showHintMessage(getResources().getString(
						R.string.font_zoom_minimum));
			}
		} else {
			if (type > 0) {
				mZoomFontState = 100;
				showHintMessage(getResources()
						.getString(R.string.font_zoom_in));
			} else if (type < 0) {
				mZoomFontState = -100;
				showHintMessage(getResources().getString(
						R.string.font_zoom_out));
			}
		}
	}

	/**
	 * share 1 or 0 is sent with operation 5.
	 */
	private void shareMyNote(int share) {
		StatWrapper.onShareAnno(this);

		share_note = share;
		cloudUserData(5);// 分享
	}

	private void clearPdfNoteList() {
		if ((mBookType == 51
				|| mBookType == 2 || mBookType == 100)
				&& mPdfNoteView != null) {
			mPdfNoteView.clearList();
		}
	}

	/**
	 * Clears first when asked, then loads the page's notes for pdf-type books.
	 */
	private void updatePdfNoteView(int pageType, int pageNum, boolean isClear) {
		if (isClear) {
			clearPdfNoteList();
		}
		// 给pdf标注传值。
		if ((mBookType == 51
				|| mBookType == 2 || mBookType == 100)
				&& mPdfNoteView != null) {
			mPdfNoteView.update(pageType, pageNum);
		}
	}

	/**
	 * Updates the seek bar, tells the note views and sets the bookmark icon for the new page.
	 */
	@Override
	public void onPageChanged(int pageType, int pageNum) {
		setSeekBar(pageType, pageNum, mTotalPage);
		notifyNotePageChanged(pageType, pageNum);

		boolean hasBookmark = hasBookmark(pageType, pageNum);
		setBookmarkBtnImage(hasBookmark);
	}

	private void notifyNotePageChanged(int pageType, int pageNum) {
		if (mNoteContainer != null) {
			// The container takes the page number before the page type.
			mNoteContainer.notifyPageChanged(pageNum, pageType, mState);

		}
		if (mPdfNoteView != null) {
			// 当前页码。 标注笔记要用的。
			mPdfNoteView.setCurrentPageTypeInfo(pageType, pageNum);

		}
	}

	/**
	 * null in curl mode while no provider exists.
	 */
	private PageInfo getCurPageInfo() {
		PageInfo pi = null;
		if (mState == 0 || mState == 2) {
			pi = mReaderViewEx.getCurPageInfo();
		} else if (mState == 1) {
			if (mBitmapProvider != null) {
				pi = mBitmapProvider.getCurPageInfo();
			}
		}
		return pi;
	}

	private boolean hasBookmark(int pageType, int pageNum) {
		if (ssId == null)
			return false;
		return bookmarkMgr.existBookMarkInPage(Integer.valueOf(ssId), pageType,
				pageNum);
	}

	/**
	 * Only non-epub books show the added or not-added icon.
	 */
	private void setBookmarkBtnImage(boolean added) {
		if (mBookType != 101
				&& mBookType != 102) {
			if (added) {
				bookmarksButton.setImageResource(R.drawable.pdg_bookmark_added);
			} else {
				bookmarksButton.setImageResource(R.drawable.pdg_bookmark_add);
			}
		}
	}

	/**
	 * In pdf note edit mode, a drag that moves a tag is consumed. Otherwise pdf browse mode tracks
	 * the move, and in curl mode epub note mode 1 draws.
	 */
	@Override
	public boolean onActionMove(MotionEvent e) {
		boolean ret = false;
		// 是笔记标签，不传给下层
		if (mPdfNoteView != null && mPdfNoteView.getMode() == 1 &&
				mPdfNoteView.moveNoteTag(e.getX(), e.getY())) {
			ret = true;
		} else {
			if (mPdfNoteView != null && mPdfNoteView.getMode() == 0) {
				mPdfNoteView.onTouchmove(e);
			}

			if (mState == 1
					&& (mBookType == 101 || mBookType == 102)) {
				if (mInputProcessorCurl.getNoteMode() == 1) {
					mNoteViewEp.onTouchMove(e);
				}
			}
		}
		return ret;
	}

	/**
	 * Ends pdf note edits or exact traces and epub note strokes; returns false so the lower view
	 * still handles the release.
	 */
	@Override
	public boolean onActionUp(MotionEvent e) {
		if (mPdfNoteView != null) {
			if (mPdfNoteView.getMode() == 1 && !mPdfNoteView.isExactTraceModel) {
				mPdfNoteView.onTouchUp(e);
			} else if (mPdfNoteView.isExactTraceModel) {
				mPdfNoteView.touchUp(e);
			}
			
		}

		if (mBookType == 101
				|| mBookType == 102) {
			if (mState == 1 && mInputProcessorCurl.getNoteMode() != 0) {
				mNoteViewEp.onNoteModeTouchUp(e);
			} else if (mReaderViewEx.getNoteMode() != 0) {
				mNoteViewEp.onNoteModeTouchUp(e);
			}

		} 
		return false;
	}

	/**
	 * A tap on a pdf note tag is consumed. Otherwise curl mode leaves pdf note mode, and epub taps
	 * are consumed after the note mode check.
	 */
	@Override
	public boolean onActionSingleTapUp(MotionEvent e) {
		boolean ret = false;
		if (mPdfNoteView != null && mPdfNoteView.onSingleTapConfirmed(e)) {
			ret = true;
			// 点住笔记标签。
		} else {

			if (mState == 1
					&& (mBookType == 51
							|| mBookType == 2 || mBookType == 100)
					&& mPdfNoteView != null) {
				setInputProcessorNoteMode(false);
			}

			if (mBookType == 101
					|| mBookType == 102) {
				ret = true;
				if (mState == 1) {
					onSingleTapConfirmedCurl(e);
				} else {
					onSingleTapConfirmed(e);
				}
			} else {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Long press starts a pdf note unless another user's notes are loaded or notes are hidden. A
	 * press on the start tag edits that note in mode 1; anywhere else an area selection begins.
	 * Epub long presses are consumed without action.
	 */
	@Override
	public boolean onActionLongPress(MotionEvent e) {
		boolean ret = false;
		if ((mBookType == 51
				|| mBookType == 2 || mBookType == 100)
				&& mPdfNoteView != null && !showTwoPages) {
			if (!isMyNote) {
				Toast.makeText(this, R.string.switch_note_tip,
						Toast.LENGTH_SHORT).show();
			} else if (!mViewNote) {// 是否是显示笔记状态
				Toast.makeText(this, R.string.view_note_tip,
						Toast.LENGTH_SHORT).show();
			} else {
				setInputProcessorNoteMode(true);
				// 长按记录笔记起始点，用于设置默认值。
				mPdfNoteView.mStartX = (int) e.getX();
				mPdfNoteView.mStartY = (int) e.getY();
				mPdfNoteView.mEndX = mPdfNoteView.mStartX;
				mPdfNoteView.mEndY = mPdfNoteView.mStartY;
				// 长按的时候，确定是否在起始点坐标轴范围内，如果是则直接跳到修改标注的状态。
				if (mPdfNoteView.pointInStartNoteTag(e.getX(), e.getY())) {
					mPdfNoteView.isExactTraceModel = false;
					mPdfNoteView.setMode(1);
				} else {
					// 长按后截图。
					mPdfNoteView.startAreaSelection();
				}
			}
			ret = true;
		} else if (mBookType == 101
				|| mBookType == 102) {
			onLongPressEpub(e);
			ret = true;
		}
		return ret;
	}

	private void onLongPressEpub(MotionEvent e) {
	}

	/**
	 * Only state 0 checks the pdf note tags.
	 */
	@Override
	public boolean isTouchNoteTag(MotionEvent e, int state) {
		boolean rtValue = false;
		if (state == 0 && mPdfNoteView != null) {
			rtValue = mPdfNoteView.isTouchTag(e.getX(), e.getY());
		}

		return rtValue;
	}

	@Override
	public void onActionViewToolBar(int visible) {
		// -1 toggles the bars; other values set both.
		if (visible == -1) {
			viewToolBar();
		} else {
			viewToolBars(visible, 0);
		}
	}

	@Override
	public void onActionHideToolBar() {
		if (toolBarView) {
			toolBarView = false;
			viewTopToolBar(View.INVISIBLE);
			viewBottomToolBar(View.INVISIBLE);
		}
	}

	@Override
	public void onActionViewLightnessBar(int visible) {

	}

	/**
	 * type 0 shows the given text, 2 the end-of-book hint, and any other type a zoom hint.
	 */
	@Override
	public void onActionShowHint(int type, int state, String hint) {
		if (type == 0) {
			showHintMessage(hint);
		} else if (type == 2) {
			showHintMessage(getResources().getString(R.string.read_tip_endpage));
		} else {
			showZoomFontHint(type, state);
		}
	}

	@Override
	public void onActionViewRefresh() {
		sendOnDrawMessage();
	}

	@Override
	public void onActionViewLoading(int visible) {
		sendMessageLoading(visible);
	}

	@Override
	public void onActionViewGotoPageDialog(int pageTotal, int pageNo) {
		showDialog(DIALOG_GOTO_PAGE);
	}

	/**
	 * Packs the page number in arg1, the total in arg2 and the boxed page type in obj.
	 */
	@Override
	public void onActionPageInfoChange(int pageType, int pageNum,
			int totalPage) {
		bookLoadStateHandler
				.obtainMessage(BookLoadStateHandler.UPDATE_PAGE_INFO, pageNum, totalPage, pageType).sendToTarget();
	}

	@Override
	public void onActionGotoPage(int pageType, int pageNo) {
		gotoPage(pageType, pageNo);
	}

	/**
	 * After a curl font zoom: block drawing, stop the old counting worker, wait 100 ms and count
	 * again.
	 */
	@Override
	public void onActionAfterZoomFont() {
		mBitmapProvider.setDrawCurrentPageStates(false);
		mBitmapProvider.setSendDrawMessageStates(false);
		mStopPreWait = true;
		mBitmapProvider.sleepTime(100);
		loadTotalPageThread();
	}

	/**
	 * Passes the zoomed page size and its margins to the note views.
	 */
	@Override
	public void onActionRefreshNotePosition(int initWidth, int initHeight) {
		float zoom = mCurlView.getZoomValue();
		onImgInfoChange(mCurlView.getMarginLeft(initWidth),
				mCurlView.getMarginTop(initHeight), initWidth * zoom,
				initHeight * zoom, zoom);
	}

	@Override
	public void onActionZoomPageEnd(boolean end) {
		if (mInputProcessorCurl != null) {
			mInputProcessorCurl.setScaleEnd(end);
		}
	}

	/**
	 * Uses the curl processor whenever one exists.
	 */
	@Override
	public void onActionNoteModeChange(boolean mode) {
		if (mInputProcessorCurl != null) {
			mInputProcessorCurl.setNoteMode(mode ? 1 : 0);
		} else if (mReaderViewEx != null) {
			mReaderViewEx.setNoteMode(mode ? 1 : 0);
		}
	}

	/**
	 * Passes image position and scale to the note views. Modes 0 and 2 set it directly; curl mode
	 * posts what 1 to the container with left, top, scale, width and height in that order.
	 */
	@Override
	public void onImgInfoChange(int left, int top, float width,
			float height, float scale) {
		// PdfNote
		if (mNoteContainer != null) {
			if (mState == 0 || mState == 2) {
				mNoteContainer.setImgInfo(left, top, width, height, scale);
			} else {
				// 通过 handler 把当前屏幕位置和缩放交给笔记容器
				Message msgXY = mNoteContainer.mHandler.obtainMessage();
				msgXY.what = 1;
				ArrayList<Object> aList = new ArrayList<Object>();
				aList.add(left);
				aList.add(top);
				aList.add(scale);
				aList.add(width);
				aList.add(height);
				msgXY.obj = aList;
				msgXY.sendToTarget();
			}
		}

		if (mPdfNoteView != null) {
			mPdfNoteView.setImgInfo( (int)width, (int)height);
			
			//given image position changed left,top
			Message msgPos = bookLoadStateHandler.obtainMessage(BookLoadStateHandler.UPDATE_PDF_NOTE_POSITION, left, top);
			msgPos.sendToTarget();
		}
	}

	@Override
	public void onUpdatePdfNote(int pageType, int pageNum) {
		updatePdfNoteView(pageType, pageNum, true);
	}

	@Override
	public void onClearPdfNote(int pageType, int pageNum) {
		clearPdfNoteList();
	}

	/**
	 * Settings popup; non-epub books hide its text size section.
	 */
	private void showReadSettingsView(View v) {

		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = mLayoutInflater.inflate(R.layout.popup_sub, null);
		ReadSettingsPopupWindow rw = new ReadSettingsPopupWindow(this, v,
				popupView);
		rw.setReaderViewActionListener(this);
		rw.changeBackground(mReadMode);
		rw.setReadMode(mReadMode);
		rw.setPageMode(mState);
		rw.setLightnessValue(mAlpha);
		rw.setScreenCloseMode(mScreenCloseMode);
		rw.setZoomBtnEnable(mZoomFontState);
		rw.initViews();
		if (mBookType != 101
				&& mBookType != 102) {
			rw.viewTextSizeView(0);
		}
		rw.show();

	}

	/**
	 * Saves the choice and applies it now, with the same mapping as onResume; 0 restores the old
	 * system timeout.
	 */
	@Override
	public void onScreenCloseModeChange(int scMode) {
		SaveConfig("ScreenCloseMode", scMode);
		mScreenCloseMode = scMode;
		if (scMode != 0) {
			int screenTimeout = -1;
			switch (scMode) {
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
			}
			if (oldScreenTimeout > 0) {
				if (!Settings.System.putInt(c, Settings.System.SCREEN_OFF_TIMEOUT,
						screenTimeout)) {
					Log.d("ReaderEx4Phone", "Error reseting screen timeout");
				}
			}
		} else {
			if (oldScreenTimeout > 0) {
				if (!Settings.System.putInt(c, Settings.System.SCREEN_OFF_TIMEOUT,
						oldScreenTimeout)) {
					Log.d("ReaderEx4Phone", "Error reseting screen timeout");
				}
			}
		}
	}

	/**
	 * Saves the page mode (ReadModeEp for epub and txt, ReadMode otherwise) and relaunches, since
	 * the views are chosen at creation.
	 */
	@Override
	public void onPageModeChange(int pageMode) {
		if (mBookType == 101
				|| mBookType == 102) {
			SaveConfig("ReadModeEp", pageMode);
		} else {
			SaveConfig("ReadMode", pageMode);
		}
		rebuildReaderExActivity();
	}
	
	/**
	 * Ignores a mode equal to the saved one. Otherwise saves it, recolours buttons, parser and
	 * views, and redraws: modes 0 and 2 drop their child views, curl mode reloads cached pages.
	 */
	@Override
	public void onReadModeChange(int readMode) {
		int cfgMode = getConfig("ReadModeDayNight");
		if (cfgMode != readMode) {
			SaveConfig("ReadModeDayNight", readMode);
			mReadModeChanged = true;
			mReadMode = readMode;
			setTopButtonMargins(readMode);
						
			setReadModeDayOrNight(readMode);
			if (readMode == 0) {
				bmManager.setReadMode(mReadMode);
				mReaderViewEx.setReadMode(mReadMode);
				changeToNormal();
				if (mState == 0 || mState == 2) {
					mReaderViewEx.removeAllChildrenView();
					mReaderViewEx.resetDisplayedViewIndex();
				}
			} else if (readMode == 1) {		
				bmManager.setReadMode(mReadMode);
				mReaderViewEx.setReadMode(mReadMode);
				changeToNight();
				if (mState == 0 || mState == 2) {
					mReaderViewEx.removeAllChildrenView();
					mReaderViewEx.resetDisplayedViewIndex();
				}
			}
			if (mState == 1) {
				setBookSideBitmap(readMode);
				mCurlView.updateBackground();
				mBitmapProvider.reloadAllCachePages();
			}
		}
	}
	
	/**
	 * Slider progress maps to alpha as 200 - progress, so 50 gives 150 and 200 gives 0. The value
	 * is saved only when the drag ends.
	 */
	@Override
	public void onLightnessValueChange(int progress) {
		mAlpha = 200 - progress;
		lightnessView.getBackground().setAlpha(mAlpha);
		lightnessView.invalidate();
	}

	@Override
	public void onLightnessChangeEnd() {
		SaveConfig("Alpha", mAlpha);
	}

	/**
	 * Main-thread handler for messages from worker threads and listener callbacks.
	 */
	private class BookLoadStateHandler extends Handler {

	    //-----------------------------------------------------
	    public static final int GET_BOOKINFO = 100;
	    public static final int LOAD_BOOK_FIRST = 101;
	    public static final int UPDATE_PAGE_INFO = 102;
	    public static final int UPDATE_PAGE_CURRENT = 110;
	    public static final int VIEW_LOADING_BAR = 104;
	    public static final int VIEW_ON_DRAW = 105;
	    public static final int LOAD_BOOK_ERROR = 106;
	    public static final int UPDATE_PDF_NOTE_POSITION = 108;
	    public static final int RELOAD_NOTE_FILE = 109;
	    public static final int UPDATE_PDF_NOTE_VIEW = 111;
	    public static final int VIEW_ON_HINT = 107;
	    public static final int INFORULEFILE_DOWNLOAD_FINISHED = 113;
	    public static final int LOAD_TOTAL_PAGE_FINISHED = 115;

	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	            // Sets the curl page count and the epub seek bar range, then restores the saved
	            // page and starts the catalog download unless the activity is stopped.
	            case LOAD_BOOK_FIRST: {
	                if (mState == 1)
	                    mBitmapProvider.initBookPageCount();
	                int count = bmManager.getCount();

	                if (mBookType == 101 || mBookType == 102) {//epub
                        seekBarEp.setMax(count - startPage);
                        setSeekBar(6,1, count);
	                }
	                if (!mStop) {
	                    getDefaultBookmark();
	                    downloadCat();//下载目录
	                }
	            }
	            break;
	            // arg1 is the page, arg2 the total and obj the page type. Curl mode also takes the
	            // total as mTotalPage and refreshes pdf notes for non-epub books.
	            case UPDATE_PAGE_INFO: {
	                if (mState == 1) {
	                    int pt = (Integer) msg.obj;
	                    mTotalPage = msg.arg2;
                        setSeekBar(pt,msg.arg1, msg.arg2);
	                    if (mBookType != 101 && mBookType != 102) {
	                        if (mPdfNoteView != null)
	                            mPdfNoteView.setCurrentPageTypeInfo(pt, msg.arg1);
	                        updatePdfNoteView(pt, msg.arg1, false);
	                    }
	                } else {
	                    int pt = (Integer) msg.obj;
                        setSeekBar(pt,msg.arg1, msg.arg2);//每页改变进度条
	                }
	                break;
	            }
	            case VIEW_LOADING_BAR: {
	                viewLoadingBar(msg.arg1);
	                break;
	            }
	            // Curl mode redraws; after a read mode change it also swaps the seek bar and
	            // button images once.
	            case VIEW_ON_DRAW: {
	                if (mStop)
	                    return;
	                if (mState == 1) {
	                    mCurlView.onDrawView();
	                    if (mReadModeChanged) {
	                        mReadModeChanged = false;
                            setSeekBarVisble(mReadMode);
	                        setImageButtonBmp();
	                    }
	                }
	                break;
	            }
	            // Shows the spinner, puts the type number in the error text and finishes.
	            case LOAD_BOOK_ERROR: {
	                viewLoadingBar(0);
	                String tip = getString(R.string.book_load_error);
	                tip = tip.replace("{1}", msg.arg1 + "");
	                Toast.makeText(ReaderEx4Phone.this, tip, Toast.LENGTH_SHORT).show();
	                finish();
	                break;
	            }
	            case VIEW_ON_HINT: {
	                String sMsg = (String) msg.obj;
	                Toast.makeText(ReaderEx4Phone.this, sMsg, Toast.LENGTH_SHORT).show();
	                break;
	            }
	            case UPDATE_PDF_NOTE_POSITION: {
	                if (mPdfNoteView != null)
	                    mPdfNoteView.setImgPos(msg.arg1, msg.arg2);
	                break;
	            }
	            case RELOAD_NOTE_FILE: {
	                String notePath = (String) msg.obj;
	                reloadNoteFile(notePath);
	                break;
	            }
	            // In curl mode non-epub books set the bar max to the total directly; other modes
	            // update the epub bars.
	            case UPDATE_PAGE_CURRENT: {
	                if (mState == 1) {
	                    if (mBookType != 101 && mBookType != 102) {
                            if (seekBarEp != null)
                                seekBarEp.setMax(msg.arg2 );
	                    }
	                } else {
	                    if (mBookType == 101 || mBookType == 102) // epub
                            setSeekBar(6,msg.arg1, msg.arg2);
	                }
	            }
	            break;
	            case UPDATE_PDF_NOTE_VIEW: {
	                if (mPdfNoteView != null) {
	                    PageInfo pi = (PageInfo) msg.obj;
	                    if (pi == null)
	                        break;
	                    int width = msg.arg1;
	                    int height = msg.arg2;
	                    mPdfNoteView.setImgInfo(width, height);
	                    mPdfNoteView.update(pi.pageType, pi.pageNo);
	                }
	                break;
	            }
	            // Copies InfoRule.dat counts into pageInfo, but a type missing from
	            // resData.pageInfo is stored as 0: if resData has no type 3 while the file says 4
	            // pages, type 3 gets 0.
	            case INFORULEFILE_DOWNLOAD_FINISHED:
	                if (mReadType == 1 && mBookType == 51 && infoRuleFile != null && infoRuleFile.exists()) {
	                    int[] pageInfoEx = pdfparser.getPdgPageInfo(infoRuleFile.getAbsolutePath());
	                    int size = pageInfoEx.length;
	                    for (int i = 1; i < size; i++) {
	                        Integer pages = resData.pageInfo.get(i);
	                        int page = pageInfoEx[i];
	                        if (pages == null && page > 0)
	                            page = 0;
	                        pageInfo.put(i, page);
	                    }
                        mTotalPage = pageInfo.get(6);
	                }
	                break;
	            // Counting is done in modes 0 and 2: the catalog button and go-to-page item come
	            // back.
	            case LOAD_TOTAL_PAGE_FINISHED:
	                categoryButton.setEnabled(true);
	                initViewButton();
	                isShowGotopageItem = true;
	                break;
	        }
	    }
	}

    /**
     * Day uses black text on white with back face alpha 0.2; night uses its two fixed colours with
     * alpha 0.8. epubParser takes colour parts in blue, green, red order.
     */
    private void setReadModeDayOrNight(int readMode) {
        int fColor = Color.BLACK;
        int bColor = Color.WHITE;
        double blankPageAlpha = 0.2f;
        if (readMode == 0) {
            fColor = Color.BLACK;
            bColor = Color.WHITE;
            blankPageAlpha = 0.2f;
            if (mBookType == 101 || mBookType == 102)
                mReaderViewEx.setBackgroundColor(bColor);
        } else if (readMode == 1) {
            fColor = 0xFF787878;
            bColor = 0xFF101010;
            blankPageAlpha = 0.8f;
            if (mBookType == 101 || mBookType == 102)
                mReaderViewEx.setBackgroundColor(bColor);
        }
        if (mState == 1) {
            mCurlView.setBlankPageColor(bColor);
            mCurlView.setPageBackFaceAlpha(blankPageAlpha);
            mBitmapProvider.setReadMode(mReadMode);
        }
        if (mBookType == 101 || mBookType == 102) {
            epubParser.setForegroundColor(Color.blue(fColor), Color.green(fColor), Color.red(fColor));
            epubParser.setBackgroundColor(Color.blue(bColor), Color.green(bColor), Color.red(bColor));
        }
    }

    /**
     * attrType 1 carries a colour value and 2 an index into lineSizes; both are saved and the
     * exact points are redrawn.
     */
    @Override
    public void onNoteAttrChange(int attrType, int attrValue) {
        if (attrType == 1) {
            mNoteView.mColorStyle = attrValue;
            mNoteView.mPaint.setColor(attrValue);
            SaveConfig("noteColor", attrValue);
            mNoteView.redrawExactPoint();
        } else if (attrType == 2) {
            mNoteView.setmPenWidth(lineSizes[attrValue]);
            SaveConfig("noteLineSize", lineSizes[attrValue]);
            mNoteView.redrawExactPoint();
        }
    }
    /**
     * what 1: arg1 0 hides notes and 1 shows them. what 2, non-epub only: obj is a state, arg1 the
     * page number and arg2 the page type; 0 clears and moves, 1 reloads pdf notes, 2 notifies the
     * container.
     */
    @Override
    public void onNotifyMessage(Message msg) {
        switch (msg.what) {
            case 1:
                int viewNote = msg.arg1;
                if(viewNote==0){
                    mViewNote = false;
                }else if(viewNote==1){
                    mViewNote = true;
                }
                viewNote(mViewNote);
                break;
            case 2:
                if (mBookType == 101 || mBookType == 102)
                    break;// epub不处理
                int state = (Integer) msg.obj;
                if (state == 0) {
                    clearPdfNoteList();
                    notifyNotePageChanged(msg.arg2, msg.arg1);
                } else if (state == 1) {
                    updatePdfNoteView(msg.arg2, msg.arg1, false);
                } else if (state == 2) {
                    if (mNoteContainer != null)
                        mNoteContainer.notifyPageChanged(msg.arg1, msg.arg2, mState);
                }

                break;
        }
    }

    private void viewNote(boolean viewNote) {
        if (viewNote){
            mNoteContainer.canView = true;
            mNoteContainer.setVisibility(View.VISIBLE);
            mPdfNoteView.setVisibility(View.VISIBLE);
        }else{
            mNoteContainer.canView = false;
            mNoteContainer.setVisibility(View.GONE);
            mPdfNoteView.setVisibility(View.GONE);
        }
    }


    /**
     * For epub and txt, page modes 0, 1 and 2 switch to night mode, and other mode values only on
     * small screens; other books always switch.
     */
    private void changeToNight(){
        mPdfNoteView.setReadMode(mReadMode);
        if (mBookType == 101 || mBookType == 102) {
            if (mState == 0
                    || mState == 2
                    || mState == 1
            ) {
                nightMode();
            } else {
                if (mScreenType == SCREEN_SMALL) {
                    nightMode();
                }
            }
        } else {
            nightMode();
        }
    }

    private void changeToNormal(){
        mPdfNoteView.setReadMode(mReadMode);
        if (mBookType == 101 || mBookType == 102) {
            if (mState == 0
                    || mState == 2
                    || mState == 1
                    ) {
                normalMode();
            } else {
                if (mScreenType == SCREEN_SMALL) {
                    normalMode();
                }
            }
        } else {
            normalMode();
        }
    }

    /**
     * Non-epub books get the night button images; epub and txt get the night seek bar and bottom
     * bar layout.
     */
    private void nightMode(){
        mReadBackgroundLayout.setBackgroundColor(this.getResources().getColor(R.color.read_mode_night_bg));
        if (mBookType != 101 && mBookType != 102) { // 非电子书
            categoryButton.setImageResource(R.drawable.go_category_night);
            bookmarksButton.setImageResource(R.drawable.bookmark_add);
            mReadSettingsBtn.setImageResource(R.drawable.read_settings_btn_night);
            mNoteActvBtn.setImageResource(R.drawable.note_open_night);
        }
        if (mBookType == 101 || mBookType == 102) {
            if (mState == 1 || mState == 0
                    || mState == 2){
                setSeekBarVisble(1);
                setBottomBarStyle(1);
            }
        }
    }

    private void normalMode(){
        mReadBackgroundLayout.setBackgroundColor(this.getResources().getColor(R.color.read_mode_normal_bg));
        if (mBookType != 101 && mBookType != 102) { // 非电子书
            categoryButton.setImageResource(R.drawable.go_category);
            bookmarksButton.setImageResource(R.drawable.pdg_bookmark_add);
            mReadSettingsBtn.setImageResource(R.drawable.read_settings_btn);
            mNoteActvBtn.setImageResource(R.drawable.note_open);
        }
        if (mBookType == 101 || mBookType == 102) {
            if (mState == 1 || mState == 0
                    || mState == 2){
                setSeekBarVisble(0);
                setBottomBarStyle(0);
            }

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hidden while epub pages are still being counted.
        if (!isShowGotopageItem)
            menu.findItem(R.id.gotopage).setVisible(false);
        else
            menu.findItem(R.id.gotopage).setVisible(true);

        return true;
    }
    /**
     * Curl mode only.
     */
    @Override
    public Bitmap getScreenBitmap() {
        return mCurlView.getViewBitmap();
    }
    @Override
    public int getPageMode() {
        return mState;
    }
    @Override
    public boolean onScreenTapUp(MotionEvent e) {
        if (mState == 1
                && (mBookType == 51 || mBookType == 2 || mBookType == 100)) {
            setInputProcessorNoteMode(false);
            return false;
        }
        return false;
    }
    /**
     * Finds the epub note that contains the word under (x, y) on the current page, or null.
     */
    @Override
    public NoteInfo isTouchEpubPageNote(int x, int y) {
        if (bmManager != null
                && (mBookType == 101 || mBookType == 102)) {
            if (mBitmapProvider != null)
                mBitmapProvider.toCurPage();
            NoteInfo[] ns;
            CurPageNotes cpns = bmManager.getCurPageNotes();
            WordInfo wi = mNoteViewEp.verifyTouchPointWord(x, y);
            NoteInfo pn;
            if (cpns != null) {
                ns = cpns.Notes;
                for (NoteInfo n : ns) {
                    pn = n;
                    Log.d("ReaderEx4Phone", "getBookNotes:" + pn.toString());
                    if (pn.isContainWordInfo(wi)) {
                        return pn;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Opens the note for editing with note mode 2.
     */
    @Override
    public void onTouchEpubPageNote(NoteInfo pn) {
        if (mState == 1) {
            PageInfo pageInfo = mBitmapProvider.getCurrentPageInfo(false);
            mNoteViewEp.setPageInfo(pageInfo);
            mNoteViewEp.setMarginLeft(mBitmapProvider.getMarginRight());
            mInputProcessorCurl.setNoteMode(2);
        } else {
            mNoteViewEp.setPageInfo(mReaderViewEx.getCurPageWordInfo());
            mReaderViewEx.setNoteMode(2);
        }
        mEpubNoteXmlParser.getNoteTag(pn);
        mNoteViewEp.editNode(pn);
    }
    /**
     * A successful save triggers operation 3. A failed one retries after 100 ms while times is
     * below 5, so saves run with times 0 to 5, six tries in all.
     */
    @Override
    public void onSaveComplete(boolean isSuccess, int times) {
        if (isSuccess) {
            cloudUserData(3);
        } else {
            if (times < 5) {
                try {
                    Thread.sleep(100);
                    mNoteXmlParser.asychronousSave(times + 1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * The menu key toggles the tool bars instead of opening the options menu.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            viewToolBar();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //定义点击事件
    private class ButtonClickListener implements View.OnClickListener {
        /**
         * Handles all top and bottom bar buttons; exceptions from any branch are caught and
         * logged.
         */
        public void onClick(View v) {
            try {

                if (v.getId() == R.id.go_bookmarks_button) {
                // 如果是电子书，显示书签列表
                    if (mBookType == 101 || mBookType == 102) {
                        ShowBookmarks(v);
                    } else {
                        PageInfo pi = getCurPageInfo();
                        if (pi != null) {
                            boolean isSuccess = false;
                            // Non-epub books toggle the bookmark of the current page. isSuccess
                            // ends true when the page still has a bookmark afterwards, so a failed
                            // delete also gives true.
                            if (hasBookmark(pi.pageType, pi.pageNo)) {// 从书签中删除
                                if (deleteBookmark(pi.pageType, pi.pageNo))
                                    isSuccess = false;
                                else
                                    isSuccess = true;
                            } else {//添加书签
                                // New bookmarks are titled with today's date in yyyy-MM-dd form.
                                String title = DateFormat.format("yyyy-MM-dd", new Date()).toString();
                                isSuccess = addBookmark(title, pi.pageType, pi.pageNo);
                            }
                            setBookmarkBtnImage(isSuccess);
                        }
                    }
                } else if (v.getId() == R.id.go_category_button) {
                    if (mBookType == 101 || mBookType == 102) {
                        ShowCatalog(v);
                    } else {
                        // The combined popup is built once with catalog, notes and bookmarks
                        // pages. Building those pages creates catalogManager, readNoteListManager
                        // and bookmarkAdapter, which the next lines use.
                        if (readCatalogPopupWindow == null) {
                            readCatalogPopupWindow = new ReadCatalogPopupWindow(ReaderEx4Phone.this, R.layout.read_pdg_catalog);
                            readCatalogPopupWindow.addCatalogView(ShowCatalog(v), null);
                            readCatalogPopupWindow.addCatalogView(getReadNoteListView(), null);
                            readCatalogPopupWindow.addCatalogView(getPdfBookmarksView(), null);
                        }
                        PageInfo pi = getCurPageInfo();
                        catalogManager.setCurrentPage(pi.pageType, pi.pageNo);
                        readNoteListManager.refreshNoteList();
                        bookmarkAdapter.refresh();
                        readCatalogPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.RIGHT, 0, 0);
                    }
                } else if (v.getId() == R.id.read_page_tip) {
                    showDialog(DIALOG_GOTO_PAGE);
                } else if (v.getId() == R.id.btn_prev) {
                    goPrevPage();
                } else if (v.getId() == R.id.btn_next) {
                    goNextPage();
                } else if (v.getId() == R.id.ibtn_read_back) {
                    // Same teardown as onBackPressed before leaving.
                    if (mupdfCore != null) {
                        mupdfCore.onDestroy();
                    }
                    mupdfCore = null;
                    deletePdfCache();
                    finish();
                } else if (v.getId() == R.id.ibtn_read_lightness) {
                    viewToolBars(View.INVISIBLE, 0);
                    showLightnessPopupWindow();
                } else if (v.getId() == R.id.ibtn_read_goto_page) {
                    viewToolBars(View.INVISIBLE, 0);
                    showReadProgressPopupWindow();
                } else if (v.getId() == R.id.ibtn_read_pdf_settings) {
                    viewToolBars(View.INVISIBLE, 0);
                    showReadPdfSettingPopupWindow();
                }

            } catch (Exception e) {
                Log.e("ReaderEx4Phone", e.toString());
            }
        }

    }
	
	
	
	/**
	 * Handles note list requests: 1 jumps to a page (arg1 type, arg2 page) and closes the catalog;
	 * 0 changes the share setting; 2 shows another user's notes (obj name); 4 requests the user
	 * list and then that user's notes; 3 returns to the user's own notes. Every message returns
	 * true.
	 */
	class NoteHandler implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what){
			
				case 1://跳转到指定页面
				{
					int pageType = msg.arg1;
					int pageNo = msg.arg2;
					
					gotoPage(pageType, pageNo);
					
					if(readCatalogPopupWindow != null){
						readCatalogPopupWindow.dismiss();
					}
				}
				break;
						
				case 0://共享我的笔记
				{
					int share = msg.arg1;
					shareMyNote(share);
				}
				break;
				
				case 2://显示他人的笔记
				{					
					isMyNote = false;					
					if(mPdfNoteView != null)
						mPdfNoteView.setMyNote(isMyNote);
					
					String userName = (String)msg.obj;
					getUserSharedNote(userName);
				}
				break;
				
			case 4://导入用户列表，并根据选择状态显示相应的笔记列表
			{
				cloudUserData(4);
				
				String selUserName = (String)msg.obj;
				if(selUserName != null && selUserName.length() > 0){
					getShareNoteFromCloud(selUserName);
				}
			}
			break;
			
			case 3://显示我自己的笔记
			{
				// Pdf-type books reload both files: the _txt file into the pdf parser and the .ann
				// file into the general parser.
				if(isMyNote == false){
					isMyNote = true;					
					if(mPdfNoteView != null)
						mPdfNoteView.setMyNote(isMyNote);
					
					if(mBookType != 51 
							&& mBookType != 2 
							&& mBookType != 100
							) {
						reloadNoteFile(nowUserNotePath);
					} else {
						reloadPdfNoteFile(nowUserNotePath);
						reloadNoteFile(nowUserOldNotePath);
					}
				}
				
				if(mNoteListPopupWindow != null){
					mNoteListPopupWindow.refreshNoteList();
				}
				if(readNoteListManager != null){
					readNoteListManager.refreshNoteList();
				}
			}
			break;
			}
			
			return true;
		}
	}
		
	/**
	 * Receives CloudService answers. Type 1 reapplies the saved bookmark for non-epub books, 2
	 * passes the share user list and 5 the share state. Any other type carries a note file, loaded
	 * only when it matches what is shown: own notes with dshare 0, or shared notes with dshare 1.
	 */
	class CloudNotifyReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			
			int cloudNotifyType = bundle.getInt("cloud_notify_type", 0);
			
			if(cloudNotifyType == 1){//云端书签
				if(mBookType != 101 && mBookType != 102){
					getDefaultBookmark();
				}
			} else if(cloudNotifyType == 2){//我的用户列表
				String shareList = bundle.getString("share_list");
				if(shareList != null && shareList.length() > 0){
					if(mNoteListPopupWindow != null){
						mNoteListPopupWindow.setUserList(shareList);
					}
					if(readNoteListManager != null){
						readNoteListManager.setUserList(shareList);
					}
				}
			} else if(cloudNotifyType == 3){
			} else if(cloudNotifyType == 4){
			} else if(cloudNotifyType == 5){//共享笔记设置项			
				int share_status = bundle.getInt("share_status", 0);
				share_note = share_status;

			} else {
				String noteFile = bundle.getString("note_file");
				int dshare = bundle.getInt("dshare", 0);
				
				if(noteFile != null && noteFile.length() > 0){
					if((isMyNote && dshare == 0) || (!isMyNote && dshare == 1)){
						if(mBookType != 51 
								&& mBookType != 2 
								&& mBookType != 100
								) {
							reloadNoteFile(noteFile);
						} else {
							// Pdf-type books put note_ex_file into the general parser and
							// note_file into the pdf parser.
							String noteFile_ex = bundle.getString("note_ex_file");
							if(noteFile_ex != null && noteFile_ex.length() > 0){
								reloadNoteFile(noteFile_ex);
							}
							
							reloadPdfNoteFile(noteFile);
						}
						
						if(mNoteListPopupWindow != null){
							mNoteListPopupWindow.refreshNoteList();
						}
						if(readNoteListManager != null){
							readNoteListManager.refreshNoteList();
						}
					}	
				}
			}
		}		
	}
}
