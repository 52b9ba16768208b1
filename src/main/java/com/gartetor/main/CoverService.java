package com.gartetor.main;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.util.L;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads covers, one at a time, to the image folder (PathUtil.getImageLocalPath) and then sends
 * the caller's message. While it runs, context holds it.
 */
public class CoverService extends Service {

	public static final String ACTION = CoverService.class.getName();

	public static Context context;

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}

	@Override
	public void onDestroy() {
		executor.shutdownNow();
		context = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * A cover already saved, or without a url, is not fetched; msg is sent either way.
	 */
	public void downloadCover(final String url, final Message msg) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				File file = url == null ? null : new File(PathUtil.getImageLocalPath(url));
				if (file != null && !file.exists()) {
					file.getParentFile().mkdirs();
					try (InputStream in = new URL(url).openStream()) {
						Files.copy(in, file.toPath());
					} catch (Exception e) {
						file.delete();
						L.e("CoverService", url + " " + e);
					}
				}
				msg.sendToTarget();
			}
		});
	}
}
