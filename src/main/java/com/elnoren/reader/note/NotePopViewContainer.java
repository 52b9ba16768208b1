/*
 * Hosts the pop menu for one selected page note and applies the chosen action to that note's XML
 * element. The actions are setting the color, deleting the note through NoteContainer, and showing
 * or storing its text. NoteContainer sets the selection before it calls showNoteMenuPopup.
 * setNoteContainer must have run before any menu action, since each action redraws through it.
 */
package com.elnoren.reader.note;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.w3c.dom.Element;

import java.util.HashMap;

/**
 * 选中的页面笔记的菜单：改颜色、删除
 */
public class NotePopViewContainer extends FrameLayout implements NotePopMenu.OnNoteMenuClickListener {
	/**
	 * Every color has alpha 0x80, so notes are drawn half transparent.
	 */
	private static final int[] COLORS = { 0x80FFFF00, 0x80FF0000, 0x8000FF00, 0x800000FF, 0x80FF00FF };
	private final NotePopMenu mMenu;
	private NoteView mNoteView;
	private NoteContainer mNoteContainer;
	private Element mSelected;

	public NotePopViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMenu = new NotePopMenu(context);
		mMenu.setOnlicklistener(this);
	}

	/** 五种笔记颜色：黄、红、绿、蓝、粉 */
	public static int getNoteColor(int index) {
		// An out-of-range index is clamped: -1 gives the first color and 9 the last.
		return COLORS[Math.max(0, Math.min(index, COLORS.length - 1))];
	}

	public void setSelectedNote(Element note) {
		mSelected = note;
	}

	public void showNoteMenuPopup(int x, int y, boolean show) {
		// Shows only when asked to and a note is selected; every other case hides the menu.
		if (show && mSelected != null) {
			mMenu.setPopupPos(new Point(x, y));
			mMenu.setScreenSize(new Point(getRootView().getWidth(), getRootView().getHeight()));
			mMenu.showNotePopupMenu(this, 1, 0);
		} else {
			mMenu.hideNotePopupMenu();
		}
	}

	@Override
	public void onNoteMenuTapConfirmed(int menuType, int menuOption, int port, int color) {
		if (mSelected == null) {
			return;
		}
		// Option 5 sets the color from the menu's color index, option 6 deletes the note and
		// clears the selection, and option 2 loads the note's text into the menu.
		if (menuOption == 5) {
			mSelected.setAttribute("color", String.valueOf(getNoteColor(color)));
		} else if (menuOption == 6) {
			mNoteContainer.remove(mSelected);
			mSelected = null;
			mMenu.hideNotePopupMenu();
		} else if (menuOption == 2) {
			mMenu.setNoteTagText(mSelected.getAttribute("text"));
		}
		mNoteContainer.invalidate();
	}

	@Override
	public void onNoteTagDialogDismiss(int type, String noteMsg) {
		if (mSelected != null) {
			// The dialog's text replaces the selected note's text attribute.
			mSelected.setAttribute("text", noteMsg);
		}
	}

	public void setPageInfo(HashMap<Integer, Integer> pageInfo, int startPage) {
	}

	void setNoteContainer(NoteContainer container) {
		mNoteContainer = container;
	}

	public void setmNoteView(NoteView noteView) {
		mNoteView = noteView;
	}
}
