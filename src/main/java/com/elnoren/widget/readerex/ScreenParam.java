/*
 * Works out the screen diagonal in inches once, from pixel size and dpi, and then derives a
 * screen-style code and EPUB page margins from whether it is at least 7 inches.
 */
package com.elnoren.widget.readerex;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸：7 英寸以上为大屏，大屏的 epub 边距更宽
 */
public class ScreenParam {

	public static class EpubMarginParam {
		public final int left;
		public final int top;
		public final int right;
		public final int bottom;

		public EpubMarginParam(int left, int top, int right, int bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}

	private static final int SCREEN_SMALL = 101;
	private static final int SCREEN_LARGE = 102;
	private final boolean mLarge;

	public ScreenParam(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		// 1200 × 1920 at 213 dpi gives about 5.63 and 9.01 inches, a 10.6 inch diagonal, so large;
		// 720 × 1280 at 320 dpi gives about 4.6 inches, so small.
		mLarge = Math.sqrt(x + y) >= 7.0;
	}

	public boolean isLargeInche() {
		return mLarge;
	}

	public int getScreenStyle() {
		return mLarge ? SCREEN_LARGE : SCREEN_SMALL;
	}

	public EpubMarginParam getEpubMrginParam() {
		return mLarge ? new EpubMarginParam(30, 50, 30, 61) : new EpubMarginParam(20, 45, 20, 40);
	}
}
