/*
 * RoboGuice activity-group base offering view(id) as a shorthand for findViewById.
 */
package com.elnoren.core;

import android.view.View;

import roboguice.activity.RoboActivityGroup;

public class DefaultActivityGroup extends RoboActivityGroup {

	protected View view(int id) {
		return findViewById(id);
	}
}
