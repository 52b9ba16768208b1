/*
 * A File path that also carries import-list state: a child count, an imported flag and the scanned
 * child entries.
 */
package com.elnoren.bookshelf.imports;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 导入列表中的文件：文件夹中可导入的文件数，是否已导入，扫描结果中文件夹下的书
 */
public class ImportFileInfo extends File {

	private static final long serialVersionUID = 1L;

	private int childCount;
	private boolean imported;
	private final ArrayList<ImportFileInfo> children = new ArrayList<ImportFileInfo>();

	public ImportFileInfo(String path) {
		super(path);
	}

	public int getChildCount() {
		return childCount;
	}

	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}

	public boolean isImported() {
		return imported;
	}

	public void setImported(boolean imported) {
		this.imported = imported;
	}

	public void addChild(ImportFileInfo child) {
		children.add(child);
		// Adding a child overwrites childCount with the list size, replacing any value set through
		// setChildCount.
		childCount = children.size();
	}

	public List<ImportFileInfo> getChildren() {
		return children;
	}
}
