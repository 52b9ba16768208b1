package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the barcode scanner's camera screen. There is no camera: it "reads" the ISBN in
 * {@link #scanned} and returns it as "CaptureIsbn"; nothing to read cancels.
 */
public class CaptureActivity2 extends Activity {
	public static String scanned = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (scanned.isEmpty()) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("CaptureIsbn", scanned));
		}
		finish();
	}
}
