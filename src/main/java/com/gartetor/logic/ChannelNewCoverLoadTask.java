package com.gartetor.logic;

import com.gartetor.WebInterfaces;

/**
 * Saves a channel's cover: execute(siteId, path, url). An empty url asks the server for the
 * channel's newest cover.
 */
public class ChannelNewCoverLoadTask extends SimpleFileDownloadTask {

	@Override
	protected Boolean doInBackground(String... params) {
		String url = params[2].equals("") ? String.format(WebInterfaces.RSS_CHANNEL_NEW_COVER, params[0]) : params[2];
		return super.doInBackground(url, params[1]);
	}
}
