/*
 * Turns an int IPv4 address stored low byte first into dotted text; for example, 0x04030201 gives
 * 1.2.3.4.
 */
package com.elnoren.util;

public class CommonUtil {

	/** DhcpInfo的地址（低字节在前）转为点分形式 */
	public static String getIpAdress(int ip) {
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
	}
}
