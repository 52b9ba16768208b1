/*
 * Keeps one login per source uuid in its own table. insertOrUpdate replaces the whole row for that
 * uuid, and get returns null when none is stored. Each instance opens its own helper, to be
 * released with close.
 */
package com.gartetor.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gartetor.document.OpdsLoginInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The login stored for each OPDS book source, by the source's uuid.
 */
public class SqliteLibraryLoginInfoDao {

	private SQLiteOpenHelper mHelper;

	public SqliteLibraryLoginInfoDao(Context context) {
		mHelper = new SQLiteOpenHelper(context, "opds_login.sqlite", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// uuid is the primary key, which lets CONFLICT_REPLACE in insertOrUpdate overwrite
				// an earlier login for the same source.
				db.execSQL("create table t_login (uuid text primary key, username text, password text, main_url text)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public OpdsLoginInfo get(String uuid) {
		List<OpdsLoginInfo> list = query("uuid = ?", new String[] { uuid });
		return list.isEmpty() ? null : list.get(0);
	}

	public List<OpdsLoginInfo> getAll() {
		return query(null, null);
	}

	public void insertOrUpdate(OpdsLoginInfo info) {
		ContentValues values = new ContentValues();
		values.put("uuid", info.getUuid());
		values.put("username", info.getUsername());
		values.put("password", info.getPassword());
		values.put("main_url", info.getMainUrl());
		mHelper.getWritableDatabase().insertWithOnConflict("t_login", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public boolean delete(String uuid) {
		// False when no login was stored for the uuid.
		return mHelper.getWritableDatabase().delete("t_login", "uuid = ?", new String[] { uuid }) > 0;
	}

	public void close() {
		mHelper.close();
	}

	private List<OpdsLoginInfo> query(String selection, String[] args) {
		List<OpdsLoginInfo> list = new ArrayList<OpdsLoginInfo>();
		// Columns are read in the order the OpdsLoginInfo constructor takes them: username,
		// password, main_url, uuid.
		Cursor c = mHelper.getReadableDatabase().query("t_login", new String[] { "username", "password", "main_url", "uuid" },
				selection, args, null, null, null);
		while (c.moveToNext()) {
			list.add(new OpdsLoginInfo(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
		}
		c.close();
		return list;
	}
}
