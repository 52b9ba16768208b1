package com.elnoren.widget;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.ReaderViewEx;
import com.elnoren.reader.ScreenProvider;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.curl.NoteDrawView;
import com.elnoren.reader.document.CurPageNotes;
import com.elnoren.reader.document.NoteInfo;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.document.WordInfo;
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.NoteXmlParser;
import com.elnoren.reader.util.NoteXmlParserEpub;
import com.elnoren.readerex.phone.R;
import com.elnoren.util.EpubParser;
import com.elnoren.util.pdzParser;
import java.io.File;
import java.util.Date;
import java.util.HashMap;

import roboguice.activity.RoboActivity;

public class ReaderEx4Phone<MainActivity> extends RoboActivity implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener, ReaderViewActionListener, ScreenProvider
{
    private int mScreenType;
    private CurlView mCurlView;
    private BitmapManager bmManager;
    private BitmapProvider mBitmapProvider;
    private int startPage, mState, mTotalPage;
    private ReaderViewEx mReaderViewEx;
    private int mReadMode;
    private boolean mReadModeChanged = false;
    private int mReadType;
    private int mBookType;
    protected boolean mStop;
    private RelativeLayout mReadBackgroundLayout;
    private SeekBar seekBarEp;
    //取得资源
    private PathResponse resData;
    private ImageButton categoryButton;
    //底部栏控件
    private ImageButton bookmarksButton;
    private ImageButton mReadSettingsBtn;
    private ImageButton mNoteActvBtn;

    private GridInputProcessorCurl mInputProcessorCurl;
    private NoteDrawView mNoteViewEp;
    private int[] lineSizes;
    private NoteXmlParserEpub mEpubNoteXmlParser;
    private ReadCatalogPopupWindow readCatalogPopupWindow;
    private ReadCatalogManager catalogManager;
    private ReadNoteListManager readNoteListManager;
    private PdfNoteView mPdfNoteView;
    private pdzParser pdfparser;
    private HashMap<Integer, Integer> pageInfo;
    private File infoRuleFile;
    //隐藏或显示批注
    private boolean mViewNote;
    private NoteContainer mNoteContainer;
    private NoteXmlParser mNoteXmlParser;
    private boolean isShowGotopageItem;
    private BookmarkAdapterEx bookmarkAdapter;

    private EpubParser epubParser;

    private NoteView mNoteView;

	/**
	 * Handles book loading and page events on the thread whose looper created it. Message codes
	 * are not contiguous, so new codes must not reuse an existing value.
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
	            case LOAD_BOOK_FIRST: {
	                if (mState == 1)
	                    mBitmapProvider.initBookPageCount();
	                int count = bmManager.getCount();

	                if (mBookType == 101 || mBookType == 102) {//epub
                        // The seek bar range excludes pages before startPage. For example, 200
                        // pages with startPage 1 gives a maximum of 199.
                        seekBarEp.setMax(count - startPage);
                        // Page type 6 is the same value used by UPDATE_PAGE_CURRENT for epub and
                        // as the total-page key in pageInfo.
                        setSeekBar(6,1, count);
	                }
	                if (!mStop) {
	                    getDefaultBookmark();
	                    downloadCat();//下载目录
	                }
	            }
	            break;
	            case UPDATE_PAGE_INFO: {
	                if (mState == 1) {
	                    // Senders must put an Integer page type in obj, the page number in arg1
	                    // and the total in arg2. A null or non-Integer obj throws here.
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
	            case VIEW_ON_DRAW: {
	                // Returning here skips the draw and also leaves mReadModeChanged set, so the
	                // seek bar and button refresh wait for the next draw after the reader resumes.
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
	            case LOAD_BOOK_ERROR: {
	                viewLoadingBar(0);
	                String tip = getString(R.string.book_load_error);
	                // The error code from arg1 is substituted for the "{1}" placeholder. The
	                // activity is then closed, so no later message for this book is handled.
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
	            case UPDATE_PAGE_CURRENT: {
	                if (mState == 1) {
	                    // In state 1 only non-epub books update the seek bar range, and only the
	                    // maximum changes. Outside state 1 only epub books reposition it.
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
	            // Runs only for read type 1 with book type 51, and only once the rule file exists
	            // on disk.
	            case INFORULEFILE_DOWNLOAD_FINISHED:
	                if (mReadType == 1 && mBookType == 51 && infoRuleFile != null && infoRuleFile.exists()) {
	                    int[] pageInfoEx = pdfparser.getPdgPageInfo(infoRuleFile.getAbsolutePath());
	                    int size = pageInfoEx.length;
	                    // Index 0 of the parsed array is never copied. A page type missing from
	                    // resData.pageInfo gets 0 pages even if the rule file reports more, and
	                    // mTotalPage is then read from entry 6.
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
	            case LOAD_TOTAL_PAGE_FINISHED:
	                // The catalog button and the go-to-page item stay unavailable until the total
	                // page count has loaded.
	                categoryButton.setEnabled(true);
	                initViewButton();
	                isShowGotopageItem = true;
	                break;
	        }
	    }
	}

    private void setReadModeDayOrNight(int readMode) {
        int fColor = Color.BLACK;
        int bColor = Color.WHITE;
        double blankPageAlpha = 0.2f;
        // Modes other than 0 and 1 keep the defaults of black on white with back-face alpha 0.2.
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
        // The curl view and bitmap provider are only touched in state 1.
        if (mState == 1) {
            mCurlView.setBlankPageColor(bColor);
            mCurlView.setPageBackFaceAlpha(blankPageAlpha);
            mBitmapProvider.setReadMode(mReadMode);
        }
        if (mBookType == 101 || mBookType == 102) {
            // The parser takes each color as blue, green, red, so the channels are unpacked in
            // that order. For example, night foreground 0xFF787878 gives 120, 120, 120 and
            // background 0xFF101010 gives 16, 16, 16.
            epubParser.setForegroundColor(Color.blue(fColor), Color.green(fColor), Color.red(fColor));
            epubParser.setBackgroundColor(Color.blue(bColor), Color.green(bColor), Color.red(bColor));
        }
    }

    @Override
    public void onNoteAttrChange(int attrType, int attrValue) {
        if (attrType == 1) {
            mNoteView.mColorStyle = attrValue;
            mNoteView.mPaint.setColor(attrValue);
            SaveConfig("noteColor", attrValue);
            mNoteView.redrawExactPoint();
        } else if (attrType == 2) {
            // attrValue is an index into lineSizes and must be within its bounds. The stored
            // setting is the width itself, not the index.
            mNoteView.setmPenWidth(lineSizes[attrValue]);
            SaveConfig("noteLineSize", lineSizes[attrValue]);
            mNoteView.redrawExactPoint();
        }
    }
    @Override
    public void onNotifyMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Only 0 and 1 change the flag. Any other value keeps the previous setting but
                // still reapplies it to the views.
                int viewNote = (int) msg.arg1;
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
                    // The two notify calls take arg2 first, but notifyPageChanged below takes arg1
                    // first. Senders must fill both args to match.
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

    /**
     * Both mNoteContainer and mPdfNoteView must already exist. canView is kept in step with the
     * container's visibility.
     */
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


    private void changeToNight(){
        mPdfNoteView.setReadMode(mReadMode);
        if (mBookType == 101 || mBookType == 102) {
            // For epub, states 0, 1 and 2 always switch. Any other state switches only when
            // mScreenType is 101. Non-epub books always switch.
            if (mState == 0
                    || mState == 2
                    || mState == 1
            ) {
                nightMode();
            } else {
                if (mScreenType == 101) {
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
                if (mScreenType == 101) {
                    normalMode();
                }
            }
        } else {
            normalMode();
        }
    }

    private void nightMode(){
        mReadBackgroundLayout.setBackgroundColor(this.getResources().getColor(R.color.read_mode_night_bg));
        // Non-epub books get night icons on the toolbar buttons. Epub books in states 0 to 2
        // restyle the seek bar and bottom bar instead.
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
        // Same split as nightMode, with style 0 in place of 1.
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

        // Go-to-page stays hidden until LOAD_TOTAL_PAGE_FINISHED sets the flag.
        if (!isShowGotopageItem)
            menu.findItem(R.id.gotopage).setVisible(false);
        else
            menu.findItem(R.id.gotopage).setVisible(true);

        return true;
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
        // Note mode is left only for book types 51, 2 and 100 in state 1. The tap is never
        // consumed, since both paths return false.
        if (mState == 1
                && (mBookType == 51 || mBookType == 2 || mBookType == 100)) {
            setInputProcessorNoteMode(false);
            return false;
        }
        return false;
    }
    @Override
    public NoteInfo isTouchEpubPageNote(int x, int y) {
        // The provider is moved to the current page first so that the notes read next belong to
        // the visible page. Returns the first note containing the touched word, or null if there
        // is none or the book is not epub.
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

    @Override
    public void onTouchEpubPageNote(NoteInfo pn) {
        // In state 1 the curl input processor enters note mode 2, otherwise the reader view does.
        // The note's tag is loaded before the editor opens it.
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
    @Override
    public void onSaveComplete(boolean isSuccess, int times) {
        if (isSuccess) {
            cloudUserData(3);
        } else {
            // Saves are retried with times from 0 to 4, each after a 100 ms sleep on the calling
            // thread. Once times reaches 5 the failure is dropped without notice, and an
            // interrupted sleep also ends the retries.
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
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the toolbar instead of opening the options menu, and the event is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            viewToolBar();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //定义点击事件
    private class ButtonClickListener implements View.OnClickListener {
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
                            // isSuccess ends up meaning "the page is bookmarked now", not "the
                            // call worked". A delete that succeeds gives false, a delete that
                            // fails gives true, and an add gives true only if it succeeded.
                            if (hasBookmark(pi.pageType, pi.pageNo)) {// 从书签中删除
                                if (deleteBookmark(pi.pageType, pi.pageNo))
                                    isSuccess = false;
                                else
                                    isSuccess = true;
                            } else {//添加书签
                                // New bookmarks are titled with the date they were added.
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
                        // The popup is built on first use with the catalog, note list and bookmark
                        // tabs in that order. Each later open only refreshes their contents and
                        // the current page.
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
                    showDialog(2);
                } else if (v.getId() == R.id.btn_prev) {
                    goPrevPage();
                } else if (v.getId() == R.id.btn_next) {
                    goNextPage();
                } else if (v.getId() == R.id.ibtn_read_back) {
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

}
