/*
 * Lets the user send the Book passed in the "book" extra to another device on the local network.
 * Once Wi-Fi is on, two timer threads start together after a delay: one listens for TCP
 * connections on port 20389, the other multicasts this device's IP to port 20453. Each receiver
 * that connects back sends a name, which is added to list_wifi on the main thread. After 8 seconds
 * the listener closes, handler message 3 shows the list, and tapping an entry starts a
 * FileSendByWifi transfer to port 20386 and closes the screen. A touch outside the central panel
 * plays a closing animation and finishes 450 ms later.
 */
package com.elnoren.booktransfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.readerex.R;
import com.elnoren.util.CommonUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * wifi传输界面
 * 
 */
public class WifiSendActivity extends Activity {
	private ProgressBar	pb_wifi_pro;						// 搜索wifi设备的进度条
	private TextView	tv_wifi_status;						// 搜索wifi状态信息
	/**
	 * Created anew by findWifiDev; entries are added only on the main thread through handler.post,
	 * and the adapter reads it by position.
	 */
	private List<WifiBean> list_wifi;						// wifi用户列表
	private LinearLayout ll_wifi_tip;						// 搜索wifi状态提示栏
	private ListView	lv_wifi_list;						// 搜索wifi列表
	private Handler		handler;							// 消息处理器
	private WifiManager	wifiManager;
	private TextView	tv_booksend;						// 传输的书籍名
	private LinearLayout	ll_bs;							// 背景栏
	private LinearLayout	ll_booksend;						// 中间的传输栏
	private Book		book;								// 传输的书籍
	
	private static final String TAG = "WifiSendActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_wifi_send);
		initViews();
		Intent intent = getIntent();
		// Throws unless the intent has extras holding a serializable Book under "book".
		book = (Book) intent.getExtras().getSerializable("book");
		String booksend = tv_booksend.getText().toString();
		// The layout text is a format pattern whose placeholder receives the book title.
		tv_booksend.setText(String.format(booksend, book.title));
		// Built on the main thread, so its messages run there: 3 shows the search result and 4
		// sets the searching text.
		handler = new Handler() {
			@Override public void handleMessage(Message msg) {
				switch (msg.what) {
				case 3:
					showWifiDevList();
					break;
				case 4:
					tv_wifi_status.setText(R.string.search_wifi);
					break;
				}
			}
		};
		ll_bs.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int vId = v.getId();
				// Masking strips the pointer-index bits, so an up event is matched the same way
				// whichever pointer lifts.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						if (vId == R.id.ll_bs) {
							float downX = event.getX();
							float downY = event.getY();
							// True only when the point lies strictly inside ll_booksend's bounds;
							// a point exactly on an edge counts as outside and closes the screen.
							boolean notColseFileSendWidow = beyond(downX, downY, ll_booksend);
							Log.d(TAG, "notColseFileSendWidow:" + notColseFileSendWidow);
							if (!notColseFileSendWidow) {
								// The timer thread finishes the activity after 450 ms, letting the
								// animation play first, then cancels itself so its thread ends.
								final Timer timer = new Timer();
								TimerTask task = new TimerTask() {
									public void run() {
										WifiSendActivity.this.finish();
										timer.cancel();
									}
								};
								finishAnimation();
								timer.schedule(task, 450);
							}
						}
						break;
				}
				// Every touch on the background is consumed, whatever its action.
				return true;
			}
			
			private boolean beyond(float x, float y, View view) {
				return (x > view.getLeft()) && (x < view.getRight()) && (y > view.getTop()) && (y < view.getBottom());
			}
			
			private void finishAnimation() {
				Animation ami = AnimationUtils.loadAnimation(WifiSendActivity.this, R.anim.recent_finish);
				ll_booksend.startAnimation(ami);
			}
		});
		// Must follow the handler setup, because the search posts messages to the handler.
		openWifi();
	}
	
	private void initViews() {
		tv_booksend = (TextView) findViewById(R.id.book_on_send);
		pb_wifi_pro = (ProgressBar) findViewById(R.id.wifi_pro);
		tv_wifi_status = (TextView) findViewById(R.id.wifi_status);
		ll_wifi_tip = (LinearLayout) findViewById(R.id.wifi_tip);
		lv_wifi_list = (ListView) findViewById(R.id.wifi_list);
		ll_bs = (LinearLayout) findViewById(R.id.ll_bs);
		ll_booksend = (LinearLayout) findViewById(R.id.ll_booksend);
	}
	
	/** 搜索所在局域网设定时间内wifi接收设备 */
	private void findWifiDev(int milliseconds) {
		// A Vector is used; each incoming connection adds to this list through the handler.
		list_wifi = new Vector<WifiBean>();
		// Shows the searching text before either timer fires.
		handler.sendEmptyMessage(4);
		// 搜索接收wifi用户线程，设定时间毫秒
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				startWifiListener();
			}
		}, milliseconds);
		// 发送局域网广播的线程，设定时间毫秒后运行
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				sendNetBroadcast();
			}
		}, milliseconds);
	}
	
	/** 发送一条UDP广播告诉局域网自己的ip */
	private void sendNetBroadcast() {
		Log.d(TAG, "sendNetBroadcast....");
		MulticastSocket ms = null;
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		// Turns the integer address from DHCP into the text that is broadcast.
		String ipAddress = CommonUtil.getIpAdress(dhcpInfo.ipAddress);
		InetAddress inetAdrress = null;
		try {
			inetAdrress = InetAddress.getByName(ConstantModule.transferGroup);
			// Sent from any port, so that a receiver on this machine holds 20453 alone.
			ms = new MulticastSocket();
			if (inetAdrress.isMulticastAddress())
				ms.joinGroup(inetAdrress);
			// The packet length is the character count, which matches the byte count for dotted
			// IPv4 text.
			DatagramPacket dp = new DatagramPacket(ipAddress.getBytes(), ipAddress.length(), inetAdrress, 20453);
			ms.send(dp);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (ms != null) {
				try {
					// inetAdrress cannot be null here, since ms is only created after the lookup
					// succeeded.
					if (inetAdrress.isMulticastAddress())
						ms.leaveGroup(inetAdrress);
				} catch (IOException e) {
					e.printStackTrace();
				}
				ms.close();
			}
		}
	}
	
	/** 监听可接收wifi */
	private void startWifiListener() {
		boolean bound = false;
		try {
			final ServerSocket ss = new ServerSocket(20389);		// 服务器套接字
			bound = true;
			// 8秒后关闭监听并显示找到的设备
			new Timer().schedule(new TimerTask() {
				@Override public void run() {
					try {
						ss.close();
						handler.sendEmptyMessage(3);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}, 8000);
			while (true) {
				final Socket socket = ss.accept();		// 服务器socket
				// Each connection is read on its own thread, so a slow sender does not block the
				// next accept.
				new Thread(new Runnable() {
					@Override
					public void run() {
						addWifiUser(socket);
					}
				}).start();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// If binding failed no close timer exists, so the result is shown here; after a
			// successful bind the timer has already sent message 3.
			if (!bound)
				handler.sendEmptyMessage(3);
		}
	}
	
	/** 当由接收端接受IP后向wifiList添加用户，socket为接收端的连接 */

	private void addWifiUser(Socket socket) {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(socket.getInputStream());
			// The receiver must first write a length-prefixed UTF string, taken as its user name;
			// its address comes from the socket.
			final WifiBean wifiBean = new WifiBean(dis.readUTF(), socket.getInetAddress());
			// Moves the list change onto the main thread; the adapter exists only after
			// showWifiDevList, hence the null check.
			handler.post(new Runnable() {
				@Override public void run() {
					list_wifi.add(wifiBean);
					if (lv_wifi_list.getAdapter() != null)
						((BaseAdapter) lv_wifi_list.getAdapter()).notifyDataSetChanged();
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					// Closing the stream also closes the socket it came from.
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void showWifiDevList() {
		Log.d(TAG, "showWifiDevList()");
		Log.d(TAG, "wifiCount:" + list_wifi.size());
		// With no devices, only the spinner is hidden and a not-found text shown; otherwise the
		// tip bar gives way to the list.
		if (list_wifi == null || list_wifi.isEmpty()) {
			pb_wifi_pro.setVisibility(View.INVISIBLE);
			tv_wifi_status.setText(R.string.wifi_dev_not_found);
		} else {
			ll_wifi_tip.setVisibility(View.GONE);
			lv_wifi_list.setVisibility(View.VISIBLE);
			WifiUserAdapter wua = new WifiUserAdapter();
			lv_wifi_list.setAdapter(wua);
			lv_wifi_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The list position indexes list_wifi directly, matching the adapter's order.
					connectWifiDev(list_wifi.get(position));
				}
			});
		}
	}
	
	/** 连接wifi接收端并传输文件 */
	private void connectWifiDev(WifiBean wifiBean) {
		Log.d(TAG, "userName:" + wifiBean.getUsername());
		// Transfer uses port 20386, separate from the 20389 port used for discovery.
		SocketAddress sa = new InetSocketAddress(wifiBean.getIpAddress(), 20386);
		Context ct = getApplicationContext();
		FileSend fs = new FileSendByWifi(sa, book, ct);
		// The send runs on its own thread with the application context, so it continues after this
		// activity finishes.
		new Thread(fs).start();
		finish();
	}
	
	/** 开始搜索wifi设备 */
	private boolean openWifi() {
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// When Wi-Fi is off, the search waits 12000 ms after enabling it, against 100 ms when it
		// is already on.
		if (!wifiManager.isWifiEnabled()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.info).setCancelable(false).setMessage(R.string.wifi_not_open).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					wifiManager.setWifiEnabled(true);
					findWifiDev(12000);
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					WifiSendActivity.this.finish();
				}
			});
			builder.show();
		} else {
			findWifiDev(100);
		}
		// Returns true on both paths.
		return true;
	}
	
	class WifiUserAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list_wifi.size();
		}
		
		@Override
		public Object getItem(int position) {
			return list_wifi.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Every item has id 0; clicks are resolved by position.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A view is inflated only when none is handed back for reuse.
				convertView = getLayoutInflater().inflate(R.layout.file_send_item, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tv_item);
			Log.d(TAG, "wifiDev:" + list_wifi.get(position));
			tv.setText(list_wifi.get(position).getUsername());
			return convertView;
		}
	}
	
	
}
