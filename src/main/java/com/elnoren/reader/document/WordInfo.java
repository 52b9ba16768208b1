/*
 * Ties one word's text to its record position in the book and its box on the page.
 */
package com.elnoren.reader.document;

import android.graphics.Rect;

/**
 * 页面上的一个字：在书中的位置（记录）和它在页面上的框
 */
public class WordInfo {
	public int record;
	public String text;
	public Rect rect;

	public WordInfo(int record, String text, Rect rect) {
		this.record = record;
		this.text = text;
		this.rect = rect;
	}
}
