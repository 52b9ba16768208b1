package com.elnoren.reader.document;

/**
 * epub 目录项：id 为页码，index 为目录序号
 */
public class bookCatelog {
	public int id;
	public int index;
	public int level;
	public String title;
	public int record;
}
