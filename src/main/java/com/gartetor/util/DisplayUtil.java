/*
 * Reads screen size from the resources' DisplayMetrics and converts dp and sp to pixels.
 */
package com.gartetor.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸与单位换算
 */
public class DisplayUtil {

	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	public static int getScreenWidthInPx(Context context) {
		return getDisplayMetrics(context).widthPixels;
	}

	public static int getScreenHeightInPx(Context context) {
		return getDisplayMetrics(context).heightPixels;
	}

	public static int getScreenWidthInDp(Context context) {
		// Truncates: 1080 px at density 3.0 gives 360 dp, and 1081 px still gives 360.
		return (int) (getScreenWidthInPx(context) / getDisplayMetrics(context).density);
	}

	public static int getScreenHeightInDp(Context context) {
		return (int) (getScreenHeightInPx(context) / getDisplayMetrics(context).density);
	}

	public static int dp2px(Context context, float dp) {
		// Adding 0.5 rounds to nearest: 3 dp at density 1.5 is 4.5, giving 5 instead of 4.
		return (int) (dp * getDisplayMetrics(context).density + 0.5f);
	}

	public static int sp2px(Context context, float sp) {
		// scaledDensity also follows the user's font size, so sp results grow with it.
		return (int) (sp * getDisplayMetrics(context).scaledDensity + 0.5f);
	}
}
