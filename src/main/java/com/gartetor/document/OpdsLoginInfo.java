package com.gartetor.document;

/**
 * The user name and password stored for one OPDS book source (uuid = MD5 of its address).
 */
public class OpdsLoginInfo {
	private String username;
	private String password;
	private String mainUrl;
	private String uuid;

	public OpdsLoginInfo(String username, String password, String mainUrl, String uuid) {
		this.username = username;
		this.password = password;
		this.mainUrl = mainUrl;
		this.uuid = uuid;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getMainUrl() {
		return mainUrl;
	}

	public String getUuid() {
		return uuid;
	}
}
