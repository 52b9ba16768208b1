/*
 * Serializable record of one book transfer: title, size and current progress feed a progress row,
 * while ssid and direction together identify the transfer.
 */
package com.elnoren.booktransfer;

import java.io.Serializable;

/**
 * 一次传输的进度，以ssid和方向区分
 */
public class ProgressInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int ssid;
	private String bookTitle;
	/** 0 发送，1 接收 */
	private int transfer_direction;
	private int bookSize;
	private int curProgress;

	public int getSsid() {
		return ssid;
	}

	public void setSsid(int ssid) {
		this.ssid = ssid;
	}

	public String getBookTitle() {
		return bookTitle;
	}

	public void setBookTitle(String bookTitle) {
		this.bookTitle = bookTitle;
	}

	public int getTransfer_direction() {
		return transfer_direction;
	}

	public void setTransfer_direction(int transfer_direction) {
		this.transfer_direction = transfer_direction;
	}

	public int getBookSize() {
		return bookSize;
	}

	public void setBookSize(int bookSize) {
		this.bookSize = bookSize;
	}

	public int getCurProgress() {
		return curProgress;
	}

	public void setCurProgress(int curProgress) {
		this.curProgress = curProgress;
	}

	@Override
	public boolean equals(Object o) {
		// Equality ignores title and progress, so an updated record for the same ssid and
		// direction equals the earlier one, and lookups by equals find it.
		return o instanceof ProgressInfo && ((ProgressInfo) o).ssid == ssid
				&& ((ProgressInfo) o).transfer_direction == transfer_direction;
	}
}
