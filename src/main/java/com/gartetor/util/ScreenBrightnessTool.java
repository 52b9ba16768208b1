/*
 * Reads the system brightness through an instance and previews a level on one Activity's window
 * statically; the preview changes only that window, not the system setting.
 */
package com.gartetor.util;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * 屏幕亮度：读取系统亮度（0到255），以及在当前窗口上预览亮度
 */
public class ScreenBrightnessTool {
	private Context context;

	private ScreenBrightnessTool(Context context) {
		this.context = context;
	}

	public static ScreenBrightnessTool Builder(Context context) {
		return new ScreenBrightnessTool(context);
	}

	public int getSystemBrightness() {
		// 255 is returned when the setting is missing or not a number.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
	}

	/** 预览亮度，percent为0到1 */
	public static void brightnessPreviewFromPercent(Activity activity, float percent) {
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		params.screenBrightness = percent;
		activity.getWindow().setAttributes(params);
	}
}
