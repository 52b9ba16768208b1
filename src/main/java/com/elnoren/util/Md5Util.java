/*
 * Computes the hex MD5 of a string's UTF-8 bytes, and a positive int id derived from that hash.
 */
package com.elnoren.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要
 */
public class Md5Util {

	/** 字符串的MD5（32位小写十六进制） */
	public static String strToMd5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 由封面与书的地址得到一个正的ssid */
	public static int buildSsidByUrl(String coverUrl, String bookUrl) {
		// Seven hex digits range from 0 to 0xFFFFFFF (268435455), so adding 1 gives 1 to
		// 268435456: always positive and within int.
		return Integer.parseInt(strToMd5(coverUrl + bookUrl).substring(0, 7), 16) + 1;
	}
}
