package com.baidu.push;

import android.content.Context;
import android.content.Intent;

/**
 * Every broadcast goes to the library receiver; the push service's bind result is also handed on
 * to PushMessageManager.
 */
public class PushServiceReceiver extends com.baidu.android.pushservice.PushServiceReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if ("method_bind".equals(intent.getStringExtra("method")) && intent.getIntExtra("error_msg", 0) == 0) {
			PushMessageManager.getIntstance().bindSuccess(context, new String(intent.getByteArrayExtra("content")));
		}
	}
}
