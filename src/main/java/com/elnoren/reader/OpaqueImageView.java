/*
 * Reporting opaque lets Android skip drawing whatever lies behind, so the image must fully cover
 * the view's bounds.
 */
package com.elnoren.reader;

import android.content.Context;
import android.widget.ImageView;

/**
 * 不透明的页面图片，绘制时不必画其下的视图
 */
public class OpaqueImageView extends ImageView {

	public OpaqueImageView(Context context) {
		super(context);
	}

	@Override
	public boolean isOpaque() {
		return true;
	}
}
