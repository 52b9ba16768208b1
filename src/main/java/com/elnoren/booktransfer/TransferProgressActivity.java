/*
 * Shows one row per active send or receive and keeps it in step with
 * "com.elnoren.showtransferprogress" broadcasts from FileSend and FileNotification. Op 13 updates
 * a row's progress, 12 (done) and 14 (failed) remove it, and the activity finishes once no rows
 * remain. Rows get this activity as their ProgressControl, whose cancel methods turn an ssid into
 * an op 11 broadcast for the sending or receiving side.
 */
package com.elnoren.booktransfer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.elnoren.readerex.R;

public class TransferProgressActivity extends Activity implements
		ProgressControl {
	private final static String TAG = "TransferProgressActivity";
	private BroadcastReceiver bcr = null;
	private LinearLayout ll_progess;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfer_progress);
		ll_progess = (LinearLayout) findViewById(R.id.ll_progess);
		IntentFilter itf = new IntentFilter();
		itf.addAction("com.elnoren.showtransferprogress");
		bcr = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.elnoren.showtransferprogress".equals(action)) {
					Bundle myBundle = intent.getExtras();
					int op = myBundle.getInt("op", -1);
					ProgressInfo pInfo = (ProgressInfo) myBundle
							.getSerializable("pInfo");
					// This lookup runs before the switch, so a 12 or 14 for a book with no row
					// inflates a row and removes it at once, finishing the activity if it was the
					// only one.
					ProgressItemView itemView = getItemView(pInfo);
					switch (op) {
					case 12:
						removeView(itemView);
						break;
					case 13:
						itemView.updateProgress(pInfo);
						break;
					case 14:
						removeView(itemView);
						break;
					default:
						break;
					}
				}
			}

		};
		// Registered only between onCreate and onDestroy; a transfer whose earlier broadcasts were
		// missed gets its row at its next op 13.
		registerReceiver(bcr, itf);
	}

	/**
	 * Matches rows by ProgressInfo.equals and adds a new row when none matches.
	 */
	private ProgressItemView getItemView(ProgressInfo pInfo) {
		ProgressItemView itemView;
		for (int i = 0; i < ll_progess.getChildCount(); i++) {
			itemView = (ProgressItemView) ll_progess.getChildAt(i);
			ProgressInfo itemInfo = itemView.getpInfo();
			if (itemInfo.equals(pInfo)) {
				return itemView;
			}
		}
		itemView = (ProgressItemView) getLayoutInflater().inflate(
				R.layout.transfer_progress_item, null);
		itemView.setpInfo(pInfo);
		itemView.setpControl(this);
		ll_progess.addView(itemView);
		return itemView;
	}

	private void removeView(ProgressItemView itemView) {
		ll_progess.removeView(itemView);
		if (ll_progess.getChildCount() == 0)
			finish();
	}

	@Override
	public void cancelSend(int ssid) {
		Intent intent = new Intent();
		intent.setAction("com.elnoren.sendcontrol");
		Bundle myBundle = new Bundle();
		myBundle.putInt("op", 11);
		myBundle.putInt("ssid", ssid);
		intent.putExtras(myBundle);
		sendBroadcast(intent);
	}

	@Override
	public void cancelAccept(int ssid) {
		Intent intent = new Intent();
		intent.setAction("com.elnoren.acceptcontrol");
		Bundle myBundle = new Bundle();
		myBundle.putInt("op", 11);
		myBundle.putInt("ssid", ssid);
		intent.putExtras(myBundle);
		sendBroadcast(intent);
	}

	@Override
	protected void onDestroy() {
		if (bcr != null)
			unregisterReceiver(bcr);
		super.onDestroy();
	}
}
