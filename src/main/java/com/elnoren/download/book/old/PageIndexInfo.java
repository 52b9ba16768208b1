/*
 * Extends the index contract with total and already present page counts.
 */
package com.elnoren.download.book.old;

/**
 * 按页下载的索引信息
 */
public interface PageIndexInfo extends IndexInfo {
	int getTotalPages();

	int getExistPages();
}
