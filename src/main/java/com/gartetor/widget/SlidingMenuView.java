package com.gartetor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Two screens side by side: the menu (screen 0, its first child, 4/5 of the width) and the
 * content (screen 1, its second child, the default). A horizontal swipe or snapToScreen slides
 * between them; a tap on the content while the menu shows slides back.
 */
public class SlidingMenuView extends ViewGroup {

	private int mCurrentScreen = 1;
	private boolean mLocked;
	private boolean mNeedIntercept = true;
	private int mTouchSlop;
	private float mDownX;
	private boolean mMoving;

	public SlidingMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private int getMenuWidth() {
		return getWidth() * 4 / 5;
	}

	public boolean isDefaultScreenShowing() {
		return mCurrentScreen == 1;
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	public void snapToScreen(int screen) {
		mCurrentScreen = Math.max(0, Math.min(screen, 1));
		scrollTo(mCurrentScreen * getMenuWidth(), 0);
	}

	/** While locked, no swipe slides the menu. */
	public void lock() {
		mLocked = true;
	}

	public void unlock() {
		mLocked = false;
	}

	/** Whether a swipe over the children is taken to slide the menu. */
	public void setNeedIntercept(boolean needIntercept) {
		mNeedIntercept = needIntercept;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width * 4 / 5, MeasureSpec.EXACTLY), h);
		getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int menuWidth = (r - l) * 4 / 5;
		getChildAt(0).layout(0, 0, menuWidth, b - t);
		getChildAt(1).layout(menuWidth, 0, menuWidth + r - l, b - t);
		scrollTo(mCurrentScreen * menuWidth, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mLocked || !mNeedIntercept) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mMoving = false;
			// a touch on the content beside the open menu closes it
			return mCurrentScreen == 0 && mDownX >= getMenuWidth();
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			mMoving = Math.abs(ev.getX() - mDownX) > mTouchSlop;
		}
		return mMoving;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLocked) {
			return false;
		}
		float dx = ev.getX() - mDownX;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			scrollTo(Math.max(0, Math.min(getMenuWidth(), mCurrentScreen * getMenuWidth() - (int) dx)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (Math.abs(dx) > mTouchSlop) {
				snapToScreen(dx > 0 ? 0 : 1);
			} else {
				snapToScreen(mDownX >= getMenuWidth() ? 1 : mCurrentScreen);
			}
			mMoving = false;
			break;
		}
		return true;
	}
}
