/*
 * Subclasses the platform on/off switch, keeping only its layout-inflation constructor.
 */
package com.gartetor.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The settings' on/off switch.
 */
public class Switch extends android.widget.Switch {

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
