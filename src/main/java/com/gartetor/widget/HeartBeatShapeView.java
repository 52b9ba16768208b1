package com.gartetor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle that beats with the voice while listening: its size follows the last volume (0-30).
 */
public class HeartBeatShapeView extends View {

	public interface HeartBeatCallBack {
		void onAnimFinish();
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean beating;
	private int volume;
	private Runnable finish;

	public HeartBeatShapeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.rgb(0x33, 0x99, 0xcc));
	}

	public void startAnimation() {
		beating = true;
		invalidate();
	}

	public void onVoiceChanged(int volume) {
		this.volume = volume;
		invalidate();
	}

	/** Stops beating; the callback runs once the circle is back at rest. */
	public void stopAnimation(final HeartBeatCallBack callBack) {
		beating = false;
		volume = 0;
		invalidate();
		removeCallbacks(finish);
		finish = new Runnable() {
			@Override
			public void run() {
				callBack.onAnimFinish();
			}
		};
		post(finish);
	}

	/** Stops beating and drops a pending callback. */
	public void cancel() {
		beating = false;
		removeCallbacks(finish);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = Math.min(getWidth(), getHeight()) / 4f;
		if (beating) {
			radius *= 1 + Math.min(volume, 30) / 30f;
		}
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
	}
}
