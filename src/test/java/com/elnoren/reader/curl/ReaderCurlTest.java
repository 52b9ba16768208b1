/*
 * Checks page turns in ReaderEx's curl mode on a 400-line text book. CurlView's renderer is driven
 * by hand, and touch events go straight to the activity's onTouchEvent.
 */
package com.elnoren.reader.curl;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.widget.SeekBar;

import com.elnoren.readerex.R;
import com.elnoren.widget.ReaderEx;
import com.elnoren.widget.ReaderTestBase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;

/** The curl page mode: a tap on the page's right quarter and a drag to the left turn the page. */
public class ReaderCurlTest extends ReaderTestBase {

	@Test
	public void tapAndDragCurlTheNextPage() throws Exception {
		FileOutputStream out = new FileOutputStream(file("c.txt"));
		for (int i = 0; i < 400; i++) {
			out.write(("第" + i + "行，卷页测试。\n").getBytes("UTF-8"));
		}
		out.close();
		ActivityController<ReaderEx> c = open(shelve(1025, 4, file("c.txt")));
		ReaderEx a = c.get();
		CurlView curl = (CurlView) a.findViewById(R.id.curl);
		// The view's size is passed to the renderer's surface callback by hand, with a null GL,
		// before the test waits for the right page's bitmap.
		curl.mRenderer.onSurfaceChanged(null, curl.getWidth(), curl.getHeight());
		waitFor(() -> curl.mPageRight.getBitmapInfo() != null);
		assertEquals(1, curl.mPageRight.getBitmapInfo().pageNo);

		float y = curl.getHeight() / 2f;
		// A down and an up at 90% of the width with no move between them make a tap in the right
		// quarter. Progress 1 and right page 2 mark one turn.
		touch(a, MotionEvent.ACTION_DOWN, curl.getWidth() * 0.9f, y);
		touch(a, MotionEvent.ACTION_UP, curl.getWidth() * 0.9f, y);
		finishCurl(curl);
		SeekBar bar = (SeekBar) a.findViewById(R.id.read_progressepub);
		waitFor(() -> bar.getProgress() == 1 && curl.mPageRight.getBitmapInfo().pageNo == 2);

		touch(a, MotionEvent.ACTION_DOWN, curl.getWidth() * 0.9f, y);
		for (int i = 1; i <= 5; i++) {
			// The five moves step the finger back 15% of the width each time: 0.75, 0.60, 0.45,
			// 0.30 and 0.15, which is where the up event lands.
			touch(a, MotionEvent.ACTION_MOVE, curl.getWidth() * (0.9f - 0.15f * i), y);
		}
		touch(a, MotionEvent.ACTION_UP, curl.getWidth() * 0.15f, y);
		finishCurl(curl);
		waitFor(() -> bar.getProgress() == 2);
	}

	private static void touch(ReaderEx a, int action, float x, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Lets the curl animation run out, as the GL thread's frames would. */
	private static void finishCurl(CurlView curl) throws InterruptedException {
		Thread.sleep(350);
		curl.mRenderer.onDrawFrame(null);
		idle(100);
		curl.mRenderer.onDrawFrame(null);
	}
}
