package com.gartetor.util;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 汉字的拼音
 */
public class PinYinUtil {

	/**
	 * The first letter of each character's pinyin, e.g. "温州" gives "wz"; other characters stay
	 * as they are.
	 */
	public static String getPinYinHeadChar(String str) {
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray()) {
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
			sb.append(pinyin == null || pinyin.length == 0 ? c : pinyin[0].charAt(0));
		}
		return sb.toString();
	}
}
