/*
 * Lazily created singleton that relays push events to one replaceable PushActionListener. bind
 * starts the push service with the api_key meta value. The receiver hands the bind reply to
 * bindSuccess, which pulls the ids out of the reply's JSON before notifying the listener. Each
 * relay method does nothing while no listener is set.
 */
package com.baidu.push;

import android.content.Context;

import com.baidu.android.common.logging.Log;
import com.baidu.android.pushservice.PushManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageManager {
	private static PushMessageManager pushMessageManager;

	private PushActionListener pushActionListener;

	private PushMessageManager() {
	}

	/**
	 * Synchronized, so concurrent first calls cannot create two instances.
	 */
	public static synchronized PushMessageManager getIntstance() {
		if (pushMessageManager == null)
			pushMessageManager = new PushMessageManager();
		return pushMessageManager;
	}

	public void bind(Context con) {
		// 0: log in with the api key
		PushManager.startWork(con.getApplicationContext(), 0, Utils.getMetaValue(con, "api_key"));
	}

	public void unbind() {
	}

	public void bindSuccess(Context con, String content) {
		String appid = "";
		String channelid = "";
		String userid = "";
		// Missing keys only get logged, and the listener is still called with the ids read so far;
		// the rest stay empty. For example, a reply without channel_id gives the real appid but
		// empty channelid and userid, so isBound later returns false.
		try {
			JSONObject jsonContent = new JSONObject(content);
			JSONObject params = jsonContent.getJSONObject("response_params");
			appid = params.getString("appid");
			channelid = params.getString("channel_id");
			userid = params.getString("user_id");
		} catch (JSONException e) {
			Log.e("PushDemoActivity", "Parse bind json infos error: " + e);
		}
		if (pushActionListener != null) {
			pushActionListener.onBindSuccess(con, appid, channelid, userid);
		}
	}
	
	public void bindError(Context con, int errorCode) {
		if (errorCode == 30607) {
			Log.d("Bind Fail", "update channel token-----!");
		}
		if (pushActionListener != null) {
			pushActionListener.onBindFaild(con, errorCode);
		}
	}
	
	public void messageReceived(Context con, String msg) {
		if (pushActionListener != null) {
			pushActionListener.onMessageReceived(con, msg);
		}
	}
	
	public void receiverNotificationClick(Context contex, String title, String content) {
		if (pushActionListener != null) {
			pushActionListener.onReceiverNotificationClick(contex, title, content);
		}
	}

	public PushActionListener getPushActionListener() {
		return pushActionListener;
	}

	public void setPushActionListener(PushActionListener pushActionListener) {
		this.pushActionListener = pushActionListener;
	}

}
