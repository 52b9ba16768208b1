/*
 * isEmpty counts whitespace-only text as empty; parseInt trims its input and returns 0 for null,
 * malformed or out-of-range input.
 */
package com.elnoren.core.util;

/**
 * 字符串工具
 */
public class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** 解析整数，不是整数时返回0 */
	public static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
