/*
 * Checks the speech screen against a recognizer whose heard field the test sets: recognised text
 * comes back as the result extra and finishes the screen, while nothing heard leaves the screen
 * open with a hint.
 */
package com.gartetor.scholarship;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.gartetor.ui.SpeechActivity;
import com.iflytek.speech.SpeechRecognizer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SpeechInputTest extends ScholarshipTest {

	@After
	public void silence() {
		// heard is static, so it is reset after each test to keep one test's text from reaching
		// the next.
		SpeechRecognizer.heard = "";
	}

	@Test
	public void recognisedTextIsReturned() {
		SpeechRecognizer.heard = "温州日报";
		SpeechActivity speech = Robolectric.buildActivity(SpeechActivity.class).setup().get();
		waitFor(() -> speech.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(speech).getResultCode());
		assertEquals("温州日报", shadowOf(speech).getResultIntent().getStringExtra("result"));
	}

	@Test
	public void nothingHeardKeepsTheScreenWithAHint() {
		SpeechActivity speech = Robolectric.buildActivity(SpeechActivity.class).setup().get();
		TextView content = speech.findViewById(com.gartetor.core.R.id.tvContent);
		waitFor(() -> "未识别出您的语音。".equals(String.valueOf(content.getHint())));
		assertEquals(false, speech.isFinishing());
	}
}
