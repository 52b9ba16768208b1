/*
 * Same provider, but page turns and next/previous lookups move two pages at a time.
 */
package com.elnoren.reader.curl;

import android.app.Activity;

/**
 * 横屏双页：左页为当前页的前一页，每次翻两页
 */
public class BitmapProvider2 extends BitmapProvider {

	public BitmapProvider2(Activity activity) {
		super(activity);
	}

	@Override
	protected int getStep() {
		return 2;
	}
}
