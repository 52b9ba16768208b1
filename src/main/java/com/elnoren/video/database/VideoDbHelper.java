/*
 * SQLiteOpenHelper for the video database at version 1, shared through one instance by the play
 * list, local video and series DAOs. onCreate builds all three tables the first time the file is
 * opened.
 */
package com.elnoren.video.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 视频模块的数据库：播放记录、本地（下载）视频、视频系列
 */
public class VideoDbHelper extends SQLiteOpenHelper {

	private static VideoDbHelper mInstance;

	private VideoDbHelper(Context context) {
		super(context, "video.db", null, 1);
	}

	public static synchronized VideoDbHelper getInstance(Context context) {
		if (mInstance == null) {
			// Holding the application context means the process-long instance holds no Activity.
			mInstance = new VideoDbHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE playlist (seriesId TEXT PRIMARY KEY, videoId TEXT, videoName TEXT, currentPlay INTEGER, currentPlayTime INTEGER)");
		db.execSQL("CREATE TABLE localvideo (videoId TEXT PRIMARY KEY, seriesId TEXT, videoName TEXT, remoteUrl TEXT, localPath TEXT, downloadStatus INTEGER, fileLength INTEGER, module INTEGER)");
		db.execSQL("CREATE TABLE videoseries (serid TEXT PRIMARY KEY, title TEXT, keySpeaker TEXT, institution TEXT, abstracts TEXT, cover TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
