/*
 * Plain bean of resource ids for one page-turn option: its text, day and night icons, their
 * selected variants, and the read-info state value kept with them. Every field is an int with a
 * getter and a setter and no other logic.
 */
package com.elnoren.reader;

/**
 * 翻页方式：文字、图标及对应的阅读状态（mState）
 */
public class PageMode {
	private int textId;
	private int iconId;
	private int nightIconId;
	private int selIconId;
	private int selNightIconId;
	private int readInfoState;

	public int getTextId() {
		return textId;
	}

	public void setTextId(int textId) {
		this.textId = textId;
	}

	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public int getNightIconId() {
		return nightIconId;
	}

	public void setNightIconId(int nightIconId) {
		this.nightIconId = nightIconId;
	}

	public int getSelIconId() {
		return selIconId;
	}

	public void setSelIconId(int selIconId) {
		this.selIconId = selIconId;
	}

	public int getSelNightIconId() {
		return selNightIconId;
	}

	public void setSelNightIconId(int selNightIconId) {
		this.selNightIconId = selNightIconId;
	}

	public int getReadInfoState() {
		return readInfoState;
	}

	public void setReadInfoState(int readInfoState) {
		this.readInfoState = readInfoState;
	}
}
