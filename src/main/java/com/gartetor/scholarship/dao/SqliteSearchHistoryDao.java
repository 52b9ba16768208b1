/*
 * Stores search keywords per channel in their own SQLite file, one row per keyword and channel
 * pair with a use count and a last search time. get returns a channel's rows newest first, insert
 * adds or overwrites a row, and update and delete find rows by channel and keyword. One instance,
 * built on the first caller's context, serves every caller.
 */
package com.gartetor.scholarship.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnoren.core.dao.RowMapper;
import com.elnoren.core.dao.SqliteSupport;
import com.gartetor.scholarship.document.SearchHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * The search boxes' keywords, one row per channel and keyword, newest first.
 */
public class SqliteSearchHistoryDao extends SqliteSupport {

	private static final String TABLE_NAME = "t_search_history";
	private static final String[] COLUMNS = { "keyword", "channel", "count", "search_time" };

	private static SqliteSearchHistoryDao instance;
	private SQLiteOpenHelper mHelper;

	/**
	 * Reads columns by position, so it depends on COLUMNS keeping keyword, channel, count and
	 * search_time in that order.
	 */
	private static final RowMapper<SearchHistory> MAPPER = new RowMapper<SearchHistory>() {
		@Override
		public SearchHistory mapRow(Cursor c) {
			SearchHistory history = new SearchHistory();
			history.setKeyword(c.getString(0));
			history.setChannel(c.getInt(1));
			history.setCount(c.getInt(2));
			history.setSearchTime(c.getLong(3));
			return history;
		}
	};

	private SqliteSearchHistoryDao(Context context) {
		mHelper = new SQLiteOpenHelper(context, "search_history.sqlite", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The primary key on (keyword, channel) lets a keyword appear once per channel;
				// insert relies on it to replace a row rather than add a second.
				db.execSQL("create table " + TABLE_NAME + " (keyword text, channel integer, count integer, search_time integer, primary key(keyword, channel))");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Synchronized so two threads cannot build two helpers over the same file; the context of any
	 * later call is ignored.
	 */
	public static synchronized SqliteSearchHistoryDao getInstance(Context context) {
		if (instance == null) {
			instance = new SqliteSearchHistoryDao(context);
		}
		return instance;
	}

	public List<SearchHistory> get(int channel) {
		return query(new ArrayList<SearchHistory>(), mHelper.getReadableDatabase().query(TABLE_NAME, COLUMNS, "channel = ?",
				new String[] { String.valueOf(channel) }, null, null, "search_time desc"), MAPPER);
	}

	public void insert(SearchHistory history) {
		// A row with the same keyword and channel is replaced whole, so the caller sets the new
		// count and time itself.
		mHelper.getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, toValues(history), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void update(SearchHistory history) {
		// The key comes from the history itself, so update changes count and time but cannot move
		// a row to another keyword or channel.
		mHelper.getWritableDatabase().update(TABLE_NAME, toValues(history), "channel = ? and keyword = ?",
				new String[] { String.valueOf(history.getChannel()), history.getKeyword() });
	}

	public void delete(int channel) {
		mHelper.getWritableDatabase().delete(TABLE_NAME, "channel = ?", new String[] { String.valueOf(channel) });
	}

	public void delete(int channel, String keyword) {
		mHelper.getWritableDatabase().delete(TABLE_NAME, "channel = ? and keyword = ?", new String[] { String.valueOf(channel), keyword });
	}

	private ContentValues toValues(SearchHistory history) {
		ContentValues values = new ContentValues();
		values.put("keyword", history.getKeyword());
		values.put("channel", history.getChannel());
		values.put("count", history.getCount());
		values.put("search_time", history.getSearchTime());
		return values;
	}
}
