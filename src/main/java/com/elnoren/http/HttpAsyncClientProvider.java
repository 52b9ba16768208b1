/*
 * Keeps a ready flag that bridge sets and destroy clears. download works regardless of the flag
 * and uses a new DownloadData on every call.
 */
package com.elnoren.http;

import android.app.Activity;

import com.elnoren.core.HttpAsyncClient;
import com.elnoren.util.DownloadData;

import java.io.File;

/**
 * 与界面生命周期绑定的下载客户端：bridge 后可用，destroy 后停用
 */
public class HttpAsyncClientProvider implements HttpAsyncClient {
	/**
	 * Volatile so isReady on another thread sees the latest bridge or destroy.
	 */
	private volatile boolean mReady;

	public void bridge(Activity activity) {
		mReady = true;
	}

	public void destroy() {
		mReady = false;
	}

	public boolean isReady() {
		return mReady;
	}

	@Override
	public boolean download(String url, File file) {
		return new DownloadData().download_save(url, file);
	}
}
