/*
 * Keeps one page's words in order and answers small queries over them.
 */
package com.elnoren.reader.document;

import java.util.ArrayList;
import java.util.List;

/**
 * 一页上的字
 */
public class PageWordInfo extends PageInfo {
	public List<WordInfo> words = new ArrayList<WordInfo>();

	public String getFirstWordRecord() {
		// An empty page gives an empty string.
		return words.isEmpty() ? "" : String.valueOf(words.get(0).record);
	}

	public String subString(int len) {
		StringBuilder sb = new StringBuilder();
		for (WordInfo wi : words) {
			// The length is checked before appending, so the result can overrun len by one word:
			// with len 3 and words "ab" and "cd" it returns "abcd". Whitespace-only words are
			// skipped.
			if (sb.length() >= len) {
				break;
			}
			if (wi.text.trim().length() > 0) {
				sb.append(wi.text);
			}
		}
		return sb.toString();
	}

	public WordInfo getWord(int x, int y) {
		for (WordInfo wi : words) {
			// The first word in list order whose box holds the point wins; no hit returns null.
			if (wi.rect.contains(x, y)) {
				return wi;
			}
		}
		return null;
	}
}
