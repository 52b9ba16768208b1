/*
 * Checks the plain and titled web viewers. Each opens at a fixed URL with a title extra, back
 * steps through WebView history before closing, and a mostly horizontal rightward swipe finishes
 * the activity. open is generic over WebViewer and its subclasses and returns only after the first
 * page load.
 */
package com.gartetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.gartetor.AppTest;
import com.superlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WebViewerTest extends AppTest {

	/**
	 * T is bound to WebViewer, so the same helper serves both viewers tested here.
	 */
	private static <T extends WebViewer> T open(Class<T> type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("url", "http://m.service.example/a.html")
				.putExtra("title", "页面");
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		waitFor(() -> "http://m.service.example/a.html".equals(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl()));
		return activity;
	}

	@Test
	public void titledViewerLoadsThePageAndBackWalksItsHistoryBeforeClosing() {
		TitledWebViewer activity = open(TitledWebViewer.class);
		assertEquals("页面", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
		WebView webView = activity.findViewById(R.id.webView);
		shadowOf(webView).pushEntryToHistory("http://m.service.example/a.html");
		shadowOf(webView).pushEntryToHistory("http://m.service.example/b.html");
		// Two history entries mean the first back only calls goBack and the activity stays open.
		activity.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rightFlingClosesTheViewer() {
		WebViewer activity = open(WebViewer.class);
		// The swipe runs from x 10 to 300 in 40 ms while y drifts only 10 px, which is enough for
		// the viewer to finish.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 305, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 310, 0));
		assertTrue(activity.isFinishing());
	}
}
