/*
 * Keeps one row per ssid in a single-table database and offers only writes. insertOrUpdate
 * replaces any row that has the same ssid, and delete removes it. One instance is shared through
 * getInstance.
 */
package com.gartetor.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gartetor.document.BookDownloadAssistInfo;

/**
 * Where each downloaded book came from, one row per shelf ssid.
 */
public class SqliteBookDownloadAssistDao {

	private static SqliteBookDownloadAssistDao instance;
	private SQLiteOpenHelper mHelper;

	private SqliteBookDownloadAssistDao(Context context) {
		mHelper = new SQLiteOpenHelper(context, "book_download_assist.sqlite", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// ssid is the primary key, so CONFLICT_REPLACE in insertOrUpdate swaps an existing
				// row for the new one instead of failing.
				db.execSQL("create table t_book_download_assist (ssid text primary key, dx_number text, unitid text, d text)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * The Context passed by the first caller is the one the helper keeps. Later Context arguments
	 * are ignored.
	 */
	public static synchronized SqliteBookDownloadAssistDao getInstance(Context context) {
		if (instance == null) {
			instance = new SqliteBookDownloadAssistDao(context);
		}
		return instance;
	}

	public void insertOrUpdate(BookDownloadAssistInfo info) {
		ContentValues values = new ContentValues();
		values.put("ssid", info.getSsid());
		values.put("dx_number", info.getDxNumber());
		values.put("unitid", info.getUnitid());
		values.put("d", info.getD());
		mHelper.getWritableDatabase().insertWithOnConflict("t_book_download_assist", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void delete(String ssid) {
		// Deleting an ssid that has no row changes nothing.
		mHelper.getWritableDatabase().delete("t_book_download_assist", "ssid = ?", new String[] { ssid });
	}
}
