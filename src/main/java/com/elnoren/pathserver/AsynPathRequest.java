/*
 * request runs blockRequest on a new thread; blockRequest can also be called directly and then
 * blocks the calling thread. The callback runs on whichever thread did the work, after the
 * connection has been released. It gets at most one of a response or an exception, and a 200 reply
 * whose body does not parse gives neither.
 */
package com.elnoren.pathserver;

import com.elnoren.other.util.ConstantModule;
import com.gartetor.util.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

/**
 * 向路径服务器请求书的位置（GET bookProtocol，book:// 按 http:// 请求）。应答为 {"result":1,"msg":{...}}；
 * 400 或无法解析的应答得到空的PathResponse，其它错误码作为IOException回调
 */
public class AsynPathRequest {

	public interface PathRequestCallback {
		void callback(String bookProtocol, PathResponse pr, AsynPathRequest client, IOException exception);
	}

	public void request(final String bookProtocol, final PathRequestCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				blockRequest(bookProtocol, callback);
			}
		}).start();
	}

	public void blockRequest(String bookProtocol, PathRequestCallback callback) {
		PathResponse pr = null;
		IOException exception = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(bookProtocol.replaceFirst("^book://", "http://")).openConnection();
			conn.setRequestProperty("User-Agent", ConstantModule.USER_AGENT);
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				pr = parse(read(conn.getInputStream()));
			} else if (code != HttpURLConnection.HTTP_BAD_REQUEST) {
				// Thrown here so the catch below reports it like any other I/O failure.
				throw new IOException("HTTP " + code);
			}
		} catch (IOException e) {
			exception = e;
		} finally {
			// Disconnects on every path, including failures, before the callback runs.
			if (conn != null) {
				conn.disconnect();
			}
		}
		callback.callback(bookProtocol, pr, this, exception);
	}

	/**
	 * Reads to end of stream into memory and decodes as UTF-8; the stream is closed even if a read
	 * fails.
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		try {
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return out.toString("UTF-8");
	}

	/**
	 * Returns null when JsonParser.getMsg gives no msg object or a JSON value is malformed, so the
	 * caller sees a null response without an exception.
	 */
	private static PathResponse parse(String text) {
		try {
			JSONObject msg = JsonParser.getMsg(text);
			if (msg == null) {
				return null;
			}
			PathResponse pr = new PathResponse();
			pr.ssid = msg.optString("ssid");
			pr.bookName = msg.optString("bookname");
			pr.author = msg.optString("author");
			pr.publisher = msg.optString("publisher");
			pr.publishDate = msg.optString("publishdate");
			pr.mediaType = msg.optString("mediatype");
			// Missing URLs stay null rather than empty, so absence can be tested; the other text
			// fields default to "".
			pr.pdzUrl = msg.optString("pdzurl", null);
			pr.bookUrl = msg.optString("bookurl", null);
			pr.pages = msg.optInt("pages");
			// startpage defaults to 1 and pages to 0 when absent.
			pr.startPage = msg.optInt("startpage", 1);
			JSONObject pageInfo = msg.optJSONObject("pageinfo");
			if (pageInfo != null) {
				for (Iterator<String> keys = pageInfo.keys(); keys.hasNext();) {
					String key = keys.next();
					// Numeric string keys become page-type ints: {"6":200} maps 6 to 200.
					pr.pageInfo.put(Integer.valueOf(key), pageInfo.getInt(key));
				}
			}
			JSONArray pageType = msg.optJSONArray("pagetype");
			// Keeps the server's order.
			for (int i = 0; pageType != null && i < pageType.length(); i++) {
				pr.pageType.add(pageType.getInt(i));
			}
			return pr;
		} catch (JSONException e) {
			return null;
		}
	}
}
