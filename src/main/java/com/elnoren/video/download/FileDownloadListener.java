/*
 * Callbacks through which FileDownloadService reports, per videoId, the total length, progress,
 * completion, failure or queueing of a download.
 */
package com.elnoren.video.download;

/**
 * FileDownloadService报告下载进度和结果，回调在主线程
 */
public interface FileDownloadListener {

	void onFileLength(String videoId, int fileLength);

	/**
	 * downloadedLength includes the bytes already in the file, so a resumed download starts above
	 * zero.
	 */
	void onProgress(String videoId, int downloadedLength, int totalLength);

	void onComplete(String videoId);

	void onException(String videoId);

	/** 同时下载的任务已满，这个视频排队等待 */
	void onTaskNumLimit(String videoId);
}
