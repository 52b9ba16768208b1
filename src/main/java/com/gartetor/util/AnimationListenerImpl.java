/*
 * Lets an anonymous listener override just one callback, such as onAnimationEnd, while the others
 * do nothing.
 */
package com.gartetor.util;

import android.view.animation.Animation;

/**
 * 空的动画监听，只重写需要的方法
 */
public class AnimationListenerImpl implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
