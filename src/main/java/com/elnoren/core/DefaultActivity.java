/*
 * RoboGuice activity base whose view(id) is a short alias for findViewById.
 */
package com.elnoren.core;

import android.view.View;

import roboguice.activity.RoboActivity;

public class DefaultActivity extends RoboActivity {

	protected View view(int id) {
		return findViewById(id);
	}
}
