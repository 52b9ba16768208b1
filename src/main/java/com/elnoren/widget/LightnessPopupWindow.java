/*
 * Phone popup holding the brightness bar and the day and night buttons, all bound by
 * ReadSettingsPopupWindow.bindLightness. The bar position is 200 minus the overlay alpha.
 * setLightness must therefore come before setReaderViewActionListener, which reads that position
 * back to rebuild the same alpha.
 */
package com.elnoren.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.readerex.R;

/**
 * 手机版：亮度与日间、夜间
 */
public class LightnessPopupWindow extends PopupWindow {
	private boolean mNightMode;

	public LightnessPopupWindow(Activity activity, int layout) {
		super(LayoutInflater.from(activity).inflate(layout, null), ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
	}

	/**
	 * An alpha of 50 puts the bar at 150.
	 */
	public void setLightness(int alpha) {
		((SeekBar) getContentView().findViewById(R.id.lightness_seekbar)).setProgress(200 - alpha);
	}

	public void setNightMode(boolean nightMode) {
		mNightMode = nightMode;
	}

	public void setReaderViewActionListener(ReaderViewActionListener listener) {
		ReadSettingsPopupWindow.bindLightness(getContentView(), 200 - ((SeekBar) getContentView().findViewById(R.id.lightness_seekbar)).getProgress(), listener);
	}
}
