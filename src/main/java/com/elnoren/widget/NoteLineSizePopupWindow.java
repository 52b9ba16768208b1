/*
 * Popup listing line widths from a supplied adapter; a tap reports the chosen row and closes the
 * popup. setNoteLineSizeAdapter must be called before initViews, which hands the adapter to the
 * list.
 */
package com.elnoren.widget;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elnoren.reader.note.BookNoteLineSizeAdapter;
import com.elnoren.readerex.R;

/**
 * 画笔粗细
 */
public class NoteLineSizePopupWindow extends ReaderPopupWindow {
	private BookNoteLineSizeAdapter mAdapter;

	public NoteLineSizePopupWindow(Activity activity, View anchor, View popupView) {
		super(activity, anchor, popupView);
	}

	public void setNoteLineSizeAdapter(BookNoteLineSizeAdapter adapter) {
		mAdapter = adapter;
	}

	@Override
	public void initViews() {
		ListView list = (ListView) mContentView.findViewById(R.id.note_line_size_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position itself is sent as the value, with attribute code 2.
				mListener.onNoteAttrChange(2, position);
				dismiss();
			}
		});
	}
}
