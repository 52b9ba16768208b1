/*
 * Adapts the shared gesture listener so a right fling does nothing and a downward fling calls
 * onTurnDown, an empty hook subclasses can override.
 */
package com.elnoren.video.util;

import android.content.Context;

/**
 * 播放列表的手势：向下滑动时调用onTurnDown，不关闭界面
 */
public class MyGestureListener extends com.gartetor.util.MyGestureListener {

	public MyGestureListener(Context context) {
		super(context);
	}

	@Override
	public void onFling2RightDetected() {
	}

	@Override
	public void onFling2DownDetected() {
		onTurnDown();
	}

	public void onTurnDown() {
	}
}
