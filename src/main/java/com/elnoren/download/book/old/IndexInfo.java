/*
 * Common contract for an index record's type and its book protocol string.
 */
package com.elnoren.download.book.old;

/**
 * 下载索引信息
 */
public interface IndexInfo {
	int getType();

	void setBookProtocol(String bookProtocol);

	String getBookProtocol();
}
