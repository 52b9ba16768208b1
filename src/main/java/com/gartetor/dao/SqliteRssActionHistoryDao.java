package com.gartetor.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnoren.core.dao.SqliteSupport;

/**
 * Subscribe (action 1) and unsubscribe (action 2) requests that have not reached the server yet
 * (actionType 0). A channel is named by uuid (rss) or dxid (the other types). While a request is
 * kept here, merging with the cloud list keeps a pending add and leaves out a pending delete.
 */
public class SqliteRssActionHistoryDao extends SqliteSupport {

	private static final String TABLE_NAME = "t_rss_action_history";
	private static final String[] COLUMNS = { "uuid", "dxid", "owner", "action", "action_type" };

	private static SqliteRssActionHistoryDao mInstance;
	private SQLiteOpenHelper mHelper;

	private SqliteRssActionHistoryDao(Context context) {
		mHelper = new SQLiteOpenHelper(context, "rss_action_history.sqlite", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table " + TABLE_NAME + " (uuid text, dxid text, owner text, action integer, action_type integer)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static synchronized SqliteRssActionHistoryDao getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SqliteRssActionHistoryDao(context.getApplicationContext());
		}
		return mInstance;
	}

	private static String key(String uuid, String dxid) {
		return (uuid != null ? "uuid" : "dxid") + " = ? and owner = ? and action_type = ?";
	}

	public boolean exist(String uuid, String dxid, String owner, int action, int actionType) {
		return exist(mHelper.getReadableDatabase().query(TABLE_NAME, COLUMNS, key(uuid, dxid) + " and action = ?",
				new String[] { uuid != null ? uuid : dxid, owner, String.valueOf(actionType), String.valueOf(action) }, null, null, null));
	}

	/** Keeps the latest request for the channel only. */
	public void insert(String uuid, String dxid, String owner, int action, int actionType) {
		delete(uuid, dxid, owner, actionType);
		ContentValues values = new ContentValues();
		values.put("uuid", uuid);
		values.put("dxid", dxid);
		values.put("owner", owner);
		values.put("action", action);
		values.put("action_type", actionType);
		mHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
	}

	public void delete(String uuid, String dxid, String owner, int actionType) {
		mHelper.getWritableDatabase().delete(TABLE_NAME, key(uuid, dxid), new String[] { uuid != null ? uuid : dxid, owner, String.valueOf(actionType) });
	}
}
