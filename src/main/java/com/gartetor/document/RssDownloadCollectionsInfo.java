package com.gartetor.document;

/**
 * A subscription queued for offline reading. Two entries are equal when they hold the same site.
 */
public class RssDownloadCollectionsInfo {
	private RssCollectionsInfo collectionsInfo;

	public RssDownloadCollectionsInfo(RssCollectionsInfo collectionsInfo) {
		this.collectionsInfo = collectionsInfo;
	}

	public RssCollectionsInfo getCollectionsInfo() {
		return collectionsInfo;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RssDownloadCollectionsInfo
				&& collectionsInfo.getSiteId().equals(((RssDownloadCollectionsInfo) o).collectionsInfo.getSiteId());
	}

	@Override
	public int hashCode() {
		return collectionsInfo.getSiteId().hashCode();
	}
}
