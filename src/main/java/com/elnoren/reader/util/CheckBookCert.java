/*
 * Checks a book certificate in two steps that must run in order. parseParam joins the parameter
 * string and the certificate string into one query and reads the bookkey. parseCert then checks
 * the uid, did and expire values from that same parse against the user, the device and today.
 */
package com.elnoren.reader.util;

import com.elnoren.other.util.StringParser;
import com.elnoren.reader.document.BookCertInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 检查图形证书：参数串含 bookkey，证书的用户与设备须与本书相符且未过期
 */
public class CheckBookCert {
	private final StringParser mParser = new StringParser();
	private String mBookKey;

	public boolean parseParam(BookCertInfo ci) {
		if (ci == null || ci.param == null || ci.cert == null) {
			return false;
		}
		// Joining the two strings with "&" puts the keys of both into one lookup, so bookkey, uid,
		// did and expire can come from either string.
		mParser.parser(ci.param + "&" + ci.cert);
		mBookKey = mParser.getParameter("bookkey");
		return mBookKey != null && mBookKey.length() > 0;
	}

	/** 0 为有效，-1 用户或设备不符，-2 已过期 */
	public int parseCert(BookCertInfo ci) {
		// A uid or did missing from the strings is not checked at all; only a value that is
		// present must match.
		String uid = mParser.getParameter("uid");
		String did = mParser.getParameter("did");
		if ((uid != null && !uid.equals(ci.userId)) || (did != null && !did.equals(ci.deviceId))) {
			return -1;
		}
		String expire = mParser.getParameter("expire");
		// Both sides are 8-digit yyyyMMdd strings, so string order matches date order. A
		// certificate that expires today still passes because the comparison is 0, not negative. A
		// missing expire never expires.
		if (expire != null && expire.compareTo(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date())) < 0) {
			return -2;
		}
		return 0;
	}

	public String getBookKey() {
		return mBookKey;
	}
}
