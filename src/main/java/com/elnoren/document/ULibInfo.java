/*
 * Plain holder of two public int fields, id and bindnum, both defaulting to 0.
 */
package com.elnoren.document;

public class ULibInfo {
	public int id;
	public int bindnum;
}
