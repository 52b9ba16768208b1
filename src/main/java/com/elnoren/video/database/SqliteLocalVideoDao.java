/*
 * Singleton access to the localvideo table of VideoDbHelper. Rows are added by insert and changed
 * one column at a time by the update methods. They are read back as SSVideoLocalVideoBean lists
 * through one shared query, sorted by series and then by insertion order.
 */
package com.elnoren.video.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.LinkedList;

/**
 * 本地（下载）视频，按模块（1 公开课，2 微视频）分开
 */
public class SqliteLocalVideoDao {

	/**
	 * The column order here fixes the cursor indexes 0 to 7 read in query, so change both
	 * together.
	 */
	private static final String COLUMNS = "videoId, seriesId, videoName, remoteUrl, localPath, downloadStatus, fileLength, module";

	private static SqliteLocalVideoDao mInstance;
	private VideoDbHelper mDbHelper;

	private SqliteLocalVideoDao(Context context) {
		mDbHelper = VideoDbHelper.getInstance(context);
	}

	public static synchronized SqliteLocalVideoDao getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SqliteLocalVideoDao(context);
		}
		return mInstance;
	}

	public void insert(SSVideoLocalVideoBean bean) {
		ContentValues values = new ContentValues();
		values.put("videoId", bean.getVideoId());
		values.put("seriesId", bean.getSeriesId());
		values.put("videoName", bean.getVideoName());
		values.put("remoteUrl", bean.getRemoteUrl());
		values.put("localPath", bean.getLocalPath());
		values.put("downloadStatus", bean.getDownloadStatus());
		values.put("fileLength", bean.getFileLength());
		values.put("module", bean.getModule());
		// videoId is the primary key, so inserting an existing id adds no row;
		// SQLiteDatabase.insert reports this by returning -1 rather than by throwing.
		mDbHelper.getWritableDatabase().insert("localvideo", null, values);
	}

	/** 没有记录时返回null */
	public SSVideoLocalVideoBean get(String videoId) {
		LinkedList<SSVideoLocalVideoBean> list = query("videoId = ?", videoId);
		return list.isEmpty() ? null : list.getFirst();
	}

	/** 未完成的下载（下载中、暂停、等待），按系列排列 */
	public LinkedList<SSVideoLocalVideoBean> getDownloading(int module) {
		// The > 0 test matches statuses 1, 2 and 3 at once, so a failed download, stored as 2, is
		// listed here too.
		return query("module = ? AND downloadStatus > 0", String.valueOf(module));
	}

	public LinkedList<SSVideoLocalVideoBean> getDownloaded(int module) {
		return query("module = ? AND downloadStatus = 0", String.valueOf(module));
	}

	public void deleteById(String videoId) {
		// Only the row is removed; the downloaded file stays on disk.
		mDbHelper.getWritableDatabase().delete("localvideo", "videoId = ?", new String[] { videoId });
	}

	public void updateDownloadStatus(String videoId, int status) {
		update(videoId, "downloadStatus", status);
	}

	public void updateFileLength(String videoId, int fileLength) {
		update(videoId, "fileLength", fileLength);
	}

	private void update(String videoId, String column, int value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		// An unknown videoId updates no row and raises nothing.
		mDbHelper.getWritableDatabase().update("localvideo", values, "videoId = ?", new String[] { videoId });
	}

	private LinkedList<SSVideoLocalVideoBean> query(String selection, String arg) {
		LinkedList<SSVideoLocalVideoBean> list = new LinkedList<SSVideoLocalVideoBean>();
		Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(
				"SELECT " + COLUMNS + " FROM localvideo WHERE " + selection + " ORDER BY seriesId, rowid", new String[] { arg });
		while (cursor.moveToNext()) {
			SSVideoLocalVideoBean bean = new SSVideoLocalVideoBean();
			bean.setVideoId(cursor.getString(0));
			bean.setSeriesId(cursor.getString(1));
			bean.setVideoName(cursor.getString(2));
			bean.setRemoteUrl(cursor.getString(3));
			bean.setLocalPath(cursor.getString(4));
			bean.setDownloadStatus(cursor.getInt(5));
			bean.setFileLength(cursor.getInt(6));
			bean.setModule(cursor.getInt(7));
			list.add(bean);
		}
		cursor.close();
		return list;
	}
}
