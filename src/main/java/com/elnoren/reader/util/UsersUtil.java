/*
 * Decides which user the reader runs as and where that user's files live, and looks up or derives
 * per-user values. A caller-supplied name becomes the current user only after setExtraRead(true)
 * and a non-empty setExtraUserName; otherwise the user is UNREGISTER, whose files go in the shared
 * public directory. Lookups read one column of the users table, keyed by user_name, from the
 * database that UsersDbHelper opens.
 */
package com.elnoren.reader.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnoren.other.util.ConstantModule;
import com.elnoren.util.Md5Util;
import com.elnoren.util.UsersDbHelper;

import java.io.File;

/**
 * 阅读器的用户：外部传入的用户（extra_user_name）或未注册用户（public 目录）；
 * 已登录用户的编号与图书馆绑定信息保存在用户库的 users 表中
 */
public class UsersUtil {
	public static final String UNREGISTER = "unRegister";
	private static boolean sExtraRead;
	private static String sExtraUserName;

	public static void setExtraRead(boolean extraRead) {
		sExtraRead = extraRead;
	}

	public static void setExtraUserName(String userName) {
		sExtraUserName = userName;
	}

	public static String getUsersRootDir() {
		return ConstantModule.USER_ROOT_DIR;
	}

	public static String getPublicDir() {
		return getUsersRootDir() + "/public";
	}

	public static String getCurUserName() {
		// Both settings must be present: a null or empty name falls back to UNREGISTER even while
		// extra reading is on.
		if (sExtraRead && sExtraUserName != null && sExtraUserName.length() > 0) {
			return sExtraUserName;
		}
		return UNREGISTER;
	}

	public static String getCurUserRootDir() {
		String userName = getCurUserName();
		String dir = UNREGISTER.equals(userName) ? getPublicDir() : getUsersRootDir() + "/" + userName;
		// mkdirs creates the directory on first use, so callers can write into the returned path
		// at once; a failure to create it is not reported here.
		new File(dir).mkdirs();
		return dir;
	}

	public static String getUserId(String userName, String uniqueId) {
		return queryUser(userName, "user_id");
	}

	public static String getUserLibInfo(String userName, String uniqueId) {
		return queryUser(userName, "lib_info");
	}

	public static String getUserNameAll(String userName, String uniqueId) {
		String all = queryUser(userName, "user_name_all");
		// A missing row or a null user_name_all both fall back to the short name.
		return all == null ? userName : all;
	}

	/** 绑定信息为用户名与设备号的 MD5 */
	public static String getBindingInfo(String userName, String uniqueId) {
		return Md5Util.strToMd5(userName + uniqueId);
	}

	private static String queryUser(String userName, String column) {
		SQLiteDatabase db = UsersDbHelper.getUserDBInstance();
		// Creating the table on every call keeps the query from failing on a database where users
		// was never created.
		db.execSQL("CREATE TABLE if not exists users (user_name TEXT, user_name_all TEXT, user_id TEXT, lib_info TEXT)");
		Cursor c = db.query("users", new String[] { column }, "user_name=?", new String[] { userName }, null, null, null);
		try {
			// Only the first matching row is read, and the result is null when the name has no
			// row.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
