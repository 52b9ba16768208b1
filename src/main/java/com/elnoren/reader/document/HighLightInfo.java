/*
 * Plain holder for one pdf text note: its page, two corner points, color, type and texts. It also
 * keeps the XML parent and self elements that the note is stored under.
 */
package com.elnoren.reader.document;

import org.w3c.dom.Element;

/**
 * pdf 文字笔记（高亮或批注），坐标为页面图片上的位置
 */
public class HighLightInfo {
	public int pageType;
	public int pageNo;
	public float startX;
	public float startY;
	public float endX;
	public float endY;
	public int color;
	public int noteType;
	public String noteText = "";
	public String tipText = "";
	public Element mXmlParent;
	public Element mXmlSelf;
}
