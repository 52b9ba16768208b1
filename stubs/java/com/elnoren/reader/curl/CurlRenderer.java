/*
 * Surface, margin and view-mode changes go through updatePageRects. It does nothing until the
 * surface size is known, then reports the page size in pixels to the observer.
 */
package com.elnoren.reader.curl;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the page-curl OpenGL renderer. It keeps the geometry that CurlView works with
 * (the view rectangle in GL units, y up, the page rectangles for one or two pages within the
 * margins, and the conversion of touch points into those units) and the list of meshes to draw,
 * but issues no GL calls: nothing is drawn on screen.
 */
public class CurlRenderer implements GLSurfaceView.Renderer {
	public static final int PAGE_LEFT = 1;
	public static final int PAGE_RIGHT = 2;

	public static interface Observer {
		public void onSurfaceCreated();

		public void onPageSizeChanged(int width, int height);

		public void onDrawFrame();
	}

	private final Observer mObserver;
	private final List<CurlMesh> mCurlMeshes = new ArrayList<CurlMesh>();
	private final RectF mViewRect = new RectF();
	private final RectF mMargins = new RectF();
	private final RectF mPageRectLeft = new RectF();
	private final RectF mPageRectRight = new RectF();
	private int mViewMode = CurlView.SHOW_ONE_PAGE;
	private int mViewportWidth;
	private int mViewportHeight;
	private int mBackgroundColor;
	private float mOffsetX;
	private float mOffsetY;
	private float mZoomValue = 1.0f;
	private boolean mZoomState;

	public CurlRenderer(Observer observer) {
		mObserver = observer;
	}

	public synchronized void addCurlMesh(CurlMesh mesh) {
		removeCurlMesh(mesh);
		mCurlMeshes.add(mesh);
	}

	public synchronized void removeCurlMesh(CurlMesh mesh) {
		while (mCurlMeshes.remove(mesh)) {
		}
	}

	/** 当前要画的网格（由下而上） */
	public synchronized List<CurlMesh> getCurlMeshes() {
		return new ArrayList<CurlMesh>(mCurlMeshes);
	}

	public RectF getPageRect(int page) {
		return page == PAGE_LEFT ? mPageRectLeft : mPageRectRight;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mObserver.onSurfaceCreated();
	}

	@Override
	public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
		mViewportWidth = width;
		mViewportHeight = height;
		float ratio = (float) width / height;
		mViewRect.set(-ratio, 1.0f, ratio, -1.0f);
		updatePageRects();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		mObserver.onDrawFrame();
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public synchronized void setMargins(float left, float top, float right, float bottom) {
		mMargins.set(left, top, right, bottom);
		updatePageRects();
	}

	public synchronized void setViewMode(int viewMode) {
		mViewMode = viewMode;
		updatePageRects();
	}

	public void setOffSetXY(float x, float y) {
		mOffsetX = x;
		mOffsetY = y;
	}

	public void setZoomState(boolean zoom) {
		mZoomState = zoom;
	}

	public void setZoomValue(float zoom) {
		mZoomValue = zoom;
	}

	/** 把屏幕上的点换算成渲染坐标 */
	public synchronized void translate(PointF pt) {
		pt.x = mViewRect.left + (mViewRect.width() * pt.x / mViewportWidth);
		pt.y = mViewRect.top - (-mViewRect.height() * pt.y / mViewportHeight);
	}

	/** 页面矩形改变后把页面的像素大小告诉 CurlView */
	private void updatePageRects() {
		if (mViewportWidth <= 0) {
			return;
		}
		mPageRectRight.set(mViewRect);
		mPageRectRight.left += mViewRect.width() * mMargins.left;
		mPageRectRight.right -= mViewRect.width() * mMargins.right;
		mPageRectRight.top += mViewRect.height() * mMargins.top;
		mPageRectRight.bottom -= mViewRect.height() * mMargins.bottom;
		mPageRectLeft.set(mPageRectRight);
		if (mViewMode == CurlView.SHOW_TWO_PAGES) {
			mPageRectRight.left = mPageRectRight.centerX();
			mPageRectLeft.right = mPageRectRight.left;
		} else {
			// In one-page mode the left rectangle is moved a full page width to the left of the
			// right page.
			mPageRectLeft.offset(-mPageRectRight.width(), 0);
		}
		int pageWidth = (int) ((mPageRectRight.width() * mViewportWidth) / mViewRect.width());
		int pageHeight = (int) ((mPageRectRight.height() * mViewportHeight) / mViewRect.height());
		mObserver.onPageSizeChanged(pageWidth, pageHeight);
	}
}
