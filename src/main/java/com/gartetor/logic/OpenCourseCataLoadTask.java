/*
 * Fetches the open-course category list in the background and hands each category to the listener
 * as a progress update before the final ok flag.
 */
package com.gartetor.logic;

import com.elnoren.video.parser.VideoJsonParser;
import com.gartetor.WebInterfaces;
import com.gartetor.document.NamedInfo;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.task.MyAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the open-course categories. Each category goes to the listener as a progress update; the
 * result tells whether the list arrived.
 */
public class OpenCourseCataLoadTask extends MyAsyncTask<Void, NamedInfo, Boolean> {

	private AsyncTaskListener asyncTaskListener;

	public void setAsyncTaskListener(AsyncTaskListener asyncTaskListener) {
		this.asyncTaskListener = asyncTaskListener;
	}

	@Override
	protected void onPreExecute() {
		if (null != asyncTaskListener) {
			asyncTaskListener.onPreExecute();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		List<NamedInfo> cataList = new ArrayList<NamedInfo>();
		boolean ok = VideoJsonParser.getCataList(String.format(WebInterfaces.OPENCOURSE_CATA_URL, 1, 100), cataList);
		// Whatever the parser put in the list is published even when ok is false, so a false
		// result can follow categories already sent.
		for (NamedInfo cata : cataList) {
			publishProgress(cata);
		}
		return ok;
	}

	@Override
	protected void onProgressUpdate(NamedInfo... values) {
		if (null != asyncTaskListener) {
			asyncTaskListener.onUpdateProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (null != asyncTaskListener) {
			asyncTaskListener.onPostExecute(result);
		}
	}
}
