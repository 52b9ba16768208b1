package com.elnoren.widget;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.elnoren.core.util.DisplayUtil;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.ReaderViewEx;
import com.elnoren.reader.ScreenProvider;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.BitmapProvider2;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.curl.NoteDrawView;
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.note.TagEditor;
import com.elnoren.reader.note.TagEditorPdf;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.readerex.R;
import java.io.File;

import roboguice.activity.RoboActivity;

/**
 * Acts as its own seek bar, touch, reader action and screen provider listener. screenWidth and
 * screenHeight are static and overwritten by each new instance.
 */
public class ReaderEx<MainActivity> extends RoboActivity implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener, ReaderViewActionListener, ScreenProvider {
    public static int screenWidth;
    public static int screenHeight;
    private int mScreenType;// 屏幕的类型
    private int mScreenIches; // 屏幕尺寸大小
    protected ReaderViewEx mReaderViewEx;
    private CurlView mCurlView;
    private GridInputProcessorCurl mInputProcessorCurl;
    protected BitmapProvider mBitmapProvider;

    private ImageButton bookmarksButton;// 添加书签按钮
    private ImageButton categoryButton;// 目录按钮
    private ImageButton nextPageButton; // 下一页按钮
    private ImageButton prevPageButton; // 上一页按钮
    private ImageButton mReadSettingsBtn;// 设置按钮
    private TextView readPageTip; // 上方阅读进度显示TextView
    private View lightnessView;// 遮罩层背景
    private LinearLayout toolBarTop;
    private RelativeLayout toolBarBottom_bg;
    private LinearLayout toolBarBottom/* 外层内容填充 */;
    private SeekBar seekBar;// 进度条控件(日间)
    private SeekBar seekBarNight;// 进度条控件(夜间)
    private SeekBar seekBarEp;// 进度条控件(日间)
    private SeekBar seekBarEpNight;// 进度条控件(夜间)
    private NoteView mNoteView;
    private PdfNoteView mPdfNoteView;
    private NoteDrawView mNoteViewEp;
    private BitmapManager bmManager;
    private File homeFolder;
    private int mBookType;

    private Handler noteHandler;
    private ImageButton mNoteActvBtn/* 批注按钮 */,
            mNoteListBtn/* 笔记摘录按钮 */, mNoteCloseBtn/* 关闭批注 */,
            mNoteLineBtn/* 画线 */, mNoteHighLtBtn/* 高亮 */, mNoteRectBtn/* 方框 */,
            mNoteTagBtn/* 对话框 */, mNoteColorBtn/* 颜色 */,
            mNoteLiberalBtn/* 自由 */, mNoteLineSizeBtn/* 画笔粗细 */,
            mNoteUndoBtn/* 撤销 */, mNoteLinkBtn, mZoomInBtn, mZoomOutBtn;
    private NoteContainer mNoteContainer;
    private TagEditor mTagEditor;
    private TagEditorPdf mTagEditorPdf;
    private NotePopViewContainer mNotePopViewContainer;

    protected int mState;

    private double screenInches;

    protected boolean mDrawToolbarInPage = false;
    private int mAlpha; // 透明度初始值
    private double limit;

    private int mScreenCloseMode;// 常亮模式
    private ContentResolver c;
    private int oldScreenTimeout;// 保存原系统设置
    private int mReadMode;// 保存日夜间状态
    private boolean showTwoPages;// 是否双页显示
    private ReaderEx<MainActivity>.ButtonClickListener mClickedListener;

    private View.OnClickListener mZoomIn;
    private View.OnClickListener mZoomOut;
    private View.OnClickListener mNoteListener;
    private View.OnClickListener mNoteListListener;
    private ReaderViewEx.OnGoToPageListener gotoPageListener;
    private View.OnClickListener mReadSettingsClickListener;

    /**
     * epub内容区域边距取值
     */
    private EpubContentMarginParam myEpubContentMarginParam;

    /**
     * epub内容相对于屏幕的边距左、上、右、下
     */
    private class EpubContentMarginParam {
        /**
         * Fixed per screen class in setEpubMarginValues; bottom is used as raw pixels and right is
         * converted from dp.
         */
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_ex);
        // 获取SD卡的目录
        homeFolder = ConstantModule.homeFolder;
        // Order matters here: initConfig fixes mState and mReadMode, which every later step reads,
        // and the view lookups in injectViews must precede reading the top bar tag and wiring
        // listeners.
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
        // The top bar must carry a tag, since toString on a missing tag throws; a non-numeric tag
        // makes Integer.valueOf throw NumberFormatException.
        if (!"".equals(type)) {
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
                // Single-page provider sized one pixel under the screen, e.g. 1080 x 1920 gives
                // 1079 x 1919.
                mBitmapProvider.setScreenSize(screenWidth - 1,screenHeight - 1);
                // Must follow creation of mBitmapProvider, because setBookSideBitmap calls it
                // directly.
                setBookSideBitmap(mReadMode);
            }
        } else {
            initmBookType();
            initCurlMember();// 初始化Curl的控件
        }
        // 设置ReaderViewEx和CurlView的采用状态
        setReadViewVisibility();
        // 获取透明度
        mAlpha = GetConfig("Alpha");
        Drawable d = lightnessView.getBackground();
        d.setAlpha(mAlpha);

        sendInitialMessage();
    }

    /**
     * 获取屏幕尺寸
     */
    private void getScreenInches() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Diagonal in inches from pixels over dpi on each axis, e.g. 1080 / 400 = 2.7 and 1920 /
        // 400 = 4.8 give sqrt(7.29 + 23.04) ≈ 5.51.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        screenInches = Math.sqrt(x + y);
        // 判断当前的尺寸
        if (screenInches < limit) {
            // mScreenIches is 0 below limit and 1 otherwise; setEpubMarginValues and
            // setBookSideBitmap branch on it, so this must run before them.
            mScreenIches = 0;
        } else {
            mScreenIches = 1;
        }
    }

    /**
     * 设置屏幕宽度和高度
     */
    private void setScreenWidthAndHeightValue() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenWidth = metric.widthPixels;
        screenHeight = metric.heightPixels;
    }

    private void setEpubMarginValues() {
        int epubContentMarginLeft, epubContentMarginTop, epubContentMarginRight, epubContentMarginBottom;

        if (mScreenIches == 0) {
            // Small screens use 20/45/20/40, large screens 30/50/30/61, read as left, top, right,
            // bottom.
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
        // -1 means no stored choice; mState 0 and 2 show ReaderViewEx, 1 shows the Curl page view.
        mState = getConfigOfKey("ReadMode");
        // 如果没有读取到用户的阅读配置，默认使用ReaderViewEx模式
        if (mState == -1) {
            mState = 0;
        }
        // 保存原系统的屏幕超时设置
        try {
            c = getContentResolver();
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
        // Book types 1, 4, 5 and 13 read a separate key, ReadModeEp, which defaults to Curl mode;
        // only this branch turns on mDrawToolbarInPage.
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
        // A view intent overrides the mode chosen above; the suffix match is case-sensitive, so
        // ".EPUB" keeps the earlier mode.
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
        if (showTwoPages) {
            // Each page gets half the width, minus one pixel on each axis, e.g. 1920 x 1080 gives
            // 959 x 1079.
            mBitmapProvider.setScreenSize(screenWidth / 2 - 1,
                    screenHeight - 1);
        } else {
            mBitmapProvider.setScreenSize(screenWidth - 1, screenHeight - 1);
        }

        mCurlView.setBitmapProvider(mBitmapProvider);
        mCurlView.setSizeChangedObserver(new SizeChangedObserver());
        // The last page cannot be curled past.
        mCurlView.setAllowLastPageCurl(false);
        mCurlView.setBackgroundColor(Color.WHITE);
        // Night mode swaps the blank page color to near-black; the white view background stays.
        if (mReadMode == 1) {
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
        // Large screens get the page-edge skin bitmaps; small screens clear all four so no border
        // is drawn.
        if (mScreenIches == 1) {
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
            // Margins are only adjusted in Curl mode, where the page bitmap's own margins are
            // added.
            if (mState == 1) {
                int left_Margin;
                // On small screens left_Margin is -13 and is subtracted, so the category button
                // sits 13 px further right; e.g. a bitmap right margin of 20 with the small left
                // margin of 20 gives 20 + 20 - 14 + 13 = 39.
                if (mScreenIches == 0) {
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
                if (mState == 1 && mScreenIches == 1) {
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
        // Top button icons and margins are refreshed first, so both bars follow the same read
        // mode.
        setTopButtonMargins(readMode);
        // Clearing the top bar and bottom bar backgrounds lets the page show through in epub and
        // text layouts.
        toolBarTop.setBackgroundResource(0);
        // This bottom background view may be absent, so a null value is tolerated.
        if (toolBarBottom_bg != null)
            toolBarBottom_bg.setBackgroundResource(0);
        // seekBar的边界margin值
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) seekBarEp
                .getLayoutParams();
        int marginB;
        if (mScreenIches == 0) {
            // Integer division on the bottom margin: on a small screen (40 - 29) / 2 + 29 = 5 + 29
            // = 34; on a large screen 61 / 2 = 30, plus the bitmap's bottom margin in Curl mode.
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
        if (mState != 1) {
            // The right margin is converted with dp2px and used for both left and right, e.g. 30
            // dp at density 2.0 gives 60 px; in Curl mode the bitmap's right margin in pixels is
            // added on top.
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
        // The same MarginLayoutParams instance is handed to both epub seek bars, so any later edit
        // to one bar's margins also moves the other.
        seekBarEp.setLayoutParams(mp); // 设置seekBar
        seekBarEpNight.setLayoutParams(mp);
    }

    /**
     * setSeekBarVisble:根据日间、夜间模式切换seekBar的显示. <br/>
     *
     * @param readMode 日间、夜间
     */
    private void setSeekBarVisble(int readMode) {
        if (mBookType == 101
                || mBookType == 102) {
            // Read modes other than 0 and 1 leave both epub seek bars as they are.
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
        // Listener fields are assigned in initMember, which runs earlier in onCreate; if this ran
        // first, null listeners would be registered.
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
        // Day and night seek bars share this activity as change and touch listener; only one of
        // each pair is visible at a time.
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

        // mState is passed once here, so it must already be final; initConfig has settled it by
        // now.
        mNoteViewEp.setReadModel(mState);
        mNoteViewEp.setScreenSize(screenWidth, screenHeight);
        mNoteViewEp.setActionListener(this);

        mNoteView.setmNoteHandler(noteHandler);
        mNoteContainer.setmNoteView(mNoteView);

        if (mBookType == 101
                || mBookType == 102) {
            mReaderViewEx.setBackgroundColor(Color.argb(255, 255, 255, 255));
        }
        // The bitmap manager gets the screen size before ReaderViewEx receives it.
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
        // Modes other than 0, 1 and 2 change no visibility. mCurlView is only assigned in
        // initCurlMember, which runs only when mState is 1, so only that branch touches it.
        if (mState == 0
                || mState == 2) {
            mReaderViewEx.setVisibility(View.VISIBLE);
        } else if (mState == 1) {
            mCurlView.setVisibility(View.VISIBLE);
            mReaderViewEx.setVisibility(View.GONE);
        }
    }

    private class SizeChangedObserver implements CurlView.SizeChangedObserver {
        @Override
        public void onSizeChanged(int w, int h) {
            // Two-page mode uses CurlView view mode 2 and half the width per page; single-page
            // mode uses mode 1 with the full width.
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
            setEpubOutputSize(w, h);
        }
    }
}
