/*
 * Callback contract through which the reader view reports user actions and state changes to its
 * host. These cover page navigation and page info, the toolbar, loading and lightness views, zoom,
 * raw touch gestures, notes, bookmarks, categories, screen-close and page modes, and PDF note
 * tools. Only method signatures are declared, and an implementer decides how each event is
 * handled.
 */
package com.elnoren.reader;

import android.os.Message;
import android.view.MotionEvent;

import com.elnoren.reader.document.NoteInfo;

public interface ReaderViewActionListener {
	void onReadModeChange(int readMode);
	void onActionGotoPage(int count, int pageNo);
	void onActionViewGotoPageDialog(int which, int position);
	void onActionViewToolBar(int visbility);
	void onActionHideToolBar();
	void onActionPageInfoChange(int pageNo,int total,int readMode);
	void onActionNoteModeChange(boolean bNote);
	void onActionViewLoading(int which);
	/**
	 * Unlike the other notifications, the zoom callback returns an int to the caller.
	 */
	int  onActionZoom(int zoom);
	void onActionZoomPageEnd(boolean bZoom);
	void onActionAfterZoomFont();
	void onActionViewRefresh();
	void onActionShowHint(int x, int y, String strHint);
	void onActionRefreshNotePosition(int xOffset, int yOffset);
	void onActionViewLightnessBar(int which);
	/**
	 * Gesture callbacks receive the MotionEvent itself and return a boolean to the view that
	 * raised them.
	 */
	boolean onActionMove(MotionEvent e);
	boolean onActionUp(MotionEvent e);
	boolean onActionLongPress(MotionEvent e);
	boolean onActionSingleTapUp(MotionEvent e);
	boolean isTouchNoteTag(MotionEvent e, int page);
	/**
	 * Returns a NoteInfo for the given page and index, not a boolean as the name suggests.
	 */
	NoteInfo isTouchEpubPageNote(int page, int index);
	void onScreenCloseModeChange(int mode);
	void onPageModeChange(int newPageMode);
	void onLightnessChangeEnd();
	void onLightnessValueChange(int newValue);
	/**
	 * Reports an image's page, type, offsets and zoom ratio as floats.
	 */
	void onImgInfoChange(int page, int type, float offsetx, float offsety, float zoomratio);
	void onNoteAttrChange(int noteid, int delta);
	void onTouchEpubPageNote(NoteInfo note);
	void onPageChanged(int pageIndex, int offset);
	void onBookmarkSel(int pageIndex, int offset, String label);
	void onCategoryChange(int oldpageindex, int newpageindex);
	void onNotifyMessage(Message msg);
	void onAddBookmark(String label);
	void onDeleteBookmark(int pageindex, int offset);
	void onDeleteAllBookmarks();
	void onClearPdfNote(int pageIndex, int toolIndex);
	void onUpdatePdfNote(int pageIndex, int toolIndex);
}
