package com.gartetor.task;

/**
 * AsyncTaskListener with empty methods, so callers override only what they need.
 */
public class AsyncTaskListenerImpl implements AsyncTaskListener {

	@Override
	public void onPreExecute() {
	}

	@Override
	public void onUpdateProgress(Object obj) {
	}

	@Override
	public void onPostExecute(Object result) {
	}
}
