package com.gartetor.logic;

import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.MyAsyncTask;
import com.gartetor.util.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Saves the file at a url (a cover) to a local path: execute(url, path). The result is whether it
 * was saved; a failed download leaves no file.
 */
public class SimpleFileDownloadTask extends MyAsyncTask<String, Void, Boolean> {

	private static final String TAG = SimpleFileDownloadTask.class.getSimpleName();
	private AsyncTaskListener asyncTaskListener;

	@Override
	protected Boolean doInBackground(String... params) {
		File file = new File(params[1]);
		File tmp = new File(params[1] + ".tmp");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			file.getParentFile().mkdirs();
			try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
				in.transferTo(out);
			}
			return tmp.renameTo(file);
		} catch (Exception e) {
			L.e(TAG, params[0] + " " + e);
			tmp.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (asyncTaskListener != null) {
			asyncTaskListener.onPostExecute(result);
		}
		asyncTaskListener = null;
	}

	public void setAsyncTaskListener(AsyncTaskListener listener) {
		this.asyncTaskListener = listener;
	}
}
