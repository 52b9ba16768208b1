/*
 * Downloads files over HTTP on a two-thread pool, one Task per id, kept in TASKS from add until it
 * finishes. A Task writes to the file's .tmp sibling, resumes from that file's length with a Range
 * request, and records the path and expected total in the 'download' preferences. It renames the
 * tmp file once the total is reached. Callbacks are posted to the main looper, and cancel is a
 * volatile flag checked between reads.
 */
package com.elnoren.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.elnoren.download.entity.DownloadFileInfo;
import com.elnoren.download.error.FileAlreadyExistException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 文件下载：未完成的部分存为“文件名.tmp”，再次下载时以Range续传；总长度记在设置中
 */
public class DownloadManager {

	private static final Map<String, Task> TASKS = new ConcurrentHashMap<String, Task>();
	/**
	 * Two downloads run at once; later tasks wait in the queue, having reported only onPending.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

	private static final int PENDING = 0;
	private static final int START = 1;
	private static final int PROGRESS = 2;
	private static final int COMPLETED = 3;
	private static final int CANCEL = 4;
	private static final int ERROR = 5;

	/**
	 * 加入下载任务；同一id的任务已存在时只加入监听，目标文件已存在时报FileAlreadyExistException
	 */
	public static void add(Context context, String id, String url, File file, String userAgent, String user, String password,
			DownloadListener listener) {
		// For an id already present, only the listener is attached; the other arguments are
		// ignored.
		Task task = TASKS.get(id);
		if (task != null) {
			addListener(id, listener);
			return;
		}
		task = new Task(context, id, url, file, userAgent, user, password);
		if (listener != null) {
			task.listeners.add(listener);
		}
		// An existing target fails at once, without registering the task, so hasTask stays false
		// and only this listener hears the error.
		if (file.exists()) {
			task.post(ERROR, 0, 0, 0, new FileAlreadyExistException(file.getAbsolutePath()));
			return;
		}
		TASKS.put(id, task);
		task.post(PENDING, 0, 0, 0, null);
		EXECUTOR.execute(task);
	}

	/** 停止下载，已下载的部分保留以便续传 */
	public static void cancel(String id) {
		Task task = TASKS.get(id);
		if (task != null) {
			// A queued task ends with onCancel when it starts, and a running one after its current
			// read; the tmp file is kept for resuming.
			task.cancelled = true;
		}
	}

	public static boolean hasTask(String id) {
		return TASKS.containsKey(id);
	}

	public static boolean hasPendingTask(String id) {
		Task task = TASKS.get(id);
		return task != null && !task.started;
	}

	public static void addListener(String id, DownloadListener listener) {
		Task task = TASKS.get(id);
		if (task != null && listener != null && !task.listeners.contains(listener)) {
			task.listeners.add(listener);
		}
	}

	public static void removeListener(String id, DownloadListener listener) {
		Task task = TASKS.get(id);
		if (task != null) {
			task.listeners.remove(listener);
		}
	}

	/** 未完成下载的长度信息，没有记录时为null */
	public static DownloadFileInfo getDownloadFileInfo(Context context, String id) {
		SharedPreferences prefs = prefs(context);
		// Written only after a server response, so a task that never connected has no info; the
		// tmp length is the number of bytes saved so far.
		String path = prefs.getString(id + ".path", null);
		if (path == null) {
			return null;
		}
		return new DownloadFileInfo(new File(path + ".tmp").length(), prefs.getLong(id, 0));
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("download", Context.MODE_PRIVATE);
	}

	static class Task implements Runnable {
		final List<DownloadListener> listeners = new CopyOnWriteArrayList<DownloadListener>();
		final Context context;
		final String id;
		final String url;
		final File file;
		final String userAgent;
		final String user;
		final String password;
		volatile boolean started;
		volatile boolean cancelled;

		Task(Context context, String id, String url, File file, String userAgent, String user, String password) {
			this.context = context.getApplicationContext();
			this.id = id;
			this.url = url;
			this.file = file;
			this.userAgent = userAgent;
			this.user = user;
			this.password = password;
		}

		@Override
		public void run() {
			started = true;
			if (cancelled) {
				finish(CANCEL, null);
				return;
			}
			post(START, 0, 0, 0, null);
			File tmp = new File(file.getPath() + ".tmp");
			try {
				file.getParentFile().mkdirs();
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				if (userAgent != null) {
					conn.setRequestProperty("User-Agent", userAgent);
				}
				if (user != null && user.length() > 0) {
					String auth = Base64.encodeToString((user + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
					conn.setRequestProperty("Authorization", "Basic " + auth);
				}
				// Resume point: a 3000-byte tmp file sends 'Range: bytes=3000-'.
				long exist = tmp.length();
				if (exist > 0) {
					conn.setRequestProperty("Range", "bytes=" + exist + "-");
				}
				int code = conn.getResponseCode();
				// A 200 means the server ignored the range and sends everything, so writing
				// restarts at 0; any code other than 200 or 206 fails the task.
				if (code == HttpURLConnection.HTTP_OK) {
					exist = 0;
				} else if (code != HttpURLConnection.HTTP_PARTIAL) {
					conn.disconnect();
					throw new HttpRetryException(url, code);
				}
				// For example, 3000 bytes on disk plus a 206 Content-Length of 7000 gives a total
				// of 10000.
				long total = exist + conn.getContentLengthLong();
				prefs(context).edit().putString(id + ".path", file.getPath()).putLong(id, total).commit();
				InputStream in = conn.getInputStream();
				RandomAccessFile out = new RandomAccessFile(tmp, "rw");
				try {
					// Cuts the file to the resume point, dropping everything after a 200, before
					// writing continues there.
					out.setLength(exist);
					out.seek(exist);
					byte[] buffer = new byte[8192];
					long begin = System.currentTimeMillis();
					long last = 0;
					long read = 0;
					int len;
					while (!cancelled && (len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
						exist += len;
						read += len;
						long now = System.currentTimeMillis();
						// Posts at most every 200 ms, and always for the first read and the final
						// byte. Speed is this session's bytes per second: 500000 bytes in 2000 ms
						// gives 500000000 / 2001 = 249875.
						if (now - last > 200 || exist == total) {
							last = now;
							post(PROGRESS, exist, total, read * 1000 / (now - begin + 1), null);
						}
					}
				} finally {
					out.close();
					in.close();
				}
				// Cancelling keeps the tmp file and the preference entries, so a later add
				// resumes.
				if (cancelled) {
					finish(CANCEL, null);
					return;
				}
				// 连接在长度之前断开：已下载的部分留待续传
				if (exist < total) {
					throw new EOFException(url);
				}
				tmp.renameTo(file);
				// Both keys are removed, so getDownloadFileInfo returns null for this id again.
				prefs(context).edit().remove(id).remove(id + ".path").commit();
				finish(COMPLETED, null);
			} catch (IOException e) {
				// The tmp file and the recorded total stay in place for a later resume.
				finish(ERROR, e);
			}
		}

		private void finish(int what, Throwable error) {
			// The task is removed before the final callback, so a listener reacting to that
			// callback can add the same id anew.
			TASKS.remove(id);
			post(what, 0, 0, 0, error);
		}

		void post(final int what, final long exist, final long total, final long speed, final Throwable error) {
			// Main-looper messages run in post order, so callbacks arrive in sequence; the
			// copy-on-write list lets listeners be added or removed during delivery.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					for (DownloadListener l : listeners) {
						switch (what) {
						case PENDING:
							l.onPending(id);
							break;
						case START:
							l.onStart(id);
							break;
						case PROGRESS:
							l.onProgress(id, exist, total, speed);
							break;
						case COMPLETED:
							l.onCompleted(id);
							break;
						case CANCEL:
							l.onCancel(id);
							break;
						default:
							l.onError(id, error);
							break;
						}
					}
				}
			});
		}
	}
}
