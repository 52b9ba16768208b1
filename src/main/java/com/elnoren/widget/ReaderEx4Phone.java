package com.elnoren.widget;

import android.content.ContentResolver;
import android.graphics.Paint;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.elnoren.reader.note.BookNoteLineSizeAdapter;
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.NoteListPopupWindow;
import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.note.TagEditorPdf;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.NoteXmlParser;
import com.elnoren.reader.util.NoteXmlParserEpub;
import com.elnoren.reader.util.NoteXmlParserPdf;
import com.elnoren.readerex.phone.R;
import com.elnoren.util.EpubParser;
import com.elnoren.util.PdgParserEx;
import com.elnoren.util.StatWrapper;
import com.elnoren.util.pdzParser;
import com.elnoren.widget.readerex.ScreenParam;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.activity.RoboActivity;

/**
 * Phone reading activity. It serves as the seek-bar, touch, reader-action and screen-size callback
 * target for the reader views.
 */
public class ReaderEx4Phone<MainActivity> extends RoboActivity implements SeekBar.OnSeekBarChangeListener,
		View.OnTouchListener, ReaderViewActionListener, ScreenProvider {

	private final String TAG = "ReaderEx4Phone";
	
	/*** 屏幕大小 ***/
	private static final int SCREEN_SMALL = 101;
	private int mScreenType = SCREEN_SMALL;
	/**
	 * Static, so every instance and any other class see the last screen size written.
	 */
	public static int screenWidth;
	public static int screenHeight;
	private ReaderViewEx mReaderViewEx = null;
	private CurlView mCurlView = null;
	//手势监控
	private GridInputProcessorCurl mInputProcessorCurl = null;
	private BitmapProvider mBitmapProvider = null;
	private BitmapManager bmManager = null;

	private EpubParser epubParser;
	private ScreenParam mScreenParam;
	private ScreenParam.EpubMarginParam epubMarginParam;
	private MuPDFCore mupdfCore;

	private int[] libIds;
	private int[] libBindingNums;
	private int mTotalPage;				// 总页数
	
	private PageInfo openBookPI;
	private String openBookNoteMd5;			// 打开文献页笔记md5
	private String openBookOldNoteMd5;		// 打开文献页e5e笔记md5
	private String nowUserNotePath;			// 当前用户页笔记路径
	private String nowUserOldNotePath;		// 当前用户e5e笔记路径
	@Inject 
	@Named("homeFolder")
	private File homeFolder;
	@Inject 
	@Named("uniqueId")
	private String uniqueId;
	@Inject
	private IBookDao bookDao;
	@Inject
	private IRecentBookDao recentBookDao;
	@Inject 
	private HttpAsyncClientProvider httpClientProvider;
	private ReadCatalogManager catalogManager;
	private ContentResolver c;
	private File catFile;
	private File infoRuleFile;
	
	private PdgParserEx parser;
	private PdgInfo pdgInfo;
	private pdzParser pdfparser;

	private int mReadType = 0;		// 书籍类别
	private int mBookType = 0;		// 书籍来源
	private int bookFromType;
	private PathResponse resData = null;
	private String ssId;
	private int startPage;

	private static final int DIALOG_BOOK_DETAIL = 1;				// 书籍信息
	private static final int DIALOG_GOTO_PAGE = 2;					// 跳转页
	private BookmarkMgrEx bookmarkMgr;								// 书签
	private Map<String, Object> mapDefaultBookmark;
	private HashMap<Integer, Integer> pageInfo;
	private BookmarkAdapterEx bookmarkAdapter = null;				// 书签配接
	private MuluAdapter muluAdapter = null;							// 目录
	
	private ArrayList<MuluElement> mPdfOutlinesCount = new ArrayList<MuluElement>();
	private ArrayList<MuluElement> mPdfOutlines = new ArrayList<MuluElement>();

	private ReaderApplication ssreader;
	public Book metaData = null;
	public bookCert certData = null;
	
	//笔记相关
	private boolean mPageModeChanged = false;	// 页面状态切换（单页、双页）
	private boolean mStopPreWait = false;		// 预加载等待标志（结束该线程标志）
	/**
	 * The Handler binds to the looper of the thread that builds the activity. Its messages
	 * therefore run on that thread.
	 */
	private Handler noteHandler = new Handler(new NoteHandler());

	private int mState = 0;
	private int mAlpha = 0;
	//笔记
	private NoteView mNoteView;		// 笔记
	private NoteDrawView mNoteViewEp;	// EpuB笔记
	private LinearLayout toolBarBottom;
	private RelativeLayout toolBarBottom_bg;	// 底部toolBar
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
	private int share_note = 0;
	private String queryUserName = "";		// 读取笔记用户
	private boolean isMyNote = true;		// 查看自己笔记
	private boolean fromOut = false;
	private String extraUserName = "";
	private String extraCloudSvr = "";
	private boolean extraRead = false;
	private ReaderEx4Phone<MainActivity>.CloudNotifyReceiver rnfReceiver;

	// 顶部工具条
	private LinearLayout toolBarTop;
	private RelativeLayout mReadBackgroundLayout;
	private ImageButton ibtnReadBack;
	private TextView textBookName;

	private int mScreenCloseMode = 0;
	private ReaderEx4Phone<MainActivity>.ButtonClickListener mClickedListener; 			// 屏幕点击监听事件
	/**
	 * Zoom is kept as a percentage; 100 means unscaled.
	 */
	private int mZoomFontState = 100;	// 缩放倍数
	private ImageButton mZoomInBtn;
	private ImageButton mZoomOutBtn;
	private TrianglePopWindow trianglePopWindow;				// 底部弹出框
	private ImageButton categoryButton;							// 目录
	private ImageButton bookmarksButton;						// 书签
	private int oldScreenTimeout = -1;
	private int mReadMode = 0;
	private boolean mReadModeChanged = false;
	private int mExtraPageType = 0;
	private int mExtraPageNo = 0;
	// buttons
	private ImageButton ibtnGotoPage;			// 跳转
	
	private List<Map<String, Object>> oldNoteList;
	private List<Map<String, Object>> lineSizeList;
	/**
	 * Widths offered in the line-size popup. Index 1 doubles as the default.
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
	private HashMap<Integer, PageTypeInfo> mMapPageTypeInfos;
	private HashMap<Integer, Integer> validPageType;

	private String mFontName;				// 字体名称
	private String mFontNameEng;
	private String mFontFilePath;			// 存储路径
	private String mFontFilePathEng;		// 存储路径
	/**
	 * Default font size, level 6.
	 */
	private int mFontSize = 6;				// 字体大小（默认6号）
	
	protected boolean mDrawToolbarInPage = false;
	protected boolean mStop = false;
	protected boolean mPause = false;

	public static final String KEY_DELETE = "deleteAfterRead";
	public static final String ACTION = ReaderEx4Phone.class.getName();
	
	protected boolean mIsNextPage = false;

	private int pointX;
	private int pointY;
	private boolean mViewNote = true;
	private boolean isShowGotopageItem = true;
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

		mCurlView = null;
		this.mInputProcessorCurl = null;
		mBitmapProvider = null;
		bmManager = null;

		mReadType = 0;
		mBookType = 0;
		resData = null;

		bookmarkAdapter = null;
		muluAdapter = null;
		mPdfOutlinesCount = new ArrayList<MuluElement>();
		mPdfOutlines = new ArrayList<MuluElement>();

		metaData = null;
		certData = null;

		mPageModeChanged = false;
		mStopPreWait = false;

		mZoomIn = new View.OnClickListener() {

			public void onClick(View v) {
				// mReaderViewEx must be non-null before either zoom button is clicked.
				mReaderViewEx.zoomIn();
			}
		};
		mZoomOut = new View.OnClickListener() {

			public void onClick(View v) {
				mReaderViewEx.zoomOut();
			}
		};

		bookLoadStateHandler = new BookLoadStateHandler();

		// 笔记工具栏按钮
		mNoteListener = new View.OnClickListener() {

			public void onClick(View btn) {
				int id = btn.getId();
				if (id == R.id.go_note_button) {
					// Other users' notes block editing before the view-notes check runs, so that
					// tip wins when both apply.
					if (!isMyNote) {
						Toast.makeText(ReaderEx4Phone.this, R.string.switch_note_tip, Toast.LENGTH_SHORT).show();
					} else if (!mViewNote) {
						Toast.makeText(ReaderEx4Phone.this, R.string.view_note_tip, Toast.LENGTH_SHORT).show();
					} else {
						// Saved style, color and width are reapplied on every open, after the
						// overlay bitmap is created.
						showNoteView(true);
						mNoteView.createOverlayBitmap();
						setNoteConfig();
						mNoteContainer.setVisibility(View.VISIBLE);
					}
				} else if (id == R.id.mNoteCloseBtn) {
					noteCompleted();
				} else if (id == R.id.mNoteUndoBtn) {
					mNoteContainer.undo();
					// Any tool change or undo drops the exact-positioning state on mNoteView.
					mNoteView.clearExactModel();
				} else if (id == R.id.mNoteLine) {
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
					StatWrapper.onAnnoChangeColor(ReaderEx4Phone.this);
					showNoteColorPopup(btn);
				} else if (id == R.id.mNoteLineSize) {
					StatWrapper.onAnnoChangeLine(ReaderEx4Phone.this);
					showNoteLineSizePopup(btn);
				}
			}

			// 恢复上次保存的笔记样式、颜色和线宽
			private void setNoteConfig() {
				// A stored 0 means no saved choice, and every setting then falls back to its
				// default. Codes 1 to 6 match the mNoteStyle values written by the select methods
				// below. Any other code selects no tool and leaves all buttons as they were.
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
				// Colors are ARGB ints, so a saved color with zero alpha and zero RGB (value 0) is
				// treated as unset.
				int noteColor = getConfig("noteColor");
				if (noteColor != 0) {
					setNoteColorSelected(noteColor);
				} else {
					noteColorBluSelected();
				}
				int noteLineSize = getConfig("noteLineSize");
				// Restoring a width does not write it back; only the default path saves.
				if (noteLineSize != 0) {
					setNoteLineSize(noteLineSize);
				} else {
					noteDefaultLineSize();
				}
			}

			private void noteHighLtSelected() {
				setBtnsDefaultBg();
				// The brush ignores the chosen pen width and always draws a 20px square-capped
				// stroke.
				mNoteView.paintChooser(Paint.Style.STROKE, Paint.Cap.SQUARE, 20.0F);
				mNoteView.mNoteStyle = 1;
				mNoteHighLtBtn.setSelected(true);
				// Each tool persists its code so setNoteConfig can restore it the next time the
				// note bar opens.
				SaveConfig("noteStyle", 1);
			}

			// Tags set no paint, so the previous tool's paint settings stay on mNoteView.
			private void noteTagSelected() {
				setBtnsDefaultBg();
				mNoteView.mNoteStyle = 2;
				mNoteTagBtn.setSelected(true);
				SaveConfig("noteStyle", 2);
			}

			private void noteLinkSelected() {
				setBtnsDefaultBg();
				mNoteView.paintChooser(Paint.Style.STROKE, Paint.Cap.ROUND, mNoteView.getmPenWidth());
				mNoteView.mNoteStyle = 6;
				mNoteLinkBtn.setSelected(true);
				SaveConfig("noteStyle", 6);
			}

			private void noteRectSelected() {
				setBtnsDefaultBg();
				// The rectangle tool fills its shape instead of stroking it.
				mNoteView.paintChooser(Paint.Style.FILL, Paint.Cap.ROUND, mNoteView.getmPenWidth());
				mNoteView.mNoteStyle = 4;
				mNoteRectBtn.setSelected(true);
				SaveConfig("noteStyle", 4);
			}

			private void noteLiberalLineSelected() {
				setBtnsDefaultBg();
				mNoteView.paintChooser(Paint.Style.STROKE, Paint.Cap.ROUND, mNoteView.getmPenWidth());
				mNoteView.mNoteStyle = 5;
				mNoteLiberalBtn.setSelected(true);
				SaveConfig("noteStyle", 5);
			}

			private void showNoteColorPopup(View v) {
				// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
				LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService("layout_inflater");
				View popupView = mLayoutInflater.inflate(R.layout.note_color_dlg, null);
				NoteColorPopupWindow ncw = new NoteColorPopupWindow(ReaderEx4Phone.this, v, popupView);
				ncw.setReaderViewActionListener(ReaderEx4Phone.this);
				// Both popups take mReadMode so their background follows the current reading mode.
				ncw.changeBackground(mReadMode);
				ncw.setReadMode(mReadMode);
				ncw.initViews();
				ncw.show();
			}

			private void showNoteLineSizePopup(View v) {
				LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService("layout_inflater");
				View popupView = mLayoutInflater.inflate(R.layout.note_line_size_dlg, null);
				// The list is rebuilt on every open, so changes to lineSizes show up without extra
				// refresh code.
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

			private void setNoteColorSelected(int color) {
				mNoteView.mColorStyle = color;
				mNoteView.mPaint.setColor(color);
			}

			// 默认颜色：半透明蓝色
			private void noteColorBluSelected() {
				// ARGB 0x80 alpha is 128/255, about half opacity, over pure blue.
				mNoteView.mColorStyle = 0x800000FF;
				mNoteView.mPaint.setColor(0x800000FF);
				SaveConfig("noteColor", 0x800000FF);
			}

			private void noteDefaultLineSize() {
				// Index 1 of lineSizes (5) is the default width.
				mNoteView.setmPenWidth(lineSizes[1]);
				SaveConfig("noteLineSize", lineSizes[1]);
			}

			private void setNoteLineSize(int size) {
				mNoteView.setmPenWidth(size);
				if (size != lineSizes[0]) {
					int i = lineSizes[1];
				}
			}

			private void noteLineBtnSelected() {
				setBtnsDefaultBg();
				mNoteView.paintChooser(Paint.Style.STROKE, Paint.Cap.ROUND, mNoteView.getmPenWidth());
				mNoteView.mNoteStyle = 3;
				mNoteLineBtn.setSelected(true);
				SaveConfig("noteStyle", 3);
			}

			// Clearing every tool button first keeps exactly one shown as selected.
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

			public void showGotoPageDialog() {
				// showDialog routes through the activity's dialog ids; DIALOG_GOTO_PAGE is 2.
				showDialog(DIALOG_GOTO_PAGE);
			}
		};

		// 跳页输入校验
		mTextWatcher = new TextWatcher() {
			private int editEnd;
			private int editStart;

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				if (s != null) {
					// Read the cursor before any edit, because s.delete shifts positions and the
					// deletion range is computed from these values.
					editStart = inputPageNo.getSelectionStart();
					editEnd = inputPageNo.getSelectionEnd();
					String tempValue = s.toString().trim();
					// An empty or all-space field is allowed, so the user can clear the box before
					// typing a new page.
					if (tempValue != null && tempValue.length() > 0) {
						int pageNo;
						try {
							// Digits too large for an int, such as "99999999999", also land here.
							// The toast shows and the text stays as typed.
							pageNo = Integer.parseInt(tempValue);
						} catch (NumberFormatException e) {
							Toast.makeText(ReaderEx4Phone.this,
									getString(R.string.input_page_no_error), Toast.LENGTH_SHORT).show();
							return;
						}
						// Out-of-range input (above mTotalPage, or zero) loses the characters from
						// just before the cursor up to the selection end. With mTotalPage 120,
						// typing "1205" leaves "120". When editStart is 1 (a lone "0", say),
						// nothing is removed and no toast shows.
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

		mReadSettingsClickListener = new View.OnClickListener(){

			public void onClick(View v) {
				showReadSettingsView(v);
			}
		};
	}
}
