/*
 * Holds one table-of-contents entry: its id, title, parent link, nesting level and target page and
 * page type. Only three properties can change after construction: expanded, the has-child flag and
 * catelogIndex. All other fields are fixed by the constructor.
 */
package com.elnoren.document;

/**
 * 目录项
 */
public class MuluElement {
	private String id;
	private String title;
	private boolean mhasParent;
	private boolean mhasChild;
	private String parentId;
	private int level;
	private int pageNo;
	private int pageType;
	private boolean expanded;
	/**
	 * Stays -1 until setCatelogIndex assigns an index.
	 */
	private int catelogIndex = -1;

	/**
	 * Takes every field except catelogIndex; mhasParent is stored apart from parentId, and the two
	 * are not checked against each other.
	 */
	public MuluElement(String id, String title, boolean mhasParent, boolean mhasChild, String parentId,
			int level, int pageNo, int pageType, boolean expanded) {
		this.id = id;
		this.title = title;
		this.mhasParent = mhasParent;
		this.mhasChild = mhasChild;
		this.parentId = parentId;
		this.level = level;
		this.pageNo = pageNo;
		this.pageType = pageType;
		this.expanded = expanded;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public boolean isMhasParent() {
		return mhasParent;
	}

	public boolean isMhasChild() {
		return mhasChild;
	}

	public void setMhasChild(boolean mhasChild) {
		this.mhasChild = mhasChild;
	}

	public String getParentId() {
		return parentId;
	}

	public int getLevel() {
		return level;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getPageType() {
		return pageType;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public int getCatelogIndex() {
		return catelogIndex;
	}

	public void setCatelogIndex(int catelogIndex) {
		this.catelogIndex = catelogIndex;
	}
}
