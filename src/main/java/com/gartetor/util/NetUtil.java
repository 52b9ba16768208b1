/*
 * Network helpers: a connectivity check, a GET that returns the body as text, and parsing of a
 * URL's query into name-value pairs. The static block installs a process-wide CookieManager when
 * the class first loads, so cookies set by a login reply are sent on later HttpURLConnection
 * requests.
 */
package com.gartetor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elnoren.other.util.ConstantModule;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * 网络工具。请求共用一个Cookie，登录的会话因此在后续请求中有效。
 */
public class NetUtil {

	private static final String TAG = "NetUtil";

	static {
		// Only when none is set, so a handler installed elsewhere is kept.
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		}
	}

	/** 是否有可用网络 */
	public static boolean checkNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 以GET读取url的内容，失败时返回null */
	public static String getString(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(encodeIllegal(url)).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (ConstantModule.USER_AGENT != null) {
				conn.setRequestProperty("User-Agent", ConstantModule.USER_AGENT);
			}
			// Any status other than 200 is logged and returns null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				L.i(TAG, url + " -> " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			String type = conn.getContentType();
			String charset = "UTF-8";
			if (type != null && type.toLowerCase().contains("charset=")) {
				// Takes everything after "charset=": "text/html; charset=GBK" gives "GBK"; an
				// unknown name makes Charset.forName throw, which the catch turns into null.
				charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).trim();
			}
			return new String(out.toByteArray(), Charset.forName(charset));
		} catch (Exception e) {
			L.e(TAG, url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, the early null returns included.
				conn.disconnect();
			}
		}
	}

	/**
	 * As the platform's client does, characters that a URL may not hold (spaces, non-ASCII) are
	 * sent percent-encoded in UTF-8; the rest, "%" escapes included, stays as it is.
	 */
	private static String encodeIllegal(String url) {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes(Charset.forName("UTF-8"))) {
			// Bytes of 0x80 and above are negative in Java, so b <= ' ' also catches every byte of
			// a non-ASCII character: "a b" becomes "a%20b" and é becomes "%C3%A9".
			if (b <= ' ' || b == '"' || b == '<' || b == '>' || b == 0x7f) {
				sb.append(String.format("%%%02X", b & 0xff));
			} else {
				sb.append((char) b);
			}
		}
		return sb.toString();
	}

	/** url中的参数 */
	public static List<NameValuePair> parseUrl(String url) {
		if (url == null || url.indexOf('?') < 0) {
			return new ArrayList<NameValuePair>();
		}
		// Everything after the first "?" is decoded as UTF-8.
		return URLEncodedUtils.parse(url.substring(url.indexOf('?') + 1), Charset.forName("UTF-8"));
	}

	/** 参数表中name的值，没有时返回null */
	public static String getParam(List<NameValuePair> params, String name) {
		for (NameValuePair pair : params) {
			if (pair.getName().equals(name)) {
				// With a repeated name, the first pair wins.
				return pair.getValue();
			}
		}
		return null;
	}
}
