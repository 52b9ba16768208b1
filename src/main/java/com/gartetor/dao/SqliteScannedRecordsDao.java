/*
 * Keeps scan results for all users in one table keyed by owner and ssnum, with each instance bound
 * to the owner it was created for. insertOrUpdate stamps the row with the current time and
 * replaces any earlier record of the same book. Because getAll sorts by that time descending, a
 * re-scanned book shows first again. getAll wraps each record in a map under resultInfo. The
 * helper is static and made on the first getInstance call.
 */
package com.gartetor.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gartetor.document.SearchResultInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The books each user found by a scanned ISBN, newest first, in t_scanned_records; a book found
 * again moves to the top.
 */
public class SqliteScannedRecordsDao {

	private static final String TABLE_NAME = "t_scanned_records";

	private static SQLiteOpenHelper mHelper;
	private String mOwner;

	private SqliteScannedRecordsDao(String owner) {
		mOwner = owner;
	}

	public static synchronized SqliteScannedRecordsDao getInstance(Context context, String owner) {
		if (mHelper == null) {
			mHelper = new SQLiteOpenHelper(context.getApplicationContext(), "scanned_records.sqlite", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					// Most columns have no declared type. The composite key allows each ssnum once
					// per owner.
					db.execSQL("create table " + TABLE_NAME + " (owner, ssnum, dxid, title, author, isbn, year, publisher, cover_url,"
							+ " insert_time integer, primary key (owner, ssnum))");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		// Each call returns a new instance for the given owner, sharing the one helper that the
		// first call's Context opened.
		return new SqliteScannedRecordsDao(owner);
	}

	public int getCount() {
		// queryNumEntries returns a long, which is cast to int.
		return (int) DatabaseUtils.queryNumEntries(mHelper.getReadableDatabase(), TABLE_NAME, "owner = ?", new String[] { mOwner });
	}

	/** Each record as a map holding its SearchResultInfo under "resultInfo". */
	public ArrayList<Map<String, Object>> getAll() {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// A null column list selects every column in table order. Index 0 (owner) is not read
		// back, and insert_time at index 9 is used only for sorting.
		Cursor c = mHelper.getReadableDatabase().query(TABLE_NAME, null, "owner = ?", new String[] { mOwner }, null, null, "insert_time desc");
		while (c.moveToNext()) {
			SearchResultInfo info = new SearchResultInfo();
			info.setSsnum(c.getString(1));
			info.setDxid(c.getString(2));
			info.setTitle(c.getString(3));
			info.setAuthor(c.getString(4));
			info.setIsbn(c.getString(5));
			info.setYear(c.getString(6));
			info.setPublisher(c.getString(7));
			info.setCoverUrl(c.getString(8));
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("resultInfo", info);
			list.add(map);
		}
		c.close();
		return list;
	}

	public void insertOrUpdate(SearchResultInfo info) {
		ContentValues values = new ContentValues();
		values.put("owner", mOwner);
		values.put("ssnum", info.getSsnum());
		values.put("dxid", info.getDxid());
		values.put("title", info.getTitle());
		values.put("author", info.getAuthor());
		values.put("isbn", info.getIsbn());
		values.put("year", info.getYear());
		values.put("publisher", info.getPublisher());
		values.put("cover_url", info.getCoverUrl());
		// This timestamp is what moves a re-scanned book back to the top in getAll.
		values.put("insert_time", System.currentTimeMillis());
		// replace deletes any earlier row with the same owner and ssnum and inserts this one.
		mHelper.getWritableDatabase().replace(TABLE_NAME, null, values);
	}

	public void delete(String ssnum) {
		// Only this owner's record of the book is removed.
		mHelper.getWritableDatabase().delete(TABLE_NAME, "owner = ? and ssnum = ?", new String[] { mOwner, ssnum });
	}
}
