/*
 * Exposes a reading screen's bitmap and page mode to note code, plus tap-up and save-complete
 * callbacks.
 */
package com.elnoren.reader;

import android.graphics.Bitmap;
import android.view.MotionEvent;

/**
 * 阅读界面为笔记提供的屏幕信息与回调
 */
public interface ScreenProvider {
	Bitmap getScreenBitmap();

	int getPageMode();

	boolean onScreenTapUp(MotionEvent e);

	void onSaveComplete(boolean saved, int sleepNum);
}
