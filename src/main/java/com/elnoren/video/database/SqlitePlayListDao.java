/*
 * Singleton access to the playlist table of VideoDbHelper, holding one row per series. insert
 * creates the record, updataCurrentPlay moves its episode and position, and fetchBySeriesId reads
 * it back. An update touches only an existing row, so insert must come first for a new series.
 */
package com.elnoren.video.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.sql.SQLException;

/**
 * 每个系列的播放记录：当前集数和播放位置
 */
public class SqlitePlayListDao {

	private static SqlitePlayListDao mInstance;
	private VideoDbHelper mDbHelper;

	private SqlitePlayListDao(Context context) {
		mDbHelper = VideoDbHelper.getInstance(context);
	}

	public static synchronized SqlitePlayListDao getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SqlitePlayListDao(context);
		}
		return mInstance;
	}

	/** 没有记录时返回null */
	public SSVideoPlayListBean fetchBySeriesId(String seriesId) throws SQLException {
		if (seriesId == null) {
			return null;
		}
		SSVideoPlayListBean bean = null;
		Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(
				"SELECT videoId, videoName, currentPlay, currentPlayTime FROM playlist WHERE seriesId = ?", new String[] { seriesId });
		// seriesId is the primary key, so at most one row can match.
		if (cursor.moveToFirst()) {
			bean = new SSVideoPlayListBean();
			bean.setStrSeriesId(seriesId);
			bean.setStrVideoId(cursor.getString(0));
			bean.setStrVideoName(cursor.getString(1));
			bean.setnCurrentPlay(cursor.getInt(2));
			bean.setnCurrentPlayTime(cursor.getInt(3));
		}
		cursor.close();
		return bean;
	}

	public void insert(SSVideoPlayListBean bean) {
		ContentValues values = new ContentValues();
		values.put("seriesId", bean.getStrSeriesId());
		values.put("videoId", bean.getStrVideoId());
		values.put("videoName", bean.getStrVideoName());
		values.put("currentPlay", bean.getnCurrentPlay());
		values.put("currentPlayTime", bean.getnCurrentPlayTime());
		// Because of the primary key, a second insert for the same seriesId adds nothing; use
		// updataCurrentPlay to change an existing record.
		mDbHelper.getWritableDatabase().insert("playlist", null, values);
	}

	/** 记下系列播放到的集数和位置（毫秒） */
	public void updataCurrentPlay(String seriesId, int currentPlay, int currentPlayTime, int reserved) {
		if (seriesId == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("currentPlay", currentPlay);
		values.put("currentPlayTime", currentPlayTime);
		// Only currentPlay and currentPlayTime change; videoId and videoName keep what insert
		// wrote.
		mDbHelper.getWritableDatabase().update("playlist", values, "seriesId = ?", new String[] { seriesId });
	}
}
