/*
 * Receives books from other devices as a started service. onCreate opens a TCP server, a multicast
 * socket and, if Bluetooth is on, an RFCOMM server, each looping on its own thread, and accept
 * handles every incoming connection on a new thread. A description (op 2) parks a FileNotification
 * in mWaiting under its ssid. Once the user accepts through onStartCommand, it moves to
 * mAccepting, where later cover, end and cancel connections find it by ssid.
 */
package com.elnoren.booktransfer;

import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 接收书籍的服务：应答组播找接收方的发送方，在TCP 20386和蓝牙上接收连接。每个连接的第一个数：
 * 2 书的描述（交给新的FileNotification，等用户决定），3 封面，4 没有封面，5 发送方取消；后三者带ssid。
 */
public class AcceptFileService extends Service {
	private static final String TAG = "AcceptFileService";
	/**
	 * FileSendByBluetooth connects with this same UUID, so the two must stay equal.
	 */
	public static final UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private ServerSocket ss;
	private MulticastSocket ms;
	private BluetoothServerSocket bss;
	private WifiManager.MulticastLock lock;
	private BroadcastReceiver bcr;
	private BookInfoUtil biu;
	/** 等用户决定的书 */
	private Map<Integer, FileNotification> mWaiting = new ConcurrentHashMap<Integer, FileNotification>();
	/** 已接受的书 */
	private Map<Integer, FileNotification> mAccepting = new ConcurrentHashMap<Integer, FileNotification>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		biu = new BookInfoUtil(this);
		lock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createMulticastLock(TAG);
		lock.acquire();
		try {
			ss = new ServerSocket(20386);
			InetAddress group = InetAddress.getByName(ConstantModule.transferGroup);
			ms = new MulticastSocket(20453);
			if (group.isMulticastAddress())
				ms.joinGroup(group);
		} catch (IOException e) {
			e.printStackTrace();
		}
		new Thread() {
			@Override
			public void run() {
				answerSenders();
			}
		}.start();
		new Thread() {
			@Override
			public void run() {
				try {
					// Loops until accept throws, as when onDestroy closes ss, and gives each
					// connection its own thread so one transfer never blocks the next.
					while (true) {
						final Socket socket = ss.accept();
						new Thread() {
							@Override
							public void run() {
								accept(socket, null);
							}
						}.start();
					}
				} catch (Exception e) {
					Log.d(TAG, "wifi: " + e);
				}
			}
		}.start();
		final BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		// Checked only once, at creation: if Bluetooth is enabled later, nothing listens on it
		// until the service is created again.
		if (ba != null && ba.isEnabled()) {
			new Thread() {
				@Override
				public void run() {
					try {
						bss = ba.listenUsingRfcommWithServiceRecord(TAG, BT_UUID);
						while (true) {
							final BluetoothSocket bs = bss.accept();
							new Thread() {
								@Override
								public void run() {
									accept(null, bs);
								}
							}.start();
						}
					} catch (Exception e) {
						Log.d(TAG, "bluetooth: " + e);
					}
				}
			}.start();
		}
		bcr = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Op 11 refuses a book still awaiting the user, or else cancels one being
				// received, on a new thread off the receiver callback.
				if (intent.getIntExtra("op", -1) == 11) {
					final int ssid = intent.getIntExtra("ssid", -1);
					new Thread() {
						@Override
						public void run() {
							// Uses remove, not get, so when this path and an op 5 connection race
							// for one ssid, only the first to remove the entry acts on it.
							FileNotification fn = mWaiting.remove(ssid);
							if (fn != null) {
								fn.refuseBook();
							} else if ((fn = mAccepting.remove(ssid)) != null) {
								fn.cancelAccept();
							}
						}
					}.start();
				}
			}
		};
		registerReceiver(bcr, new IntentFilter("com.elnoren.acceptcontrol"));
	}

	/** 收到发送方组播的IP，就连接它的20389，写上本机的名字 */
	private void answerSenders() {
		try {
			byte[] buf = new byte[64];
			while (true) {
				DatagramPacket dp = new DatagramPacket(buf, buf.length);
				ms.receive(dp);
				Socket socket = null;
				try {
					// 发送方的监听与组播同时开始，稍等再应答
					Thread.sleep(300);
					// The datagram text is the sender's host or IP; the reply is the device model
					// in writeUTF form.
					socket = new Socket(new String(dp.getData(), 0, dp.getLength()), 20389);
					new DataOutputStream(socket.getOutputStream()).writeUTF(Build.MODEL);
					socket.close();
				} catch (Exception e) {
					// Failures for one sender are caught here so the loop keeps listening; only a
					// receive error, such as ms being closed, ends it.
					e.printStackTrace();
					closeQuietly(socket, null);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "multicast: " + e);
		}
	}

	/**
	 * Exactly one of socket and bs is non-null, and it picks the input stream and the
	 * FileNotification constructor or initConn overload.
	 */
	private void accept(Socket socket, BluetoothSocket bs) {
		try {
			DataInputStream dis = new DataInputStream(socket != null ? socket.getInputStream() : bs.getInputStream());
			int op = dis.readInt();
			if (op == 2) {
				FileNotification fn = socket != null ? new FileNotification(biu, socket, this)
						: new FileNotification(biu, bs, this);
				fn.acceptBookMsg();
				if (fn.getmBook() != null)
					mWaiting.put(fn.getmBook().ssid, fn);
				return;
			}
			// Every op other than 2 is followed by the ssid of an existing transfer.
			int ssid = dis.readInt();
			FileNotification fn = mAccepting.remove(ssid);
			if (op == 5) {
				// For a transfer still awaiting the user, the notification with id ssid is also
				// cancelled.
				if (fn == null && (fn = mWaiting.remove(ssid)) != null)
					((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ssid);
				if (fn != null)
					fn.cancelAccept();
				dis.close();
			} else if (fn != null) {
				if (socket != null)
					fn.initConn(socket);
				else
					fn.initConn(bs);
				if (op == 3)
					fn.acceptBookCover();
				else
					fn.acceptOver();
			} else {
				// The ssid is unknown or finished, so the connection is just closed.
				dis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			closeQuietly(socket, bs);
		}
	}

	private static void closeQuietly(Socket socket, BluetoothSocket bs) {
		try {
			if (socket != null)
				socket.close();
			if (bs != null)
				bs.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** op 15：用户点了“是否接收”的通知 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The entry moves to mAccepting before the file thread starts, so a cancel that arrives
		// meanwhile still finds it.
		if (intent != null && intent.getIntExtra("op", -1) == FileNotification.ACCEPT_BOOK) {
			Book book = (Book) intent.getSerializableExtra("book");
			final FileNotification fn = mWaiting.remove(book.ssid);
			if (fn != null) {
				mAccepting.put(book.ssid, fn);
				new Thread() {
					@Override
					public void run() {
						fn.acceptBookFile();
					}
				}.start();
			}
		}
		// After a kill, the system restarts the service with a null intent, which the check above
		// ignores.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(bcr);
		lock.release();
		try {
			if (ss != null)
				ss.close();
			if (ms != null)
				ms.close();
			if (bss != null)
				bss.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
