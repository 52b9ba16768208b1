/*
 * Describes an epub note over a range of word records and tests whether a word falls in that
 * range.
 */
package com.elnoren.reader.document;

/**
 * epub 文字笔记：从 startRecord 到 endRecord 的字
 */
public class NoteInfo {
	public int startRecord;
	public int endRecord;
	public int color;
	public int noteType;
	public String noteText = "";
	public String tipText = "";

	public boolean isContainWordInfo(WordInfo wi) {
		// Both ends are inclusive, and a null word is never contained.
		return wi != null && wi.record >= startRecord && wi.record <= endRecord;
	}

	@Override
	public String toString() {
		return startRecord + "-" + endRecord + ":" + noteText;
	}
}
