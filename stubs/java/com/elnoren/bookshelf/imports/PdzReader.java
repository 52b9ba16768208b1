package com.elnoren.bookshelf.imports;

import com.elnoren.other.document.Book;

import java.io.File;

/**
 * Stand-in for the PDZ/PDZX metadata reader (an encrypted proprietary container): it decrypts
 * nothing and gives the file name as title and a positive ssid made from the path.
 */
public class PdzReader {

	public Book getMetaData(String path) {
		Book book = new Book();
		book.title = new File(path).getName().replaceFirst("\\.[^.]*$", "");
		book.ssid = (path.hashCode() & 0x7fffffff) | 1;
		return book;
	}
}
