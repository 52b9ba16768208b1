/*
 * Hosts the book reading screen: it reads the launching intent, opens the book with the parser its
 * type needs (a MuPDF core for PDF, the PDG and PDZ parsers, or the EPUB/TXT parser), configures a
 * shared BitmapManager, and shows pages in a ReaderViewEx (mState 0 or 2) or a page-curl CurlView
 * fed by a BitmapProvider (mState 1). Background threads and view callbacks post codes to handler
 * instead of touching widgets. onCreate prepares views in a fixed order and only posts
 * GET_BOOKINFO, so the book opens afterwards. mBookType and ssId steer note parsers, note file
 * names, bookmarks and cloud sync, which pause and destroy flush.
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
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
import com.elnoren.CloudServiceEx;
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
import com.elnoren.reader.note.TagEditor;
import com.elnoren.reader.note.TagEditorPdf;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.CheckBookCert;
import com.elnoren.reader.util.NoteXmlParser;
import com.elnoren.reader.util.NoteXmlParserEpub;
import com.elnoren.reader.util.NoteXmlParserPdf;
import com.elnoren.reader.util.PdgNameUtil;
import com.elnoren.reader.util.UsersUtil;
import com.elnoren.readerex.R;
import com.elnoren.util.DownloadData;
import com.elnoren.util.EpubParser;
import com.elnoren.util.LauncherProvider;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.apache.http.util.EncodingUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import roboguice.activity.RoboActivity;

/**
 * Besides being the activity, this class is the action listener and ScreenProvider handed to its
 * reading views, note views, popups and curl input processor, so the on-Action and on-Note
 * callbacks further down are how those parts report taps, page changes and zoom results back here.
 * It also listens to every seek bar and receives their touches through onTouch.
 */
@SuppressWarnings("deprecation")
public class ReaderEx<MainActivity> extends RoboActivity implements SeekBar.OnSeekBarChangeListener,
		View.OnTouchListener, ReaderViewActionListener, ScreenProvider {
	
	/**
	 * Routes clicks of the toolbar buttons registered in initListener by view id. Exceptions
	 * thrown by the chosen action are only logged, so a failure while opening a popup or turning a
	 * page is caught here instead of leaving the click handler.
	 */
	private class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				if (v.getId() == R.id.go_bookmarks_button) {
					ShowBookmarks(v);
				} else if (v.getId() == R.id.go_category_button) {
					ShowCatalog(v);
				} else if (v.getId() == R.id.read_page_tip) {
					// showDialog builds this dialog once through onCreateDialog; onPrepareDialog
					// then writes the current page into its input field every time it is shown.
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
	 * Fixed content margins chosen once by setEpubMarginValues from the screen-size class. The
	 * same four numbers are read in different units: openEpub converts left and right from dp on
	 * small screens, setBottomBarStyle converts the right margin, and setTouchPageTips and
	 * setTopButtonMargins use them as raw pixels.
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

    private final String TAG = "ReaderEx";

	/**
	 * Static, so it is shared across activity instances. mupdf releases a core left from an
	 * earlier book before creating the next one, the final back press releases it and sets it to
	 * null, and downloadCat uses it to build the catalog file of a type-100 PDF.
	 */
	private static MuPDFCore mupdfCore;
	
	public static final String ACTION = ReaderEx.class.getName();
	/**
	 * Names for the operation numbers that cloudUserData sends to the cloud service, which this
	 * class passes as bare ints: 1 on opening the book, 2 on pause, 3 after notes are saved, 4 to
	 * query shared notes, 5 to share my notes, 6 to fetch one user's shared notes and 7 to query
	 * my share status.
	 */
	public static final int CLOUD_OPERATION_EVENT_OPENBOOK = 0x01;
	public static final int CLOUD_OPERATION_EVENT_CLOSEBOOK = 0x02;
	public static final int CLOUD_OPERATION_EVENT_NOTE_EDIT_FINISTH = 0x03;
	public static final int CLOUD_OPERATION_EVENT_QUERY_NOTE_SHARED = 0x04;
	public static final int CLOUD_OPERATION_EVENT_SHARE_MY_NOTE = 0x05;
	public static final int CLOUD_OPERATION_EVENT_GET_USER_SHARED_NOTE = 0x06;
	public static final int CLOUD_OPERATION_EVENT_QUERY_MY_NOTE_SHARED_STATUS = 0x07;
	
	/**
	 * Screen-size classes stored in mScreenIches by getScreenInches, with limit (7.0 inches of
	 * diagonal) as the boundary; they choose content margins, frame bitmaps, button offsets and
	 * the layout of the progress tip popup.
	 */
	public static final int ICHES_SMALL = 0;
	public static final int ICHES_LARGE = 1;
	/**
	 * Static copies of the display size in pixels, filled by setScreenWidthAndHeightValue in
	 * onCreate before any view is sized; isTouchEpubPageNote reads them through the class name
	 * when it splits a two-page spread.
	 */
	public static int screenHeight;
	public static int screenWidth;
	/**
	 * Initial value of mScreenType; onCreate replaces it with the number stored in the top
	 * toolbar's tag whenever that tag is not empty.
	 */
	private static final int SCREEN_SMALL = 101;
	/**
	 * Message codes understood by handler. GET_BOOKINFO, posted from onCreate, opens the book;
	 * LOAD_BOOK_FIRST follows once a page count exists and sets the seek bars and the starting
	 * position; the others carry page, loading, note and download updates from other threads or
	 * callbacks.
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
	 * Ids for showDialog; onCreateDialog builds each dialog, and the go-to-page dialog is
	 * refreshed in onPrepareDialog.
	 */
	private static final int DIALOG_BOOK_DETAIL = 1;
	private static final int DIALOG_GOTO_PAGE = 2;
	private static final int DIALOG_READ_MODE = 3;
	private static final int DIALOG_SEARCH_TEXT = 4;

	/**
	 * Maps a position in the list returned by getPageType to the page type number it stands for (1
	 * to 6 for local books, the server's list for online ones); GetCatalog reads it to give each
	 * page-type catalog entry its target type.
	 */
	private HashMap<Integer, Integer> validPageType;

	/**
	 * Start page and page count for each page type 1 to 9, built at the end of getBookInfo and
	 * handed to mReaderViewEx; the page-count thread replaces the type-6 entry for EPUB and TXT
	 * once the real total is known.
	 */
	private HashMap<Integer, PageTypeInfo> mMapPageTypeInfos;

	@Inject
	protected IBookDao bookDao;

    protected ReaderViewEx mReaderViewEx = null;     //for normal mode
    private CurlView mCurlView = null;                //for curl mode
    private GridInputProcessorCurl mInputProcessorCurl = null;
    protected BitmapProvider mBitmapProvider = null;              //for curl mode


    /**
     * Page source shared by both view modes and the note views. Each open method sets file path,
     * parsers, page count, read type and book type on it before the first page is requested.
     */
    private BitmapManager bmManager = null;
    /**
     * 0 for a local file, 1 for online reading (onlineReadBook), 2 for a picture set (fromPic);
     * getPageInfo and getPageType read their page tables from different sources depending on it.
     */
    private int mReadType = 0;
    /**
     * Format code that almost every branch tests. 101 is EPUB and 102 TXT, 100 any PDF opened
     * through MuPDF, 50 and 51 the two PDG kinds (51 takes its page table from InfoRule.dat), and
     * other values come from the PDZ parser. The group 51, 2 and 100 gets the PDF note layer and
     * _txt.ann note files.
     */
    private int mBookType = 0;
    /**
     * Description of an online book or picture set taken from the resdata extra; it supplies the
     * id, title, page counts, start page, page types and the URL used to fetch InfoRule.dat.
     */
    private PathResponse resData = null;
    private BookmarkAdapterEx bookmarkAdapter = null;
    private MuluAdapter muluAdapter = null;
    /**
     * Catalog rows handed to MuluAdapter: the first list holds only top-level entries, the second
     * every entry including children in display order. ShowCatalog clears both and rebuilds them
     * on each opening.
     */
    private ArrayList<MuluElement> mPdfTopOutlines = new ArrayList<MuluElement>();
    private ArrayList<MuluElement> mPdfOutlines = new ArrayList<MuluElement>();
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

    /**
     * Book metadata parsed by parseMetaData for certificate-protected files; openPdz takes the
     * title and page count from it, and the detail dialog uses it for alternative-user sessions.
     */
    public Book metaData = null;
    public bookCert certData = null;
	private ImageButton nextPageButton;
	protected EditText inputPageNo;
	EditText edtSearchKey;

	/**
	 * Highest page number of the book. Page entry, bookmarks and seek bars treat startPage through
	 * mTotalPage as the valid range, so for a PDG folder whose text files run 3 to 250 it is 250,
	 * not 248.
	 */
	protected int mTotalPage;

    /**
     * Set by rebuildReaderExActivity after it has already saved the position and released the curl
     * provider and EPUB parser; while set, setDefaultBookmark, destroyBitmapProvider and
     * closeEpubParser skip their work, so onDestroy of the finishing instance does not repeat it.
     */
    private boolean mPageModeChanged = false;
    /**
     * Stop request for the thread started by loadTotalPageThread. A font zoom sets it before
     * re-paginating so the old thread leaves its loop, and loadTotalPageThread clears it before
     * starting the next thread.
     */
    private boolean mStopPreWait = false;

    // 1 means the book is ready to be drawn
    protected int mState = 0;

    protected boolean mDrawToolbarInPage = false;
    /**
     * True from onStop until onStart. While set, LOAD_BOOK_FIRST does not restore the position or
     * fetch the catalog, VIEW_ON_DRAW does nothing, and the page-count thread leaves its loop.
     */
    protected boolean mStop = false;

    /**
     * True from onPause until onStart; rebuildReaderExActivity saves the position itself only
     * while this is false, since onPause has saved it otherwise.
     */
    protected boolean mPause = false;

    protected boolean mIsNextPage = false;
    protected boolean extraRead = false;
    /**
     * Controls the go-to-page menu item in onPrepareOptionsMenu; loadTotalPageThread clears it
     * while EPUB or TXT pages are still being counted in page mode, and LOAD_TOTAL_PAGE_FINISHED
     * sets it again.
     */
    private boolean isShowGotopageItem = true;

    //is double page
    private boolean showTwoPages = false;

    private int mReadMode = 0; //1,夜间模式；0,白天模式.
    /**
     * Raised by onReadModeChange so that the next VIEW_ON_DRAW, after the curl view has repainted
     * in the new colours, also switches the EPUB seek bar and toolbar icons; the flag is cleared
     * there.
     */
    private boolean mReadModeChanged = false;
    /**
     * Page to open at, from the page_type and page_no extras read in getBookInfo;
     * getDefaultBookmark prefers it over the saved bookmark only when both type and number are
     * positive, and a rebuild passes both on to the new activity.
     */
    private int mExtraPageNo = 0;

    /**
     * Zoom buttons for the page view; onCreate attaches these listeners only when mState is not 1,
     * while curl mode zooms the font through onActionZoom.
     */
    private View.OnClickListener mZoomIn = new View.OnClickListener() {
        public void onClick(View v) {
        	mReaderViewEx.zoomIn();
        }
    };

    private View.OnClickListener mZoomOut = new View.OnClickListener() {
        public void onClick(View v) {
        	 mReaderViewEx.zoomOut();
        }
    };

    /**
     * Created on the main thread together with the activity, so every case below runs there.
     * Background threads (page counting, InfoRule.dat download) and provider callbacks post these
     * codes instead of touching widgets, and onPause drops whatever is still queued.
     */
    public final Handler handler = new Handler() {
    	
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 1. get book information
            case GET_BOOKINFO:
                getBookInfo();
                break;
            // 2. set up the seek bars and bookmarks once the page count is known
            case LOAD_BOOK_FIRST:

                // In curl mode the provider initialises its page count before the seek bar maximum
                // is read from bmManager.
                if (mState == 1) {
                    mBitmapProvider.initBookPageCount();
                }

                // Seek bar progress 0 stands for startPage, so the maximum is totalPage -
                // startPage; a book with pages 3 to 250 gets progress 0 to 247.
                int totalPage = bmManager.getCount();

                if (mBookType != 101 && mBookType != 102) {
                    seekBar.setMax(totalPage - startPage);
                    seekBarNight.setMax(totalPage - startPage);
                } else {
                    seekBarEp.setMax(totalPage - startPage);
                }

                // EPUB and TXT books also set their seek bar and tip to page 1 of the numbered
                // text (type 6).
                if (mBookType == 101 || mBookType == 102) {
                    setSeekBar(6, 1, totalPage);
                }

                if (!mStop) { // 如果没有返回退出
                    // getDefaultBookmark moves to the intent page, the saved bookmark or the first
                    // page; downloadCat then fetches the catalog file on its own thread.
                    getDefaultBookmark();
                    downloadCat();
                }

                break;

            case UPDATE_PAGE_INFO:
                if (mState == 1){
                    //textbook
                    int pt = (Integer) msg.obj;
                    // In curl mode the reported total also becomes mTotalPage, and obj carries the
                    // boxed page type.
                    mTotalPage  = msg.arg2;
                    setSeekBar(pt, msg.arg1, msg.arg2);

                    // msg.arg1 is the current page, msg.arg2 the total page count
                    if(mBookType != 101 && mBookType != 102){
                        // The PDF note layer follows the new page; updatePdfNoteView redraws notes
                        // only for types 51, 2 and 100.
                        if(mPdfNoteView != null){
                            mPdfNoteView.setCurrentPageTypeInfo(pt, msg.arg1);
                        }
                        updatePdfNoteView(pt, msg.arg1, false);
                    }
                }else{
                    int pt = (Integer) msg.obj;
                    setSeekBar(pt, msg.arg1, msg.arg2);
                    // Outside curl mode the seek bar is enabled again here, since
                    // loadTotalPageThread disables it while EPUB or TXT pages are counted.
                    seekBar.setEnabled(true);
                }
                break;

            // show or hide the loading bar
            case VIEW_LOADING_BAR:
                viewLoadingBar(msg.arg1);
                break;

            // the book failed to load: report it and close the activity
            case LOAD_BOOK_ERROR:
                // viewLoadingBar shows the spinner for 0 and hides it for any other value.
                viewLoadingBar(0);
                String tip = getString(R.string.book_load_error);
                // The error string's {1} placeholder receives the book type from arg1, e.g. 100
                // when MuPDF could not open a PDF; the activity then finishes.
                tip = tip.replace("{1}", "" + msg.arg1);
                Toast.makeText(ReaderEx.this, tip, Toast.LENGTH_SHORT).show();
                finish();
                break;

            case VIEW_ON_HINT:
                // obj holds the text queued by showHintMessage, which lets background threads show
                // a toast on the main thread.
                String sMsg = (String)msg.obj;
                Toast.makeText(ReaderEx.this, sMsg, Toast.LENGTH_SHORT).show();
                break;

            case VIEW_ON_DRAW:
                // Redraws only while started and in curl mode, because mCurlView is created only
                // in curl mode.
                if(!mStop && mState == 1){
                    mCurlView.onDrawView();
                    // After a day or night change the EPUB seek bar and toolbar icons are switched
                    // once, after the page has been redrawn.
                    if(mReadModeChanged){
                        mReadModeChanged = false;
                        setSeekBarVisble(mReadMode);
                        setImageButtonBmp();
                    }
                }
                break;
            // image position for the pdf notes
            case UPDATE_PDF_NOTE_POSITION:
                // arg1 and arg2 are the map_x and map_y offsets of the page image, posted by
                // onImgInfoChange.
                if(mPdfNoteView != null){
                    mPdfNoteView.setImgPos(msg.arg1,msg.arg2);
                }
                break;
            case RELOAD_NOTE_FILE:
                //解析xml
                String notePath = (String)msg.obj;
                // obj is the note file path; reloadNoteFile replaces the overlay note parser with
                // one loaded from it.
                reloadNoteFile(notePath);
                break;
            //设置SeebarBar的值
            case UPDATE_PAGE_CURRENT:
                // In curl mode only the seek bar maximum changes, with arg2 used as the maximum as
                // it stands; in page mode EPUB and TXT update bar and tip through setSeekBar with
                // arg1 as the current page.
                if (mState == 1) {
                    if (mBookType != 101 && mBookType != 102) {
                        if (seekBar != null) {
                            seekBar.setMax(msg.arg2);
                            seekBarNight.setMax(msg.arg2);
                        }
                    } else {
                        if (seekBarEp != null) {
                            seekBarEp.setMax(msg.arg2);
                        }
                    }

                } else {
                    if (mBookType == 101 || mBookType == 102){
                        setSeekBar(6, msg.arg1, msg.arg2);
                    }
                }
                break;
                // pdf page image info
                case UPDATE_PDF_NOTE_VIEW:
                if(mPdfNoteView != null){
                    // obj is the PageInfo of the page whose image size arrived in arg1 and arg2;
                    // the PDF note layer takes the size first and then redraws notes for that
                    // page.
                    PageInfo pi = (PageInfo) msg.obj;
                    if(pi != null){
                        int width = msg.arg1;
                        int height = msg.arg2;
                        mPdfNoteView.setImgInfo(width, height);
                        mPdfNoteView.update(pi.pageType, pi.pageNo);
                    }
                }
                break;
            case INFORULEFILE_DOWNLOAD_FINISHED:
                //获取页码
                if(mReadType == 1 && mBookType == 51){
                    if (infoRuleFile != null && infoRuleFile.exists()) {
                    	
                        int[] pageInfoEx = pdfparser.getPdgPageInfo(infoRuleFile.getAbsolutePath());
                        int  size = pageInfoEx.length;
                        // Index 0 of the parsed table is skipped. A page type that resData does
                        // not list is stored as 0 even if the file has pages for it; e.g.
                        // pageInfoEx[3] = 4 with no resData entry for type 3 stores 0 for type 3.
                        for(int i=1; i<size; i++){
                            Integer pages = resData.pageInfo.get(i);
                            int page = pageInfoEx[i];
                            if(pages == null && page > 0){
                                page = 0;
                            }
                            pageInfo.put(i, page);
                        }
                        // Type 6 is the numbered text, so its count becomes the book total.
                        mTotalPage = pageInfo.get(6);
                    }
                }
                break;
            case LOAD_TOTAL_PAGE_FINISHED:
                // Posted by the page-count thread in page mode once the EPUB or TXT total is
                // known; it re-enables the catalog button, seek bars and go-to-page menu item and
                // reapplies button visibility.
                categoryButton.setEnabled(true);
                initViewButton();
                seekBar.setEnabled(true);
                seekBarNight.setEnabled(true);
                isShowGotopageItem = true;
                break;
            default:
                break;

            }
        }
    };

	private RelativeLayout mNoteToolsBar;
	private ImageButton mZoomOutBtn;
	private ImageButton mZoomInBtn;
	private ImageButton mNoteListBtn;



    /**
     * Handles the annotation toolbar. The note button opens drawing only when the user is viewing
     * their own notes and notes are visible; the tool buttons pick a pen style and store it
     * through SaveConfig so setNoteConfig can restore it the next time the toolbar opens.
     */
    private View.OnClickListener mNoteListener=new View.OnClickListener() {
        @Override
        public void onClick(View btn) {
            int id = btn.getId();
            if (id == R.id.go_note_button) {
                if (!isMyNote) {
                    // 如果不是我的笔记，不可以添加笔记，切回我的笔记以后，继续添加笔记。
                    Toast.makeText(ReaderEx.this,
                            R.string.switch_note_tip, Toast.LENGTH_SHORT)
                            .show();
                } else if (!mViewNote) {
                    // 如果不允许查看笔记则不允许用户添加笔记
                    Toast.makeText(ReaderEx.this, R.string.view_note_tip,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Order matters here: the overlay bitmap must exist before drawing starts
                    // (noteCompleted destroys it again), and setNoteConfig applies the saved tool,
                    // colour and width before the container is shown.
                    mNoteView.setVisibility(View.VISIBLE);
                    mNoteView.createOverlayBitmap();
                    toolBarTop.setVisibility(View.GONE);
                    mNoteToolsBar.setVisibility(View.VISIBLE);
                    setNoteConfig();
                    mNoteContainer.setVisibility(View.VISIBLE);
                }
            } else if (id == R.id.mNoteCloseBtn) {
                noteCompleted();
            } else if (id == R.id.mNoteUndoBtn) {
                // Undo removes the last note from the container, and the note view then leaves its
                // exact mode.
                mNoteContainer.undo();
                mNoteView.clearExactModel();
            } else if (id == R.id.mNoteLine) {
                StatWrapper.onAnnoLine(ReaderEx.this);
                noteLineBtnSelected();
                mNoteView.clearExactModel();
            } else if (id == R.id.mNoteLiberalLine) {
                StatWrapper.onAnnoLiberaline(ReaderEx.this);
                noteLiberalLineSelected();
                mNoteView.clearExactModel();
            } else if (id == R.id.mNoteRect) {
                StatWrapper.onAnnoHighlight(ReaderEx.this);
                noteRectSelected();
                mNoteView.clearExactModel();
            } else if (id == R.id.mNoteLink) {
                StatWrapper.onAnnohLink(ReaderEx.this);
                noteLinkSelected();
                mNoteView.clearExactModel();
            } else if (id == R.id.mNoteTag) {
                StatWrapper.onAnnoNote(ReaderEx.this);
                noteTagSelected();
                mNoteView.clearExactModel();
            } else if (id == R.id.mNoteHighLt) {
                StatWrapper.onAnnoBrush(ReaderEx.this);
                noteHighLtSelected();
                mNoteView.clearExactModel();
            } else if (id == R.id.mNoteColor) {
                StatWrapper.onAnnoChangeColor(ReaderEx.this);
                showNoteColorPopup(btn);
            } else if (id == R.id.mNoteLineSize) {
                StatWrapper.onAnnoChangeLine(ReaderEx.this);
                showNoteLineSizePopup(btn);
            }
        }

        // Restores the last tool, colour and width from ss_Config. GetConfig returns 0 for a key
        // never saved, so 0 means use the defaults: the line tool, half-transparent blue and the
        // middle width. A stored style outside 1 to 6 leaves the buttons and pen as they were.
        private void setNoteConfig() {
            // noteStyle，1为HighLt，2为Tag，3为Line，4为Rect，5为LiberalLine，6为Link
            int noteStyle = GetConfig("noteStyle");
            if (noteStyle == 0) {
                noteLineBtnSelected();
            } else {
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
                }
            }
            int noteColor = GetConfig("noteColor");
            if (noteColor == 0) {
                noteColorBluSelected();
            } else {
                setNoteColorSelected(noteColor);
            }
            int noteLineSize = GetConfig("noteLineSize");
            if (noteLineSize == 0) {
                noteDefaultLineSize();
            } else {
                setNoteLineSize(noteLineSize);
            }
        }

        // The highlighter always uses a square-capped stroke 20 wide, ignoring the chosen line
        // size, and hides the line-size panel.
        private void noteHighLtSelected() {
            setBtnsDefaultBg();
            mNoteColorPaint.setVisibility(View.VISIBLE);
            NoteView note = mNoteView;
            note.paintChooser(Paint.Style.STROKE, Paint.Cap.SQUARE, 20);
            note.mNoteStyle = 1;
            int resId = R.drawable.note_highlt_down;
            if (mReadMode == 1) {
                resId = R.drawable.note_highlt_down_night;
            }
            mNoteHighLtBtn.setImageResource(resId);
            mNoteLinePaint.setVisibility(View.GONE);
            SaveConfig("noteStyle", 1);
        }

        // Tag style 2 leaves the paint untouched; onBackPressed handles it apart from the other
        // styles by asking mTagEditor to finish the tag instead of completing the note.
        private void noteTagSelected() {
            setBtnsDefaultBg();
            mNoteColorPaint.setVisibility(View.VISIBLE);
            mNoteView.mNoteStyle = 2;
            int resId = R.drawable.note_tag_down;
            if (mReadMode == 1) {
                resId = R.drawable.note_tag_down_night;
            }
            mNoteTagBtn.setImageResource(resId);

            mNoteLinePaint.setVisibility(View.GONE);
            SaveConfig("noteStyle", 2);
        }

        // Link, rectangle, free line and line tools keep the current pen width from getmPenWidth;
        // they differ in paint style (the rectangle fills) and in the style number saved.
        private void noteLinkSelected() {
            setBtnsDefaultBg();
            int resId = R.drawable.note_link_down;
            if (mReadMode == 1) {
                resId = R.drawable.note_link_down_night;
            }
            mNoteLinkBtn.setImageResource(resId);
            mNoteColorPaint.setVisibility(View.VISIBLE);
            mNoteLinePaint.setVisibility(View.GONE);
            NoteView note = mNoteView;
            note.paintChooser(Paint.Style.STROKE, Paint.Cap.ROUND,
                    note.getmPenWidth());
            note.mNoteStyle = 6;
            SaveConfig("noteStyle", 6);
        }

        private void noteRectSelected() {
            setBtnsDefaultBg();
            mNoteColorPaint.setVisibility(View.VISIBLE);
            NoteView note = mNoteView;
            note.paintChooser(Paint.Style.FILL, Paint.Cap.ROUND,
                    note.getmPenWidth());
            note.mNoteStyle = 4;
            int resId = R.drawable.note_rect_down;
            if (mReadMode == 1) {
                resId = R.drawable.note_rect_down_night;
            }
            mNoteRectBtn.setImageResource(resId);
            mNoteLinePaint.setVisibility(View.GONE);
            SaveConfig("noteStyle", 4);
        }

        // Free line and straight line are the two tools that show the line-size panel; every other
        // tool hides it.
        private void noteLiberalLineSelected() {
            mNoteLinePaint.setVisibility(View.VISIBLE);
            setBtnsDefaultBg();
            mNoteColorPaint.setVisibility(View.VISIBLE);
            mNoteLinePaint.setVisibility(View.VISIBLE);
            NoteView note = mNoteView;
            note.paintChooser(Paint.Style.STROKE, Paint.Cap.ROUND,
                    note.getmPenWidth());
            note.mNoteStyle = 5;
            int resId = R.drawable.note_freeline_down;
            if (mReadMode == 1) {
                resId = R.drawable.note_freeline_down_night;
            }
            mNoteLiberalBtn.setImageResource(resId);
            SaveConfig("noteStyle", 5);
        }

        // Inflates the colour chooser and opens it anchored to the button; the popup gets this
        // activity as its listener, whose onNoteAttrChange applies a colour for attr 1.
        private void showNoteColorPopup(View v) {
            LayoutInflater mLayoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = mLayoutInflater.inflate(R.layout.note_color_dlg, null);
            NoteColorPopupWindow ncw = new NoteColorPopupWindow(ReaderEx.this,
                    v, popupView);
            ncw.setReaderViewActionListener(ReaderEx.this);
            ncw.changeBackground(mReadMode);
            ncw.setReadMode(mReadMode);
            ncw.initViews();
            ncw.show();
        }

        // Builds one row per entry of lineSizes (2, 5 and 10), each a map under the key lineSize,
        // and rebuilds lineSizeList every time the popup opens; onNoteAttrChange treats an attr 2
        // value as an index into lineSizes.
        private void showNoteLineSizePopup(View v) {
            LayoutInflater mLayoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = mLayoutInflater.inflate(R.layout.note_line_size_dlg, null);
            lineSizeList = new ArrayList<>();
            for (int i = 0; i < lineSizes.length; i++) {
                Map<String,Object> line = new HashMap<String,Object>();
                line.put("lineSize", lineSizes[i]);
                lineSizeList.add(line);
            }
            BookNoteLineSizeAdapter adapter = new BookNoteLineSizeAdapter(
                    ReaderEx.this, lineSizeList);
            NoteLineSizePopupWindow nlsw = new NoteLineSizePopupWindow(
                    ReaderEx.this, v, popupView);
            nlsw.setReaderViewActionListener(ReaderEx.this);
            nlsw.setNoteLineSizeAdapter(adapter);
            nlsw.changeBackground(mReadMode);
            nlsw.setReadMode(mReadMode);
            nlsw.initViews();
            nlsw.show();
        }

        // Used when restoring a saved colour. OR-ing 0xFF000000 makes the button swatch opaque
        // while the pen keeps the stored alpha, so a saved 0x800000FF draws half-transparent but
        // shows solid blue on the button.
        private void setNoteColorSelected(int color) {
            mNoteColorBtn.setBackgroundColor(color | 0xFF000000);
            mNoteView.mColorStyle = color;
            mNoteView.mPaint.setColor(color);
        }

        private void noteColorBluSelected() {
            // opaque blue for the button, half-transparent blue for the pen
            int color = 0x800000FF;
            mNoteColorBtn.setBackgroundColor(0xFF0000FF);
            mNoteView.mColorStyle = color;
            mNoteView.mPaint.setColor(color);
            // Saving the default means the next setNoteConfig finds a non-zero colour and restores
            // it through setNoteColorSelected.
            SaveConfig("noteColor", color);
        }

        // Default width is lineSizes[1] (5), matching the middle button art, and it is saved so
        // later openings restore it.
        private void noteDefaultLineSize() {
            mNoteView.setmPenWidth(lineSizes[1]);
            if (mReadMode == 1) {
                mNoteLineSizeBtn
                        .setBackgroundResource(R.drawable.note_line_size2_night);
            } else {
                mNoteLineSizeBtn
                        .setBackgroundResource(R.drawable.note_line_size2);
            }
            SaveConfig("noteLineSize", lineSizes[1]);
        }

        // Chooses the button art by comparing with lineSizes: 2 gives size1, 5 gives size2, and
        // any other width, such as 10, gives size3. Unlike onNoteAttrChange it takes a width, not
        // an index, and saves nothing.
        private void setNoteLineSize(int size) {
            mNoteView.setmPenWidth(size);
            if (size == lineSizes[0]) {
                if (mReadMode == 1) {
                    mNoteLineSizeBtn
                            .setBackgroundResource(R.drawable.note_line_size1_night);
                } else {
                    mNoteLineSizeBtn
                            .setBackgroundResource(R.drawable.note_line_size1);
                }
            } else if (size == lineSizes[1]) {
                if (mReadMode == 1) {
                    mNoteLineSizeBtn
                            .setBackgroundResource(R.drawable.note_line_size2_night);
                } else {
                    mNoteLineSizeBtn
                            .setBackgroundResource(R.drawable.note_line_size2);
                }
            } else {
                if (mReadMode == 1) {
                    mNoteLineSizeBtn
                            .setBackgroundResource(R.drawable.note_line_size3_night);
                } else {
                    mNoteLineSizeBtn
                            .setBackgroundResource(R.drawable.note_line_size3);
                }
            }
        }

        // Straight line tool, style 3, which setNoteConfig also uses when no style was saved.
        private void noteLineBtnSelected() {
            mNoteLinePaint.setVisibility(View.VISIBLE);
            setBtnsDefaultBg();
            mNoteColorPaint.setVisibility(View.VISIBLE);
            mNoteLinePaint.setVisibility(View.VISIBLE);
            NoteView note = mNoteView;
            note.paintChooser(Paint.Style.STROKE, Paint.Cap.ROUND,
                    note.getmPenWidth());
            note.mNoteStyle = 3;
            int resId = R.drawable.note_line_down;
            if (mReadMode == 1) {
                resId = R.drawable.note_line_down_night;
            }
            mNoteLineBtn.setImageResource(resId);
            SaveConfig("noteStyle", 3);
        }

        // Resets all six tool icons to their unselected art in the current day or night set; every
        // tool handler calls it first and then sets its own pressed icon.
        private void setBtnsDefaultBg() {
            int resId = R.drawable.note_line;
            if (mReadMode == 1) {
                resId = R.drawable.note_line_night;
            }
            mNoteLineBtn.setImageResource(resId);
            resId = R.drawable.note_highlt;
            if (mReadMode == 1) {
                resId = R.drawable.note_highlt_night;
            }
            mNoteHighLtBtn.setImageResource(resId);
            resId = R.drawable.note_rect;
            if (mReadMode == 1) {
                resId = R.drawable.note_rect_night;
            }
            mNoteRectBtn.setImageResource(resId);
            resId = R.drawable.note_tag;
            if (mReadMode == 1) {
                resId = R.drawable.note_tag_night;
            }
            mNoteTagBtn.setImageResource(resId);
            resId = R.drawable.note_freeline;
            if (mReadMode == 1) {
                resId = R.drawable.note_freeline_night;
            }
            mNoteLiberalBtn.setImageResource(resId);
            resId = R.drawable.note_link;
            if (mReadMode == 1) {
                resId = R.drawable.note_link_night;
            }
            mNoteLinkBtn.setImageResource(resId);
        }
    };
	private TagEditor mTagEditor;

	/**
	 * Parser for the overlay note file <id>.ann. initNoteXmlParser and reloadNoteFile replace it,
	 * and each replacement is also given to the note container and, once it exists, to the note
	 * list window.
	 */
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



    /**
     * Opens the note list. The window is built once, noting whether old-style overlay notes exist;
     * on every opening it gets the current read mode and note visibility, cloud operation 4 is
     * sent for the share list, and the share button is shown only for a signed-in user.
     */
    private View.OnClickListener mNoteListListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mNoteListPopupWindow == null) {
                mNoteListPopupWindow = new NoteListPopupWindow(
                        ReaderEx.this, noteHandler, mNoteXmlParser);
                mNoteListPopupWindow.setPdfNoteXmlParser(mPdfNoteXmlParser);
                mNoteListPopupWindow.setNoteShared(share_note == 1);
                mNoteListPopupWindow.setBookType(mBookType);
                mNoteListPopupWindow.setPdfNoteView(mPdfNoteView);

                // Any entry in the overlay parser's note list marks the window as having old
                // notes.
                oldNoteList = new ArrayList<Map<String, Object>>();
                mNoteXmlParser.getNoteList(oldNoteList, null);
                if (oldNoteList != null && oldNoteList.size() > 0) {
                    mNoteListPopupWindow.setHasOldNote(true);
                }
            }

            mNoteListPopupWindow.setReadMode(mReadMode);
            mNoteListPopupWindow
                    .setReaderViewActionListener(ReaderEx.this);
            mNoteListPopupWindow.setViewNote(mViewNote);
            StatWrapper.onAnnoList(ReaderEx.this);



            // Operation 4 asks the cloud service for the users sharing notes on this book;
            // cloudUserData sends nothing when ssId is unset.
            cloudUserData(4);

                String userName = UsersUtil.getCurUserName(); //获取用户名
                mNoteListPopupWindow.setUserName(userName);
                // An empty name or the name unRegister, in any letter case, hides the share
                // button.
                if(userName != null &&userName.length() > 0 &&!userName.equalsIgnoreCase("unRegister")){
                    mNoteListPopupWindow.showShareMyNoteButton(View.VISIBLE);
                }else{
                    mNoteListPopupWindow.showShareMyNoteButton(View.GONE);
                }

            mNoteListPopupWindow.showNoteList(v);
        }
    };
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

	/**
	 * Note parser for PDF-style books (types 51, 2 and 100), reading <id>_txt.ann in the user's
	 * note folder and drawing through mPdfNoteView.
	 */
	private NoteXmlParserPdf mPdfNoteXmlParser;

	/**
	 * Note parser for EPUB and TXT; after loading, its notes are copied into bmManager so pages
	 * are drawn with them.
	 */
	private NoteXmlParserEpub mEpubNoteXmlParser;

	/**
	 * Font files for the EPUB parser; initFontInfo points both the Chinese and the Western font at
	 * one file under resources/fonts, and a default bookmark may replace mFontFilePath.
	 */
	protected String mFontFilePath;
	protected String mFontFilePathEng;
	protected String mFontName;
	protected String mFontNameEng;
	protected String mFontRootDir;
	
	private List<Map<String, Object>> oldNoteList;
	private String mBookPath;
	
	private PdgParserEx parser;
    /**
     * Set when the intent carries fromJCXT (for VIEW intents only on the PDZ path). onPause then
     * skips the recent-book record, and a rebuild passes the flag on as fromJCXT.
     */
    private boolean fromOut = false;
    /**
     * User whose shared notes operation 6 should fetch; getShareNoteFromCloud sets it just before
     * sending the request.
     */
    private String queryUserName = "";
    /**
     * False while another user's shared notes are displayed. Adding notes is refused then,
     * NoteHandler case 3 switches back to the user's own files, and a cloud note broadcast is
     * applied only if its dshare flag matches this state.
     */
    private boolean isMyNote = true;


    private ReaderViewEx.OnGoToPageListener gotoPageListener = new ReaderViewEx.OnGoToPageListener() {
        
        @Override
        public void showGotoPageDialog() {
            // dialog id 2 is the go-to-page dialog
            showDialog(DIALOG_GOTO_PAGE);
        }
    };
    /**
     * Alternative user and cloud server, from the launcher user or the intent extras; when a user
     * is set, extraRead becomes true and every cloud intent carries both values.
     */
    private String extraUserName = "";
    private String extraCloudSvr = "";
	/**
	 * Paths of the user's own note files, kept so NoteHandler case 3 can reload them after shared
	 * notes were shown. For PDF-style books, building both parsers leaves nowUserOldNotePath at
	 * <id>.ann and nowUserNotePath at <id>_txt.ann.
	 */
	protected String nowUserOldNotePath;
	protected String nowUserNotePath;
	/**
	 * Book id as a decimal string. It stays null for files opened by path (except PDZ files opened
	 * with fromJCXT); note and catalog files are then named after the MD5 of the path, and
	 * bookmark and cloud code that checks it does nothing.
	 */
	protected String ssId;

	private ReaderApplication ssreader = null;

	private List<Map<String, Object>> lineSizeList;

	@Inject
	private BookmarkMgrEx bookmarkMgr;

	@Inject
	private IRecentBookDao recentBookDao;

	/**
	 * Digest of the note file taken when the book opens (cloud operation 1 or the first parser
	 * load). On pause or after a save the file is digested again, and an equal value marks the
	 * notes as unchanged so they are not uploaded.
	 */
	private String openBookNoteMd5 = null;
	// 旧版本笔记的md5值
	private String openBookOldNoteMd5 = null;
	/**
	 * Page of the saved bookmark found by getDefaultBookmark.
	 */
	private PageInfo openBookPI;

	/**
	 * fromType extra of the launching intent; the login screen and the detail dialog read it, and
	 * 1 marks online reading.
	 */
	protected int bookFromType;
	/**
	 * Device id injected by name; it goes into certificate requests, binding info, user lookups
	 * and bmManager.
	 */
	@Inject
	@Named(value = "uniqueId")
	private String uniqueId;
    
    /**
     * Keeps the go-to-page field within range while typing. When the number is above mTotalPage or
     * not positive, the character before the cursor is deleted and a toast shown; with 120 pages,
     * typing 1, 2, 5 leaves 12. Text that does not parse as an int only shows the toast, and
     * editStart > 1 lets a single first character such as 0 stay.
     */
    protected TextWatcher mTextWatcher = new TextWatcher() {
        
        private int editStart;
        private int editEnd;

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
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
                        Toast.makeText(ReaderEx.this, getString(R.string.input_page_no_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // if the page number is out of range, delete the character before the cursor.
                    if ((pageNo > mTotalPage || pageNo <= 0) && editStart > 1
                            && editEnd >= editStart) {
                        s.delete(editStart - 1, editEnd);
                        int tempSelection = editStart;
                        inputPageNo.setText(s);
                        inputPageNo.setSelection(tempSelection);
                        Toast.makeText(ReaderEx.this, getString(R.string.input_page_no_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };
	private String pdfCacheFile;
	/**
	 * InfoRule.dat of a type-51 book: inside the book folder for local PDG, or under
	 * online_cache/<ssid>/ for online reading. Its table gives pages per page type and is also
	 * handed to bmManager.
	 */
	private File infoRuleFile;
	private ImageButton mNoteTagBtn;
	private pdzParser pdfparser;
	@Inject
	private HttpAsyncClientProvider httpClientProvider;
	/**
	 * Folder of the book's files for PDZ and PDG books; when set, downloadCat stores the catalog
	 * XML there instead of under homeFolder/<id>.
	 */
	private String workSpace;
	private PdgInfo pdgInfo;
    private View.OnClickListener mReadSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showReadSettingsView(v);
        }
    };

	/**
	 * Content resolver used to read the system screen-off timeout in initConfig and to write it in
	 * onPause, onResume and onScreenCloseModeChange.
	 */
	private ContentResolver c;
	private File catFile;
	private EpubParser epubParser;
	private File homeFolder;
	/**
	 * Parallel arrays filled by judgeUserBinding from the user's library info XML, library ids and
	 * binding counts, and passed to bmManager for bound PDG books.
	 */
	private int[] libBindingNums;
	private int[] libIds;
	private View lightnessView;
	private ProgressBar loadingImg;
	private ButtonClickListener mClickedListener;
	private ImageButton mReadSettingsBtn;
	/**
	 * EPUB or TXT default bookmark, read before opening so the saved font size and face apply to
	 * the first layout; getDefaultBookmark reuses it for these types instead of asking the
	 * bookmark manager again.
	 */
	private Map<String, Object> mapDefaultBookmark;
	private EpubContentMarginParam myEpubContentMarginParam;
	/**
	 * Page count per page type 1 to 9, where type 6 is the numbered text. initMember sets -1 for
	 * each; getPageInfo or the InfoRule handler then fills it, and for type 50 it becomes the same
	 * map object as pdgInfo's or resData's.
	 */
	private HashMap<Integer, Integer> pageInfo;
	/**
	 * Screen position of the progress tip popup, computed in setTouchPageTips.
	 */
	private int pointX;
	private int pointY;
	private CloudNotifyReceiver rnfReceiver;
	private double screenInches;
	private String searchKey;
	/**
	 * Number of the first text page; seek bar progress is page minus startPage. It stays 1 unless
	 * a PDG folder, a type-1 page table, an online book or a picture set gives another start.
	 */
	private int startPage;
	/**
	 * Whether the toolbars count as shown. viewToolBar flips it, viewToolBars and
	 * onActionHideToolBar set it, and getToolBarVisible reports it.
	 */
	private boolean toolBarView = false;

    private int mScreenType = SCREEN_SMALL;
    private int mScreenIches = ICHES_SMALL;

    /**
     * Receives actions from the note list window and the note view (jump, show a user's shared
     * notes, back to own notes, share, query) through NoteHandler on the main thread.
     */
    private Handler noteHandler = new Handler(new NoteHandler());

    /**
     * Font size for EPUB layout; 6 unless the default bookmark stores a positive size, and read
     * back from the parser when a bookmark is saved.
     */
    private int mFontSize = 6;
    /**
     * Alpha of the lightnessView overlay background, 200 minus the brightness slider value; saved
     * as Alpha when dragging ends and applied again in onCreate.
     */
    private int mAlpha = 0;
    /**
     * My share status for this book, 1 when shared; read from share_records, updated by cloud
     * broadcasts and sent with operation 5.
     */
    private int share_note = 0;

    private double limit = 7.0;

    /**
     * Screen timeout setting: 0 keeps the system value, 1, 2 and 3 choose 5, 10 and 30 minutes,
     * and 100 writes -1.
     */
    private int  mScreenCloseMode = 0;
    /**
     * Last font zoom outcome, passed to the settings popup: 100 or -100 after zooming in or out, 1
     * or -1 when the largest or smallest size was reached.
     */
    private int mZoomFontState = 100;
    /**
     * System screen-off timeout read in initConfig so it can be restored; it stays -1 if reading
     * failed, and every write is guarded by it being positive.
     */
    private int oldScreenTimeout = -1;

    private int mExtraPageType = 0;
    /**
     * Pen widths offered by the line-size popup; onNoteAttrChange uses the popup's value as an
     * index into this array.
     */
    private int[] lineSizes = {2, 5, 10};
    /**
     * Whether notes are shown, switched through onNotifyMessage; while false, new notes cannot be
     * started.
     */
    private boolean mViewNote = true;

    public ReaderEx() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_ex);
        // 获取SD卡的目录
        homeFolder = ConstantModule.homeFolder;
        // initConfig must run first: it decides mState and mReadMode, which injectViews,
        // initSetPar, setReadViewVisibility and the curl setup all branch on.
        initConfig();
        // 设置屏幕宽度和高度
        setScreenWidthAndHeightValue();
        // 获取屏幕的大小尺寸
        getScreenInches();
        // 設置epub内容边距
        setEpubMarginValues();
        // 初始化变量值
        initMember();
        // 为变量赋值
        injectViews();
        // 从TopBar的tag读取屏幕类型
        String type = toolBarTop.getTag().toString();
        if (!"".equals(type)) {
            // The tag holds a number; an empty tag keeps SCREEN_SMALL.
            mScreenType = Integer.valueOf(type);
        }
        // 设置各种初始化变量值
        initSetPar();
        // 添加监听事件
        initListener();
        // 判断是看Curl还是看ReaderViewEx
        if (mState != 1) {
            mZoomInBtn.setOnClickListener(mZoomIn);
            mZoomOutBtn.setOnClickListener(mZoomOut);
            if (mBookType == 101
                    || mBookType == 102) {
                mBitmapProvider = new BitmapProvider(this);
                mBitmapProvider.setActionListener(this);
                mBitmapProvider.setBitmapManager(bmManager);
                mBitmapProvider.setScreenSize(screenWidth - 1,screenHeight - 1);
                setBookSideBitmap(mReadMode);
            }
        } else {
            // Curl mode derives the book type now from the intent; getBookInfo determines it again
            // when the book actually opens.
            initmBookType();
            initCurlMember();// 初始化Curl的控件
        }
        // 设置ReaderViewEx和CurlView的采用状态
        setReadViewVisibility();
        // 获取透明度
        mAlpha = GetConfig("Alpha");
        // The saved Alpha, 0 if never saved, is applied to the overlay's background so the
        // brightness setting is kept between sessions.
        Drawable d = lightnessView.getBackground();
        d.setAlpha(mAlpha);

        // Opening the book is posted to handler rather than done here, so it runs after onCreate
        // has returned.
        sendInitialMessage();
    }

    /**
     * 获取屏幕尺寸
     */
    private void getScreenInches() {
        // The diagonal comes from pixels over dpi on each axis; 1080 x 1920 at 420 dpi gives about
        // 2.57 and 4.57 inches and a diagonal near 5.2, below limit.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        screenInches = Math.sqrt(x + y);
        // 判断当前的尺寸
        if (screenInches < limit) {
            // mScreenIches is ICHES_SMALL below limit and ICHES_LARGE otherwise;
            // setEpubMarginValues and setBookSideBitmap branch on it, so this must run before them.
            mScreenIches = ICHES_SMALL;
        } else {
            mScreenIches = ICHES_LARGE;
        }
    }

    /**
     * 设置屏幕宽度和高度
     */
    private void setScreenWidthAndHeightValue() {
        // Whole display size in pixels; the static fields feed the curl bitmaps, bmManager and the
        // EPUB output size.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenWidth = metric.widthPixels;
        screenHeight = metric.heightPixels;
    }

    /**
     * Chooses content margins by screen class before any EPUB layout happens; the values are used
     * as dp in some places and as pixels in others (see EpubContentMarginParam).
     */
    private void setEpubMarginValues() {
        int epubContentMarginLeft, epubContentMarginTop, epubContentMarginRight, epubContentMarginBottom;

        if (mScreenIches == ICHES_SMALL) {
            epubContentMarginLeft = 20;
            epubContentMarginTop = 45;
            epubContentMarginRight = 20;
            epubContentMarginBottom = 40;

        } else {
            epubContentMarginLeft = 30;
            epubContentMarginTop = 50;
            epubContentMarginRight = 30;
            epubContentMarginBottom = 61;
        }

        myEpubContentMarginParam = new EpubContentMarginParam(
                epubContentMarginLeft, epubContentMarginTop,
                epubContentMarginRight, epubContentMarginBottom);
    }

    /**
     * 初始化实例变量的值，如：设定阅读模式
     */
    private void initConfig() {
        // getConfigOfKey returns -1 for a key never saved, which tells no setting apart from a
        // saved 0.
        mState = getConfigOfKey("ReadMode");
        // 如果没有读取到用户的阅读配置，默认使用ReaderViewEx模式
        if (mState == -1) {
            mState = 0;
        }
        // 保存原系统的屏幕超时设置
        try {
            c = getContentResolver();
            // Remembered so onPause, and a timeout mode set back to 0, can restore it.
            oldScreenTimeout = Settings.System.getInt(c,
                    Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            Log.d("ReaderEx", "Error getting old screen timeout");
        }
        // 设置“常亮模式”
        mScreenCloseMode = GetConfig("ScreenCloseMode");
        // 设置“日间/夜间”模式
        mReadMode = GetConfig("ReadModeDayNight");

        Intent intentParent = getIntent();
        Book bookInfo = (Book) intentParent.getSerializableExtra("bookInfo");
        // Book types 1, 4, 5 and 13 (EPUB, TXT and PDZX in getBookInfo) read the separate
        // ReadModeEp setting, which defaults to curl mode 1 rather than 0.
        if (bookInfo != null &&
                (bookInfo.bookType == 1 ||
                        bookInfo.bookType == 4 ||
                        bookInfo.bookType == 5 ||
                        bookInfo.bookType == 13)) {

            mState = getConfigOfKey("ReadModeEp");
            if (mState == -1) {
                mState = 1;
            }
            if (mState == 1) {
                mDrawToolbarInPage = true;
            }
        }

        String action = intentParent.getAction();
        // Files opened by a VIEW intent are judged by extension alone; .epub and .txt also read
        // ReadModeEp.
        if (Intent.ACTION_VIEW.equals(action)) {
            String bookPath = Uri.decode(intentParent.getDataString());
            if (bookPath.endsWith(".epub") || bookPath.endsWith(".txt")) {
                mState = getConfigOfKey("ReadModeEp");
                if (mState == -1) {
                    mState = 1;
                }
            }

        }
    }

    /**
     * 为Curl实例变量赋值
     */
    private void initCurlMember() {
        // 检测屏幕是否为双页显示
        if (screenWidth > screenHeight) {
            // A landscape screen turns on two-page curl: a second CurlView layout, BitmapProvider2
            // and half-width page bitmaps.
            showTwoPages = true;
        }
        if (showTwoPages) {
            mCurlView = (CurlView) findViewById(R.id.curl2);
        } else {
            mCurlView = (CurlView) findViewById(R.id.curl);
        }
        // 设置输入处理事件，并监听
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
        // Page bitmaps are one pixel short of the screen or half screen; a 1920 x 1080 landscape
        // display gives pages of 959 x 1079.
        if (showTwoPages) {
            mBitmapProvider.setScreenSize(screenWidth / 2 - 1,
                    screenHeight - 1);
        } else {
            mBitmapProvider.setScreenSize(screenWidth - 1, screenHeight - 1);
        }

        // The size observer recalculates the EPUB output area whenever the curl view changes size;
        // the last page is not allowed to curl.
        mCurlView.setBitmapProvider(mBitmapProvider);
        mCurlView.setSizeChangedObserver(new SizeChangedObserver());
        mCurlView.setAllowLastPageCurl(false);
        mCurlView.setBackgroundColor(Color.WHITE);
        if (mReadMode == 1) {
            // Night mode uses a near-black blank page; setReadModeDayOrNight sets this colour
            // again later for either mode.
            mCurlView.setBlankPageColor(0xFF101010);
        }
        // 设置边框
        setBookSideBitmap(mReadMode);
        // 设置“批注”
        mNoteViewEp.setNoteProvider(mBitmapProvider);
    }

    /**
     * CurlView的左、上、右、下四个边距被重新赋值
     *
     * @param mode 日间、夜间
     */
    private void setBookSideBitmap(int mode) {
        // Large screens get the frame bitmaps drawn around the page; small screens clear all four.
        // The mode argument does not change which images are used.
        if (mScreenIches == ICHES_LARGE) {
            mBitmapProvider
                    .setBackgroundRight(getResourcesBmp(R.drawable.whiteskin_bookbg_right));
            mBitmapProvider
                    .setBackgroundTop(getResourcesBmp(R.drawable.whiteskin_bookbg_top));
            mBitmapProvider
                    .setBackgroundBottom(getResourcesBmp(R.drawable.whiteskin_bookbg_bottom));
            mBitmapProvider
                    .setBackgroundLeft(getResourcesBmp(R.drawable.whiteskin_bookbg_left));
        } else {
            mBitmapProvider.setBackgroundLeft(null);
            mBitmapProvider.setBackgroundRight(null);
            mBitmapProvider.setBackgroundTop(null);
            mBitmapProvider.setBackgroundBottom(null);
        }
    }

    /**
     * initViewButton:根据书籍类型和阅读模式设置按钮的显示. <br/>
     */
    private void initViewButton() {
        // EPUB and TXT books hide the note, zoom and page-turn buttons and use the EPUB seek bars;
        // other books show the note buttons and one of the day or night seek bars. Called when the
        // book opens and again when EPUB counting ends.
        if (mBookType == 101
                || mBookType == 102) {
            bookmarksButton.setVisibility(View.VISIBLE);// 书签按钮出现显示
            mNoteListBtn.setVisibility(View.GONE);// 笔记摘录按钮
            mNoteActvBtn.setVisibility(View.GONE);// 批注功能按钮
            mZoomInBtn.setVisibility(View.GONE);// ↑+
            mZoomOutBtn.setVisibility(View.GONE);// ↓-纯文字排版隐藏
            if (mState != 1) {
                readPageTip.setVisibility(View.GONE);// 纯文字阅读进度
            }
            mReadSettingsBtn.setVisibility(View.VISIBLE);// 设置按钮
            prevPageButton.setVisibility(View.GONE);//上一页不可见
            nextPageButton.setVisibility(View.GONE);//下一页不可见

            seekBar.setVisibility(View.GONE);
            seekBarNight.setVisibility(View.GONE);
            setSeekBarVisble(mReadMode);
            //根据mode，来设置sub_bar的上下左右margin
            setBottomBarStyle(mReadMode);// 设置上下边，左右边界
        } else {
            bookmarksButton.setVisibility(View.VISIBLE);// 书签按钮出现显示
            mNoteListBtn.setVisibility(View.VISIBLE);// 笔记摘录按钮
            mNoteActvBtn.setVisibility(View.VISIBLE);// 批注功能按钮
            // 判断是哪个状态
            if (mReadMode == 0) {
                seekBar.setVisibility(View.VISIBLE);
                seekBarNight.setVisibility(View.GONE);
            } else {
                seekBar.setVisibility(View.GONE);
                seekBarNight.setVisibility(View.VISIBLE);
            }
            seekBarEp.setVisibility(View.GONE);
            seekBarEpNight.setVisibility(View.GONE);
            if (mState == 1) {
                mZoomInBtn.setVisibility(View.GONE);// ↑+
                mZoomOutBtn.setVisibility(View.GONE);// ↓-
            }
        }
    }

    /**
     * 设置按钮的Margin,各种边框界限
     *
     * @param readMode 模式：日间、夜间
     */
    private void setTopButtonMargins(int readMode) {
        // Only EPUB and TXT books are affected: the icons switch to the day or night set and, in
        // curl mode, the buttons are pulled inside the page frame.
        if (mBookType == 101
                || mBookType == 102) {
            if (readMode == 0) {// 日间模式
                bookmarksButton.setImageResource(R.drawable.go_bookmarks_button_new);// 书签图标
                mReadSettingsBtn
                        .setImageResource(R.drawable.btn_read_settings_new);// 设置图标
                categoryButton
                        .setImageResource(R.drawable.go_category_button_new);// 目录图标

            } else if (readMode == 1) {// 夜间模式
                bookmarksButton
                        .setImageResource(R.drawable.go_bookmarks_button_new_night);
                mReadSettingsBtn
                        .setImageResource(R.drawable.btn_read_settings_new_night);
                categoryButton
                        .setImageResource(R.drawable.go_category_button_new_night);
            }
            setTopButtonLayout();//设置Top按钮的大小
            // The bookmark button's right margin is the frame's right margin plus the content's
            // right margin minus 14; the category button's left margin also subtracts left_Margin,
            // so a small screen with content margin 20 and frame margin 0 gives 0 + 20 - 14 + 13 =
            // 19.
            if (mState == 1) {
                int left_Margin;
                if (mScreenIches == ICHES_SMALL) {
                    left_Margin = -13;
                } else {
                    left_Margin = 0;
                }
                // 设置书签按钮位置
                ((ViewGroup.MarginLayoutParams) bookmarksButton
                        .getLayoutParams()).rightMargin = mBitmapProvider.getBmpMarginRight()
                        + myEpubContentMarginParam.right - 14;
                ((ViewGroup.MarginLayoutParams) bookmarksButton.getLayoutParams()).leftMargin = 5;
                ((ViewGroup.MarginLayoutParams) mNoteListBtn.getLayoutParams()).leftMargin = 5;
                if (mState == 1 && mScreenIches == ICHES_LARGE) {
                    ((ViewGroup.MarginLayoutParams) categoryButton.getLayoutParams()).topMargin = DisplayUtil.dp2px(this, 5f);
                }
                // 设置目录按钮位置
                ((ViewGroup.MarginLayoutParams) categoryButton.getLayoutParams()).leftMargin = mBitmapProvider.getBmpMarginRight()
                        + myEpubContentMarginParam.left - 14 - left_Margin;
            }
        }
    }

    /**
     * setTopButtonLayout:set Top buttons's style. <br/>
     */
    private void setTopButtonLayout() {
        //stype book mark  书签设置
        android.view.ViewGroup.LayoutParams params1 = bookmarksButton.getLayoutParams();
        params1.height = DisplayUtil.dp2px(this, 36);
        params1.width = DisplayUtil.dp2px(this, 40);
        bookmarksButton.setLayoutParams(params1);
        bookmarksButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        //style read setting  设置
        android.view.ViewGroup.LayoutParams params2 = mReadSettingsBtn.getLayoutParams();
        params2.height = DisplayUtil.dp2px(this, 36);
        params2.width = DisplayUtil.dp2px(this, 40);
        mReadSettingsBtn.setLayoutParams(params2);
        mReadSettingsBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        //category button 目录
        android.view.ViewGroup.LayoutParams params3 = categoryButton.getLayoutParams();
        params3.height = DisplayUtil.dp2px(this, 30);
        params3.width = DisplayUtil.dp2px(this, 40);
        categoryButton.setLayoutParams(params3);
        categoryButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * setBottomBarStyle:设置下方各种边界. <br/>
     * @param readMode 日间、夜间
     */
    private void setBottomBarStyle(int readMode) {
        // Places the EPUB seek bars and bottom bar inside the page margins after clearing the
        // toolbar backgrounds.
        setTopButtonMargins(readMode);
        toolBarTop.setBackgroundResource(0);
        if (toolBarBottom_bg != null)
            toolBarBottom_bg.setBackgroundResource(0);
        // seekBar的边界margin值
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) seekBarEp
                .getLayoutParams();
        int marginB;
        // Small screens use (bottom - 29) / 2 + 29, so a margin of 40 gives 5 + 29 = 34 with
        // integer division. Large screens use half the margin, plus the frame's bottom margin in
        // curl mode.
        if (mScreenIches == 0) {
            marginB = (myEpubContentMarginParam.bottom - 29) / 2 + 29;
        } else {
            if (mState != 1) {
                marginB = myEpubContentMarginParam.bottom / 2;
            } else {
                marginB = mBitmapProvider.getBmpMarginBottom()
                        + myEpubContentMarginParam.bottom / 2;
            }
        }
        int marginR;
        // Side margins are the content's right margin converted from dp, plus the frame's right
        // margin in curl mode; both sides get the same value.
        if (mState != 1) {
            marginR = DisplayUtil.dp2px(this, myEpubContentMarginParam.right);
        } else {
            marginR = mBitmapProvider.getBmpMarginRight()
                    + DisplayUtil.dp2px(this, myEpubContentMarginParam.right);
        }
        // 修改seekBar左右边界
        mp.rightMargin = marginR;
        mp.leftMargin = marginR;
        // 修改ToolBottomLayout下边界
        ((ViewGroup.MarginLayoutParams) toolBarBottom.getLayoutParams()).bottomMargin = marginB;
        // Both EPUB seek bars share one LayoutParams object, so the day and night bars sit at the
        // same place.
        seekBarEp.setLayoutParams(mp); // 设置seekBar
        seekBarEpNight.setLayoutParams(mp);
    }

    /**
     * setSeekBarVisble:根据日间、夜间模式切换seekBar的显示. <br/>
     *
     * @param readMode 日间、夜间
     */
    private void setSeekBarVisble(int readMode) {
        // Shows exactly one of the two EPUB seek bars for EPUB and TXT books; other books are left
        // as they are.
        if (mBookType == 101
                || mBookType == 102) {
            if (readMode == 0) {
                seekBarEp.setVisibility(View.VISIBLE);
                seekBarEpNight.setVisibility(View.GONE);
            } else if (readMode == 1) {
                seekBarEp.setVisibility(View.GONE);
                seekBarEpNight.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 添加监听事件
     */
    private void initListener() {
        // All four seek bars report to this activity; onProgressChanged tells them apart by book
        // type rather than by bar.
        mReaderViewEx.setActionListener(this);
        mReaderViewEx.setGoToPageListener(gotoPageListener);
        mNoteActvBtn.setOnClickListener(mNoteListener);
        mNoteCloseBtn.setOnClickListener(mNoteListener);
        mNoteLineBtn.setOnClickListener(mNoteListener);
        mNoteHighLtBtn.setOnClickListener(mNoteListener);
        mNoteRectBtn.setOnClickListener(mNoteListener);
        mNoteTagBtn.setOnClickListener(mNoteListener);
        mNoteColorBtn.setOnClickListener(mNoteListener);
        mNoteLiberalBtn.setOnClickListener(mNoteListener);
        mNoteLineSizeBtn.setOnClickListener(mNoteListener);
        mNoteUndoBtn.setOnClickListener(mNoteListener);
        mNoteLinkBtn.setOnClickListener(mNoteListener);
        mNoteListBtn.setOnClickListener(mNoteListListener);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setOnTouchListener(this);
        seekBarNight.setOnSeekBarChangeListener(this);
        seekBarNight.setOnTouchListener(this);
        // 添加日间和夜间的控件监听事件
        seekBarEp.setOnSeekBarChangeListener(this);
        seekBarEp.setOnTouchListener(this);
        seekBarEpNight.setOnSeekBarChangeListener(this);
        seekBarEpNight.setOnTouchListener(this);
        // 为控件添加监听事件
        bookmarksButton.setOnClickListener(mClickedListener);// 添加书签
        categoryButton.setOnClickListener(mClickedListener);// 目录
        prevPageButton.setOnClickListener(mClickedListener);// 左翻
        nextPageButton.setOnClickListener(mClickedListener);// 右翻
        readPageTip.setOnClickListener(mClickedListener);// 进度条
    }

    /**
     * 初始化各种控件的变量
     */
    private void initSetPar() {
        // Connects the note views, tag editors and containers to each other and to bmManager; it
        // needs the views from injectViews and ends by applying the day or night artwork.
        mNoteView.setScreenProvider(this);
        mNotePopViewContainer.setmNoteView(mNoteView);
        mTagEditor.setNoteContainer(mNoteContainer);
        mTagEditor.setNoteView(mNoteView);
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

        if (mBookType == 101
                || mBookType == 102) {
            mReaderViewEx.setBackgroundColor(Color.argb(255, 255, 255, 255));
        }
        bmManager.updateScreenInfo(screenWidth, screenHeight);
        mReaderViewEx.setBitmapManager(bmManager);
        mReaderViewEx.setScreenWH(screenWidth, screenHeight);
        // 设置日间和夜间的点击事件
        mReadSettingsBtn.setOnClickListener(mReadSettingsClickListener); // 设置图标的监听事件

        // 判断状态
        if (mReadMode == 1) {
            changeToNight();
        } else {
            changeToNormal();
        }
    }

    /**
     * 设置显示的框框，
     */
    private void setReadViewVisibility() {
        // Modes 0 and 2 both use mReaderViewEx (injectViews chose the vertical-slide layout for
        // 2); mode 1 hides it and shows the curl view.
        if (mState == 0
                || mState == 2) {
            mReaderViewEx.setVisibility(View.VISIBLE);
        } else if (mState == 1) {
            mCurlView.setVisibility(View.VISIBLE);
            mReaderViewEx.setVisibility(View.GONE);
        }
    }

    /**
     * Called by CurlView on size changes; in two-page mode each page, and so the EPUB output area,
     * gets half the width.
     */
    private class SizeChangedObserver implements CurlView.SizeChangedObserver {
        @Override
        public void onSizeChanged(int w, int h) {
            if (showTwoPages) {
                // CurlView的view mode改为双页处理
                mCurlView.setViewMode(2);
                // 設置CurlView的边距
                mCurlView.setMargins(.00001f, .00001f, .00001f, .00001f);
                setEpubOutputSize(w / 2, h);
            } else {
                mCurlView.setViewMode(1);
                mCurlView.setMargins(.00001f, .00001f, .00001f, .00001f);
                setEpubOutputSize(w, h);
            }
        }
    }

	/**
	 * Both the Chinese and the Western font names point at the same file; openEpub later reuses
	 * mFontFilePathEng as the book's record folder.
	 */
	protected void initFontInfo() {

		mFontName = "默认细黑体";
		mFontRootDir = homeFolder.getAbsolutePath() + "/resources/fonts/";
		mFontFilePath = mFontRootDir + "fzxh_GBK.ttf";

		mFontNameEng = "默认黑体";
		mFontFilePathEng = mFontRootDir + "fzxh_GBK.ttf";
	}

	/**
	 * mState 2 uses the vertical-slide reader view and the others the multi view; the triangle
	 * popup needs mScreenIches, so getScreenInches must already have run. readExLayout and
	 * mReadBackgroundLayout both come from the id read_background, one hosting the progress tip
	 * and the other taking the background colour.
	 */
	private void injectViews() {

		// 根据阅读模式使用不同的ReaderView
		if (mState == 2) {

			mReaderViewEx = (ReaderViewEx) Util.v(this, R.id.reader_ex_verslip_view);
		} else {
			mReaderViewEx = (ReaderViewEx) Util.v(this, R.id.reader_ex_multi_view);
		}
		textBookName = (TextView) Util.v(this, R.id.book_name);
		readPageTip = (TextView) Util.v(this, R.id.read_page_tip);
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
		// The PDF parser and the PDF note overlay bitmap are released first.
		super.onDestroy();
		if (pdfparser != null)
			pdfparser.EndPdf();

		if (mPdfNoteView != null) {
			mPdfNoteView.destoryOverlayBitmap();
			mPdfNoteView = null;
		}

		// Non-EPUB books with a note parser only save notes asynchronously; EPUB and TXT books, or
		// any book without a parser, release the curl provider and EPUB parser instead, unless a
		// rebuild already did.
		if (mNoteXmlParser != null
				&& (mBookType != 101 && mBookType != 102)) {

			mNoteXmlParser.asychronousSave();

		} else {

			closeBookOnCurl();
		}
	}

	private void initMember() {

		// Creates pdf_cache, the parsers and the shared BitmapManager; pageInfo starts with -1 for
		// page types 1 to 9 and pdgInfo's counts with 0 before any book is read.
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
		if (epubParser == null)
			epubParser = new EpubParser(this);

		bmManager = new BitmapManager(this);
		bmManager.setCount(50);
		bmManager.setUniqueId(uniqueId);
		bmManager.setPdfCacheFile(pdfCacheFile);

		// 字体
		bmManager.setFontFilePath(mFontFilePath);

		bmManager.setEpubParser(epubParser);

		// Created here when injection left no bookmark manager.
		if (bookmarkMgr == null) {
			bookmarkMgr = new BookmarkMgrEx(this);
		}
		mClickedListener = new ButtonClickListener(); // 设置按键监听
		pageInfo = new HashMap<Integer, Integer>();
		validPageType = new HashMap<Integer, Integer>();
		mMapPageTypeInfos = new HashMap<Integer, PageTypeInfo>();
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

	// 保存当前阅读位置为默认书签
	private PageInfo setDefaultBookmark() {

		// Reads the current page from whichever view is active and stores it as the book's default
		// bookmark. EPUB and TXT also store font size, font file and the first word's record;
		// other books store only type and page. Nothing is saved without ssId or after a rebuild
		// already saved.
		PageInfo pi = null;
		if (mState == 0 || mState == 2) {
			pi = mReaderViewEx.getCurPageInfo();

		} else if (mState == 1) {
			pi = mBitmapProvider.getCurPageInfo();

		}
		if (ssId != null && !mPageModeChanged) {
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

		// Each helper skips its release when a rebuild already did it; the flag is then cleared.
		destroyBitmapProvider();

		closeEpubParser();

		mPageModeChanged = false;
	}

	private void destroyBitmapProvider() {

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

		// The system screen timeout is restored when it was read successfully.
		super.onPause();

		// 根据原先的setting值restore
		if (oldScreenTimeout > 0)
			if (!Settings.System.putInt(c,
					Settings.System.SCREEN_OFF_TIMEOUT, oldScreenTimeout)) {
				Log.d("ReaderEx", "Error reseting screen timeout");
			}

		StatWrapper.onPause(this);
		// Queued messages are dropped so none of them runs after the pause.
		handler.removeCallbacksAndMessages(null);

		// Saves the position, records the recent book unless opened from outside, asks the cloud
		// service to sync on close (operation 2), and unregisters the receiver registered in
		// onResume.
		PageInfo pi = setDefaultBookmark();

		mPause = true;

		if (!fromOut) {
			setRecentRead(pi);
		}
		cloudUserData(2);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(rnfReceiver);
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// 根据mScreenCloseMode设置屏幕超时
		if (mScreenCloseMode != 0) {
			
			// Maps the saved mode to milliseconds: 1 is 300000 (5 minutes), 2 is 600000, 3 is
			// 1800000; 100 and any other mode leave -1. The value is written only if the original
			// timeout was read.
			int screenTimeout = -1;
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
		// A new receiver is registered on every resume and unregistered in onPause, so cloud
		// broadcasts are handled only while the activity is in the foreground.
		rnfReceiver = new CloudNotifyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.CLOUD_NOTIFY");
		LocalBroadcastManager.getInstance(this).registerReceiver(rnfReceiver, filter);
		// Hides the loading indicator through VIEW_LOADING_BAR, with the visibility in arg1.
		sendMessageLoading(View.INVISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Bridges the HTTP client provider to this activity and clears the stop flags so loading
		// and drawing can resume.
		httpClientProvider.bridge(this);
		mStop = false;
		mPause = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Calls destroy on the HTTP client provider and cancels the provider's page loading; mStop
		// makes the page-count thread and curl drawing stop.
		httpClientProvider.destroy();
		
		if (mBitmapProvider != null) {
			mBitmapProvider.cancelLoad();
		}
		mStop = true;
	}

	/**
	 * GET_BOOKINFO starts loading the book info on the handler.
	 */
	private void sendInitialMessage() {
		Message msg = new Message();
		msg.what = GET_BOOKINFO;
		handler.sendMessage(msg);
	}

	/**
	 * Asks handler to redraw the curl view on the main thread; onActionViewRefresh calls it.
	 */
	private void sendOnDrawMessage() {
		Message msgOnDraw = new Message();
		msgOnDraw.what = VIEW_ON_DRAW;
		handler.sendMessage(msgOnDraw);
	}

	/**
	 * Decodes a drawable resource into a new Bitmap; used for the page frame images.
	 */
	public Bitmap getResourcesBmp(int resId) {
		return BitmapFactory.decodeResource(this.getResources(), resId);
	}

	/**
	 * arg1 goes to viewLoadingBar, which shows the spinner only for View.VISIBLE (0) and hides it
	 * for any other value.
	 */
	public void sendMessageLoading(int visible) {

		Message msg = handler.obtainMessage();
		msg.what = VIEW_LOADING_BAR;
		msg.arg1 = visible;
		handler.sendMessage(msg);
	}

	/**
	 * Lets any thread show a toast: the text travels in obj to the VIEW_ON_HINT case.
	 */
	public void showHintMessage(String msgHint) {
		Message msg = handler.obtainMessage();
		msg.what = VIEW_ON_HINT;
		msg.obj = msgHint;
		handler.sendMessage(msg);
	}

	// 重新加载笔记文件
	private void reloadNoteFile(String notePath) {
		// Replaces the overlay note parser with one loaded from notePath (keyed by ssId) and
		// points the container and the note list at it; the container is then marked unloaded and
		// reloaded from the new parser.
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
		// Replaces the PDF note parser with one loaded from notePath and redraws the PDF notes for
		// the page shown in the active view.
		mPdfNoteXmlParser = new NoteXmlParserPdf(this, mPdfNoteView, ssId);
		mPdfNoteXmlParser.setHomeFolder(homeFolder);
		mPdfNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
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
		// A missing file is skipped without a message, leaving the book unopened.
		if (bookFile.exists()) {
			(new int[1])[0] = 0;
			(new int[1])[0] = 0;
			if (textBookName != null) {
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
		// Every file opened through openPdf becomes type 100, including the PDF decrypted from a
		// PDZ.
		mBookType = 100;
		try {
			Log.d("ReaderEx", "mupdfCore:" + mupdfCore);
			// mupdfCore is static: a core left from another book is released and one is built for
			// this bookPath.
			if (mupdfCore != null) {
				mupdfCore.onDestroy();
			}
			mupdfCore = new MuPDFCore(bookPath);
			MuPDFCore.setFontFilePath(mFontFilePath);
			// The real page count replaces the placeholder count of 50 set in initMember; if
			// opening throws, the book is reported as failed to load and closed.
			mTotalPage = mupdfCore.countPages();
			bmManager.setCount(mTotalPage);
			bmManager.setMupdfCore(mupdfCore);
			bmManager.setBookType(mBookType);
			if (mState == 1) {
				mBitmapProvider.setBookType(mBookType);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.obtainMessage(LOAD_BOOK_ERROR, mBookType, 0).sendToTarget();
		}
	}

	/**
	 * Accepts file names ending in .pdg in any letter case, for getPdgInfo's folder scan.
	 */
	class PdgFilter implements FilenameFilter {
		public boolean isPdg(String filename) {
			String name = filename.toLowerCase();
			return name.endsWith(".pdg");
		}

		@Override
		public boolean accept(File dir, String filename) {
			return isPdg(filename);
		}
	}

	private void openPdzCommon(String bookPath) {
		// Path for type-4 PDZ books: the certificate is requested with the user id from
		// onGetCertExUserId and checked by CheckBookCert, and its book key, after onCheckBookKey,
		// decrypts the file into pdf_cache/<name>.pdf, which MuPDF then opens. A failed check or a
		// null key leaves the book unopened.
		BookCertInfo ci = parser.getCertEx(bookPath, "1", onGetCertExUserId(), "1", "1",
			"com/elnoren/reader/document/BookCertInfo");
		CheckBookCert cbc = new CheckBookCert();
		if (cbc.parseParam(ci) && cbc.parseCert(ci) == 0) {
			String bookKey = onCheckBookKey(cbc.getBookKey());
			if (null != bookKey){
				getMetaData(bookPath);
				File pdzFile = new File(bookPath);
				String inFileName = pdzFile.getName();
				String pdfFile = pdfCacheFile + "/" + inFileName + ".pdf";
				parser.getOutputFileEx(bookPath, pdfFile, bookKey);
				openPdf(pdfFile);
			}
		}
	}

	/**
	 * 获取图形证书授权的用户ID
	 * @return
	 */
	protected String onGetCertExUserId() {
		// User id for certificate requests; subclasses can supply another.
		return "0000000000";
	}

	/**
	 * 重新整理图形证书key
	 * @param key
	 * @return
	 */
	protected String onCheckBookKey(String key) {
		// Hook that lets subclasses change the certificate's book key; returning null stops the
		// book from opening.
		return key;
	}

	/**
	 * A missing file shows a message and finishes. Type 4 goes through openPdzCommon; other types
	 * need a valid certificate (checkBookCert), and metadata with a positive page count then sets
	 * up bmManager with the certificate's book key.
	 */
	private void openPdz(String bookPath) {
		StatWrapper.onReadPdg(this);
		File pdzFile = new File(bookPath);
		if (!pdzFile.exists()) {
			Toast.makeText(this, getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
			finish();
		} else {
			workSpace = pdzFile.getParent();
			// For a PDZ the parser reads the book type from the file itself.
			mBookType = parser.getBookType(bookPath);
			if (mBookType == 4) {
				openPdzCommon(bookPath);
			} else {
				if (!checkBookCert(bookPath)) {
					Toast.makeText(this, getString(R.string.open_book_error), Toast.LENGTH_SHORT).show();
					finish();
				} else {
					getMetaData();
					if (metaData != null && metaData.getPageNum() > 0) {
						mTotalPage = metaData.getPageNum();
						if (textBookName != null) {
							textBookName.setText(metaData.title);
							bmManager.setBookName(metaData.title);
						}
						bmManager.setFilePath(bookPath);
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

	private void openPdg(String bookPath) {
		StatWrapper.onReadPdg(this);
		// For a PDG folder the book path itself is the workspace, so the catalog file is kept
		// inside it.
		workSpace = bookPath;
		// getPdgInfo sets mBookType from the file names and, for type 50, the start and end pages.
		getPdgInfo(bookPath);
		String userName = getUserName(bookPath);
		if (userName != null) {
			// A book bound to a user opens only when that user's library info is on the device;
			// otherwise judgeUserBinding opens the login screen and finishes. Both parsers then
			// get the binding info, device id and full user name.
			int ret = judgeUserBinding(userName);
			if (ret != 1) {
				return;
			} else {
				bmManager.setBindingType(1);
				bmManager.setLibInfo(libIds, libBindingNums);
			}
			String bindingInfo = getBindingInfo(userName);
			String userNameAll = UsersUtil.getUserNameAll(userName, uniqueId);
			parser.setBindingInfo(bindingInfo);
			parser.setDid(uniqueId);
			parser.setUserName(userNameAll);
			pdfparser.setBindingInfo(bindingInfo);
			pdfparser.setDid(uniqueId);
			pdfparser.setUserName(userNameAll);
		}
		if (mBookType == 51) {
			bmManager.setInfoRule(infoRuleFile);
			getPageInfo();

		} else if (mBookType == 50) {
			// Type 50 pages run from the lowest to the highest numbered text file found in the
			// folder.
			startPage = pdgInfo.startPage;
			mTotalPage = pdgInfo.endPage;
		}

		bmManager.setFilePath(bookPath);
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
		String MD5Str = UsersUtil.getBindingInfo(userName, uniqueId);
		return MD5Str;
	}

	/*
	 * Get userName from book
	 */
	private String getUserName(String bookPath) {
		// The bound user is read from the first text page file: for type 50 its name is built from
		// startPage, for type 51 it is looked up in InfoRule.dat.
		String pdgName = null;
		if (mBookType == 50) {
			pdgName = PdgNameUtil.getPdgFileName(6, pdgInfo.startPage, 0);
		} else if (mBookType == 51) {
			pdgName = pdfparser.getPdgFileName(infoRuleFile.getAbsolutePath(), 6, 1);
		}
		String pdgFile = bookPath + "/" + pdgName;
		String userName = parser.getBindingInfo(pdgFile);
		return userName;
	}

	private int judgeUserBinding(String userName) {
		int result = 0;
		// Returns 1 when library info exists for the user, even if its XML fails to parse, in
		// which case the library arrays keep their previous values. Returns 0 for an empty name,
		// or after starting the login screen and finishing when the user is unknown.
		if (userName != null && userName.length() > 0) {
			String userLibInfo = UsersUtil.getUserLibInfo(userName, uniqueId);
			if (userLibInfo == null) {
				startLoginView(userName);
				finish();
			} else {
				try {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					UserLibInfoHandler handler = new UserLibInfoHandler();
					xr.setContentHandler(handler);
					xr.parse(new InputSource(new ByteArrayInputStream(userLibInfo.getBytes())));
					ArrayList<ULibInfo> libInfoList = new ArrayList<ULibInfo>();
					libInfoList = handler.libInfoList;
					int nsize = libInfoList.size();
					libIds = new int[nsize];
					libBindingNums = new int[nsize];
					for (int i = 0; i < nsize; i++) {
						ULibInfo libInfo = libInfoList.get(i);
						libIds[i] = libInfo.id;
						libBindingNums[i] = libInfo.bindnum;
					}
				} catch (Exception e) {

				}
				result = 1;
			}
		}
		return result;
	}

	/**
	 * Opens the login screen for the bound user, passing the book id (ssId must hold a number) and
	 * the launch type.
	 */
	protected void startLoginView(String userName) {
		Intent it = new Intent();
		it.setClass(this, Login.class);
		it.putExtra("loginType", 1);
		it.putExtra("userName", userName);
		it.putExtra("fromType", bookFromType);
		it.putExtra("ssid", Integer.parseInt(ssId));
		startActivity(it);
	}

	/**
	 * Scans the folder's .pdg files, counting files per page type 1 to 9 and tracking the lowest
	 * and highest number of each. The first file named as type 51 stops the scan, and that kind
	 * takes its table from InfoRule.dat instead.
	 */
	private void getPdgInfo(String pdgPath) {
		File pdgFile = new File(pdgPath);
		File[] lists = pdgFile.listFiles(new PdgFilter());
		SparseIntArray minPageNo = new SparseIntArray();
		SparseIntArray maxPageNo = new SparseIntArray();
		for (int i = 0; i <= 9; i++) {
			minPageNo.put(i, 0);
			maxPageNo.put(i, 0);
		}
		for (int i = 0; i < lists.length; i++) {
			File file = lists[i];
			String fileName = file.getName();
			mBookType = PdgNameUtil.getBookType(fileName);
			if (mBookType == 51) {
				break;
			}
			int pageType = PdgNameUtil.getPdgFileType(fileName);
			int pageNo = PdgNameUtil.getPdgFileNo(fileName);
			if (pageType > 0 && pageType <= 9) {
				int pages = pdgInfo.pageInfo.get(pageType);
				pdgInfo.pageInfo.put(pageType, pages + 1);
				// A stored minimum of 0 means none yet, so the first number seen sets it; text
				// files 3 to 250 end with minimum 3 and maximum 250.
				int minNo = minPageNo.get(pageType);
				if (minNo > pageNo) {
					minPageNo.put(pageType, pageNo);
				}else if (minNo == 0) {
					minPageNo.put(pageType, pageNo);
				}
				int maxNo = maxPageNo.get(pageType);
				if (maxNo < pageNo) {
					maxPageNo.put(pageType, pageNo);
				}
			}
		}
		if (mBookType == 50) {
			pdgInfo.startPage = minPageNo.get(6);
			pdgInfo.endPage = maxPageNo.get(6);
		} else if (mBookType == 51) {
			String datFilePath = "InfoRule.dat";
			infoRuleFile = new File(pdgPath, datFilePath);
		}
	}

	/**
	 * 提前获取bookType
	 * 
	 */
	private void initmBookType() {
		// Early guess of the book type for curl mode, from the file extension or the shelf record;
		// a missing record clears ssId and finishes.
		Intent intent = getIntent();
		final String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			mReadType = 0;
			String bookPath = Uri.decode(intent.getDataString());
			bookPath = bookPath.replaceAll("file://", "");
			if (bookPath.endsWith(".epub")) {
				mBookType = 101;
			} else if (bookPath.endsWith(".txt")) {
				mBookType = 102;
			}

		} else {
			Bundle bundle = getIntent().getExtras();
			int mFromType = bundle.getInt("fromType", 0);
			if (mFromType == 2) {
				int ssid = bundle.getInt("ssid");
				ssId = String.format("%d", ssid);
				Book book = bookDao.get(ssid, SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER);
				if (book == null) {
					ssId = null;
					finish();
				} else if (book.bookType == 1) {// epub
					mBookType = 101;
				} else if (book.bookType == 4 || book.bookType == 13) {// txt
					mBookType = 102;
				}
			} else {
				int ssid = bundle.getInt("ssid");
				ssId = String.format("%d", ssid);
				Book book = bookDao.get(ssid, SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER);
				if (book == null) {
					ssId = null;
					finish();
				} else if (book.bookType == 1) {// epub
					mBookType = 101;
				} else if (book.bookType == 4 || book.bookType == 13) {// txt
					mBookType = 102;
				}
			}
		}
	}

	/**
	 * Hook for an alternative user; the default asks the launcher provider.
	 */
	protected String onGetExtraUserName() {
		String str = LauncherProvider.getLauncherUser(this);
		return str;
	}

	/**
	 * Hook for subclasses to read extra user data from the intent; the default returns an empty
	 * string.
	 */
	protected String onGetExtraUserInfo(Intent intent) {
		return "";
	}

	/**
	 * 用户打开书的方式不同时分别对待
	 */
	private void getBookInfo() {
		// Runs on the main thread from GET_BOOKINFO and opens the book. It first resolves the
		// alternative user and the jump-to page, then opens by extension for VIEW intents or by
		// the shelf record's type otherwise, and afterwards builds the per-type page tables, note
		// parsers and colours. LOAD_BOOK_FIRST is posted at the end only for non-EPUB books; EPUB
		// and TXT post it from openEpub or the page-count thread.
		openBookNoteMd5 = "";
		Intent intent = getIntent();
		String action = intent.getAction();
		extraUserName = onGetExtraUserName();
		boolean extraReadJCXT = intent.getBooleanExtra("fromJCXT", false);
		// With fromJCXT, or with no launcher user, the extra_user_name extra becomes the
		// alternative user.
		if (extraReadJCXT || extraUserName == null || extraUserName.trim().length() == 0) {
			extraUserName = intent.getStringExtra("extra_user_name");
		}
		if (extraUserName != null && extraUserName.length() > 0) {
			extraRead = true;
			onGetExtraUserInfo(intent);
			UsersDbHelper.close();
		}
		mExtraPageType = intent.getIntExtra("page_type", 0);
		mExtraPageNo = intent.getIntExtra("page_no", 0);
		UsersUtil.setExtraRead(extraRead);
		UsersUtil.setExtraUserName(extraUserName);
		extraCloudSvr = intent.getStringExtra("extra_cloud_svr");
		mNoteContainer.mHomeFolderPath = homeFolder.getAbsolutePath();

		if (Intent.ACTION_VIEW.equals(action)) {
			mReadType = 0;
			String path = Uri.decode(intent.getDataString());
			path = path.replaceAll("file://", "");
			mBookPath = path;
			mNoteContainer.mBookPath = path;
			if (path.endsWith(".pdf")) {
				openPdf(path);
			} else if (path.endsWith(".epub")) {
				mBookType = 101;
				openEpub(path);
			} else if (path.endsWith(".txt")) {
				mBookType = 102;
				openEpub(path);
			} else {
				if (intent.getBooleanExtra("fromJCXT", false)) {
					fromOut = true;
					Bundle extra = intent.getExtras();
					int ssid = extra.getInt("ssid");
					ssId = String.valueOf(ssid);
				}
				openPdz(path);
			}
			// Page tables are read after opening, since getPageInfo depends on the type and parser
			// state the open call left.
			getPageInfo();
		} else {
			if (intent.getBooleanExtra("fromJCXT", false)) {
				fromOut = true;
			}
			// fromType 2 opens the path in extInfo, 1 reads online, 3 shows a picture set, and
			// anything else opens the shelf file of the book record.
			Bundle bundle = getIntent().getExtras();
			mReadType = 0;
			int mFromType = bundle.getInt("fromType", 0);
			bookFromType = mFromType;
			if (mFromType == 2) {
				String extInfo = bundle.getString("extInfo");
				mReadType = 0;
				int ssid = bundle.getInt("ssid");
				ssId = String.format("%d", ssid);
				mNoteContainer.mSsid = ssId;
				Book book = bookDao.get(ssid, SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER);
				if (book == null) {
					ssId = null;
					finish();
					return;
				} else {
					// Shelf book types: 0 PDZ, 2 and 12 PDF, 3 PDG folder, 1, 4 and 13 EPUB or
					// TXT, and 5 PDZX, which is converted to EPUB first.
					if (book.bookType == 0) {// 超星PDG(zip)图书
						openPdz(extInfo);
					} else if (book.bookType == 2 || book.bookType == 12) {// pdf
						openPdf(extInfo);
					} else if (book.bookType == 3) {// 超星PDG图书
						if (textBookName != null) {
							textBookName.setText(book.getTitle());
							bmManager.setBookName(book.getTitle());
						}
						openPdg(extInfo);
					} else if (book.bookType == 1 || book.bookType == 4 || book.bookType == 13) {// epub
						readEpubBook(book, extInfo);
					} else if (book.bookType == 5) {// pdzx
						book.setBookPath(extInfo);
						getPdzxInfo(book);
					}
				}
			} else if (mFromType == 1) {// 在线阅读
				onlineReadBook();
			} else if(mFromType == 3){
				fromPic(bundle); //打开图片
			} else {
				mReadType = 0;
				int ssid = bundle.getInt("ssid");
				ssId = String.format("%d", ssid);
				mNoteContainer.mSsid = ssId;
				Book book = bookDao.get(ssid, SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER);
				if (book == null) {
					ssId = null;
					finish();
					return;
				} else {
					File bookFile = UtilBookshelf.getBookFile(book);
					if (book.bookType == 0) {// 超星PDG(zip)图书
						String path = bookFile.getAbsolutePath();
						openPdz(path);
					} else if (book.bookType == 2 || book.bookType == 12) {// pdf
						String path = bookFile.getAbsolutePath();
						openPdf(path);
					} else if (book.bookType == 3) {// 超星PDG图书
						String path = bookFile.getAbsolutePath();
						if (textBookName != null) {
							textBookName.setText(book.getTitle());
							bmManager.setBookName(book.getTitle());
						}
						openPdg(path);
					} else if (book.bookType == 1 || book.bookType == 4 || book.bookType == 13) {// epub
						String path = bookFile.getAbsolutePath();
						readEpubBook(book, path);
					} else if (book.bookType == 5) {// pdzx
						String path = bookFile.getAbsolutePath();
						book.setBookPath(path);
						getPdzxInfo(book);
					}
				}
			}
			getPageInfo();
		}
		bmManager.setReadMode(mReadMode);
		mReaderViewEx.setReadMode(mReadMode);
		bmManager.setStartPage(startPage);
		// The type-6 count is forced to the final total before the table is built.
		pageInfo.put(6, mTotalPage);
		// Builds the per-type table: type 6 starts at startPage and every other type at 1, with
		// missing counts as 0; with startPage 3 and total 250, type 6 becomes start 3, total 250.
		for (int i = 1; i <= 9; i++) {
			int totalPage = 0;
			Integer pages = pageInfo.get(i);
			if (null != pages) {
				totalPage = pages.intValue();
			}
			int sPage = 1;
			if (i == 6) {
				sPage = startPage;
			}
			PageTypeInfo pti = new PageTypeInfo();
			pti.mPageType = i;
			pti.mStartPage = sPage;
			pti.mTotalPage = totalPage;
			mMapPageTypeInfos.put(i, pti);
		}
		mReaderViewEx.setPageTypeInfos(mMapPageTypeInfos);
		mNoteView.setPageInfo(pageInfo, startPage);
		mNotePopViewContainer.setPageInfo(pageInfo, startPage);

		if (mState == 1) {
			mInputProcessorCurl.setBookType(this, mBookType);
		}
		initViewButton();
		// Cloud operation 1 records the note digests on opening; getNoteShareStatus then reads my
		// share status.
		cloudUserData(1);// 获取云数据
		getNoteShareStatus();
		pageInfo.put(6, mTotalPage);
		initNoteXmlParser();
		// Only PDF-style types get the PDF note layer and EPUB and TXT get their own parser; the
		// remaining types hide the PDF note view.
		if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
			initPdfNoteXmlParser();
		} else if (mBookType == 101 || mBookType == 102) {
			initEpubNoteXmlParser();
		} else {// pdg不支持pdf笔记
			mPdfNoteView.setVisibility(View.GONE);
		}
		mReaderViewEx.setBookType(mBookType);
		mPdfNoteView.setBookType(mBookType);
		if (bmManager != null) {
			bmManager.setZoomInfo(screenWidth, screenHeight);
		}
		// Two-page curl has no note support: the note buttons and note layers are hidden.
		if (mState == 1 && showTwoPages) {// 双页
			mNoteActvBtn.setVisibility(View.GONE);
			mNoteContainer.canView = false;
			mNoteContainer.setVisibility(View.GONE);
			mPdfNoteView.setVisibility(View.GONE);
			mNoteListBtn.setVisibility(View.GONE);
		}
		// 恢复阅读模式
		setReadModeDayOrNight(mReadMode);
		// EPUB and TXT post LOAD_BOOK_FIRST themselves once paging allows it.
		if (mBookType != 101 && mBookType != 102) {
			handler.sendEmptyMessage(LOAD_BOOK_FIRST);
		}
	}

	/**
	 * Picture set: pages run from startPage for the given count, so a start of 5 with 10 pages
	 * ends at 14.
	 */
	private void fromPic(Bundle bundle) {
		mReadType = 2;

		String bookName = bundle.getString("title");
		resData = (PathResponse) bundle.getSerializable("resdata");
		startPage = bundle.getInt("startPage", 1);
		ssId = resData.getSSId();
		mNoteContainer.mSsid = ssId;
		mTotalPage = startPage + resData.getPages() - 1;

		textBookName.setText(bookName);

		bmManager.setCount(mTotalPage);
		bmManager.setStartPage(startPage);
		bmManager.setPathResponse(resData);
		bmManager.setParser(parser);
		bmManager.setPdfParser(pdfparser);
		String userName = "sample_user";

		bmManager.setUserName(userName);
		if (mState == 1) {
			mBitmapProvider.setReadType(mReadType);
			mBitmapProvider.setBookType(mBookType);
		}
		bmManager.setReadType(mReadType);
		bmManager.setBookType(mBookType);
		bmManager.setHomeFolder(homeFolder);
	}

	/**
	 * PDZX books are decrypted into a fixed EPUB file in homeFolder, which is deleted beforehand
	 * and again on back, and then read as EPUB; a failed certificate ends the activity.
	 */
	private void getPdzxInfo(Book book) {

		// 先转为 epub 再打开
		String bookPath = book.getBookPath();
		mBookType = parser.getBookType(bookPath);
		if (!checkBookCert(bookPath)) {
			Toast.makeText(this, getString(R.string.open_book_error), 0).show();
			finish();
		} else {
			String bookkey = certData.getBookKey();

			// 指定一个转为 epub 后的 路径

			String epubPath = ConstantModule.homeFolder.toString() + "/pdzx_temp.epub";
			File f = new File(epubPath);
			if (f.exists()) {
				f.delete();
			}
			parser.getOutputFile(bookPath, epubPath, bookkey);

			book.setBookPath(epubPath);
			readEpubBook(book, epubPath);
		}
	}

	// 从 epub 书的默认书签中获取字号和字体信息
	private void getEpubDefaultBookmark() {

		// Takes font size and face from the default bookmark; without a bookmark, the saved
		// default font name under mFontRootDir is tried. The font is used only when the file
		// exists, and nothing happens without ssId.
		if (ssId != null) {
			// 1. 获取默认书签
			mapDefaultBookmark = bookmarkMgr.getDefaultBookmark(Integer
					.valueOf(ssId));
		}

		if (mapDefaultBookmark != null) {
			String fontFileName = "";
			if (mapDefaultBookmark.size() > 0) {

				// 取字体大小
				int fontSize = (Integer) mapDefaultBookmark.get("fontSize");
				if (fontSize > 0) {
					mFontSize = fontSize;
					epubParser.setFontSize(mFontSize);
				}

				// 取字体名
				fontFileName = (String) mapDefaultBookmark.get("fontName");
			} else { // 没有默认书签，看看有没有字体样式
				Map<String, Object> mapFont = bookmarkMgr
						.getDefaultFontName();
				if (mapFont.size() > 0) {
					fontFileName = mFontRootDir
							+ (String) mapFont.get("name");
				}
			}

			if (fileExists(fontFileName)) {
				mFontFilePath = fontFileName;
			}
		}
	}

	/**
	 * Sets 101 for record type 1 and 102 for 4 and 13; the title bar is cleared in every view
	 * mode, while bmManager still gets the title.
	 */
	private void readEpubBook(Book book, String bookPath) {
		mReadType = 0;
		mBookType = 101;

		// 统计点
		switch (book.bookType) {
			case 1:
				StatWrapper.onReadEpub(this);
				mBookType = 101;
				break;
			case 4:
			case 13:
				StatWrapper.onReadTxt(this);
				mBookType = 102;
				break;
		}

		if (textBookName != null) {
			if (mState == 1
					|| mState == 0
					|| mState == 2) {
				textBookName.setText("");
			} else {
				textBookName.setText(book.getTitle());
			}

			bmManager.setBookName(book.getTitle());
		}

		openEpub(bookPath);
	}

	/**
	 * Hook to add extra data to outgoing intents; the default returns the intent unchanged.
	 */
	protected Intent addExtraInfo(Intent i) {
		return i;
	}

	/**
	 * Online reading: the media type book/pdfpdg means type 51 and starts the background
	 * InfoRule.dat download, anything else type 50; page range and title come from resData.
	 */
	private void onlineReadBook() {
		mReadType = 1;

		Bundle bundle = this.getIntent().getExtras();
		resData = (PathResponse) bundle
				.getSerializable("resdata");
		String ssoiac = bundle.getString("ssoiac");
		ssId = resData.getSSId();
		mNoteContainer.mSsid = ssId;
		startPage = resData.getStartPage();
		mTotalPage = resData.getPages();

		if (textBookName != null) {
			// 获得传递过来的书名并显示
			textBookName.setText(resData.getBookName());
			bmManager.setBookName(resData.getBookName());
		}

		// 得到图书类型
		if ("book/pdfpdg"
				.equalsIgnoreCase(resData.getMediaType())) {
			mBookType = 51;
			downloadInfoRuleDat();
		} else {
			mBookType = 50;
		}

		bmManager.setCount(mTotalPage);
		bmManager.setPathResponse(resData);
		bmManager.setParser(parser);
		bmManager.setPdfParser(pdfparser);
		bmManager.setSsoiac(ssoiac);
		String userName = "sample_user";

		bmManager.setUserName(userName);
		if (mState == 1) {
			mBitmapProvider.setReadType(mReadType);
			mBitmapProvider.setBookType(mBookType);
		}
		bmManager.setReadType(mReadType);
		bmManager.setBookType(mBookType);
		bmManager.setHomeFolder(homeFolder);

	}

	/**
	 * Opens an EPUB or TXT. Order matters: the bookmark's font is read before the parser is given
	 * fonts, output size and margins, and openBookNew then starts paging while loadTotalPageThread
	 * waits for the final total.
	 */
	private void openEpub(String bookPath) {
		// 打开epub书,总页数在页面加载后才能获取
		bmManager.setFilePath(bookPath);

		// 获取默认书签中的字号和字体
		getEpubDefaultBookmark();

		if (mState == 1) {
			mBitmapProvider.setBookType(mBookType);
		}

		setEpubOutputSize();

		epubParser.setFontSize(mFontSize); // 设置默认字号
		epubParser.setFontTitle(mFontName); // 设置默认字体
		epubParser.setFontTitleEng(mFontNameEng); // 设置默认英文字体

		epubParser.setFontFilePath(mFontFilePath);
		epubParser.setFontFilePathEng(mFontFilePathEng);

		int lineSpace = DisplayUtil.dp2px(this, 12f);
		epubParser.setLineSpace(lineSpace);

		int wordSpace = DisplayUtil.dp2px(this, 1f);
		epubParser.setWordSpace(wordSpace);

		// After the English font path is passed on, mFontFilePathEng is reused as the per-book
		// record folder homeFolder/<id>/; it is created with mkdir, and on failure the parser gets
		// no record path.
		mFontFilePathEng = homeFolder.getAbsolutePath() + "/" + ssId + "/";

		// 创建 epub 缓存目录
		if (checkAndCreateDirectory(mFontFilePathEng) == 0) {
			Log.d("PDGPARSER", "epub cachePath:"
					+ mFontFilePathEng);
			epubParser.setCurrentBookRecordPath(mFontFilePathEng);
		} else {
			Log.e("ReaderEx", "create epub cachePath error, path:"
					+ mFontFilePathEng);
		}

		// Small screens convert the side margins from dp and pass top and bottom as they are;
		// large screens pass all four unconverted.
		if (mScreenIches == 0) {
			// 采用 DP 单位
			int marginLeft = DisplayUtil.dp2px(this,
					myEpubContentMarginParam.left);
			int marginRight = DisplayUtil.dp2px(this,
					myEpubContentMarginParam.right);

			epubParser.setMargin(marginLeft, myEpubContentMarginParam.top,
					marginRight, myEpubContentMarginParam.bottom);
		} else {
			// 由于 已经在函数内转换
			epubParser.setMargin(myEpubContentMarginParam.left,
					myEpubContentMarginParam.top, myEpubContentMarginParam.right,
					myEpubContentMarginParam.bottom);
		}

		if (mState == 0
				|| mState == 2) {
			// openBookNew returns a first total; the page-count thread replaces it once counting
			// finishes.
			mTotalPage = epubParser.openBookNew(bookPath);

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

			// In curl mode drawing and draw messages are held back until the page-count thread
			// sees status 2.
			mBitmapProvider.setDrawCurrentPageStates(false);
			mBitmapProvider.setSendDrawMessageStates(false);

			mTotalPage = epubParser.openBookNew(bookPath);
			loadTotalPageThread();
			readPageTip.setVisibility(View.GONE);
			seekBarEp.setVisibility(View.GONE);
		}
		// 设置总页数
		bmManager.setCount(mTotalPage);
		bmManager.setReadType(mReadType);
		bmManager.setBookType(mBookType);
		bmManager.setHomeFolder(homeFolder);

		// Page modes post LOAD_BOOK_FIRST now; curl mode leaves it to the page-count thread.
		if (mState == 0
				|| mState == 2) {
			handler.sendEmptyMessage(LOAD_BOOK_FIRST);
		}

		if (mReaderViewEx != null) {
			// 默认"日间模式",颜色为灰色
			mReaderViewEx.setPageStyle(false, Color.GRAY, Typeface.DEFAULT_BOLD);
		}
		if (mCurlView != null) {
			mCurlView.setPageStyle(false, Color.GRAY, Typeface.DEFAULT_BOLD);
		}

	}

	/**
	 * Waits in the background for the EPUB parser to finish counting pages, then publishes the
	 * total. Status 3 means done, a negative status an error, anything else still counting; in
	 * curl mode status 2 already lets the first page be drawn. In page modes the catalog button,
	 * seek bars and page tip stay disabled until LOAD_TOTAL_PAGE_FINISHED.
	 */
	public void loadTotalPageThread() {
		mStopPreWait = false;
		if (mState == 0
				|| mState == 2) {
			categoryButton.setEnabled(false);
			seekBar.setEnabled(false);
			seekBarNight.setEnabled(false);
			// 页码显示
			readPageTip.setVisibility(View.INVISIBLE);
			isShowGotopageItem = false;
		}

		Thread loadThread = new Thread() {
			@Override
			public void run() {
				int totalPage, status;
				boolean sendMessage = false;
				int count = 0;
				// The loop ends when onStop sets mStop or a zoom sets mStopPreWait; each pass
				// either waits and continues or returns.
				while (mStop != true && !mStopPreWait) {
					status = epubParser.getStatus();
					// 仍在计算页数时等待
					if (status != 3 && status > -1 && !mStopPreWait) {
						if (status == 2 && sendMessage == false
								&& mState == 1) {
							// Status 2 in curl mode: drawing is allowed and, only once, either
							// LOAD_BOOK_FIRST is posted or, after a font zoom, just the current
							// page is redrawn.
							mBitmapProvider.setDrawCurrentPageStates(true);
							sendMessage = true;
							if (!(mBitmapProvider.getZoomFontState())) {
								handler.sendEmptyMessage(LOAD_BOOK_FIRST);
							} else {
								mBitmapProvider.sendDrawCurrentPageMessage();
							}

							mBitmapProvider.setZoomFontState(false);
						}

						if (mState == 1) {
							// Curl mode gives up when count exceeds getTotalPageTimeout() / 100,
							// one count per pass with its 100 ms provider sleep; a timeout of
							// 120000 allows 1200 passes before the hint is shown.
							if (count > mBitmapProvider.getTotalPageTimeout() / 100) {
								Log.d("loadThread",
										"loadTotalPage: Thread wait 120s, timeout...");
								showHintMessage(getResources().getString(
										R.string.timeout_get_totalpage));
								return;
							}
							if (mStop || mStopPreWait) {
								Log.d("loadThread",
										"loadTotalPage: Thread 强制退出2... stop ="
												+ mStop);
								return;
							}

							mBitmapProvider.sleepTime(100);
							count++;
						}
						try {
							sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}

					if (status <= -1 && !mStopPreWait) {
						Log.d("loadThread",
								"loadTotalPage: get epub book totalPage: abnormal staus ="
										+ status);
					} else {
						// Status 3: a positive total updates bmManager and mTotalPage; a total of
						// 0 or less changes nothing.
						totalPage = epubParser.getAllPageNum();

						Log.d("PDGPARSER", "loadTotalPage: Thread wait... totalPage ="
										+ totalPage);
						if (totalPage > 0) {
							bmManager.setCount(totalPage);
							mTotalPage = totalPage;

							if (mState == 1) {
								mBitmapProvider.refreshOnTotalPage();
								if (!sendMessage) {
									if (!(mBitmapProvider.getZoomFontState())) {
										handler.sendEmptyMessage(LOAD_BOOK_FIRST);
									} else {
										mBitmapProvider.sendDrawCurrentPageMessage();
									}

								}

								if (mBitmapProvider.getZoomFontState()) {
									int current = mBitmapProvider.getCurrentPageNo();
									setCurrentPageAndSeekBar(current, mTotalPage);
									onActionPageInfoChange(
											6, current,
											mTotalPage);

									mBitmapProvider.setZoomFontState(false);
								}
							} else if (mState == 0
									|| mState == 2) {
								seekBar.setMax(mTotalPage - 1);
								seekBarNight.setMax(mTotalPage - 1);

								pageInfo.put(6, mTotalPage);
								PageTypeInfo pti = new PageTypeInfo();

								pti.mPageType = 6;
								pti.mStartPage = 1;
								pti.mTotalPage = mTotalPage;

								mMapPageTypeInfos.put(6, pti);
								mReaderViewEx.setPageTypeInfos(mMapPageTypeInfos);
								mReaderViewEx.setDoneCalculatingPages(true);

								int pageNum = mReaderViewEx.getCurrentPageNo();
								Message msg = new Message();
								msg.what = LOAD_TOTAL_PAGE_FINISHED;
								handler.sendMessage(msg);

								if (pageNum > 1) {
									setCurrentPageAndSeekBar(pageNum, mTotalPage);
									onActionPageInfoChange(pti.mPageType, pageNum,
											pti.mTotalPage);
									mReaderViewEx.setmCurrent(pageNum - 1);
								}
							}
						}
					}
					return;
				}
				Log.d("loadThread", "loadTotalPage: Thread 强制退出... stop =" + mStop);
			}

		};

		loadThread.start();
	}

	public void setCurrentPageAndSeekBar(int current, int total) {
		// The handler processes UPDATE_PAGE_CURRENT on its own thread, with arg1 as the current page
		// and arg2 as the total.
		Message msgPages = handler.obtainMessage();
		msgPages.what = UPDATE_PAGE_CURRENT;
		msgPages.arg1 = current;
		msgPages.arg2 = total;
		handler.sendMessage(msgPages);
	}

	private void getNoteShareStatus() {
		String userName = UsersUtil.getCurUserName();
		SQLiteDatabase db = UsersDbHelper.getUserDBInstance();
		String where = "ssid=? and user_name=?";
		String[] whereArgs = new String[] { String.valueOf(ssId), String.valueOf(userName) };
		if (db != null) {
			try {
				Cursor cursor = db.query("share_records", null, where, whereArgs,
						null, null, null);
				int count = cursor.getCount();
				if (count > 0) {
					cursor.moveToFirst();
					share_note = cursor.getInt(cursor.getColumnIndex("share"));
				} else {
					share_note = 0;
				}

				cursor.close();
			} catch (Exception e) {
				share_note = 0;
			}

			cloudUserData(7);
		}
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param fileName
	 *            文件名
	 * @return bool
	 */
	private boolean fileExists(String fileName) {
		boolean rtVal = false;
		if (fileName != null && fileName.length() > 0) {
			File file = new File(fileName);
			rtVal = (file.exists() && file.isFile()) ? true : false;
		}
		return rtVal;
	}

	/**
	 * 检查并创建目录
	 * 
	 * @param fileName
	 *            目录路径
	 * @return 0 成功 -1 输入名为空字符串 -3 创建目录失败
	 */
	private int checkAndCreateDirectory(String fileName) {
		int rtVal = 0;
		if (fileName.length() > 0) {
			File file = new File(fileName);
			if ((!file.exists() || !file.isDirectory())) {
				if (!file.mkdir()) {
					rtVal = -3;
				}
			}
		} else {
			rtVal = -1;
		}
		return rtVal;
	}

	private String getFileMd5(String blPath) {
		String authCode = "";
		String body = "";
		try {
			FileInputStream fin = new FileInputStream(blPath);
			int len = fin.available();
			byte[] buffer = new byte[len];
			fin.read(buffer);
			body = EncodingUtils.getAsciiString(buffer);
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();

		}

		Security sec = new Security();
		authCode = sec.MakeAuthCodeV1(body);
		return authCode;
	}

	private void getUserSharedNote(String userName) {
		StatWrapper.onOpenSharedAnno(this);
		getShareNoteFromCloud(userName);
		String rootDir = UsersUtil.getUsersRootDir();
		File noteDir = new File(rootDir + "/share");
		File noteFile = new File(noteDir, ssId + "_" + userName
				+ ".ann");
		File txtNoteFile = new File(noteDir, ssId + "_" + userName
				+ "_txt.ann");
		if (noteFile.exists()) {
			if (mBookType != 51
					&& mBookType != 2
					&& mBookType != 100) {
				reloadNoteFile(noteFile.getAbsolutePath());
			} else {
				reloadNoteFile(noteFile.getAbsolutePath());
				if (txtNoteFile.exists()) {
					reloadPdfNoteFile(txtNoteFile.getAbsolutePath());
				}
			}

			if (mNoteListPopupWindow != null) {
				mNoteListPopupWindow.refreshNoteList();
			}
		}
	}

	private void getShareNoteFromCloud(String userName) {
		queryUserName = userName;
		cloudUserData(6);
	}

	
	/**
	 * 获取CloudService对应的Intent 标示从JCXT进入会返回true
	 * @return Intent
	 */
	private Intent getCloudIntent() {
		boolean extra_readJCXT = getIntent().getBooleanExtra(
						"fromJCXT", false);
		Intent i = null;
		if (extra_readJCXT) {
			i = new Intent(this, CloudServiceEx.class);
		} else {
			i = new Intent(this, CloudService.class);
		}
		return i;
	}

	private void cloudUserData(int operation) {
		do{ 
			if (ssId == null || ssId.length() <= 0)
				break;
			String curUserName = UsersUtil.getCurUserName();
			String curUserRootDir = UsersUtil.getCurUserRootDir();
			String usersRootDir = UsersUtil.getUsersRootDir();
			if (operation == 4) {
				Intent intent = getCloudIntent();
				intent.putExtra("ssid", ssId);
				intent.putExtra("book_type", mBookType);
				intent.putExtra("operation", operation);
				if (extraRead) {
					intent.putExtra("extra_read", extraRead);
					intent.putExtra("extra_user_name", extraUserName);
					intent.putExtra("extra_cloud_svr", extraCloudSvr);
					intent = addExtraInfo(intent);
				}
				startService(intent);
			} else if (operation == 6) {
				File shareFolder = new File(usersRootDir + "/share");
				if (!shareFolder.exists()) {
					shareFolder.mkdirs();
				}
				Intent intent = getCloudIntent();
				intent.putExtra("ssid", ssId);
				intent.putExtra("book_type", mBookType);
				intent.putExtra("operation", operation);
				intent.putExtra("user_name", curUserName);
				intent.putExtra("query_user_name", queryUserName);
				intent.putExtra("share_dir", shareFolder.getAbsolutePath());
				if (extraRead) {
					intent.putExtra("extra_read", extraRead);
					intent.putExtra("extra_user_name", extraUserName);
					intent.putExtra("extra_cloud_svr", extraCloudSvr);
					intent = addExtraInfo(intent);
				}
				startService(intent);
			} else if ((ssreader.cloudSets.autoCloud != 0 || extraRead)
					&& !curUserRootDir.endsWith("/public")
					&& !curUserName.equalsIgnoreCase("unRegister")) {
				if (operation == 5) {
					Intent intent = getCloudIntent();
					intent.putExtra("user_name", curUserName);
					intent.putExtra("ssid", ssId);
					intent.putExtra("book_type", mBookType);
					intent.putExtra("operation", operation);
					intent.putExtra("share", share_note);
					if (extraRead) {
						intent.putExtra("extra_read", extraRead);
						intent.putExtra("extra_user_name", extraUserName);
						intent.putExtra("extra_cloud_svr", extraCloudSvr);
						intent = addExtraInfo(intent);
					}
					startService(intent);
				} else if (operation == 7) {
					Intent intent = getCloudIntent();
					intent.putExtra("user_name", curUserName);
					intent.putExtra("ssid", ssId);
					intent.putExtra("book_type", mBookType);
					intent.putExtra("operation", operation);
					if (extraRead) {
						intent.putExtra("extra_read", extraRead);
						intent.putExtra("extra_user_name", extraUserName);
						intent.putExtra("extra_cloud_svr", extraCloudSvr);
						intent = addExtraInfo(intent);
					}
					startService(intent);
				} else {

					boolean upNote = true;
					boolean upOldNote = true;
					boolean upBookmark = true;
					String noteFilePath = curUserRootDir + "/note/" + ssId + ".ann";
					String oldNoteFilePath = noteFilePath;
					if (mBookType == 51
							|| mBookType == 2
							|| mBookType == 100) {
						noteFilePath = curUserRootDir + "/note/" + ssId
								+ "_txt.ann";
					}
					File noteFile = new File(noteFilePath);
					File oldNoteFile = new File(oldNoteFilePath);
					if (operation == 1) {
						if (mBookType == 51
								|| mBookType == 2
								|| mBookType == 100) {
							oldNoteFilePath = curUserRootDir + "/note/" + ssId
									+ "_txt.ann";
							if (oldNoteFile.exists())
								openBookOldNoteMd5 = getFileMd5(oldNoteFile
										.getAbsolutePath());
						}
						if (noteFile.exists()) {
							openBookNoteMd5 = getFileMd5(noteFile.getAbsolutePath());
						}
					} else {
						if (operation == 3 || operation == 2) {
							// 笔记文件自打开书后未改动则不上传
							String md5 = getFileMd5(noteFile.getAbsolutePath());
							if (md5 != null && md5.equalsIgnoreCase(openBookNoteMd5)) {
								upNote = false;
							}
							if (mBookType == 51
									|| mBookType == 2
									|| mBookType == 100) {
								String oldMd5 = getFileMd5(oldNoteFile.getAbsolutePath());
								if (oldMd5 != null && oldMd5.equalsIgnoreCase(openBookOldNoteMd5)) {
									upOldNote = false;
								}
							}
							if (mState == 0
									|| mState == 2) {
								mReaderViewEx.getCurPageInfo();
							} else if (mState == 1) {
								mBitmapProvider.getCurPageInfo();
							}
						}
					}
					Intent intent = getCloudIntent();
					intent.putExtra("user_name", curUserName);
					intent.putExtra("ssid", ssId);
					intent.putExtra("book_type", mBookType);
					intent.putExtra("user_root_dir", curUserRootDir);
					intent.putExtra("operation", operation);
					intent.putExtra("up_note", upNote ? 1 : 0);
					intent.putExtra("up_bookmark", upBookmark ? 1 : 0);
					if (extraRead) {
						intent.putExtra("extra_read", extraRead);
						intent.putExtra("extra_user_name", extraUserName);
						intent.putExtra("extra_cloud_svr", extraCloudSvr);
						intent = addExtraInfo(intent);
					}
					if (mBookType == 51
							|| mBookType == 2
							|| mBookType == 100) {
						intent.putExtra("up_oldnote", upOldNote ? 1 : 0);
					}
					startService(intent);
				}
			}
		}while(false);
	}

	protected void initNoteXmlParser() {
		String userRootDir = UsersUtil.getCurUserRootDir();
		initNoteXmlParser(userRootDir);
	}

	protected void initNoteXmlParser(String userRootDir) {
		String noteFolderPath = userRootDir + File.separator + "note";
		File noteFolder = new File(noteFolderPath);
		if (!noteFolder.exists()) {
			noteFolder.mkdirs();
		}
		if (mNoteXmlParser == null || !mNoteXmlParser.isLoaded()) {
			String temSSid;
			if (ssId == null)
				temSSid = Md5Util.strToMd5(mNoteContainer.mBookPath);
			else
				temSSid = ssId;
			mNoteXmlParser = new NoteXmlParser(this,
					mNoteView, mNoteContainer, mNotePopViewContainer, temSSid);
			mNoteXmlParser.setHomeFolder(homeFolder);
			mNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
			nowUserNotePath = noteFolderPath + File.separator + temSSid + ".ann";
			if (mBookType == 51
					|| mBookType == 2
					|| mBookType == 100) {
				nowUserOldNotePath = nowUserNotePath;
			}
			isMyNote = true;
			mNoteXmlParser.loadDom(nowUserNotePath);
			mNoteContainer.mXmlParser = mNoteXmlParser;
			if (openBookNoteMd5 == null || openBookNoteMd5.length() <= 0) {
				String curUserName = UsersUtil.getCurUserName();
				if (!userRootDir.endsWith("/public")
						&& !curUserName.equalsIgnoreCase("unRegister"))
					openBookNoteMd5 = getFileMd5(noteFolderPath + File.separator + temSSid
									+ ".ann");
			}
		}
	}

	private void initPdfNoteXmlParser() {
		String userRootDir = UsersUtil.getCurUserRootDir();
		String noteFolderPath = userRootDir + File.separator + "note";
		File noteFolder = new File(noteFolderPath);
		if (!noteFolder.exists()) {
			noteFolder.mkdirs();
		}
		if (mPdfNoteXmlParser == null || !mPdfNoteXmlParser.isLoaded()) {
			String temSSid;
			if (ssId == null)
				temSSid = Md5Util.strToMd5(mBookPath);
			else
				temSSid = ssId;
			mPdfNoteXmlParser = new NoteXmlParserPdf(this, mPdfNoteView, temSSid);
			mPdfNoteXmlParser.setHomeFolder(homeFolder);
			mPdfNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
			mPdfNoteView.setNoteXmlParser(mPdfNoteXmlParser);
			nowUserNotePath = noteFolderPath + File.separator + temSSid + "_txt.ann";
			isMyNote = true;
			if (this.mPdfNoteView != null)
				this.mPdfNoteView.setMyNote(isMyNote);
			mPdfNoteXmlParser.loadDom(nowUserNotePath);
			if (openBookNoteMd5 == null || openBookNoteMd5.length() <= 0) {
				String curUserName = UsersUtil.getCurUserName();
				if (!userRootDir.endsWith("/public")
						&& !curUserName.equalsIgnoreCase("unRegister"))
					openBookNoteMd5 = getFileMd5(noteFolderPath + File.separator + temSSid
							+ "_txt.ann");
			}
		}
	}

	private void initEpubNoteXmlParser() {
		String userRootDir = UsersUtil.getCurUserRootDir();
		String noteFolderPath = userRootDir + File.separator + "note";
		File noteFolder = new File(noteFolderPath);
		if (!noteFolder.exists()) {
			noteFolder.mkdirs();
		}
		if (mEpubNoteXmlParser == null || !mEpubNoteXmlParser.isLoaded()) {
			String temSSid;
			if (ssId == null)
				temSSid = Md5Util.strToMd5(mBookPath);
			else
				temSSid = ssId;
			mEpubNoteXmlParser = new NoteXmlParserEpub(temSSid);
			mEpubNoteXmlParser.setHomeFolder(homeFolder);
			mEpubNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
			if (mBitmapProvider != null && mState == 1)
				mBitmapProvider.setmEpubNoteXmlParser(mEpubNoteXmlParser);
			else if (mState != 1)
				mReaderViewEx.setmEpubNoteXmlParser(mEpubNoteXmlParser);
			nowUserNotePath = noteFolderPath + File.separator + temSSid + ".ann";
			isMyNote = true;
			mEpubNoteXmlParser.loadDom(nowUserNotePath);
			
			// 将xml解析出来的笔记添加到容器中
			bmManager.setCurBookNotes(mEpubNoteXmlParser.getAllNotes());
			if (openBookNoteMd5 == null || openBookNoteMd5.length() <= 0) {
				String curUserName = UsersUtil.getCurUserName();
				if (!userRootDir.endsWith("/public")
						&& !curUserName.equalsIgnoreCase("unRegister"))
					openBookNoteMd5 = getFileMd5(noteFolderPath + File.separator + temSSid
							+ ".ann");
			}
		}
	}
	
	/**
	 * 获取cat
	 */
	private void downloadCat() {
		Thread catThread = new Thread() {
			@Override
			public void run() {
				try {
					String temSSid = ssId == null ? Md5Util.strToMd5(mBookPath) : ssId;
					File catFolder = new File(homeFolder, temSSid);
					if (!catFolder.exists()) {
						catFolder.mkdirs();
					}
					String catFileName = temSSid + "_cat.xml";
					if (workSpace != null && workSpace.length() > 0) {
						catFile = new File(workSpace, catFileName);
					} else {
						catFile = new File(catFolder, catFileName);
					}
						if (!catFile.exists()) {
							try {
								catFile.createNewFile();
								if (mBookType == 100
										&& mupdfCore.creatCatxml(catFile
												.getAbsolutePath())){
									mupdfCore.addCatxml(catFile.getAbsolutePath());
								}
							} catch (IOException e) {
								return;
							}
						} else if (catFile.length() > 0) {

							return;
						}
						DownloadData dlCat = new DownloadData();
						String cat_url = DownloadData.getCatUrl(ssId);
						dlCat.download_save(cat_url, catFile);
						
				} catch (Exception e) {
				}
			}
		};
		catThread.start();

	}
	/**
	 * 下载数据InfoRule.dat
	 */
	private void downloadInfoRuleDat() {
		Thread downloadInfoRuleThread = new Thread() {
			@Override
			public void run() {
				try {
					String InfoRuleFileName = "InfoRule.dat";
					// 先查看缓存中是否有该书数据InfoRule.dat文件
					File onlineCachFolder = new File(homeFolder, "online_cache");
					if (!onlineCachFolder.exists()) {
						onlineCachFolder.mkdirs();
					}
					String ssid = resData.getSSId();
					File bookFolder = new File(onlineCachFolder, ssid);
					if (!bookFolder.exists()) {
						bookFolder.mkdirs();
					}

					// InfoRule.dat文件
					infoRuleFile = new File(bookFolder, InfoRuleFileName);
					bmManager.setInfoRule(infoRuleFile);
					if (!infoRuleFile.exists()) {
						try {
							infoRuleFile.createNewFile();
						} catch (IOException e) {
							return;
						}
					} else if (infoRuleFile.length() > 0) {
						handler.sendEmptyMessage(INFORULEFILE_DOWNLOAD_FINISHED);
						return;
					}
					DownloadData dl = new DownloadData();
					HttpAsyncClient client = ReaderEx.this.checksClient();
					String headUrl = resData.getBookUrl().substring(0,
							resData.getBookUrl().lastIndexOf("/") + 1);
					String url = String.format("%s%s", headUrl, InfoRuleFileName);
					dl.downloadSync(client, url, infoRuleFile);
					handler.sendEmptyMessage(INFORULEFILE_DOWNLOAD_FINISHED);
				} catch (Exception e) {
				}
			}
		};
		downloadInfoRuleThread.start();
	}


	private String getBookCert(String bookPath) {
		String certXml = null;

		// PDF部分
		int[] id = new int[1];
		id[0] = 0;
		int[] b = new int[1];
		b[0] = 0;
		if (mBookType == 1
				|| mBookType == 5) {
			certXml = parser.getCert(bookPath, "0", uniqueId);
		} else if (mBookType == 2) {
			certXml = pdfparser.getCert(bookPath, "0", uniqueId);
			pdfparser.StartPdf(bookPath, "", "", id, b, "");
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
				if (nEncType == 3) {
					String userId = UsersUtil.getUserId(userName, uniqueId);
					if (userId == null) {
						startLoginView(userName);
						// 未找到该用户，直接退出
						finish();
					} else {
						if (mBookType == 1) {
							certXml = parser.getCert(bookPath, userId, uniqueId);
						} else if (mBookType == 2) {
							certXml = pdfparser.getCert(bookPath, userId, uniqueId);
							pdfparser.StartPdf(bookPath, "", "", id, b, "");
						}
					}
				}
			}
		} else {
			certXml = null;
		}
		return certXml;
	}

	private boolean checkBookCert(String bookPath) {
		boolean havaCert = false;
		String certXml = getBookCert(bookPath);
		if (certXml != null) {
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// 不解析外部实体
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
				}
				certHandler handler = new certHandler();
				xr.setContentHandler(handler);
				xr.parse(new InputSource(new ByteArrayInputStream(certXml.getBytes())));
				this.certData = new bookCert();
				this.certData = handler.getBookCert();
			} catch (Exception e) {
				Log.e("ReaderEx", "checkBookCert error:" + bookPath, e);
				return havaCert;
			}
			if(this.certData != null && !StringUtil.isEmpty(this.certData.getBookKey())){
				havaCert = true;
			}
		}
		return havaCert;
	}

	private boolean getMetaData() {
		String xml = null;
		if (mBookType == 1)
			xml = parser.getMetaData();
		else if (mBookType == 2)
			xml = pdfparser.getMetaData();
		else
			return false;

		return parseMetaData(xml);
	}
	private boolean getMetaData(String path) {
		String xml = parser.getMetaDataEx(path);
		if(xml == null || xml.length() < 4)
			return false;
		return parseMetaData(xml);
	}

	private boolean parseMetaData(String xml) {
		if(xml == null || xml.length() < 4)
			return false;
		try {
			// xr->由Factory 创建，生成 Reader
			// sp->有Factory 创建，生成 Parser
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			metaDataHandler handler = new metaDataHandler();
			xr.setContentHandler(handler); // 分发事件的对象
			xr.parse(new InputSource(new ByteArrayInputStream(xml.getBytes())));
			metaData = new Book();
			metaData = handler.getBookMetaData();
		} catch (Exception e) {
			return false;
		}
		if (certData != null)
			return true;
		else
			return false;
	}

	public Book getBookMeta() {
		return metaData;
	}

	private boolean getPageInfo() {
		if (mReadType == 0) {
			if (mBookType == 101 || mBookType == 102){
				// 设置标准电子书的初始化状态值
				pageInfo.put(6,mTotalPage);
			}
			else if (mBookType == 50) {
				pageInfo = pdgInfo.pageInfo;
			} else if (mBookType == 51) {// 合并后的pdf文件path
				if (infoRuleFile.exists()) {
					int[] rtv = pdfparser.getPdgPageInfo(infoRuleFile
							.getAbsolutePath());
					int size = rtv.length;
					for (int i = 1; i < size; i++)
						pageInfo.put(i, rtv[i]);
					mTotalPage = pageInfo.get(6);
				}
			} else if (mBookType == 1) {
				int[] rtv = parser.getPageInfo();
				if (rtv != null) {
					startPage = rtv[0] - 1;
					int size = rtv.length;
					for (int i = 1; i < size; i++) {
						pageInfo.put(i, rtv[i]);
					}
				}
			}else if (mBookType == 2) {// 单本的pdf文件
				int[] rtv = pdfparser.getPageInfo();
				if (rtv != null) {
					int size = rtv.length;
					for (int i = 1; i < size; i++)
						pageInfo.put(i, rtv[i]);
				}
				
			}
			
		} else {

			if (mBookType == 50) {
				pageInfo = resData.pageInfo;
			}
		}

		return true;
	}

	public HashMap<Integer, Integer> getBookPageInfo() {
		return pageInfo;
	}

	public int getStartPage() {
		return startPage;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean rtv = true;
		if(mState == 1)
			rtv = mInputProcessorCurl.onTouchEvent(event);
		return rtv;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		boolean rtv = true;
		if(mState == 1){
			rtv = mCurlView.onScroll((int)distanceX, (int)distanceY);
		}
		return rtv;
	}

	public void setImageButtonNull() {
		if ((mBookType == 101 || mBookType == 102) && mState == 1) {
			categoryButton.setImageBitmap(null);
			bookmarksButton.setImageBitmap(null);
			mNoteListBtn.setImageBitmap(null);
			mReadSettingsBtn.setImageBitmap(null);
		}
	}

	private void setImageButtonBmp() {
		if ((mBookType == 101 || mBookType == 102) && mState == 1) {
			if (mReadMode == 0) {
				bookmarksButton
						.setImageResource(R.drawable.go_bookmarks_button_new);
				mReadSettingsBtn
						.setImageResource(R.drawable.btn_read_settings_new);
				categoryButton
						.setImageResource(R.drawable.go_category_button_new);
			} else if (mReadMode == 1) {
				bookmarksButton
						.setImageResource(R.drawable.go_bookmarks_button_new_night);
				mReadSettingsBtn
						.setImageResource(R.drawable.btn_read_settings_new_night);
				categoryButton
						.setImageResource(R.drawable.go_category_button_new_night);
			}
		}
	}

	public void viewToolBar() {
		int type = View.VISIBLE;
		if (toolBarView) {
			toolBarView = false;
			type = View.INVISIBLE;
		} else {
			toolBarView = true;
		}

		viewTopToolBar(type);
		viewBottomToolBar(type);
	}

	public void viewTopToolBar(int type) {
		if (type == View.INVISIBLE) {
			if (toolBarTop.getVisibility() != View.INVISIBLE) {
				Animation anim = new AlphaAnimation(1.0f, 0.0f);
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
						toolBarTop.setVisibility(View.INVISIBLE);
					}
				});
				toolBarTop.startAnimation(anim);

			}
		} else {

			Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(400);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					toolBarTop.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});

			toolBarTop.startAnimation(anim);
		}
	}

	public void viewBottomToolBar(int type) {
		if (type == View.INVISIBLE) {
			if (toolBarBottom.getVisibility() != View.INVISIBLE) {
				Animation anim = new AlphaAnimation(1.0f, 0.0f);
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
						toolBarBottom.setVisibility(View.INVISIBLE);

					}
				});
				toolBarBottom.startAnimation(anim);
			}
		} else {

			Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(400);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					toolBarBottom.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});

			toolBarBottom.startAnimation(anim);
		}
	}

	/*
	 * type:显示或者隐藏
	 */
	public void viewToolBars(int type, int nToolBar) {

		if (type == 0) {
			type = View.VISIBLE;
			toolBarView = true;
		} else {
			type = View.INVISIBLE;
			toolBarView = false;
		}

		if (nToolBar == 0) {
			viewTopToolBar(type);
			viewBottomToolBar(type);
		} else if (nToolBar == 1) {
			viewTopToolBar(type);
		} else if (nToolBar == 2) {
			viewBottomToolBar(type);
		}

	}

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

	/** 删除所用书签 */
	public void onDeleteAllBookmarks() {
		deleteAllBookmark();
	}

	public void onDeleteBookmark(int pageType, int pageNo) {
	}

	/** 跳转页面到书签 */
	public void onBookmarkSel(int pageType, int pageNo, String record) {
		BookPagesInfo bpi = null;
		if ((mBookType == 101 || mBookType == 102) && (record != null)
				&& (!record.equals(""))) {
			bpi = new BookPagesInfo();
			bpi.setRecord(record);
		}

		if ((mState == 0) || (mState == 2)) {
			mReaderViewEx.setDisplayedViewIndex(pageType,pageNo,bpi);
		} else if (mState == 1) {
			mCurlView.gotoPage(pageType, pageNo, true, bpi,"bookmarkSel");
		}

	}

	/** 添加书签 */
	public void onAddBookmark(String title) {
		addBookmark(title,null);
	}

	/** 显示书签管理界面 */
	public void ShowBookmarks(View v) {

		if (ssId != null) {
			// 生成一个popupwindow
			LayoutInflater mLayoutInflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupView = mLayoutInflater.inflate(
					R.layout.popup_bookmarks_window, null);
			// 初始化bookmarkAdapter
			bookmarkAdapter = new BookmarkAdapterEx(this,
					R.layout.bookmark_listitem, Integer.valueOf(ssId),bookmarkMgr);
			bookmarkAdapter.setReadMode(mReadMode);

			BookmarkPopupWindow bw = new BookmarkPopupWindow(this, v, popupView);
			bw.setReaderViewActionListener(this);
			bw.changeBackground(mReadMode);
			bw.setReadMode(mReadMode);
			bw.setBookmarkAdapter(bookmarkAdapter);
			// 初始化各个View
			bw.initViews();
			bw.show();
		}
	}

	/** 打开书籍读取默认书签 */
	private void getDefaultBookmark() {
		if (mExtraPageType > 0 && mExtraPageNo > 0) {
			if ((mState == 0) || (mState == 2)) {				
				mReaderViewEx.setDisplayedViewIndex(mExtraPageType, mExtraPageNo);
			} else if (mState == 1) {
				BookPagesInfo pi = null;
				mCurlView.gotoPage(mExtraPageType, mExtraPageNo, true, pi,"defaultBookmark0");
			}
		} else if (ssId == null) {
			Log.d("goto-Page","default-bookmark: ssid or book mark is null");
			if ((mState == 0) || (mState == 2))
				mReaderViewEx.setDisplayedViewIndex(6,1);
			else if (mState == 1){
				BookPagesInfo pi = null;
				mCurlView.gotoPage(6,1, true, pi,"defaultBookmark1");
			}
			return;
		} else {
			Map<String, Object> map;
			if(mBookType == 101 || mBookType == 102){
				map =   mapDefaultBookmark;
			}else{
				map = bookmarkMgr.getDefaultBookmark(Integer
					.valueOf(ssId));
			}
			int pageNo = startPage;//图书页码相对值
			int pageType = 6;
			if (map.size() > 0) {
				pageNo = (Integer) map.get("pageNo");
				pageType = (Integer) map.get("pageType");

				// 书签页码不在阅读范围内，取默认页码
				if(mBookType != 101 && mBookType != 102){
					if (pageType == 6) {
						if (pageNo < startPage || pageNo > mTotalPage)
							pageNo = startPage;
					}
				}
				openBookPI.pageType = pageType;
				openBookPI.pageNo = pageNo;
			}
			if ((mState == 0) || (mState == 2)) {
				if((mBookType == 101 || mBookType == 102) && mTotalPage > 0 && pageNo > mTotalPage)
					pageNo = mTotalPage;
				if (pageType <= 0
						|| pageType > 9)
					pageType = 6;
				BookPagesInfo pi = null;
				if(mBookType == 101 || mBookType == 102){
					String readRecord = (String) map.get("readRecord");
					if ((readRecord == null) || (readRecord.equals(""))) {
						pageNo = 1;
					} else {
						pi = new BookPagesInfo();						
						pi.setRecord(readRecord);
					}
				}
				mReaderViewEx.setDisplayedViewIndex(pageType,pageNo,pi);
			} else if(mState == 1){
				BookPagesInfo pi = null;
				if(mBookType == 101 || mBookType == 102){
					String readRecord = (String) map.get("readRecord");
					if ((readRecord == null) || (readRecord.equals(""))) {
						pageNo = 1;
					} else {
						pi = new BookPagesInfo();						
						pi.setRecord(readRecord);
					}
				}
				mCurlView.gotoPage(pageType,pageNo, true, pi,"defaultBookmark2");
			} 
		}
	}

	public void addBookmark(String itemText,String realPos) {
		// 书签名称为空取当前页内容，为空保存失败
		PageInfo pi = null;
		PageWordInfo pwi = null;
		if ((mState == 0) || (mState == 2)) {
			pi = mReaderViewEx.getCurPageInfo();
			pwi = mReaderViewEx.getCurPageWordInfo();
		} else if (mState == 1 && mBitmapProvider != null) {
			pi = mBitmapProvider.getCurPageInfo();
			pwi = mBitmapProvider.getCurrentPageInfo(false);
		}
		String sRecord = "";
		if (itemText == null || "".equals(itemText)){
			String sTitle = "";
			if (pwi != null){
				sTitle = pwi.subString(30);
				sRecord = pwi.getFirstWordRecord();
			}
			if (!sTitle.equals(""))
				itemText = sTitle;
		}
		long rtv = bookmarkMgr.insertNewBookmark(Integer.valueOf(ssId),
						itemText, pi.pageType, pi.pageNo,sRecord,realPos);
		if (rtv == -2)// 判断新添加的书签是否与原来的书签重复
			Toast.makeText(this, R.string.bookmark_exist,Toast.LENGTH_SHORT)
					.show();
		else {

			bookmarkAdapter.refresh();
		}
	}

	private void deleteAllBookmark() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.warning)
				.setMessage(R.string.bookmark_alert_clear)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface,
									int i) {
								bookmarkMgr.deleteAllUserBookmark(Integer.valueOf(ssId));
								bookmarkAdapter.refresh();
							}

						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface,
									int i) {

							}
						}).show();
	}

	/** 跳转到目录项对应的页面 */
	public void onCategoryChange(int pageType, int pageNo) {

		int iPage = pageNo;
		if (mBookType == 101 || mBookType == 102) {
			int gotoCat = bmManager.gotoCatalog(pageNo);
			if (gotoCat == 0) {
				iPage =  bmManager.getCurrentPageNum();

			} else {
				Log.e("jump2Catelog", "get Catalog Page Error. state is "
						+ gotoCat);
			}
		}
		if ((iPage > 0)	&& (iPage <= mTotalPage)) {
			if(mState == 1){
				BookPagesInfo pi = null;
				mCurlView.gotoPage(pageType, iPage, false, pi,"categoryChange");
			} else if((mState == 0) || (mState == 2)){
				mReaderViewEx.setDisplayedViewIndex(pageType, iPage);
			}
		}else {
			Log.e("jump2Catelog", "catalog Page " + iPage
					+ " is overflow (1~" + mTotalPage + ")");
		}
	}

	private void ShowCatalog(View v) {

		// 生成一个popupwindow
		LayoutInflater mLayoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = mLayoutInflater.inflate(R.layout.popup_cacatalog_window, null);
		
		if(muluAdapter != null)
			muluAdapter.clear();
		if(mPdfTopOutlines != null)
			mPdfTopOutlines.clear();
		if(mPdfOutlines != null)
			mPdfOutlines.clear();
		try {
			if (mBookType == 101 || mBookType ==102) {
				GetCatalogEpub();
			}
			else {
				GetCatalog();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return;
		}
		muluAdapter = new MuluAdapter(this,
				R.layout.catalog_listitem, mPdfTopOutlines, mPdfOutlines);
		
		muluAdapter.setReadMode(mReadMode);
		int curPageType,curPageNo;
		if(mState == 1){
			curPageType = mBitmapProvider.getCurPageInfo().pageType;
			curPageNo = mBitmapProvider.getCurPageInfo().pageNo;
		} else{
			PageInfo pi = mReaderViewEx.getCurPageInfo();
			curPageType = pi.pageType;
			curPageNo = pi.pageNo;
		}
		if (mBookType == 101 || mBookType == 102){
			bookCatelog catelog = bmManager.getChapterInfoByPageNumber(curPageNo);
			if(catelog != null)
				curPageNo = catelog.index;
		}		
		CategoryPopupWindow cw = new CategoryPopupWindow(this, v, popupView);
		muluAdapter.setCurPage(curPageType, curPageNo);	
		cw.setReaderViewActionListener(this);
		cw.changeBackground(mReadMode);
		cw.setReadMode(mReadMode);
		cw.setMuluAdapter(muluAdapter);
		cw.initViews();
		cw.show();
	}
	
   
	/**
	 * 解析目录文件
	 * 
	 * @throws FileNotFoundException
	 * @throws XmlPullParserException
	 **/
	private void GetCatalog() throws XmlPullParserException, FileNotFoundException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xrp = factory.newPullParser();
		Boolean isMulLevel = false;
		
		int parentId = 0;
		int childNo = 0;
		int count = 0;
		InputStream in = null;
		
		if (catFile != null) {
			in = new FileInputStream(catFile);
			xrp.setInput(in, "UTF-8");

			try {
				while (xrp.getEventType() != XmlPullParser.END_DOCUMENT) {
					if (xrp.getEventType() == XmlPullParser.START_TAG) {
						String name = xrp.getName();

						if (name.equals("tree")) {
							String title = xrp.getAttributeValue(1);
							int pageNo = Integer.valueOf(xrp.getAttributeValue(2));
							int pageType = Integer.valueOf(xrp.getAttributeValue(4));
							// 创建一级目录
							MuluElement parentCatalogElement = new MuluElement(String.valueOf(count), title, false,
									false, "00", 0, pageNo, pageType,false);
							mPdfTopOutlines.add(parentCatalogElement);
							// 所有的子目录元素和父级目录元素都在一级目录元素中
							mPdfOutlines.add(parentCatalogElement);
							// 标志father
							parentId = count;
							isMulLevel = true;

						} else if (name.equals("node")) {
							String title = xrp.getAttributeValue(1);
							int pageNo = Integer.valueOf(xrp.getAttributeValue(2));
							int pageType = Integer.valueOf(xrp.getAttributeValue(4));
							// 创建二级目录甚至其他级目录
							if (isMulLevel) {
								MuluElement catalogElement = new MuluElement(String.valueOf(count), title, true, false,String.valueOf(parentId), 1,
										pageNo, pageType, false);
								mPdfOutlines.add(catalogElement);
							} else {
								MuluElement catalogElement = new MuluElement(String.valueOf(count), title, false, false,"00", 0, pageNo, pageType, false);
								mPdfTopOutlines.add(catalogElement);
								mPdfOutlines.add(catalogElement);
							}
							childNo++;
						}
					} else if (xrp.getEventType() == XmlPullParser.END_TAG) {
						if (xrp.getName().equals("tree") && childNo > 0) {
							mPdfTopOutlines.get(mPdfTopOutlines.size() - 1).setMhasChild(true);
							childNo = 0;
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
			
			int indexTemp = 0;
			String[] pageTypeArray = getPageType();
			if (pageTypeArray != null)
			{
				indexTemp = 0;
				for (String pageTypeItem : pageTypeArray)
				{
					MuluElement catalogElement = new MuluElement("-1", pageTypeItem, false, false, "00", 0, 1, validPageType.get(indexTemp), false);
					if ((count <= 0) 
						|| (!pageTypeArray[indexTemp].equalsIgnoreCase(getString(R.string.txt_page))))
					{
						if (pageTypeArray[indexTemp].equalsIgnoreCase(getString(R.string.att_page)))
						{
							mPdfTopOutlines.add(mPdfTopOutlines.size(), catalogElement);
							mPdfOutlines.add(mPdfOutlines.size(), catalogElement);
						}
						else
						{
							mPdfTopOutlines.add(indexTemp, catalogElement);
							mPdfOutlines.add(indexTemp, catalogElement);
						}						
					}
					++indexTemp;
				}
			}
		}
	}
	
	private void GetCatalogEpub()
	{
	    bookCatelog[] catelogArray = bmManager.getCatalog();
	    
		if (catelogArray == null
			|| catelogArray.length == 0)
		{
			return;
		}
		int i = 0;
		int indexStart = 0;
		int indexEnd = catelogArray.length;
		int parentId = 0;
		int[] cnt = new int[10];
		bookCatelog catelog;
		
		for (i = indexStart; i < indexEnd; ++i)
		{
			catelog = catelogArray[i];
			
			if (catelog.level == 1)
			{
				//创建第一级目录
				MuluElement catalogElement1 = new MuluElement(String.valueOf(i), catelog.title, false, false,"00", 0,catelog.id,6, false);
				catalogElement1.setCatelogIndex(catelog.index);
				///判断它是否有下一级目录
				if (i < indexEnd-1)
				{
					int flag = catelogArray[i+1].level;
					if (catelog.level < flag)
					{
						catalogElement1.setMhasChild(true);
					}
				}
				
				parentId = i;
				//所有的子目录元素和父级目录元素都在一级目录元素中
				mPdfTopOutlines.add(catalogElement1);
				mPdfOutlines.add(catalogElement1);
				//标志本级目录cnt
				cnt[catelog.level-1] = i;
			}
			else
			{
			   //创建二级目录
			   MuluElement catalogElement2 = new MuluElement(String.valueOf(i), catelog.title, true, false,String.valueOf(parentId), 1,catelog.id,6, false);
			   catalogElement2.setCatelogIndex(catelog.index);
			   
			   ///判断它是否有下一级目录
			   if (i < indexEnd-1)
			   {
				   int flag = catelogArray[i+1].level;
				   if (catelog.level < flag)
				   {
					  cnt[catelog.level-1] = i;
				   }
			   }
			   mPdfOutlines.add(catalogElement2);
			}			
		}		
	}
	
	/**
	 * 获取可用的页类型
	 * */
	private String[] getPageType() {
		String[] pageTypeArray = getResources().getStringArray(R.array.page_type);
		String[] pageTypeClone = null;
		if (mReadType == 0)
		{
			int value;
			int i = 0;
			int validPageTypeCounter = 0;
			for (i=1; i<=6; i++) {
				value = pageInfo.get(i);
				if (value > 0) ++validPageTypeCounter;
			}
			if (validPageTypeCounter > 0) {
				pageTypeClone = new String[validPageTypeCounter];
				validPageTypeCounter = 0;
				for (i=1; i<=6; i++) {
					value = pageInfo.get(i);
					if (value > 0) {
						pageTypeClone[validPageTypeCounter] = pageTypeArray[i];
						validPageType.put(validPageTypeCounter, i);
						++validPageTypeCounter;
					}
				}
				return pageTypeClone;
			}
			else {
				return null;
			}
		}
		else if(mReadType == 1)
		{
			int actypeSize = resData.pageType.size();
			if (actypeSize > 0)
			{
				pageTypeClone = new String[actypeSize];
				int actypeValue;
				for (int i=0; i<actypeSize; i++) {
					actypeValue = resData.pageType.get(i);
					validPageType.put(i, actypeValue);
					pageTypeClone[i] = pageTypeArray[actypeValue];
				}
				return pageTypeClone;
			}
			else {
				return null;
			}
		}
		else {
			return null;
		}
	}

	public void setSeekBar(int pagetype, int vpn, int total) {
		if((mBookType == 101 || mBookType == 102)
				&& (mState == 1 || mState == 0 || mState == 2)) {
			setSeekBarEp(pagetype, vpn, total);
		}
		else {
		if (seekBar != null && vpn > 0)
		{
		    if(pagetype == 6) // 页码
		    {
				seekBar.setProgress(vpn - startPage);
				seekBarNight.setProgress(vpn - startPage);
				if (total <= 0)
				{
					readPageTip.setVisibility(View.GONE);
				}
				else {
					if (readPageTip.getVisibility() == View.GONE) 
					{
						if (mBookType != 101
							&& mBookType != 102) {
							readPageTip.setVisibility(View.VISIBLE);
						}
						seekBar.setMax(total - startPage);	
						seekBarNight.setMax(total - startPage);	
					}
					readPageTip.setText(new StringBuilder(String.valueOf(vpn)).append("/").append(total));
				}
		    }
		    else 
		    {
		    	seekBar.setProgress(0);
				seekBarNight.setProgress(0);
		    	String strCurrentPage = "";
				String pageNo = getString(R.string.page_no_tip);
				pageNo=pageNo.replace("{1}", ""+vpn);
				switch (pagetype) {
					case 1:
						strCurrentPage = new StringBuilder(getString(R.string.cov_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 2:
						strCurrentPage = new StringBuilder(getString(R.string.bok_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 3:
						strCurrentPage = new StringBuilder(getString(R.string.leg_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 4:
						strCurrentPage = new StringBuilder(getString(R.string.fow_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 5:
						strCurrentPage = new StringBuilder(getString(R.string.cat_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 9:
						strCurrentPage = new StringBuilder(getString(R.string.bac_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 8:
						strCurrentPage = new StringBuilder(getString(R.string.att_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					default:
						break;
				}
				readPageTip.setText(strCurrentPage);
		    }
		}
		}
	}

	private void setSeekBarMax(int max) {
		if (seekBarEp != null)
		{
			seekBarEp.setMax(max - startPage);	
		}
		if (seekBarEpNight != null)
		{
			seekBarEpNight.setMax(max - startPage);	
		}
	}

	private void setSeekBarProgress(int progress) {
		if (seekBarEp != null)
		{
			seekBarEp.setProgress(progress - startPage);
		}
		if (seekBarEpNight != null)
		{
			seekBarEpNight.setProgress(progress - startPage);
		}
	}
	
	public void setSeekBarEp(int pagetype, int vpn, int total) {
		
		if (seekBarEp != null && vpn > 0)
		{
		    if(pagetype == 6) // 页码
		    {
				if (total <= 0)
				{
					readPageTip.setVisibility(View.GONE);
					
					seekBarEp.setVisibility(View.GONE);
					seekBarEpNight.setVisibility(View.GONE);
				}
				else {
					if (readPageTip.getVisibility() == View.GONE) 
					{
						if (mBookType != 101
							&& mBookType != 102) {
							readPageTip.setVisibility(View.VISIBLE);
						}
						
						if (mReadMode == 0)
						{
							if (seekBarEp.getVisibility() == View.GONE)
							{
								seekBarEp.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (seekBarEpNight.getVisibility() == View.GONE)
							{
								seekBarEpNight.setVisibility(View.VISIBLE);
							}
						}
						setSeekBarMax(total);
					}
				}
		    	setSeekBarProgress(vpn);
		    }
		    else 
		    {
		    	seekBarEp.setProgress(0);
		    	String strCurrentPage = "";
				String pageNo = getString(R.string.page_no_tip);
				pageNo=pageNo.replace("{1}", ""+vpn);
				switch (pagetype) {
					case 1:
						strCurrentPage = new StringBuilder(getString(R.string.cov_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 2:
						strCurrentPage = new StringBuilder(getString(R.string.bok_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 3:
						strCurrentPage = new StringBuilder(getString(R.string.leg_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 4:
						strCurrentPage = new StringBuilder(getString(R.string.fow_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 5:
						strCurrentPage = new StringBuilder(getString(R.string.cat_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 9:
						strCurrentPage = new StringBuilder(getString(R.string.bac_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					case 8:
						strCurrentPage = new StringBuilder(getString(R.string.att_page)).append(":")
								.append(pageNo)
								.toString();
						break;
					default:
						break;
				}
				readPageTip.setText(strCurrentPage);
		    }
		}
	}
	
	public void viewLoadingBar(int resourceId){
		if (resourceId == 0){
			loadingImg.setVisibility(View.VISIBLE);
		}
		else
		{
			loadingImg.setVisibility(View.GONE);
		}

	}
	
	public BitmapProvider getBitmapProvider()
	{
	    return mBitmapProvider;
	}

	
	private void setReadPageTips(int pageNum)
	{
		// 单本页码提示
		if (mBookType == 101
			|| mBookType == 102)
		{
			String sPage = getString(R.string.page_index, pageNum);
			
			bookCatelog catelog = bmManager.getChapterInfoByPageNumber(pageNum, 1);
			if (catelog != null)
			{
				String sTitle = catelog.title;
				trianglePopWindow.setBookName(sTitle);
			}
			trianglePopWindow.setBookNo(sPage);
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		event.getAction();
		return false;
	}
	
	private void setTouchPageTips(int point)
	{
		trianglePopWindow.setReadMode(mReadMode);
		int right;
		if(mState != 1){
			right = myEpubContentMarginParam.right;
		}else{
			right = mBitmapProvider.getBmpMarginRight() + myEpubContentMarginParam.right; 
		}
		// 按进度在左右边距之间定位提示框
		pointX = right+((screenWidth-right*2)*point/seekBarEp.getMax());
		pointY = screenHeight - ((myEpubContentMarginParam.bottom-36)/2+36);    //一定要减去
		trianglePopWindow.setPoint(pointX, pointY);
		readExLayout.removeView(trianglePopWindow);
		readExLayout.addView(trianglePopWindow);	
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progess, boolean fromUser)
	{
		int pageNumber = progess+startPage;
		if (mBookType == 101
				|| mBookType == 102)
		{
			if (fromUser) {
				setReadPageTips(pageNumber);
				setTouchPageTips(progess);
			}
		}			
		else
		{
			if (fromUser){
				readPageTip.setText(new StringBuilder(String.valueOf(pageNumber)).append("/").append(mTotalPage));
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		if (mBookType == 101
				&& seekBar.getMax() > 1) {
			setReadPageTips(seekBarEp.getProgress()+startPage);
			setTouchPageTips(seekBarEp.getProgress());
		}		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		int progess = seekBar.getProgress();
		if (mState == 0
			|| mState == 2) {
			mReaderViewEx.setDisplayedViewIndex(6, startPage+progess);
		}
		else if (mState == 1)
		{
			BookPagesInfo bpi = null;
			if (mBitmapProvider.getOpenStates() )
			{
				mCurlView.gotoPage(6, startPage+progess, true, bpi, "stopTrackingTouch0");
			}
			else
			{
				mCurlView.gotoPage(6, startPage+progess, false, bpi, "stopTrackingTouch1");
			}
		}
		if (mBookType == 101
			|| mBookType == 102) {
			readExLayout.removeView(trianglePopWindow);
		}
	}
	

	private HttpAsyncClient checksClient()
	{
		while (!httpClientProvider.isReady()) 
		{
		}
		return httpClientProvider;
	}

	// 获取屏幕宽高
	public int getScreenWidth() {
		return getWindow().getWindowManager().getDefaultDisplay().getWidth();
	}

	public int getScreenHeight() {
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.height();
	}

	/**
	 * 向前翻页
	 */
	private void goPrevPage() {
		if (mState == 0
				|| mState == 2) {
			mTagEditor.setVisibility(View.GONE);
            mNotePopViewContainer.showNoteMenuPopup(0,0,false);
			mReaderViewEx.moveToPrevious();
			mReaderViewEx.requestLayout();
		} else if (mState == 1) {
			if (!mInputProcessorCurl.getZoomGesture()) {

			if (mBookType != 101 && mBookType != 102) {
                mTagEditor.setVisibility(View.GONE);
                mNotePopViewContainer.showNoteMenuPopup(0,0,false);
			}
			mCurlView.setTouchBegin(1.0F, screenHeight);
			mCurlView.onSingleTapConfirmed(null, screenWidth / 4 - 1, screenHeight / 3 * 2 + 1);
			mCurlView.setTouchEnd(screenWidth / 4 - 1, screenHeight / 3 * 2 + 1);
			mCurlView.actionUp(null);
			
			}
		}
	}

	/*
	 * 向后翻页
	 */
	private void goNextPage() {
		if (mState == 0
				|| mState == 2) {
			mTagEditor.setVisibility(View.GONE);
            mNotePopViewContainer.showNoteMenuPopup(0,0,false);
			mReaderViewEx.moveToNext();
			mReaderViewEx.requestLayout();
		} else if (mState == 1) {
			if (!mInputProcessorCurl.getZoomGesture()) {
				if (mBookType != 101 && mBookType !=102) {
    			    mTagEditor.setVisibility(View.GONE);
    			    mNotePopViewContainer.showNoteMenuPopup(0, 0, false);
    			}
				mCurlView.setTouchBegin(screenWidth, screenHeight);
				mCurlView.onSingleTapConfirmed(null, screenWidth / 4 * 3 - 2, screenHeight / 3 * 2 + 1);
				mCurlView.setTouchEnd(screenWidth / 4 * 3 - 2, screenHeight / 3 * 2 + 1);
				mCurlView.actionUp(null);
			}
		}
	}

	@Override
	public void onBackPressed() {
	    //pdf清除临时文件
	    File pdzxTemp = new File(ConstantModule.homeFolder, "pdzx_temp.epub");
	    if(pdzxTemp.exists()) {
	        pdzxTemp.delete();
        }

	    if (mReadType == 1)
	    {
    	    // 下载包文件取消下载
    	    this.stopDownload();
	    }

        if (mNoteView.mNoteStyle != 0) {
            if (mNoteView.mNoteStyle == 2) {
                if (mTagEditor != null) {
                    mTagEditor.tagEditorAction();
                }
            } else {
                noteCompleted();
            }
        } else if (mPdfNoteView != null && mPdfNoteView.getMode() == 1) {
            mPdfNoteView.setMode(0);
            setInputProcessorNoteMode(false);
        } else if (mState == 1 && mInputProcessorCurl.getNoteMode() != 0) {
            cancelNoteMode();
        } else {
            if (mupdfCore != null) {
                mupdfCore.onDestroy();
            }
            mupdfCore = null;
            deletePdfCache();
            super.onBackPressed();
        }
	}

    private void deletePdfCache() {
        if((mBookType == 51
                || mBookType == 2
                || mBookType == 100)
                && pdfCacheFile != null) {

            //destroy pdf

            if(bmManager != null)
                bmManager.destroyPdfObj();

              //destroy file
            File pdfCache=new File(pdfCacheFile);
            File[] lists=pdfCache.listFiles();
            if (lists != null) {
                for(int i=0;i<lists.length;i++) {
                    File file=lists[i];
                    file.delete();
                }
            }
        }
    }
	
	protected void noteCompleted() {
		mNoteView.setVisibility(View.GONE);
		mNoteView.destoryOverlayBitmap();
		mNoteView.mNoteStyle = 0;
		mNoteView.clearExactModel();
		mNoteToolsBar.setVisibility(View.GONE);
		toolBarTop.setVisibility(View.VISIBLE);
		toolBarBottom.setVisibility(View.VISIBLE);
		mNotePopViewContainer.setSelectedNote(null);
		mNoteXmlParser.asychronousSave(0);
	}
	
	private void stopDownload(){
		while (bmManager.isWorking()) {
			bmManager.cancel();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
		}
		}
	}
	

	
	public void gotoPage(int pageType, int pageNum){
		int totalPage = bmManager.getCount();
			setSeekBar(pageType, pageNum, totalPage);
		  
			if(mState == 0 || mState == 2 ){
				mReaderViewEx.setDisplayedViewIndex(pageType,pageNum);
			}else{
				if(mState == 1){
					BookPagesInfo bpi = null;
					mCurlView.gotoPage(pageType,pageNum, false, bpi, "gotoPages");
				}
			}
	}

	public void onSingleTapConfirmedCurl(MotionEvent e) {
		int verifyRect = mNoteViewEp.getSelectedHandle();
		if((mBookType == 101 || mBookType == 102) && verifyRect == 0){
			if(mInputProcessorCurl.getNoteMode() != 0){
				cancelNoteMode();
			}
		}
	}
	
	public void onSingleTapConfirmed(MotionEvent e) {
		int verifyRect = mNoteViewEp.getSelectedHandle();
		if((mBookType == 101 || mBookType == 102) && verifyRect == 0){
			if(mReaderViewEx.getNoteMode() != 0){
				cancelNoteMode();
			}
		}

	}	
	
	private void cancelNoteMode(){
		setInputProcessorNoteMode(false);
		mNoteViewEp.clearView();
		mNoteViewEp.setDrawNoteMode(false);
	}
	
	private void setInputProcessorNoteMode(boolean mode){
		if(mState == 1){
			mInputProcessorCurl.setNoteMode(mode?1:0);
		}else{
			if(mReaderViewEx != null){
				mReaderViewEx.setNoteMode(mode?1:0);
			}
		}
	}
	public boolean getToolBarVisible(){
		return toolBarView;
	}
	

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		rebuildReaderExActivity();
		}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_mod, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelected = true;
		if(item.getItemId() == R.id.book_detail){
			showDialog(DIALOG_BOOK_DETAIL);
		}else if(item.getItemId() == R.id.gotopage){
			showDialog(DIALOG_GOTO_PAGE);
		}else{
			isSelected = false;
		}
		return isSelected;
	}
	
	private void SaveConfig(String key, int value) {
		SharedPreferences share = getSharedPreferences(
				"ss_Config", MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	private int GetConfig(String key) {
		SharedPreferences share = getSharedPreferences(
				"ss_Config", MODE_PRIVATE);
		return share.getInt(key, 0);
	}
	
	private int getConfigOfKey(String key){
		SharedPreferences share = getSharedPreferences(
				"ss_Config", MODE_PRIVATE);
		return share.getInt(key, -1);
	}
	
	public void setIsNextPage(boolean np){
		mIsNextPage = np;
	}
	
	private void setRecentRead(PageInfo pi){
         if(ssId == null){
        	 Log.d("ReaderEx","ssId is null! function return!");
        	 return;
         }
		Intent intent = getIntent();
		int fromType = intent.getIntExtra("fromType", 0);
		String extInfo = "";
		if(fromType == 2){
			extInfo = intent.getStringExtra("extInfo");
		}else if(fromType == 1){
			extInfo = intent.getStringExtra("bookProtocal");
		}
		
		Book book = new Book();
		book.ssid = Integer.valueOf(ssId);
		book.pageType = pi.pageType;
		book.pageNo = pi.pageNo;
		book.fromType = fromType;
		book.extInfo = extInfo;
		book.pageNum = mTotalPage;
		onInsertRecentBook(book);
	}

	protected void onInsertRecentBook(Book book) {
		recentBookDao.insertOrUpdate(book);
		if (mBookType == 101 || mBookType == 102) {
			onUpdateRecentBookTotalPage(ssId, mTotalPage);
		}
	}

	protected void onUpdateRecentBookTotalPage(String ssid, int pageNum) {
		recentBookDao.updatePageNum(ssid, pageNum);
	}
	
	public int epubOutputSizeChanged(){
		int outputSizeChaged = -100;
		if(showTwoPages && mState == 1){
			outputSizeChaged = epubOutputSizeChanged(screenWidth/2, screenHeight);
		}else{
			outputSizeChaged = epubOutputSizeChanged(screenWidth, screenHeight);
		}
		
		return outputSizeChaged;
	}

	public int epubOutputSizeChanged(int w, int h) {
		int outputSizeChaged = -100;
		if(epubParser != null){
			int vWidth = w;
			int vHeight = h;
			if(mState == 0 || mState == 2){
				int ileft = 0;
				vWidth = w - ileft;
			}else if(mState == 1){
				int iright = mBitmapProvider.getMarginRight();
				vWidth = w - iright*2;
				int itop = mBitmapProvider.getMarginTop();
				vHeight = h - itop*2;
			}
			outputSizeChaged = epubParser.outputSizeChaged(vWidth,vHeight);
		}
		return outputSizeChaged;
	}
	
	public void setEpubOutputSize(){
		Log.d("ReaderEx", "screenWidth:"+screenWidth+";screenHeight:"+screenHeight+";mState:"+mState);
		if(showTwoPages && mState == 1){
			setEpubOutputSize(screenWidth/2, screenHeight);
		}else{
			setEpubOutputSize(screenWidth, screenHeight);
		}
		
	}
	public void setEpubOutputSize(int w, int h) {
		if(epubParser != null){
			int vWidth = w;
			int vHeight = h;
			if(mState == 0 || mState == 2 ){
				int ileft = 0;
				vWidth = w - ileft;
			}else if(mState == 1){
				int iright = mBitmapProvider.getMarginRight();
				vWidth = w - iright*2;
				int itop = mBitmapProvider.getMarginTop();
				vHeight = h - itop*2;
			}
			epubParser.setOutputWidth(vWidth);
			epubParser.setOutputHeight(vHeight);
		}
	}
	
	//获取curlview页面的bitmap
	public Bitmap getCurlViewBmp(){
		return mCurlView.getViewBitmap();
	}
	
    private void viewBookInfo(View view){
	   // fill the book detail view
	   if(ssId != null && ssId.length() > 0){
		   int ssid = Integer.parseInt(ssId);
		   TextView bkName = (TextView)view.findViewById(R.id.book_name_detail);
		   TextView bkAuthor = (TextView)view.findViewById(R.id.author_detail);
		   TextView bkPublisher = (TextView)view.findViewById(R.id.publisher_detail);
		   TextView bkPublishDate = (TextView)view.findViewById(R.id.publish_date_detail);
		   TextView bkPages = (TextView)view.findViewById(R.id.total_pages_detail);
		   TextView bkBookType = (TextView)view.findViewById(R.id.book_type_detail);
		   TextView bkFilePath = (TextView)view.findViewById(R.id.file_path_detail);
		   if(extraRead){
			   if(metaData != null){
					   bkName.setText(metaData.getTitle());
					   bkAuthor.setText(metaData.getAuthor());
					   bkPublisher.setText(metaData.getPublisher());
					   bkPublishDate.setText(metaData.getPublishdate());
					   int pageNum = metaData.getPageNum();
					   if(pageNum==0){
					     pageNum=mTotalPage;
					   }
					   bkPages.setText(String.valueOf(pageNum));
			   }
			   return ;
		   }
		   Book book = bookDao.get(ssid, SqliteBookDao.BOOK_INFO_MAPPER);
		   File bookFile = UtilBookshelf.getBookFile(book);
		   
		   bkName.setText(book.getTitle());
		   bkAuthor.setText(book.getAuthor());
		   bkPublisher.setText(book.getPublisher());
		   bkPublishDate.setText(book.getPublishdate());
		   int pageNum = book.getPageNum();
		   if(pageNum==0){
		     pageNum=mTotalPage;
		   }
		   bkPages.setText(String.valueOf(pageNum));
		   
		   switch(book.bookType){
		   case 0:
			   bkBookType.setText("pdz");
			   break;
		   case 1:
			   bkBookType.setText("epub");
			   break;
		   case 2:
		   case 12:
			   bkBookType.setText("pdf");
			   break;
		   case 3:
			   bkBookType.setText("pdg");
			   break;
		   }
		   
		   if(bookFromType == 1){
			   bkBookType.setText("pdg");
			   bkFilePath.setText(getString(R.string.read_online));
		   }else{
			   bkFilePath.setText(bookFile.getAbsolutePath());
		   }
	   }
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    	switch(id){
    	case DIALOG_GOTO_PAGE:
    		int curPage = 0;
    	   if(mState == 1){
    	   		curPage = mBitmapProvider.getCurrentPageNo();
    	   }else{
    	   		curPage = mReaderViewEx.getCurrentPageNo();
    	   }
    	   String strCurPage = String.valueOf(curPage);
    	   inputPageNo.setText(strCurPage);
    	   inputPageNo.setSelection(strCurPage.length());
    		break;
        }
    	super.onPrepareDialog(id, dialog, args);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog result = null;
    	switch(id){
    	case DIALOG_BOOK_DETAIL:
    		result = alertBookInfoView();
    		break;
    	case DIALOG_GOTO_PAGE:
    		result = alertGotoPageView();
    		break;
    	case DIALOG_READ_MODE:
    			result = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.book_read_mode))
                    .setSingleChoiceItems(new String[]{getString(R.string.book_read_flip),
        					getString(R.string.book_read_curl)
        					}, mState,
        					new DialogInterface.OnClickListener() {
        						
        						public void onClick(DialogInterface dialog, int which) {
        							boolean isChangeMode = false;
        							if(which == 0){
        								if(mState == 1){
        									isChangeMode = true;
        								}
        							}else if(which == 1){
        								if(mState == 0 || 
        										mState == 2 ){
        									isChangeMode = true;
        								}
        							}
        							
        							if(isChangeMode){
        								//保存配置信息
        								
        								if(mBookType != 101 && mBookType != 102){
        									SaveConfig("ReadMode", which);
        								}else{
        									SaveConfig("ReadModeEp", which);
        								}
        								//重建框架
        								rebuildReaderExActivity();
        							}
        							dialog.dismiss();
        						}
        					})
        			.setNegativeButton(getString(R.string.book_read_cancel), null)
        			.show();
    		break;
    	case DIALOG_SEARCH_TEXT:
				LayoutInflater factorySearch = LayoutInflater.from(this);
				final View textEntryViewSearch = factorySearch.inflate(R.layout.search_text, null);
				edtSearchKey = (EditText) textEntryViewSearch.findViewById(R.id.search_key);
				result = new AlertDialog.Builder(this)
				         .setTitle(R.string.search)
				         .setView(textEntryViewSearch)
				         .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                	Editable et = edtSearchKey.getText();
				                	if(et != null){
				                		searchKey = et.toString().trim();
				                		if(mPdfNoteView != null){
				                			mPdfNoteView.searchBook(searchKey);
				                		}
				                	}
				                }
				                })
				         .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                }
				            })
				         .create();
				break;
    	}
    	return result;
    }
    
    
    protected Dialog alertBookInfoView(){
	    LayoutInflater factory_detail = LayoutInflater.from(this);
	    final View detailView = factory_detail.inflate(R.layout.book_info_detail, null);
	    viewBookInfo(detailView);

	    return new AlertDialog.Builder(this)
	    .setTitle(R.string.book_detail_title) 
	    .setView(detailView)
	    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	         
	        }
	    })
	    .create();
    }

	protected Dialog alertGotoPageView(){
	    LayoutInflater factory = LayoutInflater.from(this);
	    final View textEntryView = factory.inflate(R.layout.goto_page, null);
	    TextView pageTip = (TextView) textEntryView.findViewById(R.id.page_tip);
	    String strPageTip = getString(R.string.page_no_range);
	    strPageTip = strPageTip.replace("{1}", getPageRange());
	    pageTip.setText(strPageTip);
	    inputPageNo = (EditText) textEntryView.findViewById(R.id.page_no);
	    inputPageNo.addTextChangedListener(mTextWatcher);
	    return new AlertDialog.Builder(this) 
                .setTitle(R.string.goto_page_title)
                .setView(textEntryView) 
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	goPageNumOKClick(); 
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
    }
    
    protected String getPageRange(){
    	String strRange = new StringBuilder(String.valueOf(startPage)).append("-").append(mTotalPage).toString();
    	return strRange;
    }
    
    protected void goPageNumOKClick(){
    	Editable et = inputPageNo.getText();
    	if(et != null){
	    	String pageno = et.toString().trim();
	    	if(pageno != null && pageno.length() > 0){
		   	   	// Text that is not a number or does not fit in an int only shows a toast.
		   	   	int pageNo;
		   	   	try {
		   	   		pageNo = Integer.parseInt(pageno);
		   	   	} catch (NumberFormatException e) {
		   	   		Toast.makeText(this, getString(R.string.input_page_no_error),
		  			          Toast.LENGTH_SHORT).show();
		   	   		return;
		   	   	}
		   	   	if(pageNo <= mTotalPage && pageNo >= startPage){
		   	   		if(mState == 0 || mState == 2 ){
		   	   			mReaderViewEx.setDisplayedViewIndex(6, pageNo);
		   	   		}else{
		   	   			BookPagesInfo bpi = null;
		   	   			mCurlView.gotoPage(6, pageNo, false, bpi, "DIALOG_GOTO_PAGE");
		   	   		}
		   	   			
		   	   	}else{
		   	   		Toast.makeText(this, getString(R.string.input_page_no_error),
		  			          Toast.LENGTH_SHORT).show();
		   	   	}
	    	}
    	}
    }
   
	@Override
	public int onActionZoom(int zoom) {
		if(mState == 1){
			if(zoom == 1){
				bookFontZoomIn();
			}else if(zoom == 0){
				bookFontZoomOut();
			}
		}else{
			if(mBookType == 101 || mBookType == 102){
				int ret;
				mStopPreWait = true;
				try {
					Thread.sleep(110);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mReaderViewEx.setDoneCalculatingPages(false);
				ret = mReaderViewEx.zoomEpub(zoom);
				int type = zoom;
				if(zoom == 0){
					type = -1;
				}
				showZoomFontHint(type,ret);
				loadTotalPageThread();
				mReaderViewEx.resetDisplayedViewIndex();
			}
			
		}

		return 0;
	}
	
	public void rebuildReaderExActivity() {
		if(!mPause){
			setDefaultBookmark();
		}
		destroyBitmapProvider();
		closeEpubParser();
		mPageModeChanged = true;
	    Intent intentParent = getIntent();
		Book bookInfo = (Book)intentParent.getSerializableExtra("bookInfo");
		onGetExtraUserInfo(intentParent);
		PathResponse pr = null;
		if(bookInfo!=null && bookInfo.fromType == 1){
			pr = (PathResponse)intentParent.getSerializableExtra("resdata");
		}
		finish();
		if (bookInfo != null) {
			if (bookInfo.fromType == 1) {
				if(pr != null){
					gotoBookReader(bookInfo.getBookProtocol(),pr);
				}
			} else {
				Intent intent = getOpenIntent(bookInfo);
				if (intent != null) {
					if (intent != null) {
						if (bookInfo.bookType != 1) {
							Rect frame = new Rect();
							getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
							int statusBarHeight= frame.top;
							intent.putExtra("statustop", statusBarHeight);
						}
						intent.putExtra("extra_user_name", extraUserName);
						intent.putExtra("extra_cloud_svr", extraCloudSvr);
						intent.putExtra("page_type",mExtraPageType);
						intent.putExtra("page_no",mExtraPageNo);
						intent.putExtra("fromJCXT", fromOut);
						intent = addExtraInfo(intent);
						startActivity(intent);
						overridePendingTransition(R.anim.reaeviewfadein,R.anim.readviewfadeout);
					}
				}
			}
		}
	  }

	protected Intent getOpenIntent(Book book) {
		return UtilBookshelf.getOpenIntent(this, book);
	}	
	protected void gotoBookReader(String bookUrl, PathResponse resData)
	{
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
		Intent intent = new Intent(this, ReaderEx.class);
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
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		intent.putExtra("statustop", frame.top);
		startActivity(intent);
	}
	
	private void showZoomFontHint(int hintType, int zoomFontState) {
        if(zoomFontState==-1){
            if(hintType==1){
            	mZoomFontState=1;
                showHintMessage(getResources().getString(R.string.font_zoom_maximum));
            }else if(hintType==-1){
            	mZoomFontState=-1;
                showHintMessage(getResources().getString(R.string.font_zoom_minimum));
            }
        }else{
            if(hintType>0){
            	mZoomFontState=100;
                showHintMessage(getResources().getString(R.string.font_zoom_in));
            }else if(hintType<0){
            	mZoomFontState=-100;
                showHintMessage(getResources().getString(R.string.font_zoom_out));
            }
        }
    }
	
   public void shareMyNote(int share){
	        	StatWrapper.onShareAnno(this);
        	this.share_note=share;
        	cloudUserData(5);
    }
    
    // Book types 51, 2 and 100 carry PDF-style notes; 101 and 102 are EPUB types.
    private void clearPdfNoteList() {
    	if(mBookType==51||mBookType==2||mBookType==100){
    		if(mPdfNoteView != null) {
    			mPdfNoteView.clearList();
    		}
    	}
    }
    
    private void updatePdfNoteView(int pageType, int pageNum, boolean isClear) {
		if (isClear) {
			clearPdfNoteList();
		}
		if (mBookType == 51 || mBookType == 2
				|| mBookType == 100) {
			if (mPdfNoteView != null) {
				mPdfNoteView.update(pageType, pageNum);
			}
		}
    }
    
    private void notifyNotePageChanged(int pageType, int pageNum) {
    	if(mNoteContainer!=null){
    		mNoteContainer.notifyPageChanged(pageNum, pageType, mState);
    	}
    	if(mPdfNoteView != null) {
    		mPdfNoteView.setCurrentPageTypeInfo(pageType, pageNum);
    	}
    }
    
    @Override
    public void onPageChanged(int pageType, int pageNum) {
    	setSeekBar(pageType, pageNum,mTotalPage);
    	notifyNotePageChanged(pageType, pageNum);
    }
	
    @Override
	public void onImgInfoChange(int map_x, int map_y, float imgWidth, float imgHeight, float imgScale) {
		if(mNoteContainer != null) {
			if(mState == 0 || mState == 2){
				mNoteContainer.setImgInfo(map_x, map_y, imgWidth, imgHeight, imgScale);
			} else {
				// In curl mode the note container is updated through its own handler.
				Message msgXY=mNoteContainer.mHandler.obtainMessage();
				msgXY.what=1;
				ArrayList<Object> aList=new ArrayList<Object>();
	    		aList.add(map_x);
	    		aList.add(map_y);
	    		aList.add(imgScale);
	    		aList.add(imgWidth);
	    		aList.add(imgHeight);
	    		msgXY.obj=aList;
	    		msgXY.sendToTarget();
			}
		}
		if(mPdfNoteView != null) {
			mPdfNoteView.setImgInfo((int)imgWidth, (int)imgHeight);
			Message msgPos = handler.obtainMessage(UPDATE_PDF_NOTE_POSITION, map_x,
					map_y);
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

    @Override
    public boolean onActionMove(MotionEvent e) {
    	 boolean onmove=false;
    	 if(mPdfNoteView != null && mPdfNoteView.getMode() == 1 && mPdfNoteView.moveNoteTag(e.getX(), e.getY())) {
    		 onmove=true;
    	 } else {
    		 if(mPdfNoteView != null  && mPdfNoteView.getMode() == 0) {
    			 mPdfNoteView.onTouchmove(e);
    		 }
    		 if(mState==1&&(mBookType==101|| mBookType==102)&&this.mInputProcessorCurl.getNoteMode() == 1) {
    			 mNoteViewEp.onTouchMove(e);
    		 }
    	 }
    	return onmove;
    }

    @Override
    public boolean onActionUp(MotionEvent e) {
    	if(mPdfNoteView != null) {
    		if(mPdfNoteView.getMode() == 1&&!mPdfNoteView.isExactTraceModel) {
    			mPdfNoteView.onTouchUp(e);
    		}else if(mPdfNoteView.isExactTraceModel){
		 		mPdfNoteView.touchUp(e);
		 	}
    	}
    	if(mBookType==101|| mBookType==102){
        	if(mState==1&&this.mInputProcessorCurl.getNoteMode()!=0){
        		 mNoteViewEp.onNoteModeTouchUp(e);	
        	}else {
        			if(mReaderViewEx.getNoteMode() != 0) {
        				mNoteViewEp.onNoteModeTouchUp(e);
        			}
        	}			
        }
    	return false;
    }
  
    @Override
    public boolean onActionSingleTapUp(MotionEvent e) {
	   boolean handled = false;
	   if(mPdfNoteView != null) {
		   if(mPdfNoteView.onSingleTapConfirmed(e)) {
			   return true;
		   }
	   }
	   
        if(mState==1&&(mBookType==51||mBookType==2||mBookType==100) && mPdfNoteView != null) {
    		setInputProcessorNoteMode(false);
    	}
        
		if (mBookType == 101 || mBookType == 102) {
			if (mState == 1) {
				onSingleTapConfirmedCurl(e);
			} else {
				onSingleTapConfirmed(e);
			}
			handled = true;
		}
        
        return handled;
    }
    
    private void onLongPressEpub(MotionEvent e) {
    }
    
    @Override
    public boolean isTouchNoteTag(MotionEvent e, int type) {
    	boolean rtValue = false;
    	if(type == 0) {
    		if(mPdfNoteView != null) {
    			rtValue = mPdfNoteView.isTouchTag(e.getX(), e.getY());        			
    		}        		
    	}
    	return rtValue;
    }
    
    @Override
    public boolean onActionLongPress(MotionEvent e) {
    	boolean handled = false;
    	if((mBookType==51||mBookType==2||mBookType==100) && mPdfNoteView != null && !showTwoPages) {
    		if(!isMyNote) {
    			Toast.makeText(ReaderEx.this, R.string.switch_note_tip, Toast.LENGTH_SHORT).show();
    		} else if(!mViewNote) {
    			Toast.makeText(ReaderEx.this, R.string.view_note_tip, Toast.LENGTH_SHORT).show();
    		} else {
    			setInputProcessorNoteMode(true);
    			mPdfNoteView.mStartX=(int) e.getX();
		        mPdfNoteView.mStartY=(int) e.getY();
		        mPdfNoteView.mEndX=mPdfNoteView.mStartX;
		        mPdfNoteView.mEndY=mPdfNoteView.mStartY;
		        if(mPdfNoteView.pointInStartNoteTag(e.getX(), e.getY()))
		        {
		        	mPdfNoteView.isExactTraceModel=false;
		        	mPdfNoteView.setMode(1);
		        }else {
		        	mPdfNoteView.startAreaSelection();
				}
    		}
    		handled = true;
    	}
    	
    	if(mBookType==101 || mBookType==102) {
    		onLongPressEpub(e);
    		handled = true;
    	}
    	
    	return handled;
    }
    
    @Override
	public void onActionViewToolBar(int curtain) {
		if (curtain == -1) {
			viewToolBar();
		} else {
			if (mBookType == 101 || mBookType == 102) {
				viewToolBars(curtain, 0);
			} else {
				viewToolBars(curtain, 0);
			}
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
    public void onActionViewLightnessBar(int flag) {
    }
    
    @Override
    public void onActionShowHint(int hintType, int zoomFontState, String message) {
    	if(hintType==0) {
    		showHintMessage(message);
    	}else if(hintType==2){
    		showHintMessage(getResources().getString(R.string.read_tip_endpage));
    	}else{
    		showZoomFontHint(hintType, zoomFontState);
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
    public void onActionViewGotoPageDialog(int pageTotal, int pageNumber) {
    	if(mBookType==101 || mBookType==102){
    		showDialog(DIALOG_GOTO_PAGE);
    	} 
    }
    
    @Override
    public void onActionPageInfoChange(int pageType, int pageNum,
    		int totalPage) {
    	// Page info is posted as UPDATE_PAGE_INFO with arg1 = page, arg2 = total and obj = boxed page
    	// type.
    	Message msgPages=handler.obtainMessage();
    	msgPages.what=UPDATE_PAGE_INFO;
    	msgPages.arg1=pageNum;
    	msgPages.arg2=totalPage;
    	msgPages.obj=pageType;
    	handler.sendMessage(msgPages);
    }
    
    @Override
    public void onActionGotoPage(int pagerType, int page) {
    	gotoPage(pagerType, page);
    }
    
    @Override
    public void onActionAfterZoomFont() {
		mBitmapProvider.setDrawCurrentPageStates(false);
		mBitmapProvider.setSendDrawMessageStates(false);
		mStopPreWait = true;
		mBitmapProvider.sleepTime(100);
		loadTotalPageThread();
    }
    
    @Override
    public void onActionRefreshNotePosition(int realWidth, int realHeight) {
         float zoom = mCurlView.getZoomValue();            
         onImgInfoChange(mCurlView.getMarginLeft(realWidth), 
                 mCurlView.getMarginTop(realHeight), 
                 realWidth*zoom,
                 realHeight*zoom, 
                 zoom);
    }
    
    @Override
    public void onActionZoomPageEnd(boolean zoomEnd) {
    	if(mInputProcessorCurl != null) {
    		mInputProcessorCurl.setScaleEnd(zoomEnd);
    	}
    }
    
    @Override
    public void onActionNoteModeChange(boolean noteTag) {
    	if(mInputProcessorCurl != null) {
    		mInputProcessorCurl.setNoteMode(!noteTag ? 0 : 1);
    	}else{
    		if(mReaderViewEx!=null){
    			mReaderViewEx.setNoteMode(!noteTag?0:1);
    		}
    	}
    }
    
    private void showReadSettingsView(View v) {
		LayoutInflater mLayoutInflater = (LayoutInflater) 
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = mLayoutInflater.inflate(R.layout.popup_sub, null);

		ReadSettingsPopupWindow rw = new ReadSettingsPopupWindow(this, v, popupView);
		rw.setReaderViewActionListener(this);
		
		rw.changeBackground(this.mReadMode);
		rw.setReadMode(this.mReadMode);
		rw.setPageMode(this.mState);
		rw.setLightnessValue(this.mAlpha);
		rw.setScreenCloseMode(this.mScreenCloseMode);
		rw.setZoomBtnEnable(this.mZoomFontState);
		
		rw.initViews();
		
		if(mBookType != 101 && mBookType != 102) {
			rw.viewTextSizeView(View.VISIBLE);
		}
		rw.show();
	}
    
    @Override
    public void onScreenCloseModeChange(int scMode) {
    	SaveConfig("ScreenCloseMode",scMode);
	 
	    mScreenCloseMode=scMode;
	    int screenOff = -1;
	    if(scMode != 0) {
	    	// Screen-off timeouts in milliseconds: 5, 10 and 30 minutes.
	    	switch(scMode) {
	    	case 1:
	    		screenOff = 300000;
	    		break;
	    	case 2:
	    		screenOff = 600000;
	    		break;
	    	case 3:
	    		screenOff = 1800000;
	    		break;
	    	case 100:
	    		screenOff = -1;
	    		break;
	    	}
	    	if ( oldScreenTimeout > 0 ){
			  if ( !Settings.System.putInt( c , Settings.System.SCREEN_OFF_TIMEOUT , screenOff ) ) { 
				 Log.d("ReaderEx","Error reseting screen timeout"); 
			  }
		   }	 
		} else {
			if ( oldScreenTimeout > 0 ){
			  if ( !Settings.System.putInt( c , Settings.System.SCREEN_OFF_TIMEOUT , oldScreenTimeout ) ) { 
				 Log.d("ReaderEx","Error reseting screen timeout"); 
			  }
		   }
	    }
    }
    
    @Override
    public void onPageModeChange(int pageMode) {	
    	if(mBookType==101 ||mBookType==102) {
    		SaveConfig("ReadModeEp",pageMode);
    	}else{
    		SaveConfig("ReadMode",pageMode);
    	}
    	rebuildReaderExActivity();
    }
    
    @Override
    public void onReadModeChange(int readMode) {
    	int cfgMode = GetConfig("ReadModeDayNight");
    	if(cfgMode != readMode) {
			SaveConfig("ReadModeDayNight", readMode);
			mReadModeChanged = true;
			mReadMode = readMode;		
			
			setTopButtonMargins(readMode);
			
			setReadModeDayOrNight(readMode);
			if(readMode==0){
				bmManager.setReadMode(mReadMode);
				mReaderViewEx.setReadMode(mReadMode);
				changeToNormal();
				if(mState==0||mState==2){
					mReaderViewEx.removeAllChildrenView();
					mReaderViewEx.resetDisplayedViewIndex();
				}			
			}else if(readMode==1){
				bmManager.setReadMode(mReadMode);
				mReaderViewEx.setReadMode(mReadMode);		
				changeToNight();
				if(mState==0||mState==2){
					mReaderViewEx.removeAllChildrenView();
					mReaderViewEx.resetDisplayedViewIndex();
				}			
			}
			if(mState==1){
				setBookSideBitmap(readMode);
				mCurlView.updateBackground();
				mBitmapProvider.reloadAllCachePages();
			}
		}
    }
    
    @Override
    public void onLightnessValueChange(int lightVal) {
    	mAlpha = 200 - lightVal;
    	lightnessView.getBackground().setAlpha(mAlpha);
    	lightnessView.invalidate();
    }
    
    @Override
    public void onLightnessChangeEnd() {
    			SaveConfig("Alpha",mAlpha);
    }
    
    private void setReadModeDayOrNight(int readMode) {
    	int readModeForegroundColor = Color.BLACK;
    	int readModeBackgroundColor = Color.WHITE;
    	double backfaceAlpha = 0.2f;
    	if(readMode==0){
    		readModeForegroundColor=Color.BLACK;
    		readModeBackgroundColor=Color.WHITE;
			backfaceAlpha=0.2f;
			if(mBookType==101|| mBookType==102) {
				mReaderViewEx.setBackgroundColor(readModeBackgroundColor);
			}
		}else if(readMode==1){
			readModeForegroundColor=0xff787878;
			readModeBackgroundColor=0xff101010;
			backfaceAlpha=0.8f;
			if(mBookType==101|| mBookType==102) {
				mReaderViewEx.setBackgroundColor(readModeBackgroundColor);
			}
		}
    	
		if(mState==1){
			mCurlView.setBlankPageColor(readModeBackgroundColor);
			mCurlView.setPageBackFaceAlpha(backfaceAlpha);
			mBitmapProvider.setReadMode(mReadMode);
		}
			
		if(mBookType==101|| mBookType==102){
			if(mState==1){
				if(readMode==0){
					readPageTip.setBackgroundResource(R.drawable.epub_lum_back);
				}else if(readMode==1){
					readPageTip.setBackgroundResource(R.drawable.epub_lum_back_night);
				}
				readPageTip.setTextColor(readModeForegroundColor);
			}
			
			epubParser.setForegroundColor(Color.blue(readModeForegroundColor), Color.green(readModeForegroundColor), Color.red(readModeForegroundColor));
			epubParser.setBackgroundColor(Color.blue(readModeBackgroundColor), Color.green(readModeBackgroundColor), Color.red(readModeBackgroundColor));
		}
    }
    
    @Override
    public void onNoteAttrChange(int attr, int value) {
    	if(attr == 1) {
    		mNoteColorBtn.setBackgroundColor(Color.BLACK|value);
    		mNoteView.mColorStyle = value;
		    mNoteView.mPaint.setColor(value);
		    SaveConfig("noteColor",value);
		    mNoteView.redrawExactPoint();
    	} else if(attr == 2) {
    		mNoteView.setmPenWidth(lineSizes[value]);
    		if(value==0){
    			if(mReadMode==1){
    				mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size1_night);
    			}else{
    				mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size1);
    			}
    		}else if(value==1){
    			if(mReadMode==1){
    				mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size2_night);
    			}else{
    				mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size2);
    			}
    		}else if(value==2){
    			if(mReadMode==1){
    				mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size3_night);
    			}else{
    				mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size3);
    			}
    		}
    		SaveConfig("noteLineSize",lineSizes[value]);
    		mNoteView.redrawExactPoint();
    	}
    }
	
	@Override
	public void onNotifyMessage(Message msg) {
		switch (msg.what) {
		case 1:
			int which = msg.arg1;
			if (which == 0) {
				mViewNote = false;
			} else if (which == 1) {
				mViewNote = true;
			}
			viewNote(mViewNote);
			break;
		case 2:
			if (mBookType == 101 || mBookType == 102)
				break;
			int obj = (Integer) msg.obj;
			if (obj == 0) {
				clearPdfNoteList();
				notifyNotePageChanged(msg.arg2, msg.arg1);
			} else if (obj == 1) {
				updatePdfNoteView(msg.arg2, msg.arg1, false);
			} else if (obj == 2) {
				if (mNoteContainer != null)
					mNoteContainer
							.notifyPageChanged(msg.arg1, msg.arg2, mState);
			}
		default:
			break;
		}
	}

    private void viewNote(boolean flag) {
    	if(flag) {
    		mNoteContainer.canView = true;
    		mNoteContainer.setVisibility(View.VISIBLE);
    		mPdfNoteView.setVisibility(View.VISIBLE);
    	} else {
    		mNoteContainer.canView = false;
    		mNoteContainer.setVisibility(View.GONE);
    		mPdfNoteView.setVisibility(View.GONE);
    	}
    }
    
    private void changeToNight() {
		mPdfNoteView.setReadMode(mReadMode);
		if (mBookType == 101 || mBookType == 102) {
			if (mState == 0 || mState == 2 || mState == 1) {
				nightMode();
			} else if (mScreenType == SCREEN_SMALL) {
				nightMode();
			}
		} else {
			nightMode();
		}
	}

	private void changeToNormal() {
		mPdfNoteView.setReadMode(mReadMode);
		if (mBookType == 101 || mBookType == 102) {
			if (mState == 1 || mState == 0 || mState == 2) {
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

	private void nightMode() {
		mReadBackgroundLayout.setBackgroundColor(getResources().getColor(R.color.read_mode_night_bg));

		if (mBookType == 101 || mBookType == 102) {

		} else {
			categoryButton.setImageResource(R.drawable.go_category_night);
			bookmarksButton.setImageResource(R.drawable.bookmarks_list_night);
			mReadSettingsBtn.setImageResource(R.drawable.read_settings_btn_night);
			mNoteListBtn.setImageResource(R.drawable.note_list_night);
			mNoteActvBtn.setImageResource(R.drawable.note_open_night);

			toolBarTop.setBackgroundResource(R.drawable.reader_toolbar_bg_night);
			toolBarBottom_bg.setBackgroundResource(R.drawable.reader_toolbar_bg_bottom_night);

			prevPageButton.setImageResource(R.drawable.reader_view_prev_night);
			nextPageButton.setImageResource(R.drawable.reader_view_next_night);
		}

		if (mBookType == 101 || mBookType == 102) {

			if (mState == 1 || mState == 0 || mState == 2) {
				setSeekBarVisble(1);
				setBottomBarStyle(1);
			} else {
				seekBarNight.setVisibility(View.VISIBLE);
				seekBar.setVisibility(View.GONE);
			}
		} else {
			seekBarNight.setVisibility(View.VISIBLE);
			seekBar.setVisibility(View.GONE);
		}

		mNoteToolsBar.setBackgroundResource(R.drawable.reader_toolbar_bg_night);

		mNoteLiberalBtn.setImageResource(R.drawable.note_freeline_night);
		mNoteLineBtn.setImageResource(R.drawable.note_line_night);
		mNoteHighLtBtn.setImageResource(R.drawable.note_highlt_night);
		mNoteRectBtn.setImageResource(R.drawable.note_rect_night);
		mNoteTagBtn.setImageResource(R.drawable.note_tag_night);

		int txtColor = getResources().getColor(R.color.night_mode_text_color);
		textBookName.setTextColor(txtColor);
		mNoteUndoBtn.setImageResource(R.drawable.note_undo_night);
		mNoteCloseBtn.setImageResource(R.drawable.note_retn_night);

		mNoteLinePaint.setBackgroundResource(R.drawable.note_clr_bg_night);
		mNoteColorPaint.setBackgroundResource(R.drawable.note_clr_bg_night);

		readPageTip.setBackgroundResource(R.drawable.btn_normal_bg_night);
		readPageTip.setTextColor(txtColor);
	}

	private void normalMode() {
		mReadBackgroundLayout.setBackgroundColor(getResources().getColor(R.color.read_mode_normal_bg));

		if (mBookType == 101 || mBookType == 102) {

		} else {
			categoryButton.setImageResource(R.drawable.go_category);
			bookmarksButton.setImageResource(R.drawable.bookmarks_list);
			mReadSettingsBtn.setImageResource(R.drawable.read_settings_btn);
			mNoteListBtn.setImageResource(R.drawable.note_list);
			mNoteActvBtn.setImageResource(R.drawable.note_open);

			toolBarTop.setBackgroundResource(R.drawable.reader_toolbar_bg);
			toolBarBottom_bg.setBackgroundResource(R.drawable.reader_toolbar_bg_bottom);

			prevPageButton.setImageResource(R.drawable.reader_view_prev);
			nextPageButton.setImageResource(R.drawable.reader_view_next);
		}

		if (mBookType == 101 || mBookType == 102) {
			if (mState == 1 || mState == 0 || mState == 2) {
				setSeekBarVisble(0);
				setBottomBarStyle(0);
			} else {
				seekBarNight.setVisibility(View.GONE);
				seekBar.setVisibility(View.VISIBLE);
			}
		} else {
			seekBarNight.setVisibility(View.GONE);
			seekBar.setVisibility(View.VISIBLE);
		}

		mNoteToolsBar.setBackgroundResource(R.drawable.reader_toolbar_bg);

		mNoteLiberalBtn.setImageResource(R.drawable.note_freeline);
		mNoteLineBtn.setImageResource(R.drawable.note_line);
		mNoteHighLtBtn.setImageResource(R.drawable.note_highlt);
		mNoteRectBtn.setImageResource(R.drawable.note_rect);
		mNoteTagBtn.setImageResource(R.drawable.note_tag);

		int txtColor = getResources().getColor(R.color.read_set_text_color);
		textBookName.setTextColor(txtColor);
		mNoteUndoBtn.setImageResource(R.drawable.note_undo);
		mNoteCloseBtn.setImageResource(R.drawable.note_retn);

		mNoteLinePaint.setBackgroundResource(R.drawable.note_clr_bg);
		mNoteColorPaint.setBackgroundResource(R.drawable.note_clr_bg);

		readPageTip.setBackgroundResource(R.drawable.btn_normal_bg);
		readPageTip.setTextColor(getResources().getColor(R.color.page_tip_text_color));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (!isShowGotopageItem) {
			MenuItem gotopage = menu.findItem(R.id.gotopage);
			gotopage.setVisible(false);
		} else {
			MenuItem gotopage = menu.findItem(R.id.gotopage);
			gotopage.setVisible(true);
		}
		return true;
	}

	public NoteXmlParser getNoteXmlParser() {
		return mNoteXmlParser;
	}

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
				&& (mBookType == 51 || mBookType == 2 || mBookType == 100))
			setInputProcessorNoteMode(false);
		return false;
	}

	@Override
	public NoteInfo isTouchEpubPageNote(int x, int y) {
		NoteInfo pn = null;
		if (bmManager != null && (mBookType == 101 || mBookType == 102)) {
			CurPageNotes cpns = null;
			if (mState == 1) {
				if (showTwoPages && x > (ReaderEx.screenWidth / 2)) {
					mNoteViewEp.setPageInfo(mBitmapProvider.getNextPageInfo(false));
					mNoteViewEp.setMarginLeft((ReaderEx.screenWidth / 2) + mBitmapProvider.getMarginRight());
					mBitmapProvider.setShowNextNote(true);
				} else {
					mNoteViewEp.setPageInfo(mBitmapProvider.getCurrentPageInfo(false));
					mNoteViewEp.setMarginLeft(mBitmapProvider.getMarginRight());
					mBitmapProvider.setShowNextNote(false);
				}
				cpns = mBitmapProvider.getCurPageNotes();
			} else {
				mNoteViewEp.setPageInfo(mReaderViewEx.getCurPageWordInfo());
			}
			if (cpns == null) {
				cpns = bmManager.getCurPageNotes();
			}
			WordInfo wi = mNoteViewEp.verifyTouchPointWord(x, y);
			if (wi != null) {
				for (NoteInfo pntmp : cpns.Notes) {
					Log.d("ReaderEx", "getBookNotes:" + pntmp.toString());
					if (pntmp.isContainWordInfo(wi)) {
						return pntmp;
					}
				}
			}
			pn = null;
		}

		return pn;
	}

	@Override
	public void onTouchEpubPageNote(NoteInfo pn) {
		if (mState == 1) {
			mInputProcessorCurl.setNoteMode(2);
		} else {
			mReaderViewEx.setNoteMode(2);
		}

		mEpubNoteXmlParser.getNoteTag(pn);
		mNoteViewEp.editNode(pn);
	}

	@Override
	public void onSaveComplete(boolean saved, int sleepNum) {
		if (saved) {
			cloudUserData(3);
		} else {
			if (sleepNum < 5) {
				try {
					Thread.sleep(100);
					mNoteXmlParser.asychronousSave(sleepNum + 1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 广播接收器 接收同步消息
	class CloudNotifyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			int cloudNotifyType = bundle.getInt("cloud_notify_type", 0);
			if (cloudNotifyType == 1) {
				if (mBookType != 101 && mBookType != 102)
					getDefaultBookmark();
			} else if (cloudNotifyType == 2) {
				String shareList = bundle.getString("share_list");
				if (shareList != null && shareList.length() > 0) {
					if (mNoteListPopupWindow != null) {
						mNoteListPopupWindow.setUserList(shareList);
					}
				}
			} else if (cloudNotifyType == 3
					|| cloudNotifyType == 4) {
			} else if (cloudNotifyType == 5) {
				int share_status = bundle.getInt("share_status", 0);
				share_note = share_status;
			} else {
				String noteFile = bundle.getString("note_file");
				int dshare = bundle.getInt("dshare", 0);
				if (noteFile != null && noteFile.length() > 0) {
					if ((isMyNote && dshare == 0) || (!isMyNote && dshare == 1)) {
						if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
							String noteFile_ex = bundle.getString("note_ex_file");
							if (noteFile_ex != null && noteFile_ex.length() > 0) {
								reloadNoteFile(noteFile_ex);
							}
							reloadPdfNoteFile(noteFile);
						} else {
							reloadNoteFile(noteFile);
						}

						if (mNoteListPopupWindow != null) {
							mNoteListPopupWindow.refreshNoteList();
						}
					}
				}
			}
		}
	}

	class NoteHandler implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				int pageType = msg.arg1;
				int pageNo = msg.arg2;
				gotoPage(pageType, pageNo);
			}
				break;
			case 2:
				isMyNote = false;
				if (mPdfNoteView != null)
					mPdfNoteView.setMyNote(isMyNote);
				String userName = (String) msg.obj;
				getUserSharedNote(userName);
				break;
			case 3:
				if (!isMyNote) {
					isMyNote = true;
					if (mPdfNoteView != null)
						mPdfNoteView.setMyNote(isMyNote);
					if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
						reloadPdfNoteFile(nowUserNotePath);
						reloadNoteFile(nowUserOldNotePath);
					} else {
						reloadNoteFile(nowUserNotePath);
					}
				}
				mNoteListPopupWindow.refreshNoteList();
				break;
			case 0:
				shareMyNote(msg.arg1);
				break;
			case 4:
				cloudUserData(4);
				String selUserName = (String) msg.obj;
				if (selUserName != null && selUserName.length() > 0) {
					getShareNoteFromCloud(selUserName);
				}
				break;
			}
			return true;
		}
	};
}
