/*
 * Stores the screen brightness in a private preferences file; getScreenBrightness returns -1 until
 * a value is saved.
 */
package com.elnoren.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的全局设置：屏幕亮度（0到1，未设置时为-1）
 */
public class AppGlobalConfig {
	private static final String FILENAME = "app_global_config";
	private static final String SCREEN_BRIGHTNESS = "screenBrightness";

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
	}

	public static float getScreenBrightness(Context context) {
		return sp(context).getFloat(SCREEN_BRIGHTNESS, -1);
	}

	public static void saveScreenBrightness(Context context, float brightness) {
		// commit writes to disk before returning, on the calling thread.
		sp(context).edit().putFloat(SCREEN_BRIGHTNESS, brightness).commit();
	}
}
