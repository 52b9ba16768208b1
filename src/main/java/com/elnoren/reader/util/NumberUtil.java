/*
 * Parses a trimmed decimal int, and returns 0 for null, non-numeric or overflowing input.
 */
package com.elnoren.reader.util;

public class NumberUtil {

	/** 非数字返回 0 */
	public static int string2int(String str) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
