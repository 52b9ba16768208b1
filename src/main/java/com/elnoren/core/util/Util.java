/*
 * Static findViewById shortcuts that look up a view within a parent view or an activity.
 */
package com.elnoren.core.util;

import android.app.Activity;
import android.view.View;

/**
 * 视图查找
 */
public class Util {

	public static View v(View parent, int id) {
		return parent.findViewById(id);
	}

	public static View v(Activity activity, int id) {
		return activity.findViewById(id);
	}
}
