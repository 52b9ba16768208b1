/*
 * Maps the collected cert text into a bookCert after parsing; a missing or bad type becomes 0, and
 * missing strings stay null.
 */
package com.elnoren.util;

import com.elnoren.document.bookCert;

/**
 * 解析证书：&lt;cert&gt;&lt;bookkey/&gt;&lt;username/&gt;&lt;type/&gt;&lt;expire/&gt;&lt;/cert&gt;
 */
public class certHandler extends XmlTextHandler {

	public bookCert getBookCert() {
		bookCert cert = new bookCert();
		cert.bookKey = values.get("bookkey");
		cert.userName = values.get("username");
		cert.type = intValue("type");
		cert.expire = values.get("expire");
		return cert;
	}
}
