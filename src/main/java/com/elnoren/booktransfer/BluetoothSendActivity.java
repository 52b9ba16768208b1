/*
 * Lets the user pick a nearby Bluetooth device to send a book to, which arrives as the
 * serializable "book" extra. onCreate finds the views, fills in the title, builds a Handler that
 * turns numbered messages into UI changes, and starts the device search. The search either asks
 * for Bluetooth to be turned on and waits for the result, or goes straight into discovery. A
 * broadcast receiver gathers found devices into list_bd until discovery finishes and then posts
 * message 2, which shows the list. Picking an entry creates a FileSendByBluetooth with the shared
 * handler, and message 3 then runs that sender on a new thread and closes the screen.
 */
package com.elnoren.booktransfer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.Toast;

import com.elnoren.other.document.Book;
import com.elnoren.readerex.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/*
 * 作用 通过系统广播 搜索所有蓝牙设备 提供界面提示用户当前状态 提供界面列出当前搜索到的设备 将图书传送类选择给用户选择 提供接口 设置界面的关闭
 */
public class BluetoothSendActivity extends Activity {
    /**
     * 标识符 用来启动蓝牙时使用
     */
    private static final int ACTION_REQUEST_ENABLE_CODE = 0;

    /**
     * 用来发送即将传输的书籍 通过onCreate传递intent给此activity
     */
    private Book book;

    /**
     * 即将传输的图书名最上方显示
     */
    private TextView tv_booksend;

    /**
     * 搜索进度
     */
    private ProgressBar pb_bluetooth_pro;

    /**
     * 可用文字状态来提示用户开启蓝牙、寻找设备、未找到设备、连接中、连接失败等
     */
    private TextView tv_bluetooth_status;

    /**
     * 在找不到设备时提供的提示文字
     */
    private LinearLayout ll_bluetooth_tip;

    /**
     * 显示搜索到的蓝牙设备
     */
    private ListView lv_bluetooth_list;

    /**
     * 辅助点击其他区域关闭窗口使用
     */
    private LinearLayout ll_bs;

    /**
     * 辅助点击其他区域关闭窗口使用
     */
    private LinearLayout ll_booksend;

    /**
     * Set only when a device is picked, and started only when message 3 arrives, so message 3 must
     * not come before a pick.
     */
    private FileSend fs;

    /**
     * 接收不同消息做不同处理 提供子线程和主线程的交流
     */
    private Handler handler;

    /**
     * 获取系统的蓝牙接口
     */
    private BluetoothAdapter ba;

    /**
     * Devices in the order of their latest report, one entry per address, filled by the discovery
     * receiver and read by the adapter and the click handler.
     */
    private List<BluetoothDevice> list_bd;

    private static final String TAG = "BluetoothSendActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bluetooth_send);

        initViews();
        Intent intent = getIntent();
        // The "book" extra must be present, because getExtras and book.title are used without null
        // checks.
        book = (Book) intent.getExtras().getSerializable("book");
        String booksend = tv_booksend.getText().toString();
        // The text from the layout is used as a format pattern, so it must contain one specifier
        // for the title.
        tv_booksend.setText(String.format(booksend, book.title));

        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Codes: 1 shows not found, 2 shows the found list, 3 starts the sender and
                // closes, 4 shows a connection failure toast, and 5 shows the same toast and
                // closes.
                switch (msg.what) {
                    case 1:
                        pb_bluetooth_pro.setVisibility(View.INVISIBLE);
                        tv_bluetooth_status.setText(R.string.bluetooth_dev_not_found);
                        break;
                    case 2:
                        showBtDevList();
                        break;
                    case 3:
                        new Thread(fs).start();
                        finish();
                        break;
                    case 4:
                        connectBluetoothDevFail();
                        break;
                    case 5:
                        Toast toast = Toast.makeText(BluetoothSendActivity.this,
                                R.string.bluetooth_connect_fail, Toast.LENGTH_LONG);
                        toast.show();
                        Log.d(TAG, "show Toast!");
                        finish();
                        break;

                    default:
                        break;
                }
            }

        };

        ll_bs.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int id = v.getId();
                // Only ACTION_UP is handled, and the listener returns true for every event, so it
                // consumes the whole touch gesture.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        if (id == R.id.ll_bs) {
                            float downX = event.getX();
                            float downY = event.getY();
                            // beyond is true when the point lies strictly inside ll_booksend's
                            // bounds, so only a tap outside the panel closes the window.
                            boolean b = beyond(downX, downY, ll_booksend);
                            Log.d(TAG, "notColseFileSendWidow:" + b);
                            if (!b) {
                                final Timer timer = new Timer();
                                TimerTask task = new TimerTask() {
                                    public void run() {
                                        finish();
                                        timer.cancel();
                                    }

                                };

                                finishAnimation();
                                // finish runs on the Timer thread after 450 ms, giving the close
                                // animation time to play, and the timer then cancels itself.
                                timer.schedule(task, 450);
                            }
                        }
                        break;

                    default:
                        break;
                }
                return true;
            }

            private boolean beyond(float x, float y, View view) {
                // Compares view-relative touch coordinates with ll_booksend's position in its
                // parent, so this only matches when ll_booksend lies directly at ll_bs's origin.
                return x > view.getLeft() && x < view.getRight() && y > view.getTop()
                        && y < view.getBottom();
            }

            private void finishAnimation() {
                Animation recentFinish = AnimationUtils.loadAnimation(
                        BluetoothSendActivity.this, R.anim.recent_finish);
                ll_booksend.startAnimation(recentFinish);
            }

        });

        findBluetoothDev();

    }

    /**
     * 获取一些view引用
     */
    private void initViews() {
        tv_booksend = (TextView) findViewById(R.id.book_on_send);
        pb_bluetooth_pro = (ProgressBar) findViewById(R.id.bluetooth_pro);
        tv_bluetooth_status = (TextView) findViewById(R.id.bluetooth_status);
        ll_bluetooth_tip = (LinearLayout) findViewById(R.id.bluetooth_tip);
        lv_bluetooth_list = (ListView) findViewById(R.id.bluetooth_list);
        ll_bs = (LinearLayout) findViewById(R.id.ll_bs);
        ll_booksend = (LinearLayout) findViewById(R.id.ll_booksend);
    }

    /**
     * 蓝牙设备的发现
     */
    private BroadcastReceiver bcr;

    /**
     * 寻找蓝牙设备
     */
    private void findBluetoothDev() {
        ba = BluetoothAdapter.getDefaultAdapter();
        if (ba == null) {
            pb_bluetooth_pro.setVisibility(View.INVISIBLE);
            tv_bluetooth_status.setText(R.string.bluetooth_not_found);
            return;
        }
        // When Bluetooth is off, the search starts only in onActivityResult, after the system
        // enable screen returns.
        if (!ba.isEnabled()) {
            Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enabler, ACTION_REQUEST_ENABLE_CODE);
        } else {
            searchBluetoothDev();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTION_REQUEST_ENABLE_CODE:
                // The adapter state is checked instead of resultCode, so the search runs whenever
                // Bluetooth ended up enabled.
                if (ba.isEnabled())
                    searchBluetoothDev();
                else {
                    pb_bluetooth_pro.setVisibility(View.INVISIBLE);
                    tv_bluetooth_status.setText(R.string.bluetooth_open_fail);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 搜索开启成功蓝牙设备 提供用户搜索等待提示
     */
    private void searchBluetoothDev() {
        tv_bluetooth_status.setText(R.string.search_bluetooth);

        // Discovery already in progress is reused rather than restarted; the receiver is still
        // registered, so its results arrive.
        if (!ba.isDiscovering())
            ba.startDiscovery();

        IntentFilter itf = new IntentFilter();
        itf.addAction(BluetoothDevice.ACTION_FOUND);
        itf.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        bcr = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.v(TAG, "find device:" + device.getName() + device.getAddress());
                    if (list_bd == null) {
                        list_bd = new ArrayList<BluetoothDevice>();
                    }
                    // Entries with the same address are removed before the new one is appended, so
                    // a device reported twice keeps one entry and moves to the end.
                    if (list_bd != null && !list_bd.isEmpty()) {
                        List<BluetoothDevice> bdNeedRemoved = new ArrayList<BluetoothDevice>();
                        for (BluetoothDevice bd : list_bd) {
                            if (bd.getAddress().equals(device.getAddress())) {
                                bdNeedRemoved.add(bd);
                            }
                        }
                        list_bd.removeAll(bdNeedRemoved);
                    }
                    list_bd.add(device);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    Log.v(TAG, "find device over!");
                    // The receiver unregisters itself once discovery ends, which is why onDestroy
                    // must tolerate a second unregister.
                    unregisterReceiver(this);
                    handler.sendEmptyMessage(2);
                }
            }
        };
        registerReceiver(bcr, itf);
    }

    /**
     * 显示发现的设备
     */
    private void showBtDevList() {
        Log.d(TAG, "showBtDevList()");
        // Also covers the case where no ACTION_FOUND broadcast came and list_bd is still null.
        if (list_bd == null || list_bd.isEmpty()) {
            pb_bluetooth_pro.setVisibility(View.INVISIBLE);
            tv_bluetooth_status.setText(R.string.bluetooth_dev_not_found);
        } else {
            ll_bluetooth_tip.setVisibility(View.GONE);
            lv_bluetooth_list.setVisibility(View.VISIBLE);
            BtUserAdapter bua = new BtUserAdapter();
            lv_bluetooth_list.setAdapter(bua);
            lv_bluetooth_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes list_bd directly, so the list must not change while it
                    // is shown.
                    connectBluetoothDev(list_bd.get(position));
                }
            });
        }
    }

    /**
     * 连接指定蓝牙设备
     */
    private void connectBluetoothDev(BluetoothDevice device) {
        Log.d(TAG, "devName:" + device.getName());
        // Only creates the sender; nothing is sent until the handler receives message 3.
        fs = new FileSendByBluetooth(device, book, this, handler);
    }

    private void connectBluetoothDevFail() {
        Toast toast = Toast.makeText(this, R.string.bluetooth_connect_fail, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    protected void onDestroy() {
        if (bcr != null) {
            // The exception is ignored because the receiver may already have unregistered itself
            // when discovery finished.
            try {
                unregisterReceiver(bcr);
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    class BtUserAdapter extends BaseAdapter {
        public BtUserAdapter() {
        }

        public int getCount() {
            return list_bd.size();
        }

        public Object getItem(int position) {
            return list_bd.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows reuse convertView and show only the device name, which can be null for
                // devices that did not report a name.
                convertView = getLayoutInflater().inflate(R.layout.file_send_item, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.tv_item);
            tv.setText(list_bd.get(position).getName());
            return convertView;
        }
    }
}
