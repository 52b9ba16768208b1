/*
 * Extends the index contract with existing and total byte counts.
 */
package com.elnoren.download.book.old;

/**
 * 整本PDZ下载的索引信息
 */
public interface PdzIndexInfo extends IndexInfo {
	int getExistBytes();

	int getTotalBytes();
}
