package com.gartetor.logic;

import android.content.Context;

/**
 * Reads one page of the user's favourites for the article pager.
 */
public class FavoriteViewPagerContentLoadTask extends FavoriteLoadTask {

	public FavoriteViewPagerContentLoadTask(Context context) {
		super(context);
	}
}
