/*
 * Keeps one shared SQLiteDatabase for the BookmarkMgrEx.DBNAME file under the users root
 * directory, opening it lazily and reopening it after close.
 */
package com.elnoren.util;

import android.database.sqlite.SQLiteDatabase;

import com.elnoren.dao.BookmarkMgrEx;
import com.elnoren.other.util.ConstantModule;

import java.io.File;

/**
 * 用户目录下的书签数据库（bookMark.db）
 */
public class UsersDbHelper {

	private static SQLiteDatabase sDb;

	public static synchronized SQLiteDatabase getUserDBInstance() {
		// A closed handle is replaced too, so a get after close() still returns an open database.
		if (sDb == null || !sDb.isOpen()) {
			File dir = new File(ConstantModule.USER_ROOT_DIR);
			dir.mkdirs();
			sDb = SQLiteDatabase.openOrCreateDatabase(new File(dir, BookmarkMgrEx.DBNAME), null);
			// Tables are created only while the stored version is below BookmarkMgrEx.VERSION;
			// setting the version afterwards stops later opens from repeating this.
			if (sDb.getVersion() < BookmarkMgrEx.VERSION) {
				sDb.execSQL(BookmarkMgrEx.CREATE_TABLE_BOOKMARK);
				sDb.execSQL(BookmarkMgrEx.CREATE_TABLE_FONT);
				sDb.execSQL(BookmarkMgrEx.CREATE_TABLE_BOOKCOMMON);
				sDb.setVersion(BookmarkMgrEx.VERSION);
			}
		}
		return sDb;
	}

	/** 关闭当前用户的数据库，下次取用时重新打开 */
	public static synchronized void close() {
		if (sDb != null) {
			sDb.close();
			sDb = null;
		}
	}
}
