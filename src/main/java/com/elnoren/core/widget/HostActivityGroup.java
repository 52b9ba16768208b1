/*
 * Hosts child activities inside a GLViewSwitcher. showNext and showPrevious start the activity
 * registered under a key through the LocalActivityManager, take its window's decor view and pass
 * it to the switcher with an optional AnimationConfiger. Pause and resume are forwarded to the
 * switcher.
 */
package com.elnoren.core.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.elnoren.core.DefaultActivityGroup;
import com.elnoren.core.R;

/**
 * 用于承载GLView的集合Activity
 * 
 *
 */
public class HostActivityGroup extends DefaultActivityGroup {
	private GLViewSwitcher glViewSwitcher;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		// The switcher is looked up in the layout returned by getLayoutId, so an overriding layout
		// must contain R.id.glView. It stays null until onCreate has run.
		glViewSwitcher = (GLViewSwitcher)view(R.id.glView);
	}
	
	protected int getLayoutId()
	{
		return R.layout.tab_host_activity;
	}

	public boolean showNext(String key,Intent aIntent) {
		return showNext(key, aIntent, null);
		
	}
	

	public boolean showNext(String key,Intent aIntent,GLViewSwitcher.AnimationConfiger configer) {
		View winView = getActivityView(key, aIntent);
		return glViewSwitcher.showNext(winView, configer);
	}
	public boolean showPrevious(String key,Intent aIntent,GLViewSwitcher.AnimationConfiger configer) {
		View winView = getActivityView(key, aIntent);
		return glViewSwitcher.showPrevious(winView, configer);
		
	}
	public boolean showPrevious(String key,Intent aIntent) {
		return showPrevious(key, aIntent, null);
	}

	/**
	 * The change hooks wrap startActivity, so both have run before the view reaches the switcher.
	 */
	private View getActivityView(String key,Intent aIntent) {
		onBeforeChange();
		Window win = getLocalActivityManager().startActivity(key, aIntent);
		onAfterChanged();
		View winView = win.getDecorView();
		return winView;
	}
	/**
	 * 在切换前被调用
	 */
	protected void onBeforeChange(){}
	/**
	 * 在切换后被调用
	 */
	protected void onAfterChanged(){}

	@Override
	protected void onPause() {
		super.onPause();
		glViewSwitcher.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		glViewSwitcher.onResume();
	}

	
}
