/*
 * Computes a checksum for a text body as its MD5 hex; null and "" give the same code.
 */
package com.elnoren.util;

/**
 * 笔记文件的校验码，用来判断文件是否改动过
 */
public class Security {

	public String MakeAuthCodeV1(String body) {
		return Md5Util.strToMd5(body == null ? "" : body);
	}
}
