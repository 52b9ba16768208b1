/*
 * Runs video downloads on worker threads for clients bound through FileDownloadBinder. start runs
 * a DownloadTask while fewer than MAX_TASK_NUM tasks are in mTasks, and otherwise queues the video
 * in mWaiting. Each task posts its length, progress and, unless cancelled, its end to the main
 * thread through mHandler. There finish writes the status, starts the next queued video and
 * notifies listeners. pause parks a cancelled task in mStopping, so a later start waits for that
 * thread before appending to the file.
 */
package com.elnoren.video.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.elnoren.video.database.SSVideoLocalVideoBean;
import com.elnoren.video.database.SqliteLocalVideoDao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 下载视频到本地：断点续传，同时最多MAX_TASK_NUM个任务，其余排队，一个任务结束时开始下一个。状态写入SqliteLocalVideoDao。
 */
public class FileDownloadService extends Service {

	/**
	 * With a value of 2, a third start while two tasks are running is queued with status 3.
	 */
	public static final int MAX_TASK_NUM = 2;

	private FileDownloadBinder mBinder = new FileDownloadBinder();
	/**
	 * Running tasks by videoId; finish compares entries by identity to ignore the ends of tasks
	 * that were removed from here.
	 */
	private Map<String, DownloadTask> mTasks = new HashMap<String, DownloadTask>();
	private Map<String, DownloadTask> mStopping = new HashMap<String, DownloadTask>();
	private LinkedList<SSVideoLocalVideoBean> mWaiting = new LinkedList<SSVideoLocalVideoBean>();
	private Map<String, List<FileDownloadListener>> mListeners = new HashMap<String, List<FileDownloadListener>>();
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private SqliteLocalVideoDao localVideoDao;

	@Override
	public void onCreate() {
		super.onCreate();
		localVideoDao = SqliteLocalVideoDao.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelled tasks stop at their next read and post no finish, so no status is written and
		// no listener hears of the end.
		for (DownloadTask task : mTasks.values()) {
			task.cancelled = true;
		}
		mTasks.clear();
	}

	public class FileDownloadBinder extends Binder {

		/** 开始或继续下载；任务已满时排队（状态3） */
		public void start(SSVideoLocalVideoBean localVideo, FileDownloadListener listener) {
			String videoId = localVideo.getVideoId();
			// The listener is registered before the running check, so a second caller for a
			// running video also gets callbacks.
			if (listener != null) {
				getListeners(videoId).add(listener);
			}
			if (mTasks.containsKey(videoId)) {
				return;
			}
			if (mTasks.size() >= MAX_TASK_NUM) {
				localVideoDao.updateDownloadStatus(videoId, 3);
				// Removing the entry first keeps a repeated start from queueing the same video
				// twice.
				removeWaiting(videoId);
				mWaiting.add(localVideo);
				// Listeners are iterated over a copy, so one can remove itself during its
				// callback.
				for (FileDownloadListener l : new ArrayList<FileDownloadListener>(getListeners(videoId))) {
					l.onTaskNumLimit(videoId);
				}
				return;
			}
			localVideoDao.updateDownloadStatus(videoId, 1);
			DownloadTask task = new DownloadTask(localVideo);
			task.previous = mStopping.remove(videoId);
			mTasks.put(videoId, task);
			task.start();
		}

		public void pause(SSVideoLocalVideoBean localVideo) {
			// A queued video is only dropped from the queue; pause writes no status itself.
			removeWaiting(localVideo.getVideoId());
			DownloadTask task = mTasks.remove(localVideo.getVideoId());
			if (task != null) {
				task.cancelled = true;
				mStopping.put(localVideo.getVideoId(), task);
				startWaiting();
			}
		}

		/** 停止下载并删除已下载的部分 */
		public void cancel(SSVideoLocalVideoBean localVideo) {
			// pause flags the thread first; then the listeners and the partial file are dropped.
			pause(localVideo);
			mListeners.remove(localVideo.getVideoId());
			new File(localVideo.getLocalPath()).delete();
		}

		public void removeDownloadListener(String videoId, FileDownloadListener listener) {
			getListeners(videoId).remove(listener);
		}
	}

	private List<FileDownloadListener> getListeners(String videoId) {
		List<FileDownloadListener> listeners = mListeners.get(videoId);
		if (listeners == null) {
			listeners = new ArrayList<FileDownloadListener>();
			mListeners.put(videoId, listeners);
		}
		return listeners;
	}

	private void removeWaiting(String videoId) {
		for (SSVideoLocalVideoBean bean : new ArrayList<SSVideoLocalVideoBean>(mWaiting)) {
			if (bean.getVideoId().equals(videoId)) {
				mWaiting.remove(bean);
			}
		}
	}

	private void startWaiting() {
		if (!mWaiting.isEmpty()) {
			mBinder.start(mWaiting.poll(), null);
		}
	}

	/** 任务结束：状态写入数据库，开始排队的下一个，再通知监听者 */
	private void finish(DownloadTask task, boolean success) {
		String videoId = task.localVideo.getVideoId();
		// A task paused or replaced after it posted its end is no longer the mapped one, so its
		// end is ignored.
		if (mTasks.get(videoId) != task) {
			return;
		}
		mTasks.remove(videoId);
		// Writes 0 on success and 2 on any failure, including an HTTP error status.
		localVideoDao.updateDownloadStatus(videoId, success ? 0 : 2);
		startWaiting();
		for (FileDownloadListener l : new ArrayList<FileDownloadListener>(getListeners(videoId))) {
			if (success) {
				l.onComplete(videoId);
			} else {
				l.onException(videoId);
			}
		}
	}

	class DownloadTask extends Thread {

		private SSVideoLocalVideoBean localVideo;
		volatile boolean cancelled = false;
		DownloadTask previous;

		DownloadTask(SSVideoLocalVideoBean localVideo) {
			this.localVideo = localVideo;
		}

		@Override
		public void run() {
			final String videoId = localVideo.getVideoId();
			boolean success = false;
			try {
				if (previous != null) {
					// Waits until a paused thread for the same video has stopped writing, so
					// file.length() below counts every byte that thread wrote.
					previous.join();
				}
				File file = new File(localVideo.getLocalPath());
				file.getParentFile().mkdirs();
				long exist = file.length();
				HttpURLConnection conn = (HttpURLConnection) new URL(localVideo.getRemoteUrl()).openConnection();
				if (exist > 0) {
					// To resume with 4000 bytes on disk, the request asks for bytes=4000-, the
					// rest of the file.
					conn.setRequestProperty("Range", "bytes=" + exist + "-");
				}
				int code = conn.getResponseCode();
				// 416 means the requested range starts past the end, so the file is taken as
				// complete.
				if (code == 416) {
					success = true;
				} else if (code == 200 || code == 206) {
					if (code == 200) {
						// 200 means the whole file is coming; setting exist to 0 also opens the
						// file without append, which overwrites it.
						exist = 0;
					}
					final int length = conn.getContentLength();
					// With 4000 bytes on disk and a 206 response of 6000 bytes, total is 10000 and
					// progress starts at 4000.
					final int total = (int) (exist + length);
					localVideoDao.updateFileLength(videoId, total);
					mHandler.post(new Runnable() {
						public void run() {
							for (FileDownloadListener l : new ArrayList<FileDownloadListener>(getListeners(videoId))) {
								l.onFileLength(videoId, total);
							}
						}
					});
					long done = exist;
					try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(file, exist > 0)) {
						byte[] buf = new byte[8192];
						int n;
						// cancelled is checked before each read, so a pause stops the loop after
						// at most one more 8192-byte chunk.
						while (!cancelled && (n = in.read(buf)) > 0) {
							out.write(buf, 0, n);
							done += n;
							final int progress = (int) done;
							mHandler.post(new Runnable() {
								public void run() {
									for (FileDownloadListener l : new ArrayList<FileDownloadListener>(getListeners(videoId))) {
										l.onProgress(videoId, progress, total);
									}
								}
							});
						}
					}
					// Without a Content-Length, ending without cancellation counts as success, and
					// the byte count becomes the stored length; otherwise every byte up to total
					// must have arrived.
					success = length < 0 ? !cancelled : done == total;
					if (success && length < 0) {
						localVideoDao.updateFileLength(videoId, (int) done);
					}
				}
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A cancelled task posts no finish, so its mTasks entry, status and listeners stay as
			// pause or onDestroy left them.
			if (!cancelled) {
				final boolean ok = success;
				mHandler.post(new Runnable() {
					public void run() {
						finish(DownloadTask.this, ok);
					}
				});
			}
		}
	}
}
