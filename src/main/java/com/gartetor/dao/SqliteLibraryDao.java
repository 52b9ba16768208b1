/*
 * Stores OPDS sources in one table keyed by uuid and returns them as OpdsLibraryInfo, sorted by
 * ord and then by insertion order. Reads all go through query. Writes go through values, except
 * updateTitle, which changes one column. Each instance opens its own helper, and close releases
 * it.
 */
package com.gartetor.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gartetor.document.OpdsLibraryInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The OPDS book sources, one row per uuid (the MD5 of the source's address), listed by order.
 */
public class SqliteLibraryDao {

	private SQLiteOpenHelper mHelper;

	public SqliteLibraryDao(Context context) {
		mHelper = new SQLiteOpenHelper(context, "opds_library.sqlite", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// uuid is the primary key: insert fails on a repeated uuid, while insertOrUpdate
				// replaces the row.
				db.execSQL("create table t_library (uuid text primary key, title text, summary text, main_url text, search_url text, ord integer)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public List<OpdsLibraryInfo> getAll() {
		return query(null, null);
	}

	public OpdsLibraryInfo get(String uuid) {
		List<OpdsLibraryInfo> list = query("uuid = ?", new String[] { uuid });
		return list.isEmpty() ? null : list.get(0);
	}

	public boolean exist(String uuid) {
		return get(uuid) != null;
	}

	public boolean insert(OpdsLibraryInfo info) {
		// False when the uuid is already stored, because the primary key rejects the new row.
		return mHelper.getWritableDatabase().insert("t_library", null, values(info)) != -1;
	}

	public void insertOrUpdate(OpdsLibraryInfo info) {
		mHelper.getWritableDatabase().insertWithOnConflict("t_library", null, values(info), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void update(OpdsLibraryInfo info) {
		// Rewrites every column of the row with info's uuid. If no row matches, nothing is added.
		mHelper.getWritableDatabase().update("t_library", values(info), "uuid = ?", new String[] { info.getUuid() });
	}

	public void updateTitle(OpdsLibraryInfo info) {
		// Only the title changes; summary, urls and order keep their stored values.
		ContentValues values = new ContentValues();
		values.put("title", info.getTitle());
		mHelper.getWritableDatabase().update("t_library", values, "uuid = ?", new String[] { info.getUuid() });
	}

	public boolean delete(String uuid) {
		return mHelper.getWritableDatabase().delete("t_library", "uuid = ?", new String[] { uuid }) > 0;
	}

	public void close() {
		mHelper.close();
	}

	private ContentValues values(OpdsLibraryInfo info) {
		ContentValues values = new ContentValues();
		values.put("uuid", info.getUuid());
		values.put("title", info.getTitle());
		values.put("summary", info.getSummary());
		values.put("main_url", info.getMainUrl());
		values.put("search_url", info.getSearchUrl());
		values.put("ord", info.getOrder());
		return values;
	}

	private List<OpdsLibraryInfo> query(String selection, String[] args) {
		List<OpdsLibraryInfo> list = new ArrayList<OpdsLibraryInfo>();
		// The column order follows the OpdsLibraryInfo constructor rather than the table: title,
		// summary, main_url, uuid, search_url, ord.
		Cursor c = mHelper.getReadableDatabase().query("t_library", new String[] { "title", "summary", "main_url", "uuid", "search_url", "ord" },
				selection, args, null, null, "ord, rowid");
		while (c.moveToNext()) {
			list.add(new OpdsLibraryInfo(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getInt(5)));
		}
		c.close();
		return list;
	}
}
