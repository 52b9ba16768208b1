/*
 * Holds three paging ints. None is derived from the others, so totalPage is not computed from
 * count and numPerPage here.
 */
package com.gartetor.document;
public class RssPageInfo {
	private int count;
	private int totalPage;
	private int numPerPage;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public int getNumPerPage() {
		return numPerPage;
	}

	public void setNumPerPage(int numPerPage) {
		this.numPerPage = numPerPage;
	}
}
