/*
 * Adds a reading-position record string to a page type and number; the record is null until set.
 */
package com.elnoren.reader.document;

/**
 * 页码及其阅读记录（epub 位置）
 */
public class BookPagesInfo extends PageInfo {
	private String record;

	public String getRecord() {
		return record;
	}

	public void setRecord(String record) {
		this.record = record;
	}
}
