/*
 * Builds comparators for sorting import lists.
 */
package com.elnoren.bookshelf.imports;

import java.io.File;
import java.util.Comparator;

/**
 * 文件列表的排序
 */
public class FileComparatorFactory {

	/** 文件夹在前，再按名称升序（不分大小写） */
	public Comparator<File> getNameUpComparator() {
		return new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Directories sort before files; for example, a folder "b" precedes "A.pdf", which
				// precedes "c.txt".
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		};
	}
}
