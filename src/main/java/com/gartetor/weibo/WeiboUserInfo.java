package com.gartetor.weibo;

/**
 * 一个社交账号：平台（1新浪微博，2腾讯微博，3人人网）与绑定得到的凭据
 */
public class WeiboUserInfo {
	private int platform;
	private String username;
	private String token;
	private String secret;
	private long expiresTime;

	public WeiboUserInfo(int platform, String username, String token, String secret, long expiresTime) {
		this.platform = platform;
		this.username = username;
		this.token = token;
		this.secret = secret;
		this.expiresTime = expiresTime;
	}

	public boolean isBinded() {
		return token != null && token.length() > 0;
	}

	public int getPlatform() {
		return platform;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}
}
