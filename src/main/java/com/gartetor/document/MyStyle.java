/*
 * Keeps the current color theme as a style index and maps style indexes (0 to 5) to color resource
 * ids. MY_STYLE and DEFAULT_STYLE are mutable statics shared by every caller.
 */
package com.gartetor.document;

import com.gartetor.R;
import com.gartetor.util.L;

public class MyStyle {
	public static int DEFAULT_STYLE = 0;
	public static int MY_STYLE = 0;
	
	public static final int BLUE_STYLE = 0;
	public static final int PURPLE_STYLE = 1;
	public static final int RED_STYLE = 2;
	public static final int PINK_STYLE = 3;
	public static final int GREEN_STYLE = 4;
	public static final int YELLOW_STYLE = 5;
	
	private static final int[] styles = {
		BLUE_STYLE, PURPLE_STYLE, RED_STYLE,
		PINK_STYLE, GREEN_STYLE, YELLOW_STYLE,
	};
	
	private static final int[] colors = {
		R.color.blue_style, R.color.purple_style, R.color.red_style,
		R.color.pink_style, R.color.green_style, R.color.yellow_style
	};
	
	private static final String TAG = MyStyle.class.getSimpleName();
	
	/**
	 * Falls back to DEFAULT_STYLE when MY_STYLE is outside 0..5. For example, MY_STYLE 7 logs an
	 * error and, with the default of 0, returns R.color.blue_style.
	 */
	public static int getColorResId(){
		if(MY_STYLE >= colors.length || MY_STYLE < 0){
			L.e(TAG, "MY_STYLE out of index! current style is:" + MY_STYLE);
			return colors[DEFAULT_STYLE];
		}
		return colors[MY_STYLE];
	}
	
	public static int getStylesLenght(){
		return styles.length;
	}
	
	/*
	 * Returns the color resource of the given style index.
	 */
	public static int getColorResId(int style){
		// style must lie in 0..getStylesLenght()-1; otherwise ArrayIndexOutOfBoundsException is
		// thrown.
		return colors[style];
	}
}
