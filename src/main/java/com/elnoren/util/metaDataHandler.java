/*
 * Builds a Book from the collected element text after parsing; a missing or non-numeric pagenum
 * becomes 0, and other missing fields stay null.
 */
package com.elnoren.util;

import com.elnoren.other.document.Book;

/**
 * 解析图书元数据：title、author、publisher、publishdate、pagenum
 */
public class metaDataHandler extends XmlTextHandler {

	public Book getBookMetaData() {
		Book book = new Book();
		book.title = values.get("title");
		book.author = values.get("author");
		book.publisher = values.get("publisher");
		book.publishdate = values.get("publishdate");
		book.pageNum = intValue("pagenum");
		return book;
	}
}
