/*
 * Shows a title-less loading screen while a subclass's process() runs on an injected Executor.
 * When loading() is called, the task fills an Intent, delivers the returned code as the activity
 * result, and finishes the activity. The back key is ignored during this time.
 */
package com.elnoren.pathserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.google.inject.Inject;

import java.util.concurrent.Executor;

import roboguice.activity.RoboActivity;

/**
 * 通用加载页面
 */
public abstract class LoadingActivity extends RoboActivity {

	/**
	 * Injected by RoboGuice, and it decides which thread process() runs on.
	 */
	@Inject
	Executor executor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading_path);
	}

	/**
	 * Fills the given intent with result data and returns the result code. It runs on the
	 * executor's thread, not the UI thread.
	 */
	protected abstract int process(Intent intent);

	/* ================================================ Task ================================================ */
	
	private class Task implements Runnable {
		@Override
		public void run() {
			Intent intent = new Intent();
			int state = process(intent);

			// When the activity is embedded in a parent, the result is set on the parent, so that
			// the parent's caller receives it.
			Activity activity = LoadingActivity.this.getParent();

			if (activity == null) {
				setResult(state, intent);
			} else {
				activity.setResult(state, intent);
			}
			finish();
		}
	}

	/**
	 * Nothing starts the task automatically; subclasses must call this.
	 */
	public void loading() {
		executor.execute(new Task());
	}

	// 加载过程中屏蔽返回键
	@Override
	public void onBackPressed() {
	}

}
