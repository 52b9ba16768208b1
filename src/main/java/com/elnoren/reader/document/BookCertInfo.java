/*
 * Holds four certificate strings, all null until assigned.
 */
package com.elnoren.reader.document;

/**
 * 图书证书：由解析器从书中读出
 */
public class BookCertInfo {
	public String param;
	public String cert;
	public String userId;
	public String deviceId;
}
