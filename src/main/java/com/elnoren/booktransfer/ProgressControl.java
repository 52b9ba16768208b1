/*
 * Callback that cancels a send or a receive, given the transfer's ssid.
 */
package com.elnoren.booktransfer;

public interface ProgressControl {
	/**
	 * 取消发送文件
	 */
	public void cancelSend(int ssid);
	
	/**
	 * 取消接收文件
	 */
	public void cancelAccept(int ssid);
}
