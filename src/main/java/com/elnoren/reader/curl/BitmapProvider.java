/*
 * Supplies page bitmaps to the curl view by loading the current page and its neighbours on one
 * background thread and keeping them in a small cache keyed by page type and number. gotoPage
 * resolves the page, which for epub books means seeking the manager by record. It then trims and
 * fills the cache and posts back to the main thread, where a generation counter drops results that
 * a later jump or cancelLoad has superseded. When a dragged curl finishes, the page number moves
 * by getStep and the neighbours are prefetched. The bitmap manager and the action listener must be
 * set before any page is requested.
 */
package com.elnoren.reader.curl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.document.BitmapInfo;
import com.elnoren.reader.document.BookPagesInfo;
import com.elnoren.reader.document.CurPageNotes;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.document.PageWordInfo;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.NoteXmlParserEpub;
import com.elnoren.util.EpubParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 卷页模式的页面提供者：当前页及其前后页的位图在后台线程中取得并缓存，翻页完成后通知阅读界面。
 */
public class BitmapProvider implements CurlView.BitmapProvider {
	/**
	 * Curl directions reported to onAnimationFinish: left turns back and right turns forward.
	 */
	private static final int CURL_LEFT = 1;
	private static final int CURL_RIGHT = 2;

	protected final Activity mActivity;
	protected BitmapManager bmManager;
	protected ReaderViewActionListener mActionListener;
	protected int mBookType;
	protected int mReadType;
	protected int mReadMode;
	/**
	 * Page type 6 is the only type whose first and last pages come from the manager; with any
	 * other type the last page is the current page itself.
	 */
	protected int mPageType = 6;
	protected int mPageNo = 1;
	protected int mWidth;
	protected int mHeight;
	/**
	 * Posts loader results to the main thread, so page state and listener callbacks from gotoPage
	 * run there.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Keys look like "6:12". Both the loader thread and callers of the getters touch the cache, so
	 * every access locks it.
	 */
	private final HashMap<String, BitmapInfo> mCache = new HashMap<String, BitmapInfo>();
	/**
	 * A single worker runs jumps and prefetches one at a time, in the order they were submitted.
	 */
	private ExecutorService mLoader = Executors.newSingleThreadExecutor();
	/**
	 * Raised by every gotoPage and by cancelLoad; a posted result applies only if the value has
	 * not changed since its jump started.
	 */
	private volatile int mGeneration;
	private Bitmap mBackgroundLeft;
	private Bitmap mBackgroundTop;
	private Bitmap mBackgroundRight;
	private Bitmap mBackgroundBottom;
	private int mBackgroundColor = Color.WHITE;
	private boolean mOpen;
	private boolean mDrawCurrentPage = true;
	private boolean mSendDrawMessage = true;
	private boolean mZoomFontState;
	private boolean mShowNextNote;
	private NoteXmlParserEpub mEpubNoteXmlParser;
	/**
	 * Record of the page shown before a font-size change; sendDrawCurrentPageMessage jumps back to
	 * it.
	 */
	private String mPendingRecord;

	public BitmapProvider(Activity activity) {
		mActivity = activity;
	}

	/** 每次翻过的页数 */
	protected int getStep() {
		return 1;
	}

	private boolean isEpub() {
		// Book types 101 and 102 get record-based seeking and the manager's total page count.
		return mBookType == 101 || mBookType == 102;
	}

	private int getFirstPage() {
		// Non-epub books in page type 6 start at the manager's start page; all others start at 1.
		return mPageType == 6 && !isEpub() ? bmManager.getStartPage() : 1;
	}

	private int getLastPage() {
		if (mPageType != 6) {
			return mPageNo;
		}
		return isEpub() ? bmManager.getAllPageNum() : bmManager.getCount();
	}

	/** 跳到一页：在后台取位图，取好后刷新卷页视图并报告页码 */
	@Override
	public void gotoPage(final int type, final int pn, boolean isOpen, final BookPagesInfo bpi) {
		// Captured before queueing so the posted runnable can tell whether a newer jump or a
		// cancel came after it.
		final int generation = ++mGeneration;
		mLoader.execute(new Runnable() {
			@Override
			public void run() {
				int pageNo = pn;
				// For epub books the manager decides the final page after seeking, so pn may be
				// replaced; without a record, a type-6 info carrying pn is used.
				if (isEpub()) {
					if (bpi != null) {
						bmManager.getPageByRecord(bpi);
					} else {
						bmManager.getPageByRecord(newPagesInfo(pn));
					}
					pageNo = bmManager.getCurrentPageNum();
				}
				final int page = pageNo;
				// Trimming first leaves the cache with only the window around the new page, and
				// the three loads below refill it.
				trimCache(type, page);
				load(type, page);
				// The page before is loaded in both modes. With step 2, trimCache also keeps
				// page-2, which getPrevBitmap asks for.
				load(type, page - 1);
				load(type, page + getStep());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A stale jump ends here without touching page state or the listener.
						if (generation != mGeneration) {
							return;
						}
						mPageType = type;
						mPageNo = page;
						mOpen = true;
						pageChanged();
					}
				});
			}
		});
	}

	@Override
	public void gotoPage(int type, int pn, int twoPage, BookPagesInfo bpi) {
		// Maps a non-zero twoPage to true and delegates.
		gotoPage(type, pn, twoPage != 0, bpi);
	}

	private BookPagesInfo newPagesInfo(int pageNo) {
		BookPagesInfo bpi = new BookPagesInfo();
		bpi.pageType = 6;
		bpi.pageNo = pageNo;
		return bpi;
	}

	private void pageChanged() {
		mActionListener.onActionViewLoading(View.INVISIBLE);
		mActionListener.onActionViewRefresh();
		mActionListener.onActionPageInfoChange(mPageType, mPageNo, getLastPage());
	}

	private BitmapInfo load(int type, int pageNo) {
		// Pages below 1, and pages whose bitmap comes back null, return null and are not cached,
		// so a later call tries again. The bitmap is fetched outside the lock, so a miss does the
		// work on the calling thread.
		String key = type + ":" + pageNo;
		synchronized (mCache) {
			BitmapInfo info = mCache.get(key);
			if (info != null) {
				return info;
			}
		}
		BitmapInfo info = null;
		if (pageNo >= 1) {
			Bitmap bm = bmManager.getBitmap(new PageInfo(type, pageNo));
			if (bm != null) {
				info = new BitmapInfo(bm, type, pageNo);
				synchronized (mCache) {
					mCache.put(key, info);
				}
			}
		}
		return info;
	}

	/** 只留下该页及其前后页的位图 */
	private void trimCache(int type, int page) {
		synchronized (mCache) {
			Iterator<String> it = mCache.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				// With step 1 and page 10, only "6:9", "6:10" and "6:11" survive. With step 2 the
				// survivors are 8, 9, 10 and 12. Entries of any other page type are removed as
				// well.
				if (!key.equals(type + ":" + page) && !key.equals(type + ":" + (page - 1))
						&& !key.equals(type + ":" + (page - getStep())) && !key.equals(type + ":" + (page + getStep()))) {
					it.remove();
				}
			}
		}
	}

	/** 在后台预取当前页的前后页 */
	private void prefetch() {
		// Page type and number are read on the calling thread, so the worker uses the page that
		// was current when prefetch was called.
		final int type = mPageType;
		final int page = mPageNo;
		mLoader.execute(new Runnable() {
			@Override
			public void run() {
				trimCache(type, page);
				load(type, page + getStep());
				load(type, page - 1);
			}
		});
	}

	@Override
	public BitmapInfo getInitCurBitmap(String flag) {
		// The flag is ignored; this and the other getters below go through load, so a cache miss
		// fetches the bitmap on the calling thread.
		return load(mPageType, mPageNo);
	}

	@Override
	public BitmapInfo getInitPrevBitmap(String flag) {
		return load(mPageType, mPageNo - 1);
	}

	@Override
	public BitmapInfo getInitNextBitmap(int page) {
		// The page argument is ignored; the next page is always the current one plus the step.
		return load(mPageType, mPageNo + getStep());
	}

	@Override
	public BitmapInfo getInitNextBitmap(String flag) {
		return load(mPageType, mPageNo + getStep());
	}

	@Override
	public BitmapInfo getNextBitmap() {
		return load(mPageType, mPageNo + getStep());
	}

	@Override
	public BitmapInfo getPrevBitmap() {
		// Moves back by the full step, whereas the initial previous bitmap is always the single
		// page before.
		return load(mPageType, mPageNo - getStep());
	}

	/** 有当前页可显示 */
	@Override
	public boolean isCanNext() {
		// Does not compare against the current page; the forward limit is checked by isEndPage.
		return mOpen && getLastPage() > 0;
	}

	@Override
	public boolean isCanPrev() {
		// With step 2, page 2 and first page 1: 0 >= 1 is false, so the curl cannot go back.
		return mOpen && mPageNo - getStep() >= getFirstPage();
	}

	/** 后面还有页 */
	@Override
	public boolean isEndPage() {
		// With step 2 on page 9 of 10: 11 <= 10 is false, so a forward curl from the last spread
		// leaves the page unchanged.
		return mPageNo + getStep() <= getLastPage();
	}

	@Override
	public void onAnimationStart(int type) {
		mActionListener.onActionHideToolBar();
	}

	/** 翻页动画结束：拖过了就换页 */
	@Override
	public void onAnimationFinish(int type, int pageType, boolean isDrag) {
		// Only finishes reported as drags change the page; a curl that did not pass a bound also
		// returns without any callback.
		if (!isDrag) {
			return;
		}
		if (type == CURL_RIGHT && isEndPage()) {
			mPageNo += getStep();
		} else if (type == CURL_LEFT && isCanPrev()) {
			mPageNo -= getStep();
		} else {
			return;
		}
		// The manager, the page indicator and the note positions are updated before the neighbours
		// of the new page are queued.
		bmManager.setCurrentPageNum(mPageNo);
		mActionListener.onActionPageInfoChange(mPageType, mPageNo, getLastPage());
		mActionListener.onActionRefreshNotePosition(mWidth, mHeight);
		prefetch();
	}

	@Override
	public void curlAnimationBack(int type) {
	}

	@Override
	public void onRefreshViewFinish() {
		mActionListener.onActionRefreshNotePosition(mWidth, mHeight);
	}

	@Override
	public void setScreenSize(int w, int h) {
		if (w != mWidth || h != mHeight) {
			mWidth = w;
			mHeight = h;
			// A size change drops every cached bitmap, so later loads fetch them again.
			clearCachePage(0);
		}
	}

	@Override
	public Bitmap getViewBitmap(int width, int height, float zoomValue) {
		BitmapInfo info = getInitCurBitmap("V");
		if (info == null || width <= 0 || height <= 0) {
			return null;
		}
		// Target size is truncated after scaling, e.g. 1080 × 1.5 gives 1620; each call creates a
		// new bitmap from the cached current page.
		return Bitmap.createScaledBitmap(info.bitmap, (int) (width * zoomValue), (int) (height * zoomValue), true);
	}

	@Override
	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	@Override
	public void setZoomEnd(boolean end) {
		mActionListener.onActionZoomPageEnd(end);
	}

	@Override
	public Rect getPageMeshMargin() {
		return new Rect(getBmpMarginRight(), getMarginTop(), getBmpMarginRight(), getBmpMarginBottom());
	}

	@Override
	public Rect getEpubMargin() {
		return new Rect(getEpubMarginLeft(), getMarginTop(), getEpubMarginRight(), getBmpMarginBottom());
	}

	@Override
	public int getEpubMarginLeft() {
		// Margins are the edge bitmaps' sizes, or 0 when that edge has no bitmap.
		return mBackgroundLeft == null ? 0 : mBackgroundLeft.getWidth();
	}

	@Override
	public int getEpubMarginRight() {
		return getBmpMarginRight();
	}

	@Override
	public String getPageInfo() {
		// E.g. "5/120".
		return mPageNo + "/" + getLastPage();
	}

	@Override
	public void refreshMesh() {
		mActionListener.onActionViewRefresh();
	}

	@Override
	public String getBookName() {
		return bmManager.getBookName();
	}

	@Override
	public void sendMessageJumpPage(int x, int y) {
		mActionListener.onActionViewGotoPageDialog(getLastPage(), mPageNo);
	}

	@Override
	public void sendMessageViewBar() {
		mActionListener.onActionViewToolBar(-1);
	}

	@Override
	public void sendMessageViewBar(int x) {
		mActionListener.onActionHideToolBar();
	}

	@Override
	public void sendMessageLoading(int x) {
		mActionListener.onActionViewLoading(x);
	}

	@Override
	public void refreshNotePosition(String flag) {
		mActionListener.onActionRefreshNotePosition(mWidth, mHeight);
	}

	/** epub 字号加（1）减（-1）一级；到了上下限时只提示 */
	@Override
	public void zoomEpubFont(int out) {
		EpubParser parser = bmManager.getEpubParser();
		if (!isEpub() || parser == null) {
			return;
		}
		// E.g. size 3 with out 1 gives 4. Going below 0 or above the parser's maximum only shows a
		// hint with -1 as its second argument.
		int size = parser.getFontSize() + out;
		if (size < 0 || size > parser.getMaxFontSize()) {
			mActionListener.onActionShowHint(out, -1, "");
			return;
		}
		// The record is taken before the size changes, because the same page number can hold other
		// text once the font is resized.
		mPendingRecord = String.valueOf(bmManager.getRecordOfPage(mPageNo));
		mZoomFontState = true;
		parser.setFontSize(size);
		// Cached bitmaps were drawn at the old size and must not be shown again.
		clearCachePage(0);
		mActionListener.onActionShowHint(out, 0, "");
		mActionListener.onActionAfterZoomFont();
	}


	@Override
	public void showHint(int type, String reBound) {
		mActionListener.onActionShowHint(type, 0, reBound);
	}

	@Override
	public BitmapInfo getBackgroundBitmap(int width, int height) {
		// Sizes are clamped to at least 1 so zero or negative sizes still give a bitmap; the edge
		// bitmaps are drawn over the fill in this order, so later edges cover earlier ones at the
		// corners.
		Bitmap bm = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(mBackgroundColor);
		drawSide(canvas, mBackgroundLeft, new Rect(0, 0, getEpubMarginLeft(), height));
		drawSide(canvas, mBackgroundRight, new Rect(width - getBmpMarginRight(), 0, width, height));
		drawSide(canvas, mBackgroundTop, new Rect(0, 0, width, getMarginTop()));
		drawSide(canvas, mBackgroundBottom, new Rect(0, height - getBmpMarginBottom(), width, height));
		return new BitmapInfo(bm, 0, 0);
	}

	private static void drawSide(Canvas canvas, Bitmap side, Rect dst) {
		if (side != null) {
			// The edge bitmap is stretched to fill the whole destination rectangle.
			canvas.drawBitmap(side, null, dst, null);
		}
	}

	@Override
	public void clearCachePage(int type) {
		// The type argument is ignored; every page type is cleared.
		synchronized (mCache) {
			mCache.clear();
		}
	}

	public void cancelLoad() {
		// Loads that are already queued still run and fill the cache; only their posted page
		// change is dropped.
		mGeneration++;
	}

	public void onDestroy() {
		cancelLoad();
		// shutdownNow interrupts the running load and drops queued ones; any later gotoPage or
		// prefetch is rejected by the executor.
		mLoader.shutdownNow();
		clearCachePage(0);
	}

	public void initBookPageCount() {
		clearCachePage(0);
	}

	/** 页数确定后重报当前页 */
	public void refreshOnTotalPage() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mOpen) {
					mActionListener.onActionPageInfoChange(mPageType, mPageNo, getLastPage());
				}
			}
		});
	}

	public void reloadAllCachePages() {
		clearCachePage(0);
		// Jumps by page number without a record, so epub seeking uses a fresh type-6 info for that
		// number.
		if (mOpen) {
			gotoPage(mPageType, mPageNo, true, null);
		}
	}

	/** 按放大字号前记下的位置重画当前页 */
	public void sendDrawCurrentPageMessage() {
		// Depends on zoomEpubFont having stored mPendingRecord; the page type is forced to 6.
		BookPagesInfo bpi = newPagesInfo(mPageNo);
		bpi.setRecord(mPendingRecord);
		gotoPage(6, mPageNo, true, bpi);
	}

	public void toCurPage() {
		bmManager.setCurrentPageNum(mPageNo);
	}

	public PageInfo getCurPageInfo() {
		return new PageInfo(mPageType, mPageNo);
	}

	public CurPageNotes getCurPageNotes() {
		// When mShowNextNote is set, notes come from the page after the current one.
		return bmManager.getPageNotes(mShowNextNote ? mPageNo + 1 : mPageNo);
	}

	public PageWordInfo getCurrentPageInfo(boolean zoom) {
		return bmManager.getCurrentPageInfo(mPageNo);
	}

	public PageWordInfo getNextPageInfo(boolean zoom) {
		return bmManager.getCurrentPageInfo(mPageNo + 1);
	}

	public int getCurrentPageNo() {
		return mPageNo;
	}

	public boolean getOpenStates() {
		return mOpen;
	}

	public int getTotalPageTimeout() {
		return 120000;
	}

	public boolean getZoomFontState() {
		return mZoomFontState;
	}

	public void setZoomFontState(boolean zoomFontState) {
		mZoomFontState = zoomFontState;
	}

	public int getBmpMarginRight() {
		return mBackgroundRight == null ? 0 : mBackgroundRight.getWidth();
	}

	public int getBmpMarginBottom() {
		return mBackgroundBottom == null ? 0 : mBackgroundBottom.getHeight();
	}

	public int getMarginRight() {
		return getBmpMarginRight();
	}

	public int getMarginTop() {
		return mBackgroundTop == null ? 0 : mBackgroundTop.getHeight();
	}

	public void setActionListener(ReaderViewActionListener listener) {
		mActionListener = listener;
	}

	public void setBitmapManager(BitmapManager manager) {
		bmManager = manager;
	}

	public void setBookType(int bookType) {
		mBookType = bookType;
	}

	public void setReadType(int readType) {
		mReadType = readType;
	}

	public void setReadMode(int readMode) {
		mReadMode = readMode;
	}

	public void setBackgroundLeft(Bitmap bm) {
		mBackgroundLeft = bm;
	}

	public void setBackgroundTop(Bitmap bm) {
		mBackgroundTop = bm;
	}

	public void setBackgroundRight(Bitmap bm) {
		mBackgroundRight = bm;
	}

	public void setBackgroundBottom(Bitmap bm) {
		mBackgroundBottom = bm;
	}

	public void setDrawCurrentPageStates(boolean draw) {
		mDrawCurrentPage = draw;
	}

	public void setSendDrawMessageStates(boolean send) {
		mSendDrawMessage = send;
	}

	public void setShowNextNote(boolean show) {
		mShowNextNote = show;
	}

	public NoteXmlParserEpub getEpubNoteXmlParser() {
		return mEpubNoteXmlParser;
	}

	public void setmEpubNoteXmlParser(NoteXmlParserEpub parser) {
		mEpubNoteXmlParser = parser;
	}

	public void sleepTime(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so code further up the call chain can still see the
			// interruption.
			Thread.currentThread().interrupt();
		}
	}
}
