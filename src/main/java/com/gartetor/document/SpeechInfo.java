package com.gartetor.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One recognised sentence: its number, whether it is the last, where it begins and ends, and its
 * words.
 */
public class SpeechInfo implements Serializable {
	private int numberOfSententce;
	private boolean lastSententce;
	private int begin;
	private int end;
	private List<WordInfo> words = new ArrayList<WordInfo>();

	public void setNumberOfSententce(int numberOfSententce) {
		this.numberOfSententce = numberOfSententce;
	}

	public void setLastSententce(boolean lastSententce) {
		this.lastSententce = lastSententce;
	}

	public void setBegin(int begin) {
		this.begin = begin;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public void addWords(WordInfo wordInfo) {
		words.add(wordInfo);
	}

	public List<WordInfo> getWords() {
		return words;
	}
}
