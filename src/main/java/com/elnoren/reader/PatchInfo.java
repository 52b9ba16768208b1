/*
 * Bundles the source bitmap, the target view size and the rectangle to magnify. The fields are
 * public and hold the objects as passed.
 */
package com.elnoren.reader;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * 放大区域：原图、视图大小与放大的区域
 */
public class PatchInfo {
	public Bitmap bm;
	public Point patchViewSize;
	public Rect patchArea;

	public PatchInfo(Bitmap bm, Point patchViewSize, Rect patchArea) {
		this.bm = bm;
		this.patchViewSize = patchViewSize;
		this.patchArea = patchArea;
	}
}
