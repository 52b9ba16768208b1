/*
 * Finishes the activity with an animation when a rightward fling is detected, and plays the same
 * exit transition on back and on finish. Every touch passes first through the gesture detector set
 * in onCreate. A subclass that swaps it with setGestureDetector changes which gestures are
 * intercepted.
 */
package com.gartetor.ui;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.elnoren.core.DefaultActivity;
import com.gartetor.core.R;
import com.gartetor.util.AnimationHelper;
import com.gartetor.util.MyGestureListener;

public class RightFlingFinishActivity extends DefaultActivity {

	protected GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setGestureDetector(new GestureDetector(this, new MyGestureListener(this) {
			@Override
			public void onFling2RightDetected() {
				AnimationHelper.finishWithAnimation(RightFlingFinishActivity.this);
			}
		}));
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the detector consumes an event, child views never receive it. The detector must be
		// set before the first touch.
		return getGestureDetector().onTouchEvent(ev) ? true : super.dispatchTouchEvent(ev);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
	}

	public GestureDetector getGestureDetector() {
		return gestureDetector;
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}
}
