/*
 * Popup of five colour buttons; button i applies note colour i from NotePopViewContainer and then
 * closes.
 */
package com.elnoren.widget;

import android.app.Activity;
import android.view.View;

import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.readerex.R;

/**
 * 笔记颜色：黄、红、绿、蓝、粉
 */
public class NoteColorPopupWindow extends ReaderPopupWindow {
	private static final int[] BUTTONS = { R.id.mNoteColorToYel, R.id.mNoteColorToRed, R.id.mNoteColorToGrn,
			R.id.mNoteColorToBlu, R.id.mNoteColorToPink };

	public NoteColorPopupWindow(Activity activity, View anchor, View popupView) {
		super(activity, anchor, popupView);
	}

	@Override
	public void initViews() {
		for (int i = 0; i < BUTTONS.length; i++) {
			// Each listener captures its own colour, so a tap sends the colour that matches the
			// button's place in BUTTONS.
			final int color = NotePopViewContainer.getNoteColor(i);
			mContentView.findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Attribute code 1 carries a colour; the line-size window sends code 2.
					mListener.onNoteAttrChange(1, color);
					dismiss();
				}
			});
		}
	}
}
