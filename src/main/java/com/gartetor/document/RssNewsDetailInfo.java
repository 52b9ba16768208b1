/*
 * Adds a favorite flag, false by default, to every RssChannelItemInfo field.
 */
package com.gartetor.document;
public class RssNewsDetailInfo extends RssChannelItemInfo {
	private boolean favorite;

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
}
