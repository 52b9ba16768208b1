/*
 * Callbacks a background task uses to report that it started, its progress and its final result.
 */
package com.gartetor.task;

/**
 * 异步任务的回调
 */
public interface AsyncTaskListener {

	void onPreExecute();

	void onUpdateProgress(Object obj);

	void onPostExecute(Object result);
}
