package com.elnoren.booktransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnoren.bookshelf.BookShelf;
import com.elnoren.bookshelf.BookShelfTest;
import com.elnoren.bookshelf.util.UtilBookshelf;
import com.elnoren.other.dao.SqliteShelfDao;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.readerex.R;
import com.elnoren.widget.ReaderEx;
import com.gartetor.AppTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Random;

/** Sender and receiver are this app on both ends: Wi-Fi over loopback, Bluetooth over Robolectric's socket streams. */
public class TransferTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Set only by startReceiver; stopReceiver destroys it when present.
	 */
	private ServiceController<AcceptFileService> receiver;
	private FileLock ports;

	/** The transfer's ports are fixed, so builds running at once on one machine take turns at these tests. */
	@Before
	public void takePorts() throws Exception {
		// FileChannel.lock blocks until no other process holds the lock on this file; closing the
		// channel releases it.
		ports = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "booktransfer-ports.lock"),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
	}

	@After
	public void stopReceiver() throws Exception {
		// Resets the group even when no receiver was started; the finally block releases the lock
		// even if destroy throws.
		ConstantModule.transferGroup = "224.0.0.122";
		try {
			if (receiver != null) {
				receiver.destroy();
			}
		} finally {
			ports.channel().close();
		}
	}

	private void startReceiver() {
		// Switched to loopback before the service is built, so it is in place when the receiver
		// starts.
		ConstantModule.transferGroup = "127.0.0.1";
		receiver = Robolectric.buildService(AcceptFileService.class).create();
	}

	/** A shelf book whose file (30000 bytes, a name without a dot) has a cover beside it. */
	private Book shelve(int ssid, String title) throws Exception {
		File dir = new File(app.getCacheDir(), "sent");
		dir.mkdirs();
		byte[] data = new byte[30000];
		// A Random seeded with the ssid makes each book's 30000 bytes the same on every run.
		new Random(ssid).nextBytes(data);
		Files.write(new File(dir, title).toPath(), data);
		Files.write(new File(dir, "Cover.jpg").toPath(), "cover".getBytes());
		Book book = new Book();
		book.ssid = ssid;
		book.title = title;
		book.bookType = 4;
		book.completed = 1;
		// bookPath points at the random file so the sender reads it, and Cover.jpg sits in the
		// same directory.
		book.bookPath = new File(dir, title).getPath();
		BookShelfTest.shelfDao().insert(book);
		return book;
	}

	/** Long-presses the book on the shelf and picks a send item of its menu. */
	private Intent pick(String title, int item) {
		// Opens a new shelf on each call and returns whatever activity the chosen menu item
		// started.
		BookShelf shelf = BookShelfTest.open();
		BookShelfTest.bookView(shelf, title).performLongClick();
		shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		return shadowOf(shelf).getNextStartedActivity();
	}

	private String row(ListView list) {
		return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
	}

	/**
	 * Notifications are keyed by the book's ssid, so this waits until that slot shows the given
	 * title and returns its content intent.
	 */
	private PendingIntent notified(int ssid, String title) {
		waitFor(() -> shadowOf(nm).getNotification(ssid) != null
				&& title.equals(shadowOf(shadowOf(nm).getNotification(ssid)).getContentTitle()));
		return shadowOf(nm).getNotification(ssid).contentIntent;
	}

	@Test
	public void sendsOverWifiToTheReceiverThatAnswered() throws Exception {
		startReceiver();
		Book book = shelve(31, "三国演义");
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		// Long-press menu item 4 starts the intent that builds WifiSendActivity.
		WifiSendActivity send = Robolectric.buildActivity(WifiSendActivity.class, pick("三国演义", 4)).setup().get();
		assertEquals("发送《三国演义》到：", ((TextView) send.findViewById(R.id.book_on_send)).getText().toString());
		ListView list = (ListView) send.findViewById(R.id.wifi_list);
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		// The receiver answers with Build.MODEL as its name, and that becomes the list's only row.
		assertEquals(Build.MODEL, row(list));
		shadowOf(list).performItemClick(0);

		PendingIntent ask = notified(31, "接收书籍");
		// Delivering the accept notification's saved intent to the receiver makes it accept and
		// start receiving.
		receiver.withIntent(shadowOf(ask).getSavedIntent()).startCommand(0, 1);
		// The received file lands in a directory named after the title under homeFolder.
		File got = new File(ConstantModule.homeFolder, "三国演义/三国演义");
		PendingIntent open = notified(31, "接收完成");
		assertArrayEquals(Files.readAllBytes(new File(book.bookPath).toPath()), Files.readAllBytes(got.toPath()));
		assertEquals("cover", new String(Files.readAllBytes(UtilBookshelf.getCoverFile(book).toPath())));
		// The copied bytes and cover match, and the shelf record now points at the received copy.
		assertEquals(got.getPath(), BookShelfTest.shelfDao().get(31, SqliteShelfDao.BOOK_INFO_MAPPER).bookPath);
		// The completion notification opens the reader.
		assertEquals(ReaderEx.class.getName(),
				app.getPackageManager().resolveActivity(shadowOf(open).getSavedIntent(), 0).activityInfo.name);
	}

	@Test
	public void wifiSearchEndsWhenItsListenerPortIsStillHeld() throws Exception {
		shelve(34, "红楼梦");
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		// With port 20389 already taken, the search ends with a not-found status and its progress
		// indicator hidden.
		try (ServerSocket held = new ServerSocket(20389)) {
			WifiSendActivity send = Robolectric.buildActivity(WifiSendActivity.class, pick("红楼梦", 4)).setup().get();
			TextView status = (TextView) send.findViewById(R.id.wifi_status);
			waitFor(() -> "没有找到接收方".equals(status.getText().toString()));
			assertEquals(View.INVISIBLE, send.findViewById(R.id.wifi_pro).getVisibility());
		}
	}

	@Test
	public void receiverAnswersASenderAndTellsItWhenDeclined() throws Exception {
		startReceiver();
		try (ServerSocket answers = new ServerSocket(20389); DatagramSocket ds = new DatagramSocket()) {
			byte[] ip = "127.0.0.1".getBytes();
			// A UDP datagram holding the sender's address goes to port 20453; the receiver then
			// connects back on 20389 and writes its name with writeUTF.
			ds.send(new DatagramPacket(ip, ip.length, InetAddress.getByName("127.0.0.1"), 20453));
			answers.setSoTimeout(10000);
			try (Socket answer = answers.accept()) {
				assertEquals(Build.MODEL, new DataInputStream(answer.getInputStream()).readUTF());
			}
		}
		Book book = shelve(32, "西游记");
		// The sender runs on its own thread against the receiver's port 20386.
		new Thread(new FileSendByWifi(new InetSocketAddress("127.0.0.1", 20386), book, app)).start();
		notified(32, "接收书籍");
		// Dismissing the accept notification fires its delete intent, which declines; the sender
		// then shows a failure notification.
		shadowOf(nm).getNotification(32).deleteIntent.send();
		notified(32, "发送失败");
		// The receiver for the send-control action is unregistered once the declined transfer
		// ends, and no folder is created for the book.
		waitFor(() -> shadowOf(app).getRegisteredReceivers().stream()
				.noneMatch(r -> r.intentFilter.hasAction("com.elnoren.sendcontrol")));
		assertFalse(new File(ConstantModule.homeFolder, "西游记").exists());
	}

	@Test
	public void sendsOverBluetoothShowsProgressAndCancels() throws Exception {
		shelve(33, "水浒传");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("书友的手机");
		BluetoothSendActivity send = Robolectric.buildActivity(BluetoothSendActivity.class, pick("水浒传", 5)).setup().get();
		// A found-device broadcast followed by discovery finished fills the list with the device's
		// name.
		send.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		send.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		ListView list = (ListView) send.findViewById(R.id.bluetooth_list);
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		assertEquals("书友的手机", row(list));
		shadowOf(list).performItemClick(0);
		waitFor(send::isFinishing);

		// The test reads what the sender wrote through the shadow socket's output sink and answers
		// through its input feeder.
		ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(AcceptFileService.BT_UUID));
		DataInputStream in = new DataInputStream(socket.getOutputStreamSink());
		// The exchange starts with int 2 and the book as JSON in UTF; the reply int 1 is followed
		// by the file length as a long and then the file bytes.
		assertEquals(2, in.readInt());
		assertEquals("水浒传", BookJsonUtil.fromJsonString(in.readUTF()).title);
		new DataOutputStream(socket.getInputStreamFeeder()).writeInt(1);
		assertEquals(30000, in.readLong());
		TransferProgressActivity progress = Robolectric.buildActivity(TransferProgressActivity.class,
				shadowOf(notified(33, "发送书籍")).getSavedIntent()).setup().get();
		// Consumes 13000 bytes of the body; the progress row is then expected to report exactly
		// that many.
		in.readFully(new byte[13000]);
		ViewGroup rows = (ViewGroup) progress.findViewById(R.id.ll_progess);
		waitFor(() -> rows.getChildCount() == 1
				&& ((ProgressBar) rows.getChildAt(0).findViewById(R.id.transfer_progress)).getProgress() == 13000);
		assertEquals("水浒传", ((TextView) rows.getChildAt(0).findViewById(R.id.transfer_title)).getText().toString());

		// The shadow devices are reset before cancelling, and the cancel message is read from a
		// socket newly obtained for the same device and UUID.
		ShadowBluetoothDevice.reset();
		rows.getChildAt(0).findViewById(R.id.transfer_cancel).performClick();
		waitFor(progress::isFinishing);
		DataInputStream cancel = new DataInputStream(
				shadowOf(device.createRfcommSocketToServiceRecord(AcceptFileService.BT_UUID)).getOutputStreamSink());
		// The cancel message is int 5 followed by the book's ssid.
		assertEquals(5, cancel.readInt());
		assertEquals(33, cancel.readInt());
	}
}
