/*
 * Phone popup for the page-turning mode and the screen timeout, reusing the static binders of
 * ReadSettingsPopupWindow. The two mode setters must come before setReaderViewActionListener,
 * which reads them once while binding.
 */
package com.elnoren.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.elnoren.reader.ReaderViewActionListener;

/**
 * 手机版：翻页方式与屏幕关闭时间
 */
public class ReadPdgSettingPopupWindow extends PopupWindow {
	private int mPageTurningMode;
	private int mScreenCloseMode;

	public ReadPdgSettingPopupWindow(Activity activity, int layout) {
		super(LayoutInflater.from(activity).inflate(layout, null), ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
	}

	public void setPageTurningMode(int mode) {
		mPageTurningMode = mode;
	}

	public void setScreenCloseMode(int mode) {
		mScreenCloseMode = mode;
	}

	public void setReaderViewActionListener(ReaderViewActionListener listener) {
		// Read mode 0 is passed, so the page-mode list is drawn with the day setting.
		ReadSettingsPopupWindow.bindPageMode(getContentView(), mPageTurningMode, 0, listener);
		ReadSettingsPopupWindow.bindScreenCloseMode(getContentView(), mScreenCloseMode, listener);
	}
}
