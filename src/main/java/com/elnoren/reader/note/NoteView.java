/*
 * Captures one finger stroke at a time and turns it into a page note. While createOverlayBitmap is
 * in effect and the style is not 0, touch events build a start point, an end point and, for
 * freehand, a point list in screen space, which onDraw previews. On finger up, finishStroke maps
 * these points into page space through NoteContainer.toPage and adds the note there with its tag
 * and attributes. It then opens the tag editor or link dialog when needed and clears the preview.
 * setNoteContainer must come before setNotePopViewContainer for the pop menu to be linked.
 */
package com.elnoren.reader.note;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elnoren.reader.R;
import com.elnoren.reader.ScreenProvider;

import org.w3c.dom.Element;

import java.util.HashMap;

/**
 * 画页面笔记的层：mNoteStyle 1 高亮、2 批注、3 直线、4 方框、5 自由线、6 链接，0 为不画。
 * 笔画结束后存入 NoteContainer 的当前页。
 */
public class NoteView extends View {
	public Paint mPaint = new Paint();
	public int mNoteStyle;
	/**
	 * ARGB color for previews and new notes; onDraw applies it to the paint again on each frame.
	 */
	public int mColorStyle = 0x800000FF;
	private int mPenWidth = 5;
	private NoteContainer mNoteContainer;
	private NotePopViewContainer mNotePopViewContainer;
	private ScreenProvider mScreenProvider;
	private Handler mNoteHandler;
	/**
	 * Page map handed to the link dialog; it may stay null.
	 */
	private HashMap<Integer, Integer> mPageInfo;
	private int mStartPage = 1;
	private PointF mStart;
	private PointF mEnd;
	private LiberalLine mLiberalLine;
	/**
	 * Gate for touch handling: set by createOverlayBitmap and cleared by destoryOverlayBitmap.
	 */
	private boolean mOverlay;

	public NoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true);
		mPaint.setColor(mColorStyle);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mPenWidth);
	}

	public void paintChooser(Paint.Style style, Paint.Cap cap, float width) {
		mPaint.setStyle(style);
		mPaint.setStrokeCap(cap);
		mPaint.setStrokeWidth(width);
	}

	public void paintChooser(Paint.Style style, Paint.Cap cap, int width) {
		paintChooser(style, cap, (float) width);
	}

	public int getmPenWidth() {
		return mPenWidth;
	}

	public void setmPenWidth(int width) {
		mPenWidth = width;
		// In highlight style the paint keeps its width, though the stored pen width still changes.
		if (mNoteStyle != 1) {
			mPaint.setStrokeWidth(width);
		}
	}

	/** 开始记笔记：此后的笔画画在这一层上 */
	public void createOverlayBitmap() {
		mOverlay = true;
	}

	public void destoryOverlayBitmap() {
		mOverlay = false;
		clearExactModel();
	}

	/** 丢掉正在画的一笔 */
	public void clearExactModel() {
		mStart = null;
		mEnd = null;
		mLiberalLine = null;
		invalidate();
	}

	/** 颜色或粗细改变后重画正在画的一笔 */
	public void redrawExactPoint() {
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Returning false leaves the events to the views below.
		if (!mOverlay || mNoteStyle == 0 || mNoteContainer == null) {
			return false;
		}
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStart = new PointF(e.getX(), e.getY());
			// The end starts equal to the start, so a tap without movement still saves a
			// zero-length note on finger up.
			mEnd = new PointF(e.getX(), e.getY());
			// Freehand keeps every point; the other styles need only the two ends.
			if (mNoteStyle == 5) {
				mLiberalLine = new LiberalLine();
				mLiberalLine.addPoint(e.getX(), e.getY());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no handled down before it is ignored.
			if (mStart != null) {
				mEnd.set(e.getX(), e.getY());
				if (mLiberalLine != null) {
					mLiberalLine.addPoint(e.getX(), e.getY());
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mStart != null) {
				mEnd.set(e.getX(), e.getY());
				finishStroke();
			}
			break;
		}
		// Each handled event redraws the preview and is consumed.
		invalidate();
		return true;
	}

	/** 把这一笔按种类存为笔记 */
	private void finishStroke() {
		PointF s = mNoteContainer.toPage(mStart.x, mStart.y);
		PointF t = mNoteContainer.toPage(mEnd.x, mEnd.y);
		// The index is the style number, from 1 highlt to 6 link; a style outside 0 to 6 throws
		// here.
		String[] tags = { "", "highlt", "note", "line", "rect", "liberal", "link" };
		Element note = mNoteContainer.addNote(tags[mNoteStyle]);
		note.setAttribute("sx", String.valueOf(s.x));
		note.setAttribute("sy", String.valueOf(s.y));
		note.setAttribute("ex", String.valueOf(t.x));
		note.setAttribute("ey", String.valueOf(t.y));
		note.setAttribute("color", String.valueOf(mColorStyle));
		// The width is the paint's current stroke width cut to an int, which can differ from
		// mPenWidth after paintChooser.
		note.setAttribute("width", String.valueOf((int) mPaint.getStrokeWidth()));
		if (mNoteStyle == 5) {
			LiberalLine line = new LiberalLine();
			// Freehand points are converted to page space one by one, matching the start and end
			// points.
			for (PointF p : mLiberalLine.getmPoints()) {
				PointF q = mNoteContainer.toPage(p.x, p.y);
				line.addPoint(q.x, q.y);
			}
			note.setAttribute("points", line.toString());
		} else if (mNoteStyle == 2) {
			// An annotation starts with empty text and opens the tag editor at once.
			note.setAttribute("text", "");
			mNoteContainer.editTag(note);
		} else if (mNoteStyle == 6) {
			editLink(note);
		}
		clearExactModel();
	}

	/** 链接笔记：在对话框中填网址或书内页，取消则不留这条链接 */
	private void editLink(final Element note) {
		// The link is prefilled with the current page, so an in-book target defaults to this page.
		final NoteLinkEditDialog dialog = new NoteLinkEditDialog(getContext(), R.style.myNoteDialogEp);
		final NoteLink link = new NoteLink();
		link.setmPageType(mNoteContainer.getPageType());
		link.setmPageNum(mNoteContainer.getPageNo());
		dialog.setNoteLink(link);
		if (mPageInfo != null) {
			dialog.setPageInfo(mPageInfo, mStartPage);
		}
		dialog.setNoteLinkEditOkOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Attributes are written only when the dialog accepts the input; otherwise the
				// dialog stays open.
				if (dialog.setNoteLinkAttribute()) {
					note.setAttribute("type", String.valueOf(link.getmType()));
					note.setAttribute("url", link.getmURL());
					note.setAttribute("pagetype", String.valueOf(link.getmPageType()));
					note.setAttribute("pagenum", String.valueOf(link.getmPageNum()));
					dialog.dismiss();
				}
			}
		});
		dialog.setNoteLinkEditCancelOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel removes the note that finishStroke has already added.
				mNoteContainer.remove(note);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing to preview between strokes.
		if (mStart == null) {
			return;
		}
		mPaint.setColor(mColorStyle);
		// Freehand draws its path; boxes and links draw a normalized rect; every other style
		// except annotation draws a straight line. An annotation shows no preview.
		if (mLiberalLine != null) {
			mLiberalLine.drawPoints2(canvas, mPaint, mLiberalLine.getmPoints(), 1.0f);
		} else if (mNoteStyle == 4 || mNoteStyle == 6) {
			canvas.drawRect(Math.min(mStart.x, mEnd.x), Math.min(mStart.y, mEnd.y), Math.max(mStart.x, mEnd.x),
					Math.max(mStart.y, mEnd.y), mPaint);
		} else if (mNoteStyle != 2) {
			canvas.drawLine(mStart.x, mStart.y, mEnd.x, mEnd.y, mPaint);
		}
	}

	public Handler getNoteHandler() {
		return mNoteHandler;
	}

	public void setmNoteHandler(Handler handler) {
		mNoteHandler = handler;
	}

	public void setNoteContainer(NoteContainer container) {
		mNoteContainer = container;
	}

	public void setNotePopViewContainer(NotePopViewContainer container) {
		mNotePopViewContainer = container;
		// Links the pop menu only if the note container is already set.
		if (mNoteContainer != null) {
			mNoteContainer.setPopViewContainer(container);
		}
	}

	public void setScreenProvider(ScreenProvider provider) {
		mScreenProvider = provider;
	}

	public void setPageInfo(HashMap<Integer, Integer> pageInfo, int startPage) {
		mPageInfo = pageInfo;
		mStartPage = startPage;
	}
}
