/*
 * Plain holder of one user's settings: a username and two int values, stored and returned exactly
 * as set, with no validation.
 */
package com.gartetor.document;
public class UserSettingInfo {
	private String username;
	private int wifiOnly;
	private int rssFontLevel;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getWifiOnly() {
		return wifiOnly;
	}

	public void setWifiOnly(int wifiOnly) {
		this.wifiOnly = wifiOnly;
	}

	public int getRssFontLevel() {
		return rssFontLevel;
	}

	public void setRssFontLevel(int rssFontLevel) {
		this.rssFontLevel = rssFontLevel;
	}
}
