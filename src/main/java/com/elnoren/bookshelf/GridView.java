/*
 * Subclass of the platform GridView that adds nothing; BookShelf casts its grid to it.
 */
package com.elnoren.bookshelf;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 书架的网格
 */
public class GridView extends android.widget.GridView {

	public GridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
