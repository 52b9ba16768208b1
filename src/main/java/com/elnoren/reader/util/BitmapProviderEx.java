/*
 * Loads one page bitmap off the UI thread and shows it in an ImageView. setPage stores the
 * request, then an AsyncTask locks the bitmap manager. For two book types whose manager status
 * allows it, the task moves the manager's page cursor by direction; otherwise it looks the bitmap
 * up by page type and number. It copies the bitmap's size into the shared points, and
 * onPostExecute sets it on the view. The last direction lives in a static field shared by every
 * instance, so the cursor correction depends on the order of setPage calls across instances.
 */
package com.elnoren.reader.util;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elnoren.reader.document.BitmapInfo;
import com.elnoren.reader.document.BookPagesInfo;
import com.elnoren.reader.document.PageInfo;

import java.util.concurrent.ConcurrentHashMap;

public class BitmapProviderEx {
	private BookPagesInfo mBookpi;
	private BitmapManager bmManager;
	private BookPagesInfo mEpubBpi;
	private RectF[] mSearchBoxes;
	private Bitmap mEntireBm;
	private Bitmap mEntireBmScale;
	private Paint mPaint = null;
	private boolean mHighlightLinks;
	private Rect mPatchArea;
	private Point mPatchViewSize;
	protected int mPageType;
	private ImageView mEntire;
	private ImageView mPatch;
	private int mEpubPageNo;
	private int mBookType;
	private static final int PROGRESS_DIALOG_DELAY = 200;
	/**
	 * Holds the direction of the last cursor move (-1, 0 or 1), so the next move can tell whether
	 * it reverses the previous one.
	 */
	private static int mLastPageDirection = 0;

	private static final int BACKGROUND_COLOR = 0xFFFFFFFF;
	private static final int LINK_COLOR = 0x80FFCC88;
	private static final int HIGHLIGHT_COLOR = 0x805555FF;

	private ProgressBar mBusyIndicator;
	private final Handler mHandler = new Handler();
	private View mSearchView;

	private boolean mStop;
	private boolean mIsBlank;
	protected Point mSize, mSizeScale;
	private float mScale = 1.0f;
	private boolean mUsingHardwareAcceleration = false;


	protected float mSourceScale;
	private Point mParentSize;
	protected Point mImgSize = new Point(0, 0);


	private int mScreenWidth, mScreenHeight;
	
	private int mLoadingImgWidth = 0;
	
	public boolean mPageLoaded = false;

	

	private boolean mIsDoneCalculatingPages = false;

	private boolean mIsDoneCalc = false;

	private AsyncTask<Void, Void, Integer> mDrawEntire;

	protected int mPageNumber;

	private ConcurrentHashMap<Integer, BitmapInfo> mImgCache = new ConcurrentHashMap<Integer, BitmapInfo>();

	public BitmapProviderEx() {
		initPaint();
		mStop = false;
	}

	//渲染页面时的画笔
	private void initPaint() {

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setSubpixelText(true);
		mPaint.setFilterBitmap(true);//看到的像素模糊一些，但有了平滑的效果
		mPaint.setDither(true);  //防抖动处理
	}

	public void setBookpi(BookPagesInfo bpi) {
		this.mBookpi = bpi;
	}

	public void openBook() {
	}

	/**
	 * The size Point, when non-null, is kept by reference, and the background task overwrites its
	 * x and y with the loaded bitmap's dimensions, so the caller's object changes too. pageType
	 * and pageNum are only used by the fallback lookup.
	 */
	public void setPage(final int pageType, final int pageNum, Point size, final int pageDirection, boolean isDoneCalcPage) {
		if(size != null){
			mSize = size;

		}

		mPageLoaded = true;
		mIsBlank = false;
		mPageType = pageType;
		mPageNumber = pageNum;

		if (mUsingHardwareAcceleration)  {
			mEntire.setImageBitmap(null);
			mEntireBm = null;
		}

		mDrawEntire = new AsyncTask<Void,Void,Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				String TAG = "cx-test";

				PageInfo pi = new PageInfo();
				pi.pageType = pageType;
				pi.pageNo = pageNum;

				// Locking on the manager keeps this cursor walk and lookup from interleaving with
				// any other code that syncs on the same manager, such as a second overlapping
				// load.
				synchronized (bmManager) {
					mEntireBm = null;
					if (mBookType == 101 || mBookType == 102) {

						int status = bmManager.getStatus();
						int pageNo = bmManager.getCurrentPageNum();
						Log.d(TAG, "lastpageNo:" + pageNo);
						// For any other status the cursor is left alone and the load falls through
						// to the page-type and page-number lookup below.
						if (status != 1 && status != 3) {
								// Direction 0 reloads in place, restoring from the stored book
								// record when one is set and otherwise taking the manager's
								// current page.
								if (pageDirection == 0) {
									if (mBookpi != null) {
										mEntireBm = bmManager.getPageByRecord(mBookpi);
									} else {
										mEntireBm = bmManager.getCurrentPage();
									}
								} else if (pageDirection == 1) {
									// After moving backwards, skip ahead past the pages already handed out
									if (mLastPageDirection == -1) {
										// A forward request right after a backward one advances
										// the cursor three times and keeps only the third result,
										// while two forward requests in a row advance it once
										// each.
										bmManager.getNextPage();
										bmManager.getNextPage();
									}
									mEntireBm = bmManager.getNextPage();
								} else if (pageDirection == -1) {
									// After moving forwards, step back past the pages already handed out
									if (mLastPageDirection == 1) {
										bmManager.getPrevPage();
										bmManager.getPrevPage();
									}
									mEntireBm = bmManager.getPrevPage();
								}

								pageNo = bmManager.getCurrentPageNum();
								Log.d(TAG, "nowpageNo:" + pageNo);
								// Recorded only on this path, so a load skipped by status or book
								// type leaves the previous direction in force.
								mLastPageDirection = pageDirection;

						}

					}
					// This runs only while no bitmap is held. mEntireBm is cleared at the start of
					// each load, so this lookup runs whenever the cursor moves above produced none.
					if (mEntireBm == null) {
						mEntireBm = bmManager.getBitmap(pi);
					}
				}

				// With no bitmap the size points keep their earlier values.
				if (mEntireBm != null){
					mSize.x = mEntireBm.getWidth();
					mSize.y = mEntireBm.getHeight();
					mImgSize.x = mSize.x;
					mImgSize.y = mSize.y;
				}
				return 0;
			}

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Runs on the UI thread; a null bitmap clears the view.
				mBusyIndicator = null;
				mEntire.setImageBitmap(mEntireBm);
			}
		};
		mDrawEntire.execute();
	}
}
