/*
 * Holds the total page count of a paged play list.
 */
package com.elnoren.video.document;

/**
 * 播放列表的分页信息
 */
public class PageInfo {

	private int totalPage;

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}
}
