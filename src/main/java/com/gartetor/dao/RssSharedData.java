/*
 * Each accessor fetches the same private preferences file through sp and reads or writes one key,
 * so the class itself holds no state. Every save uses commit, which writes to disk before
 * returning and blocks the calling thread; its result is not checked. When nothing has been saved,
 * the versions read as 0, the two move flags as false, the style as MyStyle.DEFAULT_STYLE and the
 * ignored version name as null.
 */
package com.gartetor.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.gartetor.document.MyStyle;

/**
 * Static access to the private "rss_data" preferences file: the versions that tell screens to
 * reload, the one-time cover moves, the theme colour and the update version the user ignores.
 */
public class RssSharedData {
	private static final String FILENAME = "rss_data";
	private static final String SUBSCRIPTION_VERSION = "subscriptionVersion";
	private static final String FAVORITE_VERSION = "favoriteVersion";
	private static final String SITE_COVERS_MOVED = "siteCoversMoveToNewFolder";
	private static final String OPDS_COVER_TO_BOOK_FOLDER = "opdsCoverToBookFolder";
	private static final String MY_STYLE = "myStyle";
	private static final String IGNORE_VERSION_NAME = "ignoreVersionName";

	/**
	 * The file is looked up again on each call. Any Context of the app reaches the same file, so
	 * callers may pass whichever they hold.
	 */
	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
	}

	public static void saveSubscriptionVersion(Context context, long version) {
		sp(context).edit().putLong(SUBSCRIPTION_VERSION, version).commit();
	}

	public static long getSubscriptionVersionCode(Context context) {
		return sp(context).getLong(SUBSCRIPTION_VERSION, 0);
	}

	public static void saveFavoriteVersion(Context context, long version) {
		sp(context).edit().putLong(FAVORITE_VERSION, version).commit();
	}

	public static long getFavoriteVersion(Context context) {
		return sp(context).getLong(FAVORITE_VERSION, 0);
	}

	/**
	 * This class can only set the flag and never clears it, so the move it records is marked done
	 * once and stays done.
	 */
	public static void saveSiteCoversMoveToNewFolder(Context context) {
		sp(context).edit().putBoolean(SITE_COVERS_MOVED, true).commit();
	}

	public static boolean isSiteCoversMoveToNewFolder(Context context) {
		return sp(context).getBoolean(SITE_COVERS_MOVED, false);
	}

	/**
	 * Like the site cover flag, this one is only ever set to true here.
	 */
	public static void saveOpdsCoverToBookFolder(Context context) {
		sp(context).edit().putBoolean(OPDS_COVER_TO_BOOK_FOLDER, true).commit();
	}

	public static boolean isOpdsCoverToBookFolder(Context context) {
		return sp(context).getBoolean(OPDS_COVER_TO_BOOK_FOLDER, false);
	}

	public static void saveMyStyle(Context context, int style) {
		sp(context).edit().putInt(MY_STYLE, style).commit();
	}

	public static int getMyStyle(Context context) {
		return sp(context).getInt(MY_STYLE, MyStyle.DEFAULT_STYLE);
	}

	public static void saveIgnoreVersionName(Context context, String versionName) {
		sp(context).edit().putString(IGNORE_VERSION_NAME, versionName).commit();
	}

	/**
	 * Null means no update version has been ignored yet.
	 */
	public static String getIgnoreVersionName(Context context) {
		return sp(context).getString(IGNORE_VERSION_NAME, null);
	}
}
