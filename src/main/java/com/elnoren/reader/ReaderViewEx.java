/*
 * Keeps up to three PageView children in slots 0, 1 and 2 for the previous, current and next page.
 * They are laid out one screen apart along the scroll axis and move together with the drag offset.
 * Navigation goes through showPage, which loads slot 1 and requests layout. Non-epub books load
 * their neighbours at once, while epub books wait until LoadHandler hears that the current page is
 * drawn. Pages are addressed by type and number, and without epub, moving past a type's last page
 * continues into the next type that has pages. mActionListener must be set before touches or load
 * messages arrive, because neither path checks it for null.
 */
package com.elnoren.reader;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.elnoren.reader.curl.NoteDrawView;
import com.elnoren.reader.document.BookPagesInfo;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.document.PageTypeInfo;
import com.elnoren.reader.document.PageWordInfo;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.NoteXmlParserEpub;
import com.elnoren.util.EpubParser;

import java.util.HashMap;

/**
 * 横向（reader_ex_multi_view）或纵向（reader_ex_verslip_view）滑动翻页的阅读视图。
 * 三个 PageView 依次放前一页、当前页和后一页；点左右（上下）四分之一处或拖过四分之一屏翻页，
 * 点中间显示工具条，长按记笔记。
 */
public class ReaderViewEx extends ViewGroup {

	/**
	 * Asked to show the go-to-page dialog when a horizontal view is tapped in its bottom tenth,
	 * between the side zones.
	 */
	public interface OnGoToPageListener {
		void showGotoPageDialog();
	}

	/** PageView 画好一页后发来：arg1 页类型，arg2 页码 */
	public class LoadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Drops messages for other pages, such as neighbour loads or stale requests, and any
			// repeat after the first for the current page, so the listeners fire once per
			// showPage.
			if (msg.arg1 != mCurType || msg.arg2 != mCurNo || !mAwaitCurrent) {
				return;
			}
			mAwaitCurrent = false;
			if (isEpub()) {
				// For epub the manager's current page can differ from the number requested; slot 1
				// is then reloaded under that number so mCurNo and the view agree.
				int resolved = bmManager.getCurrentPageNum();
				if (resolved != mCurNo) {
					mCurNo = resolved;
					setPage(1, 6, resolved, null);
				}
				// Neighbours are worked out only now, from the confirmed page number.
				loadNeighbours();
			}
			mActionListener.onActionPageInfoChange(mCurType, mCurNo, getTotal(mCurType));
			mActionListener.onPageChanged(mCurType, mCurNo);
			reportImgInfo();
		}
	}

	/**
	 * Upper bound for mScale; the lower bound is 1.
	 */
	private static final float MAX_SCALE = 3.0f;
	private final GestureDetector mGestureDetector;
	private final LoadHandler mLoadHandler = new LoadHandler();
	/**
	 * Slot 1 is always the current page; setPage creates slots on first use.
	 */
	private final PageView[] mPages = new PageView[3];
	/**
	 * Decided once from the view id, so the layout's id chooses the axis.
	 */
	private final boolean mVertical;
	private BitmapManager bmManager;
	private ReaderViewActionListener mActionListener;
	private OnGoToPageListener mGoToPageListener;
	private HashMap<Integer, PageTypeInfo> mPageTypeInfos = new HashMap<Integer, PageTypeInfo>();
	private NoteDrawView mNoteView;
	private NoteXmlParserEpub mEpubNoteXmlParser;
	private int mCurType = 6;
	private int mCurNo = 1;
	/**
	 * True from showPage until LoadHandler accepts the current page's message.
	 */
	private boolean mAwaitCurrent;
	/**
	 * Epub reading record of the current page, used to relocate after a font or note change.
	 */
	private String mRecord;
	private int mBookType;
	private int mReadMode;
	private int mNoteMode;
	private int mScreenWidth;
	private int mScreenHeight;
	private boolean mDoneCalculatingPages;
	private boolean mHasTopLine;
	private int mTitleColor;
	private Typeface mTitleTypeface;
	private float mScale = 1.0f;
	/**
	 * Drag distance along the axis in pixels; negative when dragging toward the next page.
	 */
	private float mOffset;
	private boolean mScrolling;

	public ReaderViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		mVertical = getId() == R.id.reader_ex_verslip_view;
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming ACTION_DOWN is what lets the detector report the later scroll, tap and
				// long-press events.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onTap(e);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				mScrolling = true;
				// Scroll distances are previous minus current position, so a leftward drag
				// (positive dx) makes mOffset negative.
				mOffset -= mVertical ? dy : dx;
				requestLayout();
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// A note starts only if the listener accepts the long press, the book is epub, a
				// note view exists and it accepts the current word info.
				if (mActionListener.onActionLongPress(e) && isEpub() && mNoteView != null
						&& mNoteView.beginNote(e, getCurPageWordInfo())) {
					setNoteMode(1);
				}
			}
		});
	}

	private boolean isEpub() {
		return mBookType == 101 || mBookType == 102;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// In note mode gestures are bypassed: moves go to the listener, and also to the note view
		// for epub, ups go to the listener, and pages never turn.
		if (mNoteMode != 0) {
			if (e.getAction() == MotionEvent.ACTION_MOVE) {
				mActionListener.onActionMove(e);
				if (isEpub() && mNoteView != null) {
					mNoteView.onTouchMove(e);
				}
			} else if (e.getAction() == MotionEvent.ACTION_UP) {
				mActionListener.onActionUp(e);
			}
			return true;
		}
		mGestureDetector.onTouchEvent(e);
		// Decides the page turn on release after a drag. Example: width 800 gives a threshold of
		// 200, so mOffset -250 goes next, +250 goes previous and -150 snaps back.
		if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
			if (mScrolling) {
				mScrolling = false;
				int size = mVertical ? getHeight() : getWidth();
				float offset = mOffset;
				mOffset = 0;
				// While zoomed a drag never turns the page; the offset is already reset, so layout
				// just snaps back.
				if (mScale > 1.0f) {
					requestLayout();
				} else if (offset < -size / 4) {
					moveToNext();
				} else if (offset > size / 4) {
					moveToPrevious();
				} else {
					requestLayout();
				}
			}
		}
		return true;
	}

	private void onTap(MotionEvent e) {
		// epub 的点击总被报为已处理（只用来结束笔记模式），照常翻页
		if (mActionListener.onActionSingleTapUp(e) && !isEpub()) {
			return;
		}
		// Tap zones along the axis. Example: width 800 gives previous for x<200 and next for
		// x>600. In between, a horizontal tap below 90% of the height opens go-to-page, and any
		// other tap goes to the toolbar.
		float pos = mVertical ? e.getY() : e.getX();
		int size = mVertical ? getHeight() : getWidth();
		if (pos < size / 4) {
			moveToPrevious();
		} else if (pos > size * 3 / 4) {
			moveToNext();
		} else if (!mVertical && e.getY() > getHeight() * 9 / 10) {
			mGoToPageListener.showGotoPageDialog();
		} else {
			mActionListener.onActionViewToolBar(-1);
		}
	}

	/**
	 * Only type 6 uses a start page, read from its PageTypeInfo and never below 1; other or
	 * unknown types start at 1.
	 */
	private int getStart(int type) {
		PageTypeInfo pti = mPageTypeInfos.get(type);
		return pti == null || type != 6 ? 1 : Math.max(1, pti.mStartPage);
	}

	/**
	 * Epub ignores the type and returns the manager's page count; an unknown type counts 0 pages.
	 */
	private int getTotal(int type) {
		if (isEpub()) {
			return bmManager.getAllPageNum();
		}
		PageTypeInfo pti = mPageTypeInfos.get(type);
		return pti == null ? 0 : pti.mTotalPage;
	}

	/** 后一页，本类型的页看完后接下一个有页的类型；没有时为空 */
	private int[] next(int type, int no) {
		// Example (non-epub): at page 200 of a 200-page type 6, with type 7 empty and type 8
		// holding 5 pages, the result is {8,1}. Types go up to 9, and epub never leaves its type.
		if (no + 1 <= getTotal(type)) {
			return new int[] { type, no + 1 };
		}
		for (int t = type + 1; t <= 9 && !isEpub(); t++) {
			if (getTotal(t) >= getStart(t)) {
				return new int[] { t, getStart(t) };
			}
		}
		return null;
	}

	/**
	 * Mirror of next: below the start page it moves to the last page of the nearest lower type
	 * that has pages. Example: type 6 starting at 3, at page 3, with type 5 holding 10 pages gives
	 * {5,10}.
	 */
	private int[] prev(int type, int no) {
		if (no - 1 >= getStart(type)) {
			return new int[] { type, no - 1 };
		}
		for (int t = type - 1; t >= 1 && !isEpub(); t--) {
			if (getTotal(t) >= getStart(t)) {
				return new int[] { t, getTotal(t) };
			}
		}
		return null;
	}

	public void moveToNext() {
		int[] page = next(mCurType, mCurNo);
		if (page == null) {
			// Only the end gets a hint; at the start moveToPrevious just does nothing.
			mActionListener.onActionShowHint(2, 0, "");
			return;
		}
		showPage(page[0], page[1], null);
	}

	public void moveToPrevious() {
		int[] page = prev(mCurType, mCurNo);
		if (page != null) {
			showPage(page[0], page[1], null);
		}
	}

	public void setDisplayedViewIndex(int pageType, int pageNo) {
		setDisplayedViewIndex(pageType, pageNo, null);
	}

	public void setDisplayedViewIndex(int pageType, int pageNo, BookPagesInfo bpi) {
		showPage(pageType, pageNo, bpi);
	}

	/** 重新载入当前位置（字号变化后按原来的阅读记录定位） */
	public void resetDisplayedViewIndex() {
		// For epub the saved record drives relocation, because page numbers shift after a font
		// change; other books reload the same type and number.
		BookPagesInfo bpi = null;
		if (isEpub() && mRecord != null) {
			bpi = new BookPagesInfo();
			bpi.setRecord(mRecord);
		}
		showPage(mCurType, mCurNo, bpi);
	}

	private void showPage(int type, int no, BookPagesInfo bpi) {
		mCurType = type;
		mCurNo = no;
		// Every page change drops the zoom and drag state.
		mScale = 1.0f;
		mOffset = 0;
		mAwaitCurrent = true;
		if (isEpub()) {
			if (bpi == null) {
				bpi = new BookPagesInfo();
				bpi.pageNo = no;
			}
			// Epub always loads slot 1 as type 6 whatever type was passed, with a BookPagesInfo
			// holding the number when no record was given.
			setPage(1, 6, no, bpi);
		} else {
			setPage(1, type, no, null);
			// Non-epub page numbers are fixed, so neighbours can load before the current page
			// reports in.
			loadNeighbours();
		}
		requestLayout();
	}

	private void loadNeighbours() {
		int[] prev = prev(mCurType, mCurNo);
		int[] next = next(mCurType, mCurNo);
		// A missing neighbour gets number 0, which setPage turns into a blank slot.
		setPage(0, prev == null ? 0 : prev[0], prev == null ? 0 : prev[1], null);
		setPage(2, next == null ? 0 : next[0], next == null ? 0 : next[1], null);
		if (isEpub()) {
			// Refreshed after each confirmed epub page, so a later font change can return to this
			// place.
			mRecord = String.valueOf(bmManager.getRecordOfPage(mCurNo));
		}
	}

	private void setPage(int index, int type, int no, BookPagesInfo bpi) {
		// First use of a slot creates its PageView with the current screen size, adding the title
		// style only if a typeface was set; later calls reuse it.
		if (mPages[index] == null) {
			Point size = new Point(mScreenWidth, mScreenHeight);
			mPages[index] = new PageView(getContext(), bmManager, size, new Point(size), mLoadHandler);
			mPages[index].setBookType(mBookType);
			mPages[index].setScreenWH(mScreenWidth, mScreenHeight);
			if (mTitleTypeface != null) {
				mPages[index].setPageStyle(mHasTopLine, mTitleColor, mTitleTypeface);
			}
			addView(mPages[index]);
		}
		// Zero or negative numbers only blank the slot.
		if (no <= 0) {
			mPages[index].blank(0, false);
			return;
		}
		if (isEpub() && bpi == null) {
			bpi = new BookPagesInfo();
			bpi.pageNo = no;
		}
		mPages[index].blank(no, false);
		mPages[index].setmBookpi(bpi);
		mPages[index].setDoneCalculatingPages(mDoneCalculatingPages);
		mPages[index].setPage(type, no, new Point(mScreenWidth, mScreenHeight), 0, mDoneCalculatingPages);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		for (int i = 0; i < getChildCount(); i++) {
			// Only the current page grows with zoom: 800x1280 at scale 1.5 is measured 1200x1920.
			float scale = getChildAt(i) == mPages[1] ? mScale : 1.0f;
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec((int) (w * scale), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int) (h * scale), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		int h = b - t;
		for (int i = 0; i < 3; i++) {
			PageView pv = mPages[i];
			if (pv == null) {
				continue;
			}
			// Each slot sits one screen from the centre slot, plus the drag offset. Example: width
			// 800 and mOffset -100 put slots 0, 1 and 2 at left -900, -100 and 700. A 1200-wide
			// zoomed slot 1 with no offset starts at -200.
			int shift = (int) mOffset + (i - 1) * (mVertical ? h : w);
			int cw = pv.getMeasuredWidth();
			int ch = pv.getMeasuredHeight();
			int left = mVertical ? (w - cw) / 2 : shift + (w - cw) / 2;
			int top = mVertical ? shift + (h - ch) / 2 : (h - ch) / 2;
			pv.layout(left, top, left + cw, top + ch);
		}
	}

	/** 把当前页图片在屏幕上的位置告诉笔记视图 */
	private void reportImgInfo() {
		PageView pv = mPages[1];
		if (pv == null) {
			return;
		}
		// Scaled and centred like the layout, without the drag offset. Example: a 600x900 image at
		// scale 1.5 in an 800x1280 view gives left -50 and top -35.
		Point img = pv.getImgSize();
		float w = img.x * mScale;
		float h = img.y * mScale;
		int left = (int) ((getWidth() - w) / 2);
		int top = (int) ((getHeight() - h) / 2);
		mActionListener.onImgInfoChange(left, top, w, h, mScale);
	}

	private void zoom(float factor) {
		// Clamped to 1..3: zoomIn from 2.5 gives 3.0, and zoomOut at 1.0 leaves the scale
		// unchanged and returns early.
		float scale = Math.max(1.0f, Math.min(MAX_SCALE, mScale * factor));
		if (scale == mScale || mPages[1] == null) {
			return;
		}
		mScale = scale;
		mPages[1].setScale(mScale);
		requestLayout();
		// The zoom view is added above scale 1 and removed on returning to 1.
		if (mScale > 1.0f) {
			mPages[1].addZoomView();
		} else {
			mPages[1].removeZoomView();
		}
		reportImgInfo();
	}

	public void zoomIn() {
		zoom(1.25f);
	}

	public void zoomOut() {
		zoom(0.8f);
	}

	/** epub 字号加（1）或减（0）一级，已到上下限返回 -1 */
	public int zoomEpub(int zoom) {
		EpubParser parser = bmManager.getEpubParser();
		// zoom 1 steps up and any other value steps down; valid sizes run from 0 to
		// getMaxFontSize.
		int size = parser.getFontSize() + (zoom == 1 ? 1 : -1);
		if (size < 0 || size > parser.getMaxFontSize()) {
			return -1;
		}
		// The record is saved while mCurNo still refers to the old layout. This method does not
		// reload; resetDisplayedViewIndex uses the saved record.
		mRecord = String.valueOf(bmManager.getRecordOfPage(mCurNo));
		parser.setFontSize(size);
		return 0;
	}

	public PageInfo getCurPageInfo() {
		return new PageInfo(mCurType, mCurNo);
	}

	public PageWordInfo getCurPageWordInfo() {
		return bmManager.getCurrentPageInfo(mCurNo);
	}

	public int getCurrentPageNo() {
		return mCurNo;
	}

	public void setmCurrent(int index) {
		// index is zero-based, so 0 becomes page 1; only the number changes and nothing reloads.
		mCurNo = index + 1;
	}

	public int getNoteMode() {
		return mNoteMode;
	}

	public void setNoteMode(int noteMode) {
		mNoteMode = noteMode;
	}

	public void removeAllChildrenView() {
		// Slots are cleared too, so the next setPage recreates each PageView.
		removeAllViews();
		for (int i = 0; i < 3; i++) {
			mPages[i] = null;
		}
	}

	public void setDoneCalculatingPages(boolean done) {
		mDoneCalculatingPages = done;
	}

	public void setPageStyle(boolean hasTopLine, int titleColor, Typeface titleTypeface) {
		mHasTopLine = hasTopLine;
		mTitleColor = titleColor;
		mTitleTypeface = titleTypeface;
		// Applied to the existing pages now and stored for pages created later.
		for (PageView pv : mPages) {
			if (pv != null) {
				pv.setPageStyle(hasTopLine, titleColor, titleTypeface);
			}
		}
	}

	public void setPageTypeInfos(HashMap<Integer, PageTypeInfo> pageTypeInfos) {
		mPageTypeInfos = pageTypeInfos;
	}

	public void setActionListener(ReaderViewActionListener listener) {
		mActionListener = listener;
	}

	public void setGoToPageListener(OnGoToPageListener listener) {
		mGoToPageListener = listener;
	}

	public void setBitmapManager(BitmapManager manager) {
		// Only PageViews created after this call are given the new manager.
		bmManager = manager;
	}

	public void setBookType(int bookType) {
		mBookType = bookType;
	}

	public void setReadMode(int readMode) {
		mReadMode = readMode;
	}

	public void setScreenWH(int width, int height) {
		// Read when a slot is created and each time a page is set.
		mScreenWidth = width;
		mScreenHeight = height;
	}

	public void setmEpubNoteXmlParser(NoteXmlParserEpub parser) {
		mEpubNoteXmlParser = parser;
		// Registers again with the current note view so that it picks up the new parser.
		setmNoteView(mNoteView);
	}

	/** 笔记改动后按原位置重画 */
	public void setmNoteView(NoteDrawView noteView) {
		mNoteView = noteView;
		if (noteView != null) {
			// After a note change the callback saves the record of mCurNo and reloads from it,
			// keeping the reading place.
			noteView.setEpubNoteXmlParser(mEpubNoteXmlParser, new Runnable() {
				@Override
				public void run() {
					mRecord = String.valueOf(bmManager.getRecordOfPage(mCurNo));
					resetDisplayedViewIndex();
				}
			});
		}
	}
}
