package com.elnoren.widget;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.elnoren.core.util.DisplayUtil;
import com.elnoren.other.document.Book;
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
import com.elnoren.reader.note.TagEditorPdf;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.readerex.phone.R;
import com.elnoren.util.Util;
import com.elnoren.widget.readerex.ScreenParam;

import roboguice.activity.RoboActivity;

 /**
  * Reading activity that hosts the reader, curl and note views and handles seek bar, touch and
  * reader actions.
  */
 public class ReaderEx4Phone<MainActivity> extends RoboActivity implements SeekBar.OnSeekBarChangeListener,
    View.OnTouchListener, ReaderViewActionListener, ScreenProvider {

    /**
     * Screen size in pixels, set in onCreate; being static, it is shared by every instance and the
     * last one created wins.
     */
    public static int screenWidth;
    public static int screenHeight;

	private boolean showTwoPages;

	private int mState;
	private int mReadMode;// 阅读模式，是夜间还是白天
    private ScreenParam mScreenParam;
	private ScreenParam.EpubMarginParam epubMarginParam;
	private int mScreenType;
	private int mBookType;

	private RelativeLayout toolBarBottom_bg;
	private LinearLayout toolBarBottom;
	private LinearLayout toolBarTop;

    private ImageButton mReadSettingsBtn;

	private ImageButton bookmarksButton;
	private ImageButton categoryButton;
	private TextView textBookName;
	private TextView readPageTip;

	private RelativeLayout readExLayout;
	private SeekBar seekBarEp;
	private SeekBar seekBarEpNight;
	private ProgressBar loadingImg;

	private ContentResolver c;
	private int oldScreenTimeout;

	private int mScreenCloseMode;
	protected boolean mDrawToolbarInPage;// 笔记模式时，是否显示 工具栏
	private int mAlpha = 0;
	private View lightnessView;

	private TrianglePopWindow trianglePopWindow;
	private ImageButton ibtnReadBack;
	private ImageButton ibtnReadPdfSettings;
	private ImageButton ibtnGotoPage;
	private ImageButton ibtnReadLightness;
	private TagEditorPdf mTagEditorPdf;

	private ImageButton mNoteActvBtn;
	private ImageButton mNoteTagBtn;
	private ImageButton mNoteLineBtn;
	private ImageButton mNoteLiberalBtn;
	private ImageButton mNoteHighLtBtn;
	private ImageButton mNoteRectBtn;
	private ImageButton mNoteUndoBtn;
	private ImageButton mNoteCloseBtn;
    private ImageButton mNoteLinkBtn;
	private View        vReadBottomToolBtns;
	private ImageButton mZoomInBtn;
	private ImageButton mZoomOutBtn;
	private Panel bottomNotePanel;

	private ReaderViewEx mReaderViewEx;// html
	private PdfNoteView mPdfNoteView;// pdf
	private  NoteDrawView mNoteViewEp; // ePub笔迹复写层
    private  NoteView mNoteView;// html 笔迹复写层
    private  NoteContainer mNoteContainer;

    private NotePopViewContainer mNotePopViewContainer;

	private RelativeLayout mReadBackgroundLayout;

	private CurlView mCurlView;
	private GridInputProcessorCurl mInputProcessorCurl;

	private Handler noteHandler;

	private BitmapProvider mBitmapProvider;
	private BitmapManager bmManager;

	private ReaderEx4Phone<MainActivity>.ButtonClickListener mClickedListener;
	private View.OnClickListener mZoomIn;
	private View.OnClickListener mZoomOut;
	private View.OnClickListener mNoteListener;
	private ReaderViewEx.OnGoToPageListener gotoPageListener;
	private View.OnClickListener mReadSettingsClickListener;

	/**
	 * Reacts to curl view resizes: two-page mode uses view mode 2 with half the width per page,
	 * single-page mode uses view mode 1 with the full width.
	 */
	private class SizeChangedObserver implements CurlView.SizeChangedObserver {
		@Override
		public void onSizeChanged(int w, int h) {
			if (showTwoPages) {
				mCurlView.setViewMode(2);
				// Margins are set to a tiny nonzero value rather than zero.
				mCurlView.setMargins(0.00001f, 0.00001f, 0.00001f, 0.00001f);
				setEpubOutputSize(w / 2, h);
			} else {
				mCurlView.setViewMode(1);
				mCurlView.setMargins(0.00001f, 0.00001f, 0.00001f, 0.00001f);
				setEpubOutputSize(w, h);
			}
			setEpubOutputSize(w, h);

		}
	}

	/**
	 * Order matters: initConfig sets mState, which injectViews uses to pick the reader view;
	 * mScreenParam must exist before injectViews because the triangle pop window reads its screen
	 * style; views must be injected before initSetPar and initListener touch them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.readerex_phone);

		initConfig();
        setScreenWidthAndHeightValue();
        /**
         * 初始化屏幕参数
         */
         mScreenParam = new ScreenParam(this);
	    epubMarginParam = mScreenParam.getEpubMrginParam();
		initMember();
		injectViews();

		// The tag must be empty or a decimal integer; an empty tag leaves mScreenType unchanged,
		// anything else non-numeric throws.
		String type = toolBarTop.getTag().toString();
		if (!"".equals(type)) {
			mScreenType = Integer.valueOf(type);
		}

		initSetPar();
		initListener();

		// Mode 1 is the curl page mode; initmBookType runs only in this branch.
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

		mAlpha = getConfig("Alpha");


		// Drawable alpha runs from 0, fully transparent, to 255, fully opaque.
		lightnessView.getBackground().setAlpha(mAlpha);

		getBookInfo();

	}

    /**
     * 计算屏幕的宽和高，初始化screenWidth和screenHeigh，用于设置页边距等。
     */
    private void setScreenWidthAndHeightValue(){
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenWidth = metric.widthPixels;
        screenHeight = metric.heightPixels;
    }

	/**
	 * 根据阅读模式显示对应的视图
	 */
	private void setReadViewVisibility() {
		// Modes 0 and 2 use the reader view, mode 1 the curl view; any other value leaves
		// visibility unchanged.
		if (mState == 0 || mState == 2) {
			mReaderViewEx.setVisibility(View.VISIBLE);
		} else if (mState == 1) {
			mCurlView.setVisibility(View.VISIBLE);
			mReaderViewEx.setVisibility(View.GONE);
		}
	}


	private void initListener() {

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

        // Only 1 selects night; any other value, including -1 for unset, selects normal.
        if(mReadMode == 1) {
            changeToNight();
        } else {
            changeToNormal();
        }
    }


	private void initConfig() {
		mState = getConfigOfKey("ReadMode");
		// A config value of -1 means unset and falls back to mode 0.
		if (mState == -1)
			mState = 0;

		try {
			c = getContentResolver();
			oldScreenTimeout = Settings.System.getInt(c,
					"screen_off_timeout");
		} catch (Settings.SettingNotFoundException e) {

			Log.d("ReaderEx4Phone", "Error getting old screen timeout");
		}

		mScreenCloseMode = getConfig("ScreenCloseMode");
		mReadMode = getConfig("ReadModeDayNight");

		// 获得Intent
		Intent intentParent = getIntent();
		Book bookInfo = (Book) intentParent.getSerializableExtra("bookInfo");
		// Book types 1, 4 and 5 read their mode from "ReadModeEp" instead of "ReadMode".
		if (bookInfo != null
				&& (bookInfo.bookType == 1
						|| bookInfo.bookType == 4
						|| bookInfo.bookType == 5)) {
			mState = getConfigOfKey("ReadModeEp");
			if (mState == -1)
				mState = 0;

			// In curl mode the toolbar is drawn inside the page.
			if (mState == 1)
				mDrawToolbarInPage = true;
		}

		// 获得Action
		String action = intentParent.getAction();
		// This check runs last, so a file opened by ACTION_VIEW overrides the mode chosen above;
		// the extension match is case-sensitive.
		if (Intent.ACTION_VIEW.equals(action)) {
			// 将path进行解码 处理%20符号
			String bookPath = Uri.decode(intentParent.getDataString());
			// 获得文件的类型
			if (bookPath.endsWith(".epub") || bookPath.endsWith(".txt")) {

				mState = getConfigOfKey("ReadModeEp");
				// Unlike the "ReadMode" key, an unset value here defaults to 1, so epub and txt
				// files open in curl mode.
				if (mState == -1)
					mState = 1;

			}
		}
	}

	private void initCurlMember() {
		if (showTwoPages) {
			mCurlView = (CurlView) findViewById(R.id.curl2);
		} else {
			mCurlView = (CurlView) findViewById(R.id.curl);
		}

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
			// Each page gets half the width, minus one, e.g. 1080 x 1920 gives 539 x 1919.
			mBitmapProvider.setScreenSize(screenWidth / 2 - 1, screenHeight - 1);
		} else {
			mBitmapProvider.setScreenSize(screenWidth - 1, screenHeight - 1);
		}
		// The bitmap provider must be attached before the size observer, since a resize calls back
		// into the output size.
		mCurlView.setBitmapProvider(mBitmapProvider);
		mCurlView.setSizeChangedObserver(new SizeChangedObserver());
		mCurlView.setAllowLastPageCurl(false);
		mCurlView.setBackgroundColor(Color.WHITE);
		// Night mode paints blank pages dark instead of white.
		if (mReadMode == 1) {
			mCurlView.setBlankPageColor(0xFF101010);
		}
		// Needs mBitmapProvider, so this call stays after the provider is created.
		setBookSideBitmap(mReadMode);
		mNoteViewEp.setNoteProvider(mBitmapProvider);
	}

	private void setBookSideBitmap(int mode) {
		// Large screens draw book border images around the page; other screens clear all four
		// borders.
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
			bookmarksButton.setVisibility(View.VISIBLE);

			vReadBottomToolBtns.setVisibility(View.GONE);
			mNoteActvBtn.setVisibility(View.GONE);
			mZoomInBtn.setVisibility(View.GONE);
			mZoomOutBtn.setVisibility(View.GONE);
			// The page tip stays visible only in curl mode.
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
			// Curl mode reads the bitmap margins, so mBitmapProvider must already exist.
			if (mState == 1){
				int left_Margin = 0;
				// Small screens use -13, which adds 13 to the category button's left margin below.
				if(!mScreenParam.isLargeInche()){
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

		ViewGroup.LayoutParams pp1 = bookmarksButton.getLayoutParams();
		// Fixed size: bookmark and settings buttons are 40 x 36 dp, the category button 40 x 30
		// dp.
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

		// Top button icons and margins are set before the bottom margins.
		setTopButtonMargins(style);
		toolBarTop.setBackgroundResource(0);
		// The bottom background view may be absent from the layout.
		if (toolBarBottom_bg != null)
			toolBarBottom_bg.setBackgroundResource(0);

		ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) seekBarEp.getLayoutParams();

		int marginBottom;
		int marginRight;
		if(!mScreenParam.isLargeInche()) {
			// On small screens the bar sits at the middle of the bottom margin above 29, e.g.
			// bottom 49 gives (49 - 29) / 2 + 29 = 39.
			marginBottom =  ((epubMarginParam.bottom - 29) / 2 + 29);
		}
		else if (mState != 1) {
				 marginBottom = epubMarginParam.bottom / 2;
		}else {
				 marginBottom = mBitmapProvider.getBmpMarginBottom()
					+ epubMarginParam.bottom / 2;
		}
		if (mState != 1) {
				// epubMarginParam.right is in dp and converted here.
				marginRight = DisplayUtil.dp2px(this, epubMarginParam.right);
		}else{
				marginRight = mBitmapProvider.getBmpMarginRight()
					+ DisplayUtil.dp2px(this, epubMarginParam.right);
		}
		mp.rightMargin = marginRight;
		// The left margin mirrors the right one so the bar stays centred.
		mp.leftMargin = marginRight;

		((ViewGroup.MarginLayoutParams) toolBarBottom.getLayoutParams()).bottomMargin = marginBottom;

		// 设置seekbar的样式
		seekBarEp.setLayoutParams(mp);
		// Both seek bars share the same LayoutParams object, so a later change to one applies to
		// both.
		seekBarEpNight.setLayoutParams(mp);

	}

	/* 白天和夜间模式使用不同的滑动条 */
	private void setSeekBarVisble(int style) {
		if (mBookType == 101 || mBookType == 102) {
			// Day and night use separate seek bars, and only one is shown at a time.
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

		if (mState == 2) {
			// Mode 2 uses the vertical slip view; all other modes use the multi-page view.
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
		// Same view id as readExLayout.
		mReadBackgroundLayout = (RelativeLayout)Util.v(this, R.id.read_background);
	}
}
