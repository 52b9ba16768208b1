/*
 * Each helper finishes the given activity and then overrides its closing transition with a fixed
 * pair of enter and exit animation resources, so the override applies to that exit.
 */
package com.gartetor.util;

import android.app.Activity;

import com.gartetor.core.R;

public class AnimationHelper {
	
	/**
	 * 带动画的返回
	 * @param act
	 */
	public static void finishWithAnimation(Activity act){
        act.finish();
        act.overridePendingTransition(R.anim.scale_in_left,R.anim.slide_out_right);
    }
	
	/**
	 * 带动画的返回，向底动画
	 * @param act
	 */
	public static void finishWithAnimationBottom(Activity act){
		act.finish();
        act.overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
    }
	
	/**
	 * 带动画的返回，渐变动画
	 * @param act
	 */
	public static void finishWithAnimationZoom(Activity act){
		act.finish();
        act.overridePendingTransition(R.anim.hold,R.anim.alpha_in);
    }
}
