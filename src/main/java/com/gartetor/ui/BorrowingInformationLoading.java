/*
 * Loads the personal-center links before borrowing information is shown. LoadingActivity calls
 * process with a response intent; process fetches the list through JsonParser and returns an
 * action code. The code is 1, with "url" and "title" extras, when exactly one entry arrives; 2,
 * with the whole list as "pcInfo", when several do; and 0 otherwise. Toasts are posted through the
 * handler so they show on the main thread.
 */
package com.gartetor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elnoren.pathserver.LoadingActivity;
import com.gartetor.WebInterfaces;
import com.gartetor.document.PersonalCenterInfo;
import com.gartetor.util.JsonParser;
import com.gartetor.util.NetUtil;
import com.gartetor.util.ToastManager;

import java.util.ArrayList;

/**
 * @see JsonParser#getPersonalCenterUrl
 * @see LoadingActivity
 */
public class BorrowingInformationLoading extends LoadingActivity {
	
	private ArrayList<PersonalCenterInfo> list;
	private int result;
	
	/**
	 * Set by a back press or onStop. Once true, process adds no extras and returns 0 even if the
	 * fetch succeeded.
	 */
	private boolean isFinished = false;

	private int NO_CONTENT = 1;
	private int NO_NETWORK = 2;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == NO_CONTENT) {
				ToastManager.showTextToast(BorrowingInformationLoading.this, "相关内容为空");
			} else if (msg.what == NO_NETWORK) {
				ToastManager.showNoNetWorkMessage(BorrowingInformationLoading.this);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		list = new ArrayList<PersonalCenterInfo>();
		
		loading();
	}

	@Override
	protected int process(Intent response) {
		// Stays 0 when there is no network, when the screen was already left, or when the list is
		// empty.
		int action = 0;
		// 获取URL信息
		if (!NetUtil.checkNetwork(this)) {
			handler.sendEmptyMessage(NO_NETWORK);
		} else {
			result = JsonParser.getPersonalCenterUrl(WebInterfaces.PERSONAL_CENTER_URL, list);
			if (!isFinished) {
				if (list.size() > 0) {
					if (list.size() == 1) {
						PersonalCenterInfo pcInfo = list.get(0);
						response.putExtra("url", pcInfo.getOpaclendurl());
						response.putExtra("title", pcInfo.getShowName());
						action = 1;
					} else if (list.size() > 1) {
						response.putParcelableArrayListExtra("pcInfo", list);
						action = 2;
					}
				} else {
					// The empty-content toast is shown only while the screen is still active.
					handler.sendEmptyMessage(this.NO_CONTENT);
				}
			}
		}
		return action;
	}

	@Override
	public void onBackPressed() {
		this.isFinished = true;
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		isFinished = true;
	}

}
