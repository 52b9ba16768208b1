package com.gartetor.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可禁止滑动翻页的ViewPager；禁止时仍可消费触摸，不交给外层
 */
public class MyViewPager extends ViewPager {

	private boolean forbidenScroll = false;
	private boolean consumeTouch = false;

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !forbidenScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return forbidenScroll ? consumeTouch : super.onTouchEvent(ev);
	}

	public void setForbidenScroll(boolean forbidenScroll) {
		this.forbidenScroll = forbidenScroll;
	}

	public void setConsumeTouch(boolean consumeTouch) {
		this.consumeTouch = consumeTouch;
	}
}
