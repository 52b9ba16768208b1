/*
 * Reads a GBK-encoded INI file once, in the constructor, into a map of sections to key/value maps,
 * which getValue then looks up; the reader is closed even when reading fails.
 */
package com.elnoren.bookshelf.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * INI文件的读取（GBK编码），按节与键取值
 */
public class IniReader {

	private final Map<String, Map<String, String>> mSections = new HashMap<String, Map<String, String>>();

	public IniReader(String path) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "GBK"));
		try {
			Map<String, String> section = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// A bracketed line opens a new section; reusing a section name replaces the
				// earlier one.
				if (line.startsWith("[") && line.endsWith("]")) {
					section = new HashMap<String, String>();
					mSections.put(line.substring(1, line.length() - 1).trim(), section);
				} else if (section != null && line.indexOf('=') > 0) {
					// Only the first '=' splits the line, so 'a=b=c' gives key a and value b=c;
					// lines with no key and lines before any section are dropped.
					int index = line.indexOf('=');
					section.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
				}
			}
		} finally {
			reader.close();
		}
	}

	public String getValue(String section, String key) {
		Map<String, String> values = mSections.get(section);
		return values == null ? null : values.get(key);
	}
}
