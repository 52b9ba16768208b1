package com.gartetor.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A circle that shrinks away when a screen closes.
 */
public class CircleShapeView extends View {

	public interface AnimCallback {
		void onAnimFinished();
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float scale = 1;

	public CircleShapeView(Context context) {
		super(context);
		paint.setColor(Color.rgb(0x33, 0x99, 0xcc));
	}

	public void startAnimation(final AnimCallback callback) {
		ValueAnimator animator = ValueAnimator.ofFloat(1, 0).setDuration(300);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scale = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				callback.onAnimFinished();
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, scale * Math.max(getWidth(), getHeight()) / 2f, paint);
	}
}
