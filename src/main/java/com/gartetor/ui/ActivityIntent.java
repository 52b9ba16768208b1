package com.gartetor.ui;

import android.content.Intent;

/**
 * An intent parked until a login ends, with its animations and request code
 * (Integer.MIN_VALUE: started without a result).
 */
public class ActivityIntent {
	private Intent intent;
	private int enterAnim;
	private int exitAnim;
	private int requestCode = Integer.MIN_VALUE;

	public ActivityIntent(Intent intent, int enterAnim, int exitAnim) {
		this.intent = intent;
		this.enterAnim = enterAnim;
		this.exitAnim = exitAnim;
	}

	public Intent getIntent() {
		return intent;
	}

	public int getEnterAnim() {
		return enterAnim;
	}

	public int getExitAnim() {
		return exitAnim;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}
}
