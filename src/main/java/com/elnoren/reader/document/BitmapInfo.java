/*
 * Pairs a page bitmap with the page type and page number it belongs to.
 */
package com.elnoren.reader.document;

import android.graphics.Bitmap;

/**
 * 一页的位图及其页信息
 */
public class BitmapInfo {
	public Bitmap bitmap;
	public int pageType;
	public int pageNo;

	public BitmapInfo(Bitmap bitmap, int pageType, int pageNo) {
		this.bitmap = bitmap;
		this.pageType = pageType;
		this.pageNo = pageNo;
	}
}
