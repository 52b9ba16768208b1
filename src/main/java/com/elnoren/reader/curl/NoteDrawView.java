/*
 * Draws and edits text-selection notes over an epub page. A long press passed to beginNote either
 * hands an existing note to the listener or starts a selection at the touched word. Moves then
 * extend the end word, and onDraw shades every word whose record lies between the two ends. Menu
 * and note-dialog callbacks write to the note parser, and finish saves, closes the menu, clears
 * the selection, leaves note mode and runs the refresher. Word rectangles are page-relative, so
 * the margins must match the page bitmap's offset.
 */
package com.elnoren.reader.curl;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.document.NoteInfo;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.document.PageWordInfo;
import com.elnoren.reader.document.WordInfo;
import com.elnoren.reader.note.NotePopMenu;
import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.reader.util.NoteXmlParserEpub;

/**
 * epub 文字笔记：长按选字、拖动扩大选区，抬起后在菜单中高亮、写批注或复制；点已有笔记可改颜色、
 * 看批注或删除。笔记存入 NoteXmlParserEpub，由页面位图画出。
 */
public class NoteDrawView extends View implements NotePopMenu.OnNoteMenuClickListener {
	private final Paint mPaint = new Paint();
	private final NotePopMenu mMenu;
	private ReaderViewActionListener mActionListener;
	private BitmapProvider mNoteProvider;
	private NoteXmlParserEpub mParser;
	private Runnable mRefresher;
	private PageWordInfo mPageInfo;
	private WordInfo mSelStart;
	private WordInfo mSelEnd;
	private NoteInfo mSelectedNote;
	private boolean mSelecting;
	private boolean mDrawNoteMode;
	private int mMarginLeft;
	private int mMarginTop;
	private int mReadModel;
	private int mScreenWidth;
	private int mScreenHeight;

	public NoteDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Translucent fill used to shade selected words.
		mPaint.setColor(0x600000FF);
		mMenu = new NotePopMenu(context);
		mMenu.setOnlicklistener(this);
	}

	/** 长按：点在笔记上时交给阅读界面，否则从这个字开始选字；开始选字返回 true */
	public boolean beginNote(MotionEvent e, PageWordInfo words) {
		setPageInfo(words);
		// The note hit test runs first, so a long press on an existing note never starts a
		// selection.
		NoteInfo note = mActionListener.isTouchEpubPageNote((int) e.getX(), (int) e.getY());
		if (note != null) {
			mActionListener.onTouchEpubPageNote(note);
			return false;
		}
		WordInfo wi = verifyTouchPointWord((int) e.getX(), (int) e.getY());
		if (wi == null) {
			return false;
		}
		mSelStart = wi;
		mSelEnd = wi;
		mSelecting = true;
		setDrawNoteMode(true);
		return true;
	}

	/** 屏幕上这一点的字 */
	public WordInfo verifyTouchPointWord(int x, int y) {
		// Word rectangles are in page coordinates: with a left margin of 40, a touch at x=100
		// looks up x=60.
		return mPageInfo == null ? null : mPageInfo.getWord(x - mMarginLeft, y - mMarginTop);
	}

	public void onTouchMove(MotionEvent e) {
		WordInfo wi = verifyTouchPointWord((int) e.getX(), (int) e.getY());
		// Moving off every word keeps the last end word.
		if (mSelecting && wi != null) {
			mSelEnd = wi;
			invalidate();
		}
	}

	/** 选完弹出菜单；不在选字时点一下结束记笔记 */
	public void onNoteModeTouchUp(MotionEvent e) {
		if (mSelecting) {
			mSelecting = false;
			showMenu((int) e.getX(), (int) e.getY(), 0);
		} else {
			clearView();
			mActionListener.onActionNoteModeChange(false);
		}
	}

	private void showMenu(int x, int y, int type) {
		mMenu.setPopupPos(new Point(x, y));
		mMenu.setScreenSize(new Point(mScreenWidth, mScreenHeight));
		mMenu.showNotePopupMenu(this, type, 0);
	}

	/** 选中一条已有的笔记 */
	public void editNode(NoteInfo note) {
		mSelectedNote = note;
		mMenu.setNoteTagText(note.noteText);
		Rect r = wordRect(note.startRecord);
		// Shows the menu at the first word in list order whose record is at or past the note's
		// start, or at the screen centre if there is none.
		showMenu(r == null ? mScreenWidth / 2 : r.left + mMarginLeft, r == null ? mScreenHeight / 2 : r.top + mMarginTop, 1);
	}

	private Rect wordRect(int record) {
		if (mPageInfo != null) {
			for (WordInfo wi : mPageInfo.words) {
				if (wi.record >= record) {
					return wi.rect;
				}
			}
		}
		return null;
	}

	/** 选中的字连成的文字 */
	private String selectedText() {
		StringBuilder sb = new StringBuilder();
		// Ordering the ends lets a backward drag work: start 12 and end 7 give records 7 to 12.
		int from = Math.min(mSelStart.record, mSelEnd.record);
		int to = Math.max(mSelStart.record, mSelEnd.record);
		for (WordInfo wi : mPageInfo.words) {
			if (wi.record >= from && wi.record <= to) {
				sb.append(wi.text);
			}
		}
		return sb.toString();
	}

	private NoteInfo newNote(int type, String text) {
		NoteInfo ni = new NoteInfo();
		ni.startRecord = Math.min(mSelStart.record, mSelEnd.record);
		ni.endRecord = Math.max(mSelStart.record, mSelEnd.record);
		// New notes always take palette colour 0; color changes only apply to existing notes.
		ni.color = NotePopViewContainer.getNoteColor(0);
		ni.noteType = type;
		ni.noteText = text;
		ni.tipText = selectedText();
		return ni;
	}

	@Override
	public void onNoteMenuTapConfirmed(int menuType, int menuOption, int port, int color) {
		NoteXmlParserEpub parser = getParser();
		if (mSelectedNote != null) {
			// For an existing note, option 5 recolours it and option 6 deletes it; any other
			// option returns without saving.
			if (menuOption == 5) {
				mSelectedNote.color = NotePopViewContainer.getNoteColor(color);
				parser.put(mSelectedNote);
			} else if (menuOption == 6) {
				parser.delete(mSelectedNote);
			} else {
				return;
			}
			finish();
		} else if (mSelStart != null) {
			// For a fresh selection: 0 copies, 1 saves a type-1 note with no text, 4 widens the
			// selection to the whole page and stays in note mode, and 3 hands the text to the
			// menu's search.
			if (menuOption == 0) {
				ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(selectedText());
			} else if (menuOption == 1) {
				parser.put(newNote(1, ""));
			} else if (menuOption == 4) {
				mSelStart = mPageInfo.words.get(0);
				mSelEnd = mPageInfo.words.get(mPageInfo.words.size() - 1);
				invalidate();
				return;
			} else if (menuOption == 3) {
				mMenu.goSearch(selectedText());
			} else {
				return;
			}
			finish();
		}
	}

	@Override
	public void onNoteTagDialogDismiss(int type, String noteMsg) {
		NoteXmlParserEpub parser = getParser();
		if (mSelectedNote != null) {
			mSelectedNote.noteText = noteMsg;
			parser.put(mSelectedNote);
		} else if (mSelStart != null && noteMsg.length() > 0) {
			parser.put(newNote(2, noteMsg));
		}
		finish();
	}

	/** 存笔记、重画页面并结束记笔记 */
	private void finish() {
		getParser().save();
		mMenu.hideNotePopupMenu();
		clearView();
		mActionListener.onActionNoteModeChange(false);
		if (mRefresher != null) {
			mRefresher.run();
		}
	}

	private NoteXmlParserEpub getParser() {
		// A parser set through setEpubNoteXmlParser takes precedence over the provider's.
		return mParser != null ? mParser : mNoteProvider.getEpubNoteXmlParser();
	}

	public void clearView() {
		mSelStart = null;
		mSelEnd = null;
		mSelectedNote = null;
		mSelecting = false;
		invalidate();
	}

	/** 正在选字时为 1 */
	public int getSelectedHandle() {
		// Returns 1 while a selection is being dragged and 0 otherwise.
		return mSelecting ? 1 : 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws nothing outside note mode, when there is no selection or when no page words are
		// set.
		if (!mDrawNoteMode || mSelStart == null || mPageInfo == null) {
			return;
		}
		int from = Math.min(mSelStart.record, mSelEnd.record);
		int to = Math.max(mSelStart.record, mSelEnd.record);
		for (WordInfo wi : mPageInfo.words) {
			if (wi.record >= from && wi.record <= to) {
				Rect r = new Rect(wi.rect);
				r.offset(mMarginLeft, mMarginTop);
				canvas.drawRect(r, mPaint);
			}
		}
	}

	public void setDrawNoteMode(boolean draw) {
		mDrawNoteMode = draw;
		invalidate();
	}

	public void setPageInfo(PageInfo pageInfo) {
		// The argument must be a PageWordInfo or null, otherwise the cast throws.
		mPageInfo = (PageWordInfo) pageInfo;
	}

	public void setActionListener(ReaderViewActionListener listener) {
		mActionListener = listener;
	}

	public BitmapProvider getNoteProvider() {
		return mNoteProvider;
	}

	public void setNoteProvider(final BitmapProvider provider) {
		mNoteProvider = provider;
		// This refresher and the one from setEpubNoteXmlParser replace each other, so whichever
		// setter runs last decides how pages are redrawn after finish.
		mRefresher = new Runnable() {
			@Override
			public void run() {
				provider.reloadAllCachePages();
			}
		};
	}

	public void setEpubNoteXmlParser(NoteXmlParserEpub parser, Runnable refresher) {
		mParser = parser;
		mRefresher = refresher;
	}

	public void setMarginLeft(int marginLeft) {
		mMarginLeft = marginLeft;
	}

	public void setMarginTop(int marginTop) {
		mMarginTop = marginTop;
	}

	public void setReadModel(int readModel) {
		mReadModel = readModel;
	}

	public void setScreenSize(int width, int height) {
		mScreenWidth = width;
		mScreenHeight = height;
	}
}
