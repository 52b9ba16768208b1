/*
 * Custom view drawing a rounded bubble with two lines of text and a triangle whose tip sits at the
 * point given to setPoint. Every setter except setReadMode redraws at once, while a read-mode
 * change shows on the next draw. All sizes scale with the text size chosen in the constructor.
 */
package com.elnoren.widget;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * 拖动进度条时在拇指上方显示的提示：章名与页码，下方的三角指向 setPoint 的位置
 */
public class TrianglePopWindow extends View {
	private final Paint mPaint = new Paint();
	private final float mTextSize;
	private String mBookName = "";
	private String mBookNo = "";
	private int mPointX;
	private int mPointY;
	private int mReadMode;

	/** style 为 1 或 102 时为大屏 */
	public TrianglePopWindow(Activity activity, int style) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		// ScreenParam.getScreenStyle returns 102 for large screens. Text is 18 dp on large screens
		// and 14 dp otherwise, which is 36 or 28 pixels at density 2.
		mTextSize = (style == 1 || style == 102 ? 18 : 14) * density;
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(mTextSize);
	}

	public void setBookName(String name) {
		mBookName = name == null ? "" : name;
		invalidate();
	}

	public void setBookNo(String no) {
		mBookNo = no == null ? "" : no;
		invalidate();
	}

	public void setPoint(int x, int y) {
		mPointX = x;
		mPointY = y;
		invalidate();
	}

	public void setReadMode(int readMode) {
		mReadMode = readMode;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The bubble is as wide as the wider text plus half a text size of padding on each side,
		// and three text sizes tall.
		float width = Math.max(mPaint.measureText(mBookName), mPaint.measureText(mBookNo)) + mTextSize;
		float height = mTextSize * 3;
		// The bubble is centred on the point and then kept inside the view: min against the right
		// edge first, then max against 0, so a bubble wider than the view starts at 0.
		float left = Math.max(0, Math.min(mPointX - width / 2, getWidth() - width));
		// The triangle is one text size wide and half a text size tall, so at 28 px text it is 28
		// wide and 14 tall.
		float bottom = mPointY - mTextSize / 2;
		mPaint.setColor(mReadMode == 1 ? 0xff333333 : 0xfff3f3ee);
		canvas.drawRoundRect(new RectF(left, bottom - height, left + width, bottom), 8, 8, mPaint);
		Path triangle = new Path();
		triangle.moveTo(mPointX - mTextSize / 2, bottom);
		triangle.lineTo(mPointX + mTextSize / 2, bottom);
		triangle.lineTo(mPointX, mPointY);
		triangle.close();
		canvas.drawPath(triangle, mPaint);
		mPaint.setColor(mReadMode == 1 ? 0xff787878 : Color.DKGRAY);
		canvas.drawText(mBookName, left + mTextSize / 2, bottom - height + mTextSize * 1.2f, mPaint);
		canvas.drawText(mBookNo, left + mTextSize / 2, bottom - mTextSize * 0.6f, mPaint);
	}
}
