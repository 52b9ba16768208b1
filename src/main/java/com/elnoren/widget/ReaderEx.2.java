package com.elnoren.widget;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import com.elnoren.document.MuluElement;
import com.elnoren.document.bookCert;
import com.elnoren.other.document.Book;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.ReaderViewEx;
import com.elnoren.reader.ScreenProvider;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.note.BookNoteLineSizeAdapter;
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.NoteListPopupWindow;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.NoteXmlParser;
import com.elnoren.reader.util.NoteXmlParserPdf;
import com.elnoren.reader.util.UsersUtil;
import com.elnoren.readerex.R;
import com.elnoren.util.StatWrapper;
import com.elnoren.util.pdzParser;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.activity.RoboActivity;

/**
 * Reading activity. The handler moves loading through its steps by message code, and the note
 * toolbar saves the chosen tool, color and line size between sessions.
 */
public class ReaderEx<MainActivity> extends RoboActivity implements SeekBar.OnSeekBarChangeListener, 
            View.OnTouchListener, ReaderViewActionListener, ScreenProvider {

    private final String TAG = "ReaderEx";

    private int mScreenType = 101;
    private int mScreenIches = 0;

    protected ReaderViewEx mReaderViewEx = null;     //for normal mode
    private CurlView mCurlView = null;                //for curl mode
    private GridInputProcessorCurl mInputProcessorCurl = null;
    protected BitmapProvider mBitmapProvider = null;              //for curl mode


    private BitmapManager bmManager = null;
    private int mReadType = 0;
    private int mBookType = 0;
    private PathResponse resData = null;
    private BookmarkAdapterEx bookmarkAdapter = null;
    private MuluAdapter muluAdapter = null;
    private ArrayList<MuluElement> mPdfOutlinesCount = new ArrayList<MuluElement>();
    private ArrayList<MuluElement> mPdfOutlines = new ArrayList<MuluElement>();

    public Book metaData = null;
    public bookCert certData = null;

    private boolean mPageModeChanged = false;
    private boolean mStopPreWait = false;

    /**
     * Passed to the note list popup so that it can post note events back to this activity.
     */
    private Handler noteHandler = new Handler(new NoteHandler());

    // 1 means the book is ready to be drawn
    protected int mState = 0;

    private int mFontSize = 6;

    protected boolean mDrawToolbarInPage = false;
    protected boolean mStop = false;

    protected boolean mPause = false;
    private int mAlpha = 0;

    protected boolean mIsNextPage = false;
    private boolean fromOut = false;
    private int share_note = 0;
    private String queryUserName = "";
    private boolean isMyNote = true;
    private String extraUserName = "";
    private String extraCloudSvr = "";
    protected boolean extraRead = false;

    private double limit = 7.0;

    private int  mScreenCloseMode = 0;
    private int mZoomFontState = 100;
    private int oldScreenTimeout = -1;

    private int mReadMode = 0; //1,夜间模式；0,白天模式.
    private boolean mReadModeChanged = false;

    private int mExtraPageType = 0;
    private int mExtraPageNo = 0;

    private LinearLayout toolBarTop;
    private ImageButton categoryButton;
    private ImageButton mNoteHighLtBtn;
    private ImageButton mNoteLineBtn;
    private ImageButton mNoteLiberalBtn;
    private ImageButton mNoteRectBtn;
    private ImageButton mNoteTagBtn;
    private ImageButton mNoteLinkBtn;
    private ImageButton mNoteColorBtn;
    private ImageButton mNoteLineSizeBtn;
    private ImageButton mNoteUndoBtn;
    private ImageButton mNoteCloseBtn;
    private LinearLayout mNoteColorPaint;
    private LinearLayout mNoteLinePaint;
    private RelativeLayout mNoteToolsBar;
    private NoteView mNoteView;
    private PdfNoteView mPdfNoteView;
    protected int mTotalPage;
    protected NoteXmlParser mNoteXmlParser;
    private NoteXmlParserPdf mPdfNoteXmlParser;
    private NoteContainer mNoteContainer;
    private NoteListPopupWindow mNoteListPopupWindow;
    /**
     * Three pen widths. Index 1 is the default, and setNoteLineSize chooses the button icon by
     * matching these values.
     */
    private int[] lineSizes = {2, 5, 10};
    private List<Map<String,Object>> lineSizeList;
    private boolean mViewNote = true;
    private boolean isShowGotopageItem = true;

    private SeekBar seekBar;
    private SeekBar seekBarEp;
    private SeekBar seekBarNight;
    private int startPage;
    private HashMap<Integer, Integer> pageInfo;
    private pdzParser pdfparser;

    //is double page
    private boolean showTwoPages = false;

    private List<Map<String,Object>> oldNoteList;

    public ReaderEx() {
    }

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

    private File infoRuleFile;

    /**
     * Built while the activity object is constructed, so messages are handled on the main thread
     * where the views live.
     */
    public final Handler handler = new Handler() {
    	
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 1. get book information
            case 100:
                getBookInfo();
                break;
            // 2. set up the seek bars and bookmarks once the page count is known
            case 101:

                // The curl bitmap provider is only asked for the page count once the book is ready
                // to draw.
                if (mState == 1) {
                    mBitmapProvider.initBookPageCount();
                }

                int totalPage = bmManager.getCount();

                // Book types 101 and 102 use seekBarEp. Other types set the day and night bars
                // together, so both keep the same range whichever mode is shown.
                if (mBookType != 101 && mBookType != 102) {
                    seekBar.setMax(totalPage - startPage);
                    seekBarNight.setMax(totalPage - startPage);
                } else {
                    seekBarEp.setMax(totalPage - startPage);
                }

                if (mBookType == 101 || mBookType == 102) {
                    setSeekBar(6, 1, totalPage);
                }

                // Skips the bookmark and catalogue requests once the activity is stopping.
                if (!mStop) { // 如果没有返回退出
                    getDefaultBookmark();
                    downloadCat();
                }

                break;

            case 102:
                if (mState == 1){
                    //textbook
                    int pt = (Integer) msg.obj;
                    mTotalPage  = msg.arg2;
                    setSeekBar(pt, msg.arg1, msg.arg2);

                    // msg.arg1 is the current page, msg.arg2 the total page count
                    if(mBookType != 101 && mBookType != 102){
                        if(mPdfNoteView != null){
                            mPdfNoteView.setCurrentPageTypeInfo(pt, msg.arg1);
                        }
                        updatePdfNoteView(pt, msg.arg1, false);
                    }
                }else{
                    // Before the book is ready, only the seek bar is updated, and it is enabled so
                    // the user can seek.
                    int pt = (Integer) msg.obj;
                    setSeekBar(pt, msg.arg1, msg.arg2);
                    seekBar.setEnabled(true);
                }
                break;

            // show or hide the loading bar
            case 104:
                viewLoadingBar(msg.arg1);
                break;

            // the book failed to load: report it and close the activity
            case 106:
                viewLoadingBar(0);
                String tip = getString(R.string.book_load_error);
                // "{1}" in the tip is replaced by the error code in msg.arg1, and then the
                // activity is closed.
                tip = tip.replace("{1}", "" + msg.arg1);
                Toast.makeText(ReaderEx.this, tip, Toast.LENGTH_SHORT).show();
                finish();
                break;

            case 107:
                String sMsg = (String)msg.obj;
                Toast.makeText(ReaderEx.this, sMsg, Toast.LENGTH_SHORT).show();
                break;

            case 105:
                if(!mStop && mState == 1){
                    mCurlView.onDrawView();
                    // The read-mode flag is consumed on the first redraw after a change. The seek
                    // bar and button images switch mode once, not on every redraw.
                    if(mReadModeChanged){
                        mReadModeChanged = false;
                        setSeekBarVisble(mReadMode);
                        setImageButtonBmp();
                    }
                }
                break;
            // image position for the pdf notes
            case 108:
                if(mPdfNoteView != null){
                    mPdfNoteView.setImgPos(msg.arg1,msg.arg2);
                }
                break;
            case 109:
                //解析xml
                String notePath = (String)msg.obj;
                reloadNoteFile(notePath);
                break;
            //设置SeebarBar的值
            case 110:
                // Once the book is ready, only the maximum changes and the thumb stays put. Before
                // that, types 101 and 102 also get their position from arg1.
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
                case 111:
                if(mPdfNoteView != null){
                    PageInfo pi = (PageInfo) msg.obj;
                    if(pi != null){
                        int width = msg.arg1;
                        int height = msg.arg2;
                        mPdfNoteView.setImgInfo(width, height);
                        mPdfNoteView.update(pi.pageType, pi.pageNo);
                    }
                }
                break;
            case 113:
                //获取页码
                if(mReadType == 1 && mBookType == 51){
                    if (infoRuleFile != null && infoRuleFile.exists()) {
                    	
                        int[] pageInfoEx = pdfparser.getPdgPageInfo(infoRuleFile.getAbsolutePath());
                        int  size = pageInfoEx.length;
                        // Index 0 is skipped. A positive page count is zeroed when resData has no
                        // entry for that page type, so only types the path response knows about
                        // keep pages.
                        for(int i=1; i<size; i++){
                            Integer pages = resData.pageInfo.get(i);
                            int page = pageInfoEx[i];
                            if(pages == null && page > 0){
                                page = 0;
                            }
                            pageInfo.put(i, page);
                        }
                        // The total is taken from page type 6, the same type passed to setSeekBar
                        // for book types 101 and 102.
                        mTotalPage = pageInfo.get(6);
                    }
                }
                break;
            case 115:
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



    private View.OnClickListener mNoteListener=new View.OnClickListener() {
        @Override
        public void onClick(View btn) {
            int id = btn.getId();
            if (id == R.id.go_note_button) {
                // Notes can be added only while viewing one's own notes and only when viewing
                // notes is allowed. Otherwise a tip is shown and nothing opens.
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
                    mNoteView.setVisibility(View.VISIBLE);
                    mNoteView.createOverlayBitmap();
                    toolBarTop.setVisibility(View.GONE);
                    mNoteToolsBar.setVisibility(View.VISIBLE);
                    // Applies the saved tool, color and size each time the note bar opens.
                    setNoteConfig();
                    mNoteContainer.setVisibility(View.VISIBLE);
                }
            } else if (id == R.id.mNoteCloseBtn) {
                noteCompleted();
            } else if (id == R.id.mNoteUndoBtn) {
                mNoteContainer.undo();
                // Every tool change and every undo clears the exact model on the note view, so the
                // next stroke starts fresh.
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

        // Restores the tool, color and line size saved last time. A stored 0 means nothing was
        // saved yet, so defaults apply: line tool, blue, and the middle line size. A style number
        // outside 1..6 leaves no tool selected.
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

        private void noteHighLtSelected() {
            setBtnsDefaultBg();
            mNoteColorPaint.setVisibility(View.VISIBLE);
            NoteView note = mNoteView;
            // The highlighter always draws a square-capped stroke 20 wide, whatever pen width is
            // set. This is why the line-size panel is hidden for it.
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

        // The tag tool does not call paintChooser, so the paint keeps whatever style the previous
        // tool set.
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
            // FILL, unlike the other tools, makes the rectangle a filled area rather than an
            // outline.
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

        private void noteLiberalLineSelected() {
            // Unlike the shape tools, the freehand and straight-line tools keep the line-size
            // panel visible.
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

        private void showNoteLineSizePopup(View v) {
            LayoutInflater mLayoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = mLayoutInflater.inflate(R.layout.note_line_size_dlg, null);
            // The list is rebuilt on every open, one map per width under the key "lineSize", in
            // the order of lineSizes.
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

        private void setNoteColorSelected(int color) {
            // Only the button is forced opaque. 0x800000FF shows as 0xFF0000FF, while the pen
            // keeps the half-transparent alpha.
            mNoteColorBtn.setBackgroundColor(color | 0xFF000000);
            mNoteView.mColorStyle = color;
            mNoteView.mPaint.setColor(color);
        }

        // The color 0x800000FF is saved as a negative int, not 0. On the next open, setNoteConfig
        // therefore takes the setNoteColorSelected path instead of this default.
        private void noteColorBluSelected() {
            // opaque blue for the button, half-transparent blue for the pen
            int color = 0x800000FF;
            mNoteColorBtn.setBackgroundColor(0xFF0000FF);
            mNoteView.mColorStyle = color;
            mNoteView.mPaint.setColor(color);
            SaveConfig("noteColor", color);
        }

        // lineSizes[1] is 5, the middle of the three widths, and it is saved as the default.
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

        // Only the icon follows the size here, and nothing is saved. Any size other than
        // lineSizes[0] or lineSizes[1] shows the largest-size icon.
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

        // Resets all six tool icons to their unselected image, in the current day or night set.
        // Each tool-selection method then marks only its own button.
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



    private View.OnClickListener mNoteListListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup is built once. The parsers, share flag, book type and PDF note view given
            // here stay fixed for its lifetime, while the read mode, listener and view-note flag
            // below are refreshed on every click.
            if (mNoteListPopupWindow == null) {
                mNoteListPopupWindow = new NoteListPopupWindow(
                        ReaderEx.this, noteHandler, mNoteXmlParser);
                mNoteListPopupWindow.setPdfNoteXmlParser(mPdfNoteXmlParser);
                mNoteListPopupWindow.setNoteShared(share_note == 1);
                mNoteListPopupWindow.setBookType(mBookType);
                mNoteListPopupWindow.setPdfNoteView(mPdfNoteView);

                // The popup is only told there are old notes when the parser returns at least one.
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



            cloudUserData(4);

                String userName = UsersUtil.getCurUserName(); //获取用户名
                mNoteListPopupWindow.setUserName(userName);
                // The share button is shown only for a non-empty user name other than
                // "unRegister", compared ignoring case.
                if(userName != null &&userName.length() > 0 &&!userName.equalsIgnoreCase("unRegister")){
                    mNoteListPopupWindow.showShareMyNoteButton(View.VISIBLE);
                }else{
                    mNoteListPopupWindow.showShareMyNoteButton(View.GONE);
                }

            mNoteListPopupWindow.showNoteList(v);
        }
    };


    private ReaderViewEx.OnGoToPageListener gotoPageListener = new ReaderViewEx.OnGoToPageListener() {
        
        @Override
        public void showGotoPageDialog() {
            // dialog id 2 is the go-to-page dialog
            showDialog(2);
        }
    };
    
    protected EditText inputPageNo;
    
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
    private View.OnClickListener mReadSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showReadSettingsView(v);
        }
    };
}
