package com.gartetor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The letter bar beside the city list: one button for each first letter, a tap scrolls the list
 * to that letter.
 */
public class SchoolLettersLinearLayout extends LinearLayout {

	private ScrollListener scrollListener;

	public SchoolLettersLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setScrollListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	/**
	 * Adds a button for c unless there is one already.
	 */
	public void addLetterBtn(final char c) {
		if (findViewWithTag(c) != null) {
			return;
		}
		TextView btn = new TextView(getContext());
		btn.setTag(c);
		btn.setText(String.valueOf(Character.toUpperCase(c)));
		btn.setGravity(Gravity.CENTER);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (scrollListener != null) {
					scrollListener.scroll2Char(c);
				}
			}
		});
		addView(btn, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	public interface ScrollListener {
		void scroll2Char(char c);
	}
}
