/*
 * Pairs a candidate word with an integer score. It is Serializable so it can go into a Bundle or a
 * stream, and no ranking is done here.
 */
package com.gartetor.document;

import java.io.Serializable;

/**
 * One candidate word and its score.
 */
public class ChineseWordInfo implements Serializable {
	private String word;
	private int score;

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}
}
