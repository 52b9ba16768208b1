/*
 * Builds catalogue and journal-page addresses under READER_HOST, and fetches files. download and
 * downloadSync hand the fetch to HttpAsyncClient, on a new thread or on the caller's thread;
 * download_save fetches with HttpURLConnection itself.
 */
package com.elnoren.util;

import com.elnoren.core.HttpAsyncClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图书目录、在线页面等数据的下载
 */
public class DownloadData {
	/**
	 * The field is public and not final, so assigning it changes every address built afterwards.
	 */
	public static String READER_HOST = "http://reader.service.example";

	public static String getCatUrl(String ssid) {
		return READER_HOST + "/cat/" + ssid + "_cat.xml";
	}

	/** 期刊原版页面图片 */
	public static String getJournalPageUrl(String ssid, int pageNo) {
		return READER_HOST + "/journal/" + ssid + "/" + pageNo;
	}

	/**
	 * Returns at once and drops the result of client.download, so the caller learns nothing about
	 * success from this method.
	 */
	public void download(final HttpAsyncClient client, final String url, final File file) {
		new Thread() {
			@Override
			public void run() {
				client.download(url, file);
			}
		}.start();
	}

	public boolean downloadSync(HttpAsyncClient client, String url, File file) {
		return client.download(url, file);
	}

	/** 只在服务器返回 200 时写入文件，先写临时文件再改名 */
	public boolean download_save(String url, File file) {
		File tmp = new File(file.getPath() + ".tmp");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any other status returns false before any file is touched.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			// The old file is deleted only after the whole body is on disk in the .tmp file, so a
			// failed transfer leaves the previous file as it was.
			file.delete();
			return tmp.renameTo(file);
		} catch (Exception e) {
			tmp.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
