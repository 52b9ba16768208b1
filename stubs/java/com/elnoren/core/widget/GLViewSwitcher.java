package com.elnoren.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the OpenGL view switcher: a plain FrameLayout that shows the given view in place
 * of the current one, with no 3D animation.
 */
public class GLViewSwitcher extends FrameLayout {

	/** 切换动画的配置 */
	public interface AnimationConfiger {
	}

	public GLViewSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean showNext(View view) {
		return showNext(view, null);
	}

	public boolean showNext(View view, AnimationConfiger configer) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(getChildAt(i) == view ? VISIBLE : GONE);
		}
		if (view.getParent() != this) {
			if (view.getParent() != null) {
				((android.view.ViewGroup) view.getParent()).removeView(view);
			}
			addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		view.setVisibility(VISIBLE);
		return true;
	}

	public boolean showPrevious(View view) {
		return showNext(view, null);
	}

	public boolean showPrevious(View view, AnimationConfiger configer) {
		return showNext(view, configer);
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
