package com.gartetor.logic;

import android.content.Context;

import com.elnoren.util.Entry;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.MyAsyncTask;
import com.gartetor.util.IReaderEx;

import java.util.Map;

/**
 * Loads one OPDS feed through the source's reader. Each entry goes to the listener as a progress
 * update, keyed by its kind (dir, data, login, logout, register).
 */
public class ContentCenterOpdsSiteLoadTask extends MyAsyncTask<String, Map<String, Entry>, Boolean> {

	private AsyncTaskListener asyncTaskListener;
	private IReaderEx iReader;

	public ContentCenterOpdsSiteLoadTask(Context context) {
	}

	public void setIReader(IReaderEx iReader) {
		this.iReader = iReader;
	}

	public void setAsyncTaskListener(AsyncTaskListener asyncTaskListener) {
		this.asyncTaskListener = asyncTaskListener;
	}

	@Override
	protected void onPreExecute() {
		if (asyncTaskListener != null) {
			asyncTaskListener.onPreExecute();
		}
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		for (Map<String, Entry> entry : iReader.getEntries(paths[0])) {
			publishProgress(entry);
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onProgressUpdate(Map<String, Entry>... values) {
		if (asyncTaskListener != null) {
			asyncTaskListener.onUpdateProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (asyncTaskListener != null) {
			asyncTaskListener.onPostExecute(result);
		}
	}
}
