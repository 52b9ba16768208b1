/*
 * Lets a paged screen tell its host which page index is now current.
 */
package com.gartetor.ui;

/**
 * 分页的宿主界面随当前页更新标题栏
 */
public interface OpenCourseChangeItemCallback {

	void changeItem(int curItem);
}
