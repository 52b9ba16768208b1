/*
 * Wraps a focusable PopupWindow around contentView. setMode, setOffsetY and setReadMode configure
 * it, and show then picks the placement. A background drawable is set together with
 * outside-touchable so that taps outside close the popup.
 */
package com.elnoren.reader;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 依附于一个视图的弹出框：mode 1 显示在视图下方，否则居中显示；点外面关闭
 */
public class QuickAction {
	protected final View mAnchor;
	protected final View mContentView;
	protected final PopupWindow mWindow;
	protected int mReadMode;
	private int mMode;
	private int mOffsetY;

	public QuickAction(View anchor, View contentView) {
		mAnchor = anchor;
		mContentView = contentView;
		// Last argument true makes the popup focusable, so it takes input until dismissed.
		mWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setOutsideTouchable(true);
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setOffsetY(int offsetY) {
		mOffsetY = offsetY;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	/** 日间、夜间的背景 */
	public void setReadMode(int readMode) {
		mReadMode = readMode;
		// readMode 1 selects the night background; any other value selects the day one.
		mContentView.setBackgroundResource(readMode == 1 ? R.drawable.epub_lum_back_nightmode : R.drawable.epub_lum_back);
	}

	public void show() {
		if (mMode == 1) {
			// Below the anchor, shifted down by mOffsetY.
			mWindow.showAsDropDown(mAnchor, 0, mOffsetY);
		} else {
			// Centred in the anchor's window, with mOffsetY moving it vertically from the centre.
			mWindow.showAtLocation(mAnchor, Gravity.CENTER, 0, mOffsetY);
		}
	}

	public boolean isShowing() {
		return mWindow.isShowing();
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
