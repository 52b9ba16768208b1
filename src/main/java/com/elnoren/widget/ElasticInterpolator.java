/*
 * Maps animation time 0..1 to an elastic curve that overshoots and then settles at 1. IN and INOUT
 * are both built by mirroring and halving the single out curve.
 */
package com.elnoren.widget;

import android.view.animation.Interpolator;

/**
 * 弹性缓动：振幅 amplitude、周期 period
 */
public class ElasticInterpolator implements Interpolator {
	private final EasingType.Type mType;
	private final float mAmplitude;
	private final float mPeriod;

	public ElasticInterpolator(EasingType.Type type, float amplitude, float period) {
		mType = type;
		mAmplitude = amplitude;
		mPeriod = period;
	}

	@Override
	public float getInterpolation(float t) {
		if (mType == EasingType.Type.IN) {
			return 1 - out(1 - t);
		} else if (mType == EasingType.Type.OUT) {
			return out(t);
		}
		// At t = 0.5 both branches give 0.5, so the two halves meet without a jump.
		return t < 0.5f ? (1 - out(1 - 2 * t)) / 2 : (1 + out(2 * t - 1)) / 2;
	}

	private float out(float t) {
		if (t <= 0) {
			return 0;
		}
		if (t >= 1) {
			return 1;
		}
		// Amplitudes below 1 are raised to 1 so that asin(1 / a) stays defined; the phase shift s
		// makes the sine term zero at t = s.
		float a = Math.max(mAmplitude, 1);
		float s = (float) (mPeriod / (2 * Math.PI) * Math.asin(1 / a));
		return (float) (a * Math.pow(2, -10 * t) * Math.sin((t - s) * (2 * Math.PI) / mPeriod) + 1);
	}
}
