/*
 * Empty RoboGuice fragment-activity base that gives fragment screens a common superclass.
 */
package com.elnoren.core;

import roboguice.activity.RoboFragmentActivity;

public class DefaultFragmentActivity extends RoboFragmentActivity {
}
