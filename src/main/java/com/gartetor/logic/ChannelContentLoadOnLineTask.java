package com.gartetor.logic;

import android.content.Context;

/**
 * Fetches one page of an RSS channel online. The reply and the storage are those of a newspaper's
 * page.
 */
public class ChannelContentLoadOnLineTask extends NPChannelContentLoadOnLineTask {

	public ChannelContentLoadOnLineTask(Context context) {
		super(context);
	}
}
