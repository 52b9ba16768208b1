/*
 * Draws the stored page notes of the current page over the page image and handles taps on them.
 * The notes are XML elements read again from mXmlParser on each draw, with coordinates in
 * page-image space; onDraw translates and scales the canvas by the offset and scale set through
 * setImgInfo or the handler. addNote also records each new note so that undo removes the newest
 * first, and a page change drops that record. A tap is mapped into page space by toPage and
 * hit-tested topmost first. It then edits a tag note, follows a link, or opens the pop menu.
 */
package com.elnoren.reader.note;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elnoren.reader.R;
import com.elnoren.reader.util.NoteXmlParser;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示当前页的页面笔记，并保存新画的笔记。点批注看文字，点链接跳转，点其他笔记弹出笔记菜单。
 */
public class NoteContainer extends View {
	/**
	 * When false, pageNotes returns an empty list, so nothing is drawn or hit.
	 */
	public boolean canView = true;
	public String mBookPath;
	public String mHomeFolderPath;
	public String mSsid;
	public View mToolBarBottom;
	public NoteXmlParser mXmlParser;
	/** what 1：obj 为 [x, y, 缩放, 宽, 高] */
	public Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				List<?> info = (List<?>) msg.obj;
				// Elements 0 and 1 must be Integer and the rest Float, or the casts throw; index 2
				// feeds the scale, and indices 3 and 4 feed width and height.
				setImgInfo((Integer) info.get(0), (Integer) info.get(1), (Float) info.get(3), (Float) info.get(4),
						(Float) info.get(2));
			}
		}
	};
	private final Paint mPaint = new Paint();
	/**
	 * Notes added since the last page change, in insertion order; undo takes from the end.
	 */
	private final List<Element> mAdded = new ArrayList<Element>();
	private Bitmap mTagIcon;
	private NoteView mNoteView;
	private TagEditor mTagEditor;
	private NotePopViewContainer mPopViewContainer;
	private int mPageNo = 1;
	private int mPageType = 6;
	private float mImgX;
	private float mImgY;
	private float mImgW;
	/**
	 * Kept positive by setImgInfo, because toPage divides by it.
	 */
	private float mScale = 1.0f;

	public NoteContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true);
		mTagIcon = BitmapFactory.decodeResource(getResources(), R.drawable.note_tag_icon_yel);
	}

	public void notifyPageChanged(int pageNum, int pageType, int state) {
		mPageNo = pageNum;
		mPageType = pageType;
		// Clears the undo record, so notes added on the previous page can no longer be undone.
		mAdded.clear();
		invalidate();
	}

	public void reLoad() {
		invalidate();
	}

	/** 每次绘制都从 mXmlParser 读当前页的笔记，无需标记 */
	public void setIsLoaded(boolean loaded) {
	}

	public void setImgInfo(int x, int y, float width, float height, float scale) {
		mImgX = x;
		mImgY = y;
		mImgW = width;
		// x and y are the screen position of the image's top-left corner. A scale of zero or less
		// becomes 1.
		mScale = scale <= 0 ? 1.0f : scale;
		invalidate();
	}

	public void setmNoteView(NoteView noteView) {
		mNoteView = noteView;
	}

	void setTagEditor(TagEditor tagEditor) {
		mTagEditor = tagEditor;
	}

	void editTag(Element note) {
		if (mTagEditor != null) {
			mTagEditor.edit(note);
		}
	}

	void setPopViewContainer(NotePopViewContainer container) {
		mPopViewContainer = container;
		// Links the two views both ways, so the pop menu can remove notes through this view and
		// redraw it.
		container.setNoteContainer(this);
	}

	public int getPageNo() {
		return mPageNo;
	}

	public int getPageType() {
		return mPageType;
	}

	/** 屏幕上的点换成页面图片上的点 */
	public PointF toPage(float x, float y) {
		// Inverse of onDraw's translate-then-scale: with the image at (100,50) and scale 2, screen
		// point (300,250) maps to (100,100).
		return new PointF((x - mImgX) / mScale, (y - mImgY) / mScale);
	}

	/** 在当前页新加一条笔记，撤销时按加入的倒序删除 */
	public Element addNote(String tag) {
		// mXmlParser must be set before this call.
		Element note = mXmlParser.addNote(mPageType, mPageNo, tag);
		((Element) note.getParentNode()).setAttribute("w", String.valueOf(mImgW / mScale));
		mAdded.add(note);
		invalidate();
		return note;
	}

	public void remove(Element note) {
		// The note leaves the undo record first, so a later undo cannot target it again.
		mAdded.remove(note);
		mXmlParser.remove((Element) note.getParentNode(), note);
		invalidate();
	}

	public void undo() {
		if (!mAdded.isEmpty()) {
			// Removes the most recent note still on record and does nothing when the record is
			// empty.
			remove(mAdded.get(mAdded.size() - 1));
		}
	}

	private List<Element> pageNotes() {
		if (!canView || mXmlParser == null) {
			// A fresh empty list lets drawing and tap handling run before a parser is set.
			return new ArrayList<Element>();
		}
		return mXmlParser.getPageNotes(mPageType, mPageNo);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// save and restore keep the translate and scale from carrying over to later drawing on
		// this canvas.
		canvas.save();
		canvas.translate(mImgX, mImgY);
		canvas.scale(mScale, mScale);
		for (Element note : pageNotes()) {
			drawNote(canvas, mPaint, note);
		}
		canvas.restore();
	}

	/** 按笔记的种类画出一条笔记（页面图片坐标） */
	void drawNote(Canvas canvas, Paint paint, Element note) {
		String tag = note.getTagName();
		paint.setColor(NoteXmlParser.attr(note, "color"));
		// The width attribute is raised to at least 1.
		paint.setStrokeWidth(Math.max(1, NoteXmlParser.attr(note, "width")));
		// Only rect notes are filled and every other kind is stroked; highlights get square caps
		// so their ends stay flat.
		paint.setStyle("rect".equals(tag) ? Paint.Style.FILL : Paint.Style.STROKE);
		paint.setStrokeCap("highlt".equals(tag) ? Paint.Cap.SQUARE : Paint.Cap.ROUND);
		RectF r = bounds(note);
		if ("liberal".equals(tag)) {
			// Freehand points are already stored in page units, so zoom 1 is used and the canvas
			// scale does the rest.
			LiberalLine line = LiberalLine.parse(note.getAttribute("points"));
			line.drawPoints2(canvas, paint, line.getmPoints(), 1.0f);
		} else if ("note".equals(tag)) {
			canvas.drawBitmap(mTagIcon, r.left, r.top, paint);
		} else if ("rect".equals(tag) || "link".equals(tag)) {
			canvas.drawRect(r, paint);
		} else {
			// Highlights, lines and any other tag draw a line across the padded bounds, from
			// top-left to bottom-right.
			canvas.drawLine(r.left, r.top, r.right, r.bottom, paint);
		}
	}

	private RectF bounds(Element note) {
		float sx = NoteXmlParser.fattr(note, "sx");
		float sy = NoteXmlParser.fattr(note, "sy");
		if ("note".equals(note.getTagName())) {
			// A tag note's box is the icon's size, placed at its start point.
			return new RectF(sx, sy, sx + mTagIcon.getWidth(), sy + mTagIcon.getHeight());
		}
		RectF r = new RectF(sx, sy, NoteXmlParser.fattr(note, "ex"), NoteXmlParser.fattr(note, "ey"));
		r.sort();
		// Other notes use the sorted start and end box, widened by 10 on each side: (20,30)-(5,10)
		// becomes (-5,0)-(30,40).
		r.inset(-10, -10);
		return r;
	}

	/** 点在笔记上：批注显示文字，链接跳转，其他笔记弹出菜单 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Only finger-down is handled, and only while NoteView has no drawing style chosen, so
		// that during drawing the strokes reach NoteView.
		if (e.getAction() != MotionEvent.ACTION_DOWN || (mNoteView != null && mNoteView.mNoteStyle != 0)) {
			return false;
		}
		PointF p = toPage(e.getX(), e.getY());
		List<Element> notes = pageNotes();
		// Walks backwards so that, where boxes overlap, the note drawn last, which is on top,
		// wins.
		for (int i = notes.size() - 1; i >= 0; i--) {
			Element note = notes.get(i);
			if (!bounds(note).contains(p.x, p.y)) {
				continue;
			}
			if ("note".equals(note.getTagName())) {
				editTag(note);
			} else if ("link".equals(note.getTagName())) {
				followLink(note);
			} else if (mPopViewContainer != null) {
				mPopViewContainer.setSelectedNote(note);
				mPopViewContainer.showNoteMenuPopup((int) e.getX(), (int) e.getY(), true);
			}
			// Any hit consumes the tap, even when no pop menu is set.
			return true;
		}
		return false;
	}

	private void followLink(Element link) {
		// Type 0 opens the url in an app that handles VIEW; if none exists, nothing happens.
		if (NoteXmlParser.attr(link, "type") == 0) {
			try {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getAttribute("url"))));
			} catch (ActivityNotFoundException ignored) {
				// 没有可打开该链接的应用
			}
		} else if (mNoteView != null && mNoteView.getNoteHandler() != null) {
			// Other types send what 1 to NoteView's handler, with the page type as arg1 and the
			// page number as arg2.
			mNoteView.getNoteHandler().obtainMessage(1, NoteXmlParser.attr(link, "pagetype"),
					NoteXmlParser.attr(link, "pagenum")).sendToTarget();
		}
	}
}
