/*
 * Base for toolbar popups: holds the activity and the action listener that subclasses connect to
 * their views in initViews. Subclasses that pass mListener to a binder copy it at that moment, so
 * setReaderViewActionListener must be called before initViews.
 */
package com.elnoren.widget;

import android.app.Activity;
import android.view.View;

import com.elnoren.reader.QuickAction;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.readerex.R;

/**
 * 阅读界面工具条按钮下方弹出的设置框：initViews 绑定视图后 show
 */
public abstract class ReaderPopupWindow extends QuickAction {
	protected final Activity mActivity;
	protected ReaderViewActionListener mListener;

	public ReaderPopupWindow(Activity activity, View anchor, View popupView) {
		super(anchor, popupView);
		mActivity = activity;
		setMode(1);
	}

	public void setReaderViewActionListener(ReaderViewActionListener listener) {
		mListener = listener;
	}

	public void changeBackground(int readMode) {
		// Read mode 1 picks the night background; any other value picks the day one.
		mContentView.setBackgroundResource(readMode == 1 ? R.drawable.epub_lum_back_nightmode : R.drawable.epub_lum_back);
	}

	public abstract void initViews();
}
