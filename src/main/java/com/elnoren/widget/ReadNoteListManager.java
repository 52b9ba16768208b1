/*
 * Hosts the inherited note list inside an inflated container so that it can serve as a page of the
 * catalog dialog. The layout's root must be a ViewGroup, since the note list view is added to it.
 */
package com.elnoren.widget;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnoren.reader.note.NoteListPopupWindow;
import com.elnoren.reader.util.NoteXmlParser;

/**
 * 目录框中的笔记页：笔记列表放在 layout 的容器中
 */
public class ReadNoteListManager extends NoteListPopupWindow {
	private final ViewGroup mRootView;

	public ReadNoteListManager(Activity activity, int layout, Handler noteHandler, NoteXmlParser noteXmlParser) {
		super(activity, noteHandler, noteXmlParser);
		mRootView = (ViewGroup) LayoutInflater.from(activity).inflate(layout, null);
		mRootView.addView(getNoteListView());
	}

	/** 每次打开时刷新列表 */
	public View getRootView() {
		refreshNoteList();
		return mRootView;
	}
}
