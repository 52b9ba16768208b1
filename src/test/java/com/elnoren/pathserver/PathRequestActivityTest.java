/*
 * Launches PathRequestActivity with a book protocol URL and reads what it leaves once it finishes.
 * That is a result carrying a PathResponse for usestyle 2, a started reader activity for usestyle
 * 1, or an error result code. The error codes are then sent to an AsynPathRequestHelper to check
 * the alert text each one shows.
 */
package com.elnoren.pathserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.gartetor.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class PathRequestActivityTest extends AppTest {

	static final String PROTOCOL = "http://path.example/getpath?ssid=%s&usestyle=%d";

	private ShadowActivity request(String bookProtocol) {
		Intent intent = new Intent(ConstantModule.PathRequestActivityAction).putExtra("bookProtocal", bookProtocol)
				.putExtra("readerAction", ConstantModule.ReaderExAction);
		final PathRequestActivity activity = Robolectric.buildActivity(PathRequestActivity.class, intent).setup().get();
		// The shadow's result and started activities are read only once the activity is finishing.
		waitFor(() -> activity.isFinishing());
		return shadowOf(activity);
	}

	@Test
	public void usestyle2ReturnsTheResponseForTheCallerToDownload() {
		ShadowActivity activity = request(String.format(PROTOCOL, "10000001", 2));
		assertEquals(Activity.RESULT_OK, activity.getResultCode());
		Intent result = activity.getResultIntent();
		assertEquals(2, result.getIntExtra("usestyle", 0));
		PathResponse response = (PathResponse) result.getSerializableExtra("response");
		assertEquals("示例图书", response.getBookName());
		// The digits between books/ and the file name vary, so only the pattern is fixed.
		assertTrue(response.getPdzUrl().matches("http://files.example/books/\\d+/sample.pdf"));
	}

	@Test
	public void usestyle1OpensTheReaderOnline() {
		Intent reader = request(String.format(PROTOCOL, "10000002", 1).replace("http://", "book://")).getNextStartedActivity();
		assertEquals(ConstantModule.ReaderExAction, reader.getAction());
		assertEquals(1, reader.getIntExtra("readtype", 0));
		assertEquals(1, reader.getIntExtra("fromType", 0));
		assertEquals("book/epubpdg", ((PathResponse) reader.getSerializableExtra("resdata")).getMediaType());
		assertEquals(10000002, ((Book) reader.getSerializableExtra("bookInfo")).ssid);
	}

	@Test
	public void serverErrorsReachTheCallerAsAlerts() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		AsynPathRequestHelper helper = new AsynPathRequestHelper() {
			@Override
			protected void proccesPathResponse(String bookProtocol, PathResponse pr) {
			}
		}.setContext(caller);
		// Each row holds a protocol, the expected result code and the expected alert text. The
		// rows are an unknown ssid, a protocol with no ssid, and loopback port 1, where the
		// connection fails.
		String[][] cases = {
			{String.format(PROTOCOL, "99", 2), "500", "服务器上没有找到这本书"},
			{"http://path.example/getpath?usestyle=2", "400", "请求出错，请稍后再试"},
			{"http://127.0.0.1:1/getpath?ssid=1&usestyle=2", "900", "网络连接失败，请检查网络"},
		};
		for (String[] c : cases) {
			int code = request(c[0]).getResultCode();
			assertEquals(Integer.parseInt(c[1]), code);
			// The result code goes to the helper as the message's what. Idling the main looper
			// lets the helper handle it and show the dialog that is read next.
			helper.sendEmptyMessage(code);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(c[2], ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		}
	}
}
