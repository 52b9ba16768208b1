package com.gartetor.scholarship;

import android.widget.TextView;
import android.widget.Toast;

import com.gartetor.AppTest;
import com.gartetor.util.ToastManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

/** This part's tests: ToastManager keeps its toast in a static field, so each test starts without it. */
public abstract class ScholarshipTest extends AppTest {

	@Before
	public void dropToast() throws Exception {
		Field toast = ToastManager.class.getDeclaredField("toast");
		toast.setAccessible(true);
		toast.set(null, null);
	}

	/** The text of the latest toast, null when none was shown. */
	static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : String.valueOf(((TextView) toast.getView()).getText());
	}
}
