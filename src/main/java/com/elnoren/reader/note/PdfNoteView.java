/*
 * Shows and edits the text notes of one pdf page as rectangles or tag icons over the page image.
 * Notes are stored relative to an image 1000 units wide: screen = stored × (image width / 1000) +
 * image offset, and the inverse is used when storing. Area selection runs through
 * startAreaSelection, onTouchmove and touchUp, with the caller setting the start point. The menu
 * callbacks then make a highlight or annotation from that box. Tapping a note selects it for
 * recoloring, text editing or deletion, and tag icons are dragged with pointInStartNoteTag,
 * moveNoteTag and onTouchUp. Adding, changing and deleting go through putNote or delete, which
 * update both mList and the parser and save at once.
 */
package com.elnoren.reader.note;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elnoren.reader.R;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.ScreenProvider;
import com.elnoren.reader.document.HighLightInfo;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.NoteXmlParserPdf;

import java.util.ArrayList;
import java.util.List;

/**
 * pdf 页面上的文字笔记：长按后拖出一块区域，在菜单中高亮或写批注；点笔记可改颜色、看批注或删除，
 * 批注图标可长按拖动。坐标以页面图片宽为 1000 计。
 */
public class PdfNoteView extends View implements NotePopMenu.OnNoteMenuClickListener {
	/**
	 * With an image 500 pixels wide the scale is 0.5, so a stored x of 200 is drawn 100 pixels
	 * right of the image's left edge.
	 */
	private static final float BASE_WIDTH = 1000.0F;
	public boolean isExactTraceModel;
	/**
	 * These are screen coordinates of the area selection. The caller sets the start before
	 * startAreaSelection.
	 */
	public int mStartX;
	public int mStartY;
	public int mEndX;
	public int mEndY;
	private final Paint mPaint = new Paint();
	private final NotePopMenu mMenu;
	private final Bitmap mTagIcon;
	/**
	 * Notes of the current page, refilled by update.
	 */
	private final List<HighLightInfo> mList = new ArrayList<HighLightInfo>();
	private NoteXmlParserPdf mParser;
	private TagEditorPdf mTagEditor;
	private ScreenProvider mScreenProvider;
	private BitmapManager bmManager;
	private HighLightInfo mSelected;
	private HighLightInfo mMovingTag;
	private int mMode;
	private int mBookType;
	private int mReadMode;
	private boolean mMyNote = true;
	private int mPageType = 6;
	private int mPageNo = 1;
	private int mImgX;
	private int mImgY;
	/**
	 * Starts at 1 and is kept at least 1 by setImgInfo, so the scale used as a divisor is never
	 * zero.
	 */
	private int mImgWidth = 1;
	private int mImgHeight = 1;

	public PdfNoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMenu = new NotePopMenu(context);
		mMenu.setOnlicklistener(this);
		mTagIcon = BitmapFactory.decodeResource(getResources(), R.drawable.note_tag_icon_yel);
	}

	private float scale() {
		return mImgWidth / BASE_WIDTH;
	}

	private RectF screenRect(HighLightInfo hl) {
		float s = scale();
		RectF r = new RectF(hl.startX * s + mImgX, hl.startY * s + mImgY, hl.endX * s + mImgX, hl.endY * s + mImgY);
		// Stored corners may be in any order; sort makes left ≤ right and top ≤ bottom.
		r.sort();
		return r;
	}

	private RectF tagRect(HighLightInfo hl) {
		RectF r = screenRect(hl);
		// The icon sits at the box's top-left corner at the bitmap's own size, whatever the scale.
		return new RectF(r.left, r.top, r.left + mTagIcon.getWidth(), r.top + mTagIcon.getHeight());
	}

	/** 从长按处开始选区域 */
	public void startAreaSelection() {
		isExactTraceModel = true;
		// Clearing the selection makes the menu callbacks that follow create a new note instead of
		// editing one.
		mSelected = null;
		invalidate();
	}

	public void onTouchmove(MotionEvent e) {
		if (isExactTraceModel) {
			mEndX = (int) e.getX();
			mEndY = (int) e.getY();
			invalidate();
		}
	}

	/** 选完区域：弹出菜单并结束笔记模式 */
	public void touchUp(MotionEvent e) {
		mEndX = (int) e.getX();
		mEndY = (int) e.getY();
		isExactTraceModel = false;
		// mScreenProvider must also implement ReaderViewActionListener, or the cast in listener
		// throws.
		listener().onActionNoteModeChange(false);
		// A drag of at most 5 pixels on both axes shows no menu: start (10,10) and end (14,13)
		// give nothing.
		if (Math.abs(mEndX - mStartX) > 5 || Math.abs(mEndY - mStartY) > 5) {
			showMenu(mEndX, mEndY, 0);
		}
		invalidate();
	}

	private ReaderViewActionListener listener() {
		return (ReaderViewActionListener) mScreenProvider;
	}

	private void showMenu(int x, int y, int type) {
		mMenu.setPopupPos(new Point(x, y));
		mMenu.setScreenSize(new Point(getWidth(), getHeight()));
		mMenu.showNotePopupMenu(this, type, 0);
	}

	/** 点在批注图标上（开始拖动它） */
	public boolean pointInStartNoteTag(float x, float y) {
		mMovingTag = null;
		// The loop does not stop at a hit, so when icons overlap the last one in the list is
		// picked.
		for (HighLightInfo hl : mList) {
			if (hl.noteType == 2 && tagRect(hl).contains(x, y)) {
				mMovingTag = hl;
			}
		}
		return mMovingTag != null;
	}

	public boolean isTouchTag(float x, float y) {
		for (HighLightInfo hl : mList) {
			if (hl.noteType == 2 && tagRect(hl).contains(x, y)) {
				return true;
			}
		}
		return false;
	}

	public boolean moveNoteTag(float x, float y) {
		if (mMovingTag == null) {
			return false;
		}
		float s = scale();
		// The note keeps its stored width and height, and its start moves under the finger. With
		// the image at x 40 and scale 0.5, a finger at x 140 gives startX 200.
		float w = mMovingTag.endX - mMovingTag.startX;
		float h = mMovingTag.endY - mMovingTag.startY;
		mMovingTag.startX = (x - mImgX) / s;
		mMovingTag.startY = (y - mImgY) / s;
		mMovingTag.endX = mMovingTag.startX + w;
		mMovingTag.endY = mMovingTag.startY + h;
		invalidate();
		return true;
	}

	/** 拖完批注图标 */
	public void onTouchUp(MotionEvent e) {
		if (mMovingTag != null) {
			// The new position is saved only here, at finger up.
			putNote(mMovingTag);
			mMovingTag = null;
		}
		setMode(0);
		listener().onActionNoteModeChange(false);
	}

	/** 点在笔记上弹出笔记菜单 */
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Any open menu is hidden before the hit test.
		mMenu.hideNotePopupMenu();
		for (HighLightInfo hl : mList) {
			// The first note in list order wins if its box, or for annotations its icon, contains
			// the tap.
			if (screenRect(hl).contains(e.getX(), e.getY()) || (hl.noteType == 2 && tagRect(hl).contains(e.getX(), e.getY()))) {
				mSelected = hl;
				mMenu.setNoteTagText(hl.noteText);
				// The user's own annotations open the tag editor. Other notes, or any note when
				// mMyNote is false, show the menu of type 1.
				if (hl.noteType == 2 && mTagEditor != null && mMyNote) {
					mTagEditor.edit(hl);
				} else {
					showMenu((int) e.getX(), (int) e.getY(), 1);
				}
				return true;
			}
		}
		return false;
	}

	private HighLightInfo newNote(int type, String text) {
		float s = scale();
		HighLightInfo hl = new HighLightInfo();
		hl.pageType = mPageType;
		hl.pageNo = mPageNo;
		// The selection is normalized and mapped back to 1000-unit space. With the image at
		// (40,20), width 500, start (140,70) and end (90,120), this gives (100,100)-(200,200).
		hl.startX = (Math.min(mStartX, mEndX) - mImgX) / s;
		hl.startY = (Math.min(mStartY, mEndY) - mImgY) / s;
		hl.endX = (Math.max(mStartX, mEndX) - mImgX) / s;
		hl.endY = (Math.max(mStartY, mEndY) - mImgY) / s;
		// A new note always starts with the first color.
		hl.color = NotePopViewContainer.getNoteColor(0);
		hl.noteType = type;
		hl.noteText = text;
		return hl;
	}

	@Override
	public void onNoteMenuTapConfirmed(int menuType, int menuOption, int port, int color) {
		// With a selection, option 5 recolors and option 6 deletes. Without one, option 1 makes a
		// highlight from the last selected area.
		if (mSelected != null) {
			if (menuOption == 5) {
				mSelected.color = NotePopViewContainer.getNoteColor(color);
				putNote(mSelected);
			} else if (menuOption == 6) {
				delete(mSelected);
			}
		} else if (menuOption == 1) {
			putNote(newNote(1, ""));
		}
		// The menu stays open for option 2 and is hidden for every other option.
		if (menuOption != 2) {
			mMenu.hideNotePopupMenu();
		}
	}

	@Override
	public void onNoteTagDialogDismiss(int type, String noteMsg) {
		if (mSelected != null) {
			mSelected.noteText = noteMsg;
			putNote(mSelected);
		} else if (noteMsg.length() > 0) {
			putNote(newNote(2, noteMsg));
		}
		mMenu.hideNotePopupMenu();
	}

	/** 新加或改写一条笔记并存盘 */
	public void putNote(HighLightInfo hl) {
		// mParser must be set. The same object joins mList only once, and the file is saved on
		// every call.
		mParser.put(hl, BASE_WIDTH);
		if (!mList.contains(hl)) {
			mList.add(hl);
		}
		mParser.save();
		invalidate();
	}

	public void delete(HighLightInfo hl) {
		// The note is removed from the XML through the elements stored on it.
		mParser.remove(hl.mXmlParent, hl.mXmlSelf);
		mList.remove(hl);
		mSelected = null;
		mParser.save();
		invalidate();
	}

	public void deleteAll() {
		// Only the displayed list is cleared; nothing is removed from the parser.
		mList.clear();
		invalidate();
	}

	public void clearList() {
		mList.clear();
		invalidate();
	}

	/** 载入一页的笔记 */
	public void update(int pageType, int pageNo) {
		// The page is recorded first so that notes created later go on this page; without a parser
		// the list stays empty.
		setCurrentPageTypeInfo(pageType, pageNo);
		mList.clear();
		if (mParser != null) {
			mList.addAll(mParser.getHighLights(pageType, pageNo));
		}
		invalidate();
	}

	public void updateScreen() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (HighLightInfo hl : mList) {
			mPaint.setColor(hl.color);
			// Annotations stretch the icon into tagRect. Other notes fill their box in their own
			// color, using the paint's default fill style.
			if (hl.noteType == 2) {
				canvas.drawBitmap(mTagIcon, null, tagRect(hl), null);
			} else {
				canvas.drawRect(screenRect(hl), mPaint);
			}
		}
		if (isExactTraceModel) {
			// The selection preview uses a fixed translucent blue.
			mPaint.setColor(0x400000FF);
			canvas.drawRect(Math.min(mStartX, mEndX), Math.min(mStartY, mEndY), Math.max(mStartX, mEndX),
					Math.max(mStartY, mEndY), mPaint);
		}
	}

	public void destoryOverlayBitmap() {
		mMenu.hideNotePopupMenu();
		// Hides the menu and ends area selection without creating a note.
		isExactTraceModel = false;
	}

	/** 这个替代的渲染器没有文字层，无可查找 */
	public void searchBook(String key) {
	}

	public int getMode() {
		return mMode;
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setCurrentPageTypeInfo(int pageType, int pageNo) {
		mPageType = pageType;
		mPageNo = pageNo;
	}

	public void setImgInfo(int width, int height) {
		// Sizes below 1 become 1, which keeps scale nonzero.
		mImgWidth = Math.max(1, width);
		mImgHeight = Math.max(1, height);
		invalidate();
	}

	public void setImgPos(int x, int y) {
		mImgX = x;
		mImgY = y;
		invalidate();
	}

	public void setMyNote(boolean myNote) {
		mMyNote = myNote;
	}

	public void setNoteXmlParser(NoteXmlParserPdf parser) {
		mParser = parser;
	}

	public void setTagEditor(TagEditorPdf tagEditor) {
		mTagEditor = tagEditor;
	}

	public void setNotePopViewContainer(NotePopViewContainer container) {
	}

	public void setScreenProvider(ScreenProvider provider) {
		mScreenProvider = provider;
	}

	public void setBitmapManager(BitmapManager manager) {
		bmManager = manager;
	}

	public void setBookType(int bookType) {
		mBookType = bookType;
	}

	public void setReadMode(int readMode) {
		mReadMode = readMode;
	}
}
