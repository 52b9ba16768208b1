/*
 * Converts a Book to and from JSON by reflection over a fixed list of names, so each name must
 * match a public Book field exactly.
 */
package com.elnoren.booktransfer;

import com.elnoren.other.document.Book;

import org.json.JSONObject;

/**
 * 传书时书的描述（JSON），只带接收方需要的字段
 */
public class BookJsonUtil {
	private static final String[] FIELDS = { "ssid", "title", "author", "publisher", "publishdate", "subject",
			"pageNum", "bookType", "bookPath" };

	public static String toJsonString(Book book) throws Exception {
		JSONObject json = new JSONObject();
		for (String name : FIELDS) {
			// putOpt leaves out null values, and fromJsonString skips absent keys, so those fields
			// keep Book's defaults.
			json.putOpt(name, Book.class.getField(name).get(book));
		}
		return json.toString();
	}

	public static Book fromJsonString(String str) throws Exception {
		JSONObject json = new JSONObject(str);
		Book book = new Book();
		for (String name : FIELDS) {
			if (json.has(name)) {
				Book.class.getField(name).set(book, json.get(name));
			}
		}
		return book;
	}
}
