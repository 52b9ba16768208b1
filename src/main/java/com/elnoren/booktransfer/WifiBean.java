/*
 * Immutable pair of a receiver's display name and network address, both set in the constructor.
 */
package com.elnoren.booktransfer;

import java.net.InetAddress;

/**
 * 应答的Wi-Fi接收方：名字与地址
 */
public class WifiBean {
	private String username;
	private InetAddress ipAddress;

	public WifiBean(String username, InetAddress ipAddress) {
		this.username = username;
		this.ipAddress = ipAddress;
	}

	public String getUsername() {
		return username;
	}

	public InetAddress getIpAddress() {
		return ipAddress;
	}
}
