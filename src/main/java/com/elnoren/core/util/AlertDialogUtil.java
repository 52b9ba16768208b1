/*
 * Shows an alert with one OK button that only dismisses it, either from string resources with a
 * title or from a plain message without one.
 */
package com.elnoren.core.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 提示对话框
 */
public class AlertDialogUtil {

	public static void alert(Context context, int title, int message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	public static void alert(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}
}
