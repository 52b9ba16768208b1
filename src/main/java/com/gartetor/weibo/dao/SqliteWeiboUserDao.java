package com.gartetor.weibo.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gartetor.weibo.WeiboUserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The social accounts, one row per platform (1, 2, 3), in t_weibo_users; an unbound one has an
 * empty token.
 */
public class SqliteWeiboUserDao {

	private static final String TABLE_NAME = "t_weibo_users";

	private static SqliteWeiboUserDao mInstance;
	private SQLiteOpenHelper mHelper;

	private SqliteWeiboUserDao(Context context) {
		mHelper = new SQLiteOpenHelper(context, "weibo.sqlite", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table " + TABLE_NAME + " (platform integer primary key, username, token, secret, expires_time integer)");
				for (int platform = 1; platform <= 3; platform++) {
					db.execSQL("insert into " + TABLE_NAME + " values (?, '', '', '', 0)", new Object[] { platform });
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static synchronized SqliteWeiboUserDao getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SqliteWeiboUserDao(context.getApplicationContext());
		}
		return mInstance;
	}

	public List<WeiboUserInfo> getAll() {
		List<WeiboUserInfo> users = new ArrayList<WeiboUserInfo>();
		Cursor c = mHelper.getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, "platform");
		while (c.moveToNext()) {
			users.add(new WeiboUserInfo(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4)));
		}
		c.close();
		return users;
	}

	public void update(WeiboUserInfo user) {
		ContentValues values = new ContentValues();
		values.put("username", user.getUsername());
		values.put("token", user.getToken());
		values.put("secret", user.getSecret());
		values.put("expires_time", user.getExpiresTime());
		mHelper.getWritableDatabase().update(TABLE_NAME, values, "platform = ?", new String[] { String.valueOf(user.getPlatform()) });
	}
}
