/*
 * Immutable holder. Both lengths are fixed by the constructor and only read afterwards, so one
 * instance describes a single moment of progress.
 */
package com.elnoren.download.entity;

/**
 * 未完成下载的已下载长度与总长度
 */
public class DownloadFileInfo {

	private final long existLen;
	private final long totalLen;

	public DownloadFileInfo(long existLen, long totalLen) {
		this.existLen = existLen;
		this.totalLen = totalLen;
	}

	public long getExistLen() {
		return existLen;
	}

	public long getTotalLen() {
		return totalLen;
	}
}
