/*
 * Default listener. A successful bind stores the app, channel and user ids in shared preferences
 * and shows a short toast. A clicked notification opens a dialog with the title, the content and
 * one dismiss button. Bind failures and incoming messages are ignored.
 */
package com.baidu.push;

import android.app.AlertDialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.Toast;

public class PushActionListenerImpl implements PushActionListener {

	@Override
	public void onBindSuccess(Context con, String appid, String channelid, String userid) {
		PushSharedPreferences.saveData(con, appid, channelid, userid);
		Toast.makeText(con, "Bind success", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBindFaild(Context con, int errorCode) {
	}

	@Override
	public void onMessageReceived(Context con, String msg) {
	}

	@Override
	public void onReceiverNotificationClick(Context contex, String title, String content) {
		AlertDialog dlg = new AlertDialog.Builder(contex).setTitle(title).setMessage(content).setPositiveButton("确定", null).create();
		dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dlg.show();
	}

}
