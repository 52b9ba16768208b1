package com.baidu.push;

import android.content.Context;
import android.content.Intent;

/**
 * Adds nothing: every broadcast goes straight to the library receiver.
 */
public class PushServiceReceiver extends com.baidu.android.pushservice.PushServiceReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}
}
