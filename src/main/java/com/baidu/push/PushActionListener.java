/*
 * Callbacks the push layer calls on a registered listener: bind success or failure, an incoming
 * message, and a clicked notification.
 */
package com.baidu.push;

import android.content.Context;

public interface PushActionListener {
	public void onBindSuccess(Context con, String appid, String channelid, String userid);
	
	public void onBindFaild(Context con, int errorCode);
	
	public void onMessageReceived(Context con, String msg);
	
	public void onReceiverNotificationClick(Context contex, String title, String content);
}
