package com.gartetor.logic;

import com.elnoren.util.DownloadData;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.MyAsyncTask;
import com.gartetor.util.L;

import java.io.File;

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
		file.getParentFile().mkdirs();
		boolean saved = new DownloadData().download_save(params[0], file);
		if (!saved) {
			L.e(TAG, "not saved: " + params[0]);
		}
		return saved;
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
