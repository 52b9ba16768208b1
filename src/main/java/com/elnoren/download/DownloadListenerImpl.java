package com.elnoren.download;

/**
 * DownloadListener with empty methods, so callers override only what they need.
 */
public class DownloadListenerImpl implements DownloadListener {
	@Override
	public void onPending(String id) {
	}

	@Override
	public void onStart(String id) {
	}

	@Override
	public void onProgress(String id, long existLength, long totalLength, long speed) {
	}

	@Override
	public void onCompleted(String id) {
	}

	@Override
	public void onCancel(String id) {
	}

	@Override
	public void onError(String id, Throwable error) {
	}
}
