/*
 * Singleton that reports how many bytes of a video are already on disk, found through the
 * localPath that SqliteLocalVideoDao holds.
 */
package com.elnoren.video.database;

import android.content.Context;

import java.io.File;

/**
 * 下载的数据：已下载到本地文件的字节数
 */
public class SqliteDownloadDataDao {

	private static SqliteDownloadDataDao mInstance;
	private SqliteLocalVideoDao mLocalVideoDao;

	private SqliteDownloadDataDao(Context context) {
		mLocalVideoDao = SqliteLocalVideoDao.getInstance(context);
	}

	public static synchronized SqliteDownloadDataDao getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SqliteDownloadDataDao(context);
		}
		return mInstance;
	}

	public int getExistLength(String videoId) {
		SSVideoLocalVideoBean bean = mLocalVideoDao.get(videoId);
		// Returns 0 when there is no row or no path; File.length also returns 0 for a file that
		// does not exist.
		return bean == null || bean.getLocalPath() == null ? 0 : (int) new File(bean.getLocalPath()).length();
	}
}
