/*
 * Each parse replaces earlier results; null input leaves the map empty.
 */
package com.elnoren.other.util;

import java.util.HashMap;

/**
 * 解析 "key=value" 形式的参数串，参数之间以 '&'、';' 或换行分隔
 */
public class StringParser {
	private final HashMap<String, String> mParams = new HashMap<String, String>();

	public void parser(String str) {
		mParams.clear();
		if (str == null) {
			return;
		}
		for (String item : str.split("[&;\\r\\n]")) {
			int index = item.indexOf('=');
			// Items "=x" and "flag" are skipped, "a=b=c" maps a to "b=c", and a later duplicate
			// key wins.
			if (index > 0) {
				mParams.put(item.substring(0, index).trim(), item.substring(index + 1).trim());
			}
		}
	}

	public String getParameter(String key) {
		return mParams.get(key);
	}
}
