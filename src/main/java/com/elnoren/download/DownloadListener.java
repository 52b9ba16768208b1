/*
 * Lifecycle callbacks keyed by task id; DownloadManager reports speed in bytes per second.
 */
package com.elnoren.download;

/**
 * 下载任务的回调，均在主线程调用
 */
public interface DownloadListener {
	void onPending(String id);

	void onStart(String id);

	void onProgress(String id, long existLength, long totalLength, long speed);

	void onCompleted(String id);

	void onCancel(String id);

	void onError(String id, Throwable error);
}
