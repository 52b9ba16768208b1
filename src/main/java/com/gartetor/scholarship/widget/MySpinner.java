/*
 * Wraps Spinner's selection callback. The AdapterView listener it installs passes this spinner,
 * not the row view, and drops the id, so one listener can serve several spinners and tell them
 * apart.
 */
package com.gartetor.scholarship.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * A spinner whose listener hears which spinner chose which position.
 */
public class MySpinner extends Spinner {

	public interface OnItemSelectedListener {
		void onItemSelected(View view, int position);
	}

	public MySpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
		setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemSelected(MySpinner.this, position);
			}

			// Losing the selection is ignored.
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
}
