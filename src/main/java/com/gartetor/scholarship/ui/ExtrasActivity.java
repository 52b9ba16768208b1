package com.gartetor.scholarship.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * A screen that shows what its intent carries, one extra a line; the screens this part only starts
 * extend it.
 */
public class ExtrasActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StringBuilder sb = new StringBuilder();
		Bundle extras = getIntent().getExtras();
		for (String key : extras == null ? new java.util.TreeSet<String>() : new java.util.TreeSet<String>(extras.keySet())) {
			sb.append(key).append(": ").append(extras.get(key)).append('\n');
		}
		TextView tv = new TextView(this);
		tv.setText(sb);
		setContentView(tv);
	}
}
