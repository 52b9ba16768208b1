/*
 * Keeps one row of reading settings per user name in a local SQLite file. getInstance builds one
 * shared helper. get queries the row by user name and hands the cursor and MAPPER to the inherited
 * get. insertOrUpdate writes all three columns in a single replace.
 */
package com.gartetor.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnoren.core.dao.RowMapper;
import com.elnoren.core.dao.SqliteSupport;
import com.gartetor.document.UserSettingInfo;

/**
 * Each user's reading settings: offline download on Wi-Fi only, and the article font level.
 */
public class SqliteUserSettingDao extends SqliteSupport {

	private static final String TABLE_NAME = "t_user_setting";
	/**
	 * MAPPER reads these columns by position, so this order must match getString(0), getInt(1) and
	 * getInt(2). onCreate also uses the same array to name the table's columns.
	 */
	private static final String[] COLUMNS = { "username", "wifi_only", "rss_font_level" };

	private static SqliteUserSettingDao mInstance;
	private SQLiteOpenHelper mHelper;

	private static final RowMapper<UserSettingInfo> MAPPER = new RowMapper<UserSettingInfo>() {
		@Override
		public UserSettingInfo mapRow(Cursor c) {
			UserSettingInfo info = new UserSettingInfo();
			info.setUsername(c.getString(0));
			info.setWifiOnly(c.getInt(1));
			info.setRssFontLevel(c.getInt(2));
			return info;
		}
	};

	private SqliteUserSettingDao(Context context) {
		mHelper = new SQLiteOpenHelper(context, "user_setting.sqlite", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Columns are declared without types. The username primary key is what lets
				// replace overwrite an earlier row for the same user.
				db.execSQL("create table " + TABLE_NAME + " (" + String.join(",", COLUMNS) + ", primary key(username))");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static synchronized SqliteUserSettingDao getInstance(Context context) {
		if (mInstance == null) {
			// The application context is kept instead of the caller's, so the shared instance does
			// not hold on to an activity.
			mInstance = new SqliteUserSettingDao(context.getApplicationContext());
		}
		return mInstance;
	}

	public UserSettingInfo get(String username) {
		return get(mHelper.getReadableDatabase().query(TABLE_NAME, COLUMNS, "username = ?", new String[] { username }, null, null, null), MAPPER);
	}

	public boolean insertOrUpdate(UserSettingInfo info) {
		ContentValues values = new ContentValues();
		values.put("username", info.getUsername());
		values.put("wifi_only", info.getWifiOnly());
		values.put("rss_font_level", info.getRssFontLevel());
		// replace returns the new row id, or -1 on error, so true means the row was written.
		return mHelper.getWritableDatabase().replace(TABLE_NAME, null, values) != -1;
	}
}
