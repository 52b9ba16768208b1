/*
 * Static helpers over one private preferences file that holds the bound push ids and integer
 * flags. saveData writes all three ids in one commit. isBound counts the device as bound only when
 * every id is non-empty. Keys that are missing read back as an empty string or 0.
 */
package com.baidu.push;

import android.content.Context;
import android.content.SharedPreferences;

public class PushSharedPreferences {
	public static final String FILE_NAME = "push_shared_data";
	public static final String APP_ID = "appid";
	public static final String CHANNEL_ID = "channel_id";
	public static final String USER_ID = "user_id";
	public static final String ADD_CLIENT_STATE = "add_client_state";
	public static final String CANCEL_CLIENT_STATE = "cancel_client_state";
	public static final String FIRST_ADD_CLIENT_STATE = "first_add_client_state";

	public static void saveData(Context con, String appid, String channelid, String userid) {
		SharedPreferences sp = con.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(APP_ID, appid);
		editor.putString(CHANNEL_ID, channelid);
		editor.putString(USER_ID, userid);
		// commit writes before returning, so a following isBound call on this file sees the new
		// ids.
		editor.commit();
	}
	
	public static String getString(Context con, String key) {
		SharedPreferences sp = con.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}
	
	public static boolean isBound(Context con) {
		String appid = getString(con, APP_ID);
		String channelid = getString(con, CHANNEL_ID);
		String userid = getString(con, USER_ID);
		// An id stored as an empty string counts as not bound, the same as a key that was never
		// written.
		if (appid.equals("") || channelid.equals("") || userid.equals("")) {
			return false;
		}
		return true;
	}
	
	public static void saveInt(Context con, String key, int value) {
		SharedPreferences sp = con.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static int getInt(Context con, String key) {
		SharedPreferences sp = con.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		return sp.getInt(key, 0);
	}
}
