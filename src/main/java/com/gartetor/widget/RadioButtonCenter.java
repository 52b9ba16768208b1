package com.gartetor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * 把图标画在中间的单选按钮，图标随选中状态变化
 */
public class RadioButtonCenter extends RadioButton {
	private Drawable centerDrawable;

	public RadioButtonCenter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCenterDrawable(Drawable drawable) {
		centerDrawable = drawable;
		refreshDrawableState();
		invalidate();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (centerDrawable != null) {
			centerDrawable.setState(getDrawableState());
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (centerDrawable != null) {
			int w = Math.min(centerDrawable.getIntrinsicWidth() > 0 ? centerDrawable.getIntrinsicWidth() : getWidth(), getWidth());
			int h = Math.min(centerDrawable.getIntrinsicHeight() > 0 ? centerDrawable.getIntrinsicHeight() : getHeight(), getHeight());
			int left = (getWidth() - w) / 2;
			int top = (getHeight() - h) / 2;
			centerDrawable.setBounds(left, top, left + w, top + h);
			centerDrawable.draw(canvas);
		}
	}
}
