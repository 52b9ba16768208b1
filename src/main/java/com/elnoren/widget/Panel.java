/*
 * LinearLayout that shows or hides its children as one panel, optionally sliding them in, and
 * tells a listener after each change. setChangeHandle decides whether the first child takes part.
 * setInterpolator shapes the slide. Both settings take effect on the next call to setOpen.
 */
package com.elnoren.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * 可展开、收起的面板：第一个子视图为把手，其余为内容
 */
public class Panel extends LinearLayout {

	public interface OnPanelListener {
		void onPanelOpened(Panel panel);

		void onPanelClosed(Panel panel);
	}

	private OnPanelListener mListener;
	private Interpolator mInterpolator;
	private boolean mOpen = true;
	private boolean mChangeHandle = true;

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isOpen() {
		return mOpen;
	}

	/** 展开或收起，animate 为真时内容从底部滑入 */
	public void setOpen(boolean open, boolean animate) {
		mOpen = open;
		// Starting at index 1 leaves the first child untouched, so the handle stays visible while
		// the rest collapse.
		for (int i = mChangeHandle ? 0 : 1; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(open ? VISIBLE : GONE);
			if (open && animate) {
				// The child starts one of its own heights below its place and moves up to it over
				// 300 ms.
				TranslateAnimation anim = new TranslateAnimation(0, 0, child.getHeight(), 0);
				anim.setDuration(300);
				if (mInterpolator != null) {
					anim.setInterpolator(mInterpolator);
				}
				child.startAnimation(anim);
			}
		}
		// The listener is told on every call, even when the state did not change.
		if (mListener != null) {
			if (open) {
				mListener.onPanelOpened(this);
			} else {
				mListener.onPanelClosed(this);
			}
		}
	}

	/** 为假时把手不随面板收起 */
	public void setChangeHandle(boolean changeHandle) {
		mChangeHandle = changeHandle;
	}

	public void setInterpolator(Interpolator interpolator) {
		mInterpolator = interpolator;
	}

	public void setOnPanelListener(OnPanelListener listener) {
		mListener = listener;
	}
}
