/*
 * Keeps state only: setBitmap always returns 0, curl and reset just flip the curled flag, and the
 * screen, margin, style and toolbar setters have empty bodies, so no drawing follows from them.
 */
package com.elnoren.reader.curl;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.elnoren.reader.document.BitmapInfo;

/**
 * Stand-in for the page-curl OpenGL mesh. It keeps what a page shows (its bitmap, rectangle,
 * blank colour and the curl position) so the reader's page turning runs, but builds no vertex
 * buffers or textures.
 */
public class CurlMesh {
	private BitmapInfo mBitmap;
	private final RectF mRect = new RectF();
	private final PointF mCurlPos = new PointF();
	private boolean mCurled;
	private boolean mFlipTexture;
	private int mBlankPageColor = -1;
	private double mBackFaceAlpha;
	private int mProgressMax = 1;
	private int mProgressValue;

	public CurlMesh(int maxCurlSplits, CurlView.BitmapProvider provider) {
	}

	/** 显示的页面（为空表示空白页） */
	public BitmapInfo getBitmapInfo() {
		return mBitmap;
	}

	public RectF getRect() {
		return mRect;
	}

	public boolean isCurled() {
		return mCurled;
	}

	/** 网格上页面的页类型 */
	public int getViewState() {
		return mBitmap == null ? 0 : mBitmap.pageType;
	}

	public int setBitmap(BitmapInfo bitmap) {
		mBitmap = bitmap;
		return 0;
	}

	public void setRect(RectF rect, boolean reset) {
		mRect.set(rect);
		if (reset) {
			reset();
		}
	}

	public void curl(PointF curlPos, PointF curlDir, double radius) {
		mCurlPos.set(curlPos);
		mCurled = true;
	}

	public void reset() {
		mCurled = false;
	}

	public void resetTexture() {
	}

	public void setFlipTexture(boolean flipTexture) {
		mFlipTexture = flipTexture;
	}

	public void setBlankPageColor(int color) {
		mBlankPageColor = color;
	}

	public void setBackFaceAlpha(double alpha) {
		mBackFaceAlpha = alpha;
	}

	public void setProgressMax(int max) {
		mProgressMax = max;
	}

	public void setProgressValue(int value) {
		mProgressValue = value;
	}

	public void setScreen(int width, int height) {
	}

	public void setPageMeshMargin(int left, int top, int right, int bottom) {
	}

	public void setPageStyle(boolean isTitle, int textColor, Typeface typeface) {
	}

	public void setEpubContentMargin(Rect margin) {
	}

	public void setBitmapBar(Bitmap bitmap) {
	}

	public void setBitmapProgressBar(int fore, int back, Bitmap point) {
	}

	public void setBitmapTopToolBarLeft(Bitmap bitmap) {
	}

	public void setBitmapTopToolBarRight(Bitmap markList, Bitmap noteList, Bitmap setting, int space) {
	}

	public void setHearderFooterMargin(int top, int bottom) {
	}

	public void setHearderFooterFontSize(int size) {
	}

	public void setHearderFooterDensity(float density) {
	}
}
