package com.gartetor.document;

/**
 * A subscription queued for offline reading, with its download progress (0-100). Two entries are
 * equal when they hold the same site.
 */
public class RssDownloadCollectionsInfo {
	private RssCollectionsInfo collectionsInfo;
	private int progress;

	public RssDownloadCollectionsInfo(RssCollectionsInfo collectionsInfo) {
		this.collectionsInfo = collectionsInfo;
	}

	public RssCollectionsInfo getCollectionsInfo() {
		return collectionsInfo;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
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
