/*
 * Reads one string entry from the application's manifest meta-data.
 */
package com.baidu.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Utils {

	/**
	 * The manifest's application meta-data value for key, or null.
	 */
	public static String getMetaValue(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return ai.metaData == null ? null : ai.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package name yields null, the same as a missing meta-data bundle or a
			// missing key.
			return null;
		}
	}
}
