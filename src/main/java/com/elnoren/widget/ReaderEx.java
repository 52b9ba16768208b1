package com.elnoren.widget;
import android.content.ContentResolver;
import android.os.Handler;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFCore;
import com.elnoren.ReaderApplication;
import com.elnoren.dao.BookmarkMgrEx;
import com.elnoren.document.MuluElement;
import com.elnoren.document.PdgInfo;
import com.elnoren.document.bookCert;
import com.elnoren.http.HttpAsyncClientProvider;
import com.elnoren.other.dao.IBookDao;
import com.elnoren.other.dao.IRecentBookDao;
import com.elnoren.other.document.Book;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.ReaderViewEx;
import com.elnoren.reader.ScreenProvider;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.curl.NoteDrawView;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.document.PageTypeInfo;
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.NoteListPopupWindow;
import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.note.TagEditor;
import com.elnoren.reader.note.TagEditorPdf;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.NoteXmlParser;
import com.elnoren.reader.util.NoteXmlParserEpub;
import com.elnoren.reader.util.NoteXmlParserPdf;
import com.elnoren.readerex.R;
import com.elnoren.util.EpubParser;
import com.elnoren.util.PdgParserEx;
import com.elnoren.util.pdzParser;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.activity.RoboActivity;

/**
 * Needed because the deprecated Activity.showDialog is called for the go-to-page dialog.
 */
@SuppressWarnings("deprecation")
public class ReaderEx<MainActivity> extends RoboActivity implements SeekBar.OnSeekBarChangeListener,
		View.OnTouchListener, ReaderViewActionListener, ScreenProvider {
	
	/**
	 * Sends each click to its action by view id. Clicks from views with any other id are ignored.
	 */
	private class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Any exception thrown by a button action is caught and logged here, so a failing
			// action leaves the reader open instead of escaping onClick on the UI thread.
			try {
				if (v.getId() == R.id.go_bookmarks_button) {
					ShowBookmarks(v);
				} else if (v.getId() == R.id.go_category_button) {
					ShowCatalog(v);
				} else if (v.getId() == R.id.read_page_tip) {
					showDialog(DIALOG_GOTO_PAGE);
				} else if (v.getId() == R.id.btn_prev) {
					goPrevPage();
				} else if (v.getId() == R.id.btn_next) {
					goNextPage();
				}
			} catch (Exception e) {
				Log.e("ReaderEx", e.toString());
			}
		}
	}

	/**
	 * Holds four content margins. The fields are final, so changing a margin means creating a new
	 * instance.
	 */
	private class EpubContentMarginParam {
		public final int left;
		public final int top;
		public final int right;
		public final int bottom;
		
		public EpubContentMarginParam(int left, int top, int right, int bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}

	/**
	 * Final with no initializer, so every constructor has to assign it exactly once.
	 */
	private final String TAG;

	/**
	 * Static, so one core is shared by every instance of this activity and can outlive any single
	 * one of them.
	 */
	private static MuPDFCore mupdfCore;
	
	/**
	 * Built from the fully qualified class name, so moving or renaming the class changes this
	 * action string.
	 */
	public static final String ACTION = ReaderEx.class.getName();
	/**
	 * Public event codes 1 to 7. Other code may compare against these values, so keep them fixed
	 * and distinct.
	 */
	public static final int CLOUD_OPERATION_EVENT_OPENBOOK = 0x01;
	public static final int CLOUD_OPERATION_EVENT_CLOSEBOOK = 0x02;
	public static final int CLOUD_OPERATION_EVENT_NOTE_EDIT_FINISTH = 0x03;
	public static final int CLOUD_OPERATION_EVENT_QUERY_NOTE_SHARED = 0x04;
	public static final int CLOUD_OPERATION_EVENT_SHARE_MY_NOTE = 0x05;
	public static final int CLOUD_OPERATION_EVENT_GET_USER_SHARED_NOTE = 0x06;
	public static final int CLOUD_OPERATION_EVENT_QUERY_MY_NOTE_SHARED_STATUS = 0x07;
	
	public static final int ICHES_SMALL = 0;
	public static final int ICHES_LARGE = 1;
	/**
	 * Static, so all instances share one width and height, and the last value written wins.
	 */
	public static int screenHeight;
	public static int screenWidth;
	private static final int SCREEN_SMALL = 101;
	/**
	 * Message codes for the handler. GET_BOOKINFO uses 100, and 103, 112 and 114 are free in this
	 * range, so a new code can take one of those without a collision.
	 */
	private static final int LOAD_BOOK_FIRST = 101;
	private static final int UPDATE_PAGE_INFO = 102;
	private static final int VIEW_LOADING_BAR = 104;
	private static final int VIEW_ON_DRAW = 105;
	private static final int LOAD_BOOK_ERROR = 106;
	private static final int VIEW_ON_HINT = 107;
	private static final int UPDATE_PDF_NOTE_POSITION = 108;
	private static final int RELOAD_NOTE_FILE = 109;
	private static final int UPDATE_PAGE_CURRENT = 110;
	private static final int UPDATE_PDF_NOTE_VIEW = 111;
	private static final int INFORULEFILE_DOWNLOAD_FINISHED = 113;

	private static final int LOAD_TOTAL_PAGE_FINISHED = 115;

	private static final int GET_BOOKINFO = 100;

	/**
	 * Dialog ids for showDialog. They must stay distinct from each other within this activity.
	 */
	private static final int DIALOG_BOOK_DETAIL = 1;
	private static final int DIALOG_GOTO_PAGE = 2;
	private static final int DIALOG_READ_MODE = 3;
	private static final int DIALOG_SEARCH_TEXT = 4;

	private HashMap<Integer, Integer> validPageType;

	private HashMap<Integer, PageTypeInfo> mMapPageTypeInfos;

	@Inject
	protected IBookDao bookDao;
	protected ReaderViewEx mReaderViewEx;
	private CurlView mCurlView;
	private GridInputProcessorCurl mInputProcessorCurl;
	protected BitmapProvider mBitmapProvider;
	private BitmapManager bmManager;
	private int mReadType;
	private int mBookType;
	private PathResponse resData;
	private BookmarkAdapterEx bookmarkAdapter;
	private MuluAdapter muluAdapter;
	private ArrayList<MuluElement> mPdfOutlinesCount;
	private ArrayList<MuluElement> mPdfOutlines;
	private RelativeLayout readExLayout;
	private RelativeLayout toolBarBottom_bg;
	private LinearLayout toolBarBottom;
	private LinearLayout toolBarTop;
	private TextView readPageTip;
	private ImageButton bookmarksButton;
	private ImageButton categoryButton;
	private TextView textBookName;
	private RelativeLayout mReadBackgroundLayout;
	private ImageButton prevPageButton;
	private SeekBar seekBar;
	private SeekBar seekBarNight;
	private SeekBar seekBarEp;
	private SeekBar seekBarEpNight;
	public Book metaData;
	public bookCert certData;
	private ImageButton nextPageButton;
	protected EditText inputPageNo;
	EditText edtSearchKey;

	protected int mTotalPage;
	private boolean mPageModeChanged;
	private boolean mStopPreWait;

	protected int mState;
	protected boolean mDrawToolbarInPage;
	protected boolean mStop;
	protected boolean mPause;
	protected boolean mIsNextPage;
	protected boolean extraRead;
	private boolean isShowGotopageItem;
	private boolean showTwoPages;
	private int mReadMode;
	private boolean mReadModeChanged;
	private int mExtraPageNo;

	private View.OnClickListener mZoomIn;
	private View.OnClickListener mZoomOut;

	/**
	 * Final with no initializer, so every constructor has to assign it exactly once.
	 */
	public final Handler handler;

	private RelativeLayout mNoteToolsBar;
	private ImageButton mZoomOutBtn;
	private ImageButton mZoomInBtn;
	private ImageButton mNoteListBtn;
	private View.OnClickListener mNoteListener;
	private TagEditor mTagEditor;

	protected NoteXmlParser mNoteXmlParser;

	private NoteDrawView mNoteViewEp;
	private NoteView mNoteView;
	private NoteContainer mNoteContainer;
	private ImageButton mNoteLineBtn;
	private ImageButton mNoteLineSizeBtn;
	private LinearLayout mNoteLinePaint;
	private ImageButton mNoteColorBtn;
	private LinearLayout mNoteColorPaint;
	private ImageButton mNoteLiberalBtn;
	private ImageButton mNoteUndoBtn;
	private View.OnClickListener mNoteListListener;
	private ImageButton mNoteCloseBtn;
	private ImageButton mNoteHighLtBtn;
	private ImageButton mNoteActvBtn;
	private ImageButton mNoteLinkBtn;
	private ImageButton mNoteRectBtn;
	private PdfNoteView mPdfNoteView;
	private TagEditorPdf mTagEditorPdf;
	private NotePopViewContainer mNotePopViewContainer;
	private NoteListPopupWindow mNoteListPopupWindow;
	private TrianglePopWindow trianglePopWindow;

	private NoteXmlParserPdf mPdfNoteXmlParser;

	private NoteXmlParserEpub mEpubNoteXmlParser;

	protected String mFontFilePath;
	protected String mFontFilePathEng;
	protected String mFontName;
	protected String mFontNameEng;
	protected String mFontRootDir;
	
	private List<Map<String, Object>> oldNoteList;
	private String mBookPath;
	
	private PdgParserEx parser;
	private boolean fromOut;
	private String queryUserName;
	private boolean isMyNote;

	private ReaderViewEx.OnGoToPageListener gotoPageListener;

	private String extraUserName;
	private String extraCloudSvr;
	protected String nowUserOldNotePath;
	protected String nowUserNotePath;
	protected String ssId;
	private ReaderApplication ssreader;

	private List<Map<String, Object>> lineSizeList;

	@Inject
	private BookmarkMgrEx bookmarkMgr;

	@Inject
	private IRecentBookDao recentBookDao;

	private String openBookNoteMd5;
	private String openBookOldNoteMd5;
	private PageInfo openBookPI;

	protected int bookFromType;

	/**
	 * Injection needs a String binding named "uniqueId"; renaming either side breaks the lookup.
	 */
	@Inject
	@Named("uniqueId")
	private String uniqueId;

	protected TextWatcher mTextWatcher;
	private String pdfCacheFile;
	private File infoRuleFile;
	private ImageButton mNoteTagBtn;
	private pdzParser pdfparser;
	@Inject
	private HttpAsyncClientProvider httpClientProvider;
	private String workSpace;
	private PdgInfo pdgInfo;
	private View.OnClickListener mReadSettingsClickListener;

	private ContentResolver c;
	private File catFile;
	private EpubParser epubParser;
	private File homeFolder;
	private int[] libBindingNums;
	private int[] libIds;
	private View lightnessView;
	private ProgressBar loadingImg;
	private ButtonClickListener mClickedListener;
	private ImageButton mReadSettingsBtn;
	private Map<String, Object> mapDefaultBookmark;
	private EpubContentMarginParam myEpubContentMarginParam;
	private HashMap<Integer, Integer> pageInfo;
	private int pointX;
	private int pointY;
	private CloudNotifyReceiver rnfReceiver;
	private double screenInches;
	private String searchKey;
	private int startPage;
	private boolean toolBarView;
	private int mScreenType;
	private int mScreenIches;
	private Handler noteHandler;
	private int mFontSize;
	private int mAlpha;
	private int share_note;
	private double limit;
	private int mScreenCloseMode;
	private int mZoomFontState;
	private int oldScreenTimeout;
	private int mExtraPageType;
	private int[] lineSizes;
	private boolean mViewNote;
}
