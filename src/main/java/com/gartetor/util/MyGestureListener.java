/*
 * Turns a fling into navigation: onFling picks the dominant direction and, past the distance and
 * speed limits, finishes the hosting Activity with a side or bottom animation; a Context that
 * isn't an Activity does nothing.
 */
package com.gartetor.util;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;

/**
 * 手势：向右滑动返回，向下滑动关闭
 */
public class MyGestureListener extends SimpleOnGestureListener {

	private static final int MIN_DISTANCE = 120;
	private static final int MIN_VELOCITY = 200;

	private Context context;

	public MyGestureListener(Context context) {
		this.context = context;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Without both events there is no distance to measure, so the fling is left unhandled.
		if (e1 == null || e2 == null) {
			return false;
		}
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		// Example: dx 150, dy 40 and velocityX 300 count as a right fling; leftward or upward
		// flings fall through to false.
		if (Math.abs(dx) > Math.abs(dy)) {
			if (dx > MIN_DISTANCE && Math.abs(velocityX) > MIN_VELOCITY) {
				onFling2RightDetected();
				return true;
			}
		} else if (dy > MIN_DISTANCE && Math.abs(velocityY) > MIN_VELOCITY) {
			// Returns onFling2Down's result so a subclass can override it to decline the fling.
			return onFling2Down();
		}
		return false;
	}

	/** 向右滑动：带动画返回 */
	public void onFling2RightDetected() {
		if (context instanceof Activity) {
			AnimationHelper.finishWithAnimation((Activity) context);
		}
	}

	public boolean onFling2Down() {
		onFling2DownDetected();
		return true;
	}

	/** 向下滑动：向底动画关闭 */
	public void onFling2DownDetected() {
		if (context instanceof Activity) {
			AnimationHelper.finishWithAnimationBottom((Activity) context);
		}
	}
}
