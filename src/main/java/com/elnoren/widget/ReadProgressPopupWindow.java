/*
 * Phone popup with a seek bar over the book's pages and a text showing current/total. The bar is
 * zero-based while pages are one-based. setTotalPage sets the max to total − 1 and setCurrentPage
 * sets the progress to page − 1. Releasing the thumb sends the one-based page to the listener.
 */
package com.elnoren.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.readerex.R;

/**
 * 手机版：拖动到某一页
 */
public class ReadProgressPopupWindow extends PopupWindow {
	private final SeekBar mSeekBar;
	private final TextView mText;
	private ReaderViewActionListener mListener;

	public ReadProgressPopupWindow(Activity activity, int layout) {
		super(LayoutInflater.from(activity).inflate(layout, null), ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mSeekBar = (SeekBar) getContentView().findViewById(R.id.read_progress_seekbar);
		mText = (TextView) getContentView().findViewById(R.id.read_progress_text);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The text follows every change, whether from the user or from code.
				showPage();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The listener must be set before the user can release the thumb.
				mListener.onActionGotoPage(6, seekBar.getProgress() + 1);
			}
		});
	}

	private void showPage() {
		mText.setText((mSeekBar.getProgress() + 1) + "/" + (mSeekBar.getMax() + 1));
	}

	public void setTotalPage(int total) {
		// For 120 pages the max is 119 and progress 0 reads 1/120; a total of 0 or 1 gives max 0
		// and the text 1/1.
		mSeekBar.setMax(Math.max(0, total - 1));
		showPage();
	}

	public void setCurrentPage(int page) {
		mSeekBar.setProgress(page - 1);
		showPage();
	}

	public void setReaderViewActionListener(ReaderViewActionListener listener) {
		mListener = listener;
	}
}
