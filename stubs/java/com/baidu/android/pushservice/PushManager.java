package com.baidu.android.pushservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the push service SDK's entry point. There is no push service here: startWork binds
 * locally, giving this install a channel id and a user id once, and answers like the service does,
 * with a RECEIVE broadcast to the app (method "method_bind", error_msg 0, content the bind reply).
 * No messages ever arrive.
 */
public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
		SharedPreferences sp = context.getSharedPreferences("push_service_stand_in", Context.MODE_PRIVATE);
		if (!sp.contains("channel_id")) {
			sp.edit().putString("channel_id", UUID.randomUUID().toString()).putString("user_id", UUID.randomUUID().toString()).commit();
		}
		try {
			JSONObject params = new JSONObject().put("appid", apiKey).put("channel_id", sp.getString("channel_id", ""))
					.put("user_id", sp.getString("user_id", ""));
			Intent intent = new Intent("com.baidu.android.pushservice.action.RECEIVE").setPackage(context.getPackageName());
			intent.putExtra("method", "method_bind").putExtra("error_msg", 0);
			intent.putExtra("content", new JSONObject().put("response_params", params).toString().getBytes());
			context.sendBroadcast(intent);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void activityStarted(Activity activity) {
	}

	public static void activityStoped(Activity activity) {
	}
}
