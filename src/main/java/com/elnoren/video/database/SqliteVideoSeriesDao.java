/*
 * Singleton access to the videoseries table. insertOrUpdate saves six fields of a VideoSeriesInfo
 * keyed by serid, and get rebuilds a VideoSeriesInfo from them.
 */
package com.elnoren.video.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnoren.video.document.VideoSeriesInfo;

/**
 * 下载过的视频所属的系列
 */
public class SqliteVideoSeriesDao {

	private static SqliteVideoSeriesDao mInstance;
	private VideoDbHelper mDbHelper;

	private SqliteVideoSeriesDao(Context context) {
		mDbHelper = VideoDbHelper.getInstance(context);
	}

	public static synchronized SqliteVideoSeriesDao getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SqliteVideoSeriesDao(context);
		}
		return mInstance;
	}

	public void insertOrUpdate(VideoSeriesInfo info) {
		ContentValues values = new ContentValues();
		values.put("serid", info.getSerid());
		values.put("title", info.getTitle());
		values.put("keySpeaker", info.getKeySpeaker());
		values.put("institution", info.getInstitution());
		values.put("abstracts", info.getAbstracts());
		values.put("cover", info.getCover());
		// CONFLICT_REPLACE deletes the old row with the same serid and writes a new one, so a
		// field left null in info replaces a stored value with null.
		mDbHelper.getWritableDatabase().insertWithOnConflict("videoseries", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** 没有记录时返回只有系列id的VideoSeriesInfo，不返回null */
	public VideoSeriesInfo get(String seriesId) {
		// serid is set before the query, so the result always carries the requested id; the other
		// fields stay null when no row exists.
		VideoSeriesInfo info = new VideoSeriesInfo();
		info.setSerid(seriesId);
		Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(
				"SELECT title, keySpeaker, institution, abstracts, cover FROM videoseries WHERE serid = ?", new String[] { seriesId });
		if (cursor.moveToFirst()) {
			info.setTitle(cursor.getString(0));
			info.setKeySpeaker(cursor.getString(1));
			info.setInstitution(cursor.getString(2));
			info.setAbstracts(cursor.getString(3));
			info.setCover(cursor.getString(4));
		}
		cursor.close();
		return info;
	}
}
