package com.gartetor.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One recognised word: where it begins and its candidate Chinese words.
 */
public class WordInfo implements Serializable {
	private int begin;
	private List<ChineseWordInfo> chineseWordInfos = new ArrayList<ChineseWordInfo>();

	public void setBegin(int begin) {
		this.begin = begin;
	}

	public void addChineseWordInfos(ChineseWordInfo chineseWordInfo) {
		chineseWordInfos.add(chineseWordInfo);
	}

	public List<ChineseWordInfo> getChineseWordInfos() {
		return chineseWordInfos;
	}
}
