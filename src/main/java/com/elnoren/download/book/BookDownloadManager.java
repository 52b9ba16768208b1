/*
 * Static, thread-safe registry of path requests keyed by id; values are plain Objects, so callers
 * must cast them.
 */
package com.elnoren.download.book;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 正在为下载重新请求路径的书（以ssid为键）
 */
public class BookDownloadManager {

	private static final Map<String, Object> REQUESTS = new ConcurrentHashMap<String, Object>();

	public static boolean contains(String id) {
		return REQUESTS.containsKey(id);
	}

	public static Object get(String id) {
		return REQUESTS.get(id);
	}

	public static void put(String id, Object request) {
		REQUESTS.put(id, request);
	}

	public static void remove(String id) {
		REQUESTS.remove(id);
	}
}
