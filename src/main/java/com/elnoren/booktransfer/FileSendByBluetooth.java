/*
 * Supplies FileSend's stream pair over an RFCOMM socket to the receiving service. Unlike the Wi-Fi
 * variant, it connects on a separate thread started by the constructor.
 */
package com.elnoren.booktransfer;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.elnoren.other.document.Book;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 通过蓝牙（RFCOMM）发送书籍；连上后给handler发3，连不上发4
 */
public class FileSendByBluetooth extends FileSend {
	private BluetoothDevice mDevice;
	private BluetoothSocket bs;

	public FileSendByBluetooth(BluetoothDevice device, Book book, Activity activity, final Handler handler) {
		super(book, activity);
		mDevice = device;
		new Thread() {
			@Override
			public void run() {
				try {
					createConn();
					handler.sendEmptyMessage(3);
				} catch (Exception e) {
					e.printStackTrace();
					sendEnd();
					handler.sendEmptyMessage(4);
				}
			}
		}.start();
	}

	@Override
	public void createConn() throws Exception {
		bs = mDevice.createRfcommSocketToServiceRecord(AcceptFileService.BT_UUID);
		// connect blocks until the link is up or fails, which is why it runs on the constructor's
		// thread.
		bs.connect();
		dis = new DataInputStream(bs.getInputStream());
		dos = new DataOutputStream(bs.getOutputStream());
	}

	@Override
	public void closeSocket() {
		// closeConn runs first, then the socket is closed if createConn got far enough to create
		// it.
		closeConn();
		if (bs != null)
			try {
				bs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
}
