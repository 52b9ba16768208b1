/*
 * Turns raw touches into curl-view calls and reader callbacks. While note mode is non-zero, move
 * and up events go only to the listener. Otherwise a scroll starts a curl drag, which up or cancel
 * closes; a tap turns the page; and a long press on epub may start note selection. After a pinch
 * the curl view accepts, scrolls pan the view instead of curling.
 */
package com.elnoren.reader.curl;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.elnoren.reader.ReaderViewActionListener;

/**
 * 卷页模式的手势：点击左右四分之一处翻页、点中间显示工具条，拖动卷页，双指缩放（放大后拖动为平移），
 * 长按记笔记；笔记模式下移动与抬起交给阅读界面。
 */
public class GridInputProcessorCurl {
	private final Activity mActivity;
	private final CurlView mCurlView;
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;
	private ReaderViewActionListener mActionListener;
	private NoteDrawView mNoteView;
	private int mBookType;
	private int mFromType;
	private int mNoteMode;
	private boolean mZoomGesture;
	private boolean mDragging;
	private float mDownX;
	private float mDownY;

	public GridInputProcessorCurl(Activity activity, CurlView curlView) {
		mActivity = activity;
		mCurlView = curlView;
		mGestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// epub 的点击总被报为已处理（只用来结束笔记模式），照常翻页
				if (!mActionListener.onActionSingleTapUp(e) || mBookType == 101 || mBookType == 102) {
					turnByTap(e);
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// During zoom, scroll distances pan the view.
				if (mZoomGesture) {
					mCurlView.onScroll((int) dx, (int) dy);
				} else if (!mDragging) {
					// The first scroll starts the curl from the recorded down point rather than
					// from the current event.
					mDragging = true;
					mCurlView.setTouchBegin(mDownX, mDownY);
					mCurlView.actionTouch(e2);
					mCurlView.onSingleTapScroll(e2, (int) (mDownX - e2.getX()));
				} else {
					mCurlView.actionTouch(e2);
					mCurlView.setTouchMaxEnd(e2);
					mCurlView.actionMove(e2);
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// Short-circuit order matters: beginNote runs, and selects text, only if the
				// listener accepts the press, the book is epub and a note view is set.
				if (mActionListener.onActionLongPress(e) && (mBookType == 101 || mBookType == 102) && mNoteView != null
						&& mNoteView.beginNote(e, mNoteView.getNoteProvider().getCurrentPageInfo(false))) {
					setNoteMode(1);
				}
			}
		});
		mScaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mZoomGesture = mCurlView.onScale(detector.getScaleFactor());
				return true;
			}
		});
	}

	/** 与翻页按钮一样：从屏幕边上起点、在点击处抬起 */
	private void turnByTap(MotionEvent e) {
		float x = e.getX();
		// The curl starts at the edge nearest the tap: on a 1080-wide view, a tap at x=300 starts
		// at (1, height) and a tap at x=800 starts at (1080, height).
		mCurlView.setTouchBegin(x < mCurlView.getWidth() / 2 ? 1.0f : mCurlView.getWidth(), mCurlView.getHeight());
		mCurlView.onSingleTapConfirmed(e, x, e.getY());
		mCurlView.setTouchEnd(x, e.getY());
		mCurlView.actionUp(e);
	}

	public boolean onTouchEvent(MotionEvent e) {
		int action = e.getActionMasked();
		if (mNoteMode != 0) {
			if (action == MotionEvent.ACTION_MOVE) {
				mActionListener.onActionMove(e);
			} else if (action == MotionEvent.ACTION_UP) {
				mActionListener.onActionUp(e);
			}
			return true;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			mDownX = e.getX();
			mDownY = e.getY();
			mDragging = false;
			// Every gesture resets the drag flag and gives the curl view the down point as the
			// scale origin.
			mCurlView.setTouchScaleBegin(mDownX, mDownY);
		}
		mScaleDetector.onTouchEvent(e);
		// Multi-pointer events skip the gesture detector, so a pinch is not also read as a scroll.
		if (e.getPointerCount() == 1) {
			mGestureDetector.onTouchEvent(e);
		}
		// Closes a curl drag at the lift point, including when the gesture is cancelled.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mDragging) {
			mDragging = false;
			mCurlView.setTouchEnd(e.getX(), e.getY());
			mCurlView.actionUp(e);
		}
		return true;
	}

	public boolean getZoomGesture() {
		return mZoomGesture;
	}

	public void setScaleEnd(boolean end) {
		// Only true clears zoom; false leaves it unchanged.
		if (end) {
			mZoomGesture = false;
		}
	}

	public int getNoteMode() {
		return mNoteMode;
	}

	public void setNoteMode(int noteMode) {
		mNoteMode = noteMode;
	}

	public void setActionListener(ReaderViewActionListener listener) {
		mActionListener = listener;
	}

	public void setNoteView(NoteDrawView noteView) {
		mNoteView = noteView;
	}

	public void setBookType(Activity activity, int bookType) {
		mBookType = bookType;
	}

	public void setFromType(int fromType) {
		mFromType = fromType;
	}
}
