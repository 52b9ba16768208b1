package com.gartetor.util;

import com.gartetor.document.WebAppInfo;
import com.gartetor.school.AccountInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Parses the servers' JSON replies. Each reply is {"result":1,"msg":{...}} with lower-case keys;
 * a result other than 1 is a failure.
 */
public class JsonParser {

	/** The envelope's msg, or null when the text is missing, malformed or reports a failure. */
	private static JSONObject getMsg(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			return obj.optInt("result") == 1 ? obj.optJSONObject("msg") : null;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	// 我的图书馆

	/**
	 * Fills webApps from the bound-apps reply (msg.apps). Returns 1 on success, 0 on failure.
	 */
	public static int getWebAppsAndAccounts(String json, List<WebAppInfo> webApps, List<AccountInfo> accounts) {
		JSONObject msg = getMsg(json);
		JSONArray apps = msg == null ? null : msg.optJSONArray("apps");
		if (apps == null) {
			return 0;
		}
		for (int i = 0; i < apps.length(); i++) {
			JSONObject a = apps.optJSONObject(i);
			WebAppInfo app = new WebAppInfo();
			app.setAppId(a.optString("appid"));
			app.setId(a.optString("id"));
			app.setName(a.optString("name"));
			app.setUrl(a.optString("url"));
			app.setLoginUrl(a.optString("loginurl"));
			app.setAvailable(a.optInt("available"));
			app.setNeedLogin(a.optInt("needlogin"));
			app.setNeedRegist(a.optInt("needregist"));
			app.setAccountId(a.optInt("accountid"));
			app.setFocus(a.optInt("focus"));
			app.setUseClientTool(a.optInt("useclienttool"));
			app.setWebApp(a.optBoolean("iswebapp"));
			app.setPhoneLogo(a.optString("phonelogo"));
			app.setPhoneLogoH(a.optString("phonelogoh"));
			webApps.add(app);
		}
		return 1;
	}
}
