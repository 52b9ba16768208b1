/*
 * Wi-Fi variant of FileSend: it opens the TCP connection at the start of run, on the sending
 * thread, and the inherited run proceeds only once the connection succeeds.
 */
package com.elnoren.booktransfer;

import android.content.Context;

import com.elnoren.other.document.Book;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * 通过Wi-Fi（TCP）发送书籍；连接在发送线程里建立
 */
public class FileSendByWifi extends FileSend {
	private SocketAddress mAddress;
	private Socket socket;

	public FileSendByWifi(SocketAddress address, Book book, Context context) {
		super(book, context);
		mAddress = address;
	}

	@Override
	public void run() {
		try {
			createConn();
		} catch (Exception e) {
			e.printStackTrace();
			notifyFail();
			sendEnd();
			return;
		}
		super.run();
	}

	@Override
	public void createConn() throws Exception {
		socket = new Socket();
		// Waits at most 10000 ms; run turns the resulting exception into a failure notice.
		socket.connect(mAddress, 10000);
		dis = new DataInputStream(socket.getInputStream());
		dos = new DataOutputStream(socket.getOutputStream());
	}

	@Override
	public void closeSocket() {
		closeConn();
		if (socket != null)
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
}
