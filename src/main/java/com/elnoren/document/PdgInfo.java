/*
 * Holder with public fields; pageInfo is keyed by page type with page counts as values, and
 * callers fill it.
 */
package com.elnoren.document;

import java.util.HashMap;

/**
 * PDG 图书各页类型的页数及正文起止页
 */
public class PdgInfo {
	public HashMap<Integer, Integer> pageInfo = new HashMap<Integer, Integer>();
	public int startPage;
	public int endPage;
}
