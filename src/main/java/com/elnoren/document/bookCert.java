/*
 * Record with public fields whose only accessor is getBookKey; the other fields are read directly.
 */
package com.elnoren.document;

/**
 * 图书证书
 */
public class bookCert {
	public String bookKey;
	public String userName;
	public int type;
	public String expire;

	public String getBookKey() {
		return bookKey;
	}
}
