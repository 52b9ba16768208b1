/*
 * Serializable holder for a category: its string id, its name and an integer resourceType. The
 * values are filled and read through plain accessors with no check on the way in.
 */
package com.gartetor.document;

import java.io.Serializable;

public class RssCataInfo implements Serializable {
	private String cataId;
	private String cataName;
	private int resourceType;

	public String getCataId() {
		return cataId;
	}

	public void setCataId(String cataId) {
		this.cataId = cataId;
	}

	public String getCataName() {
		return cataName;
	}

	public void setCataName(String cataName) {
		this.cataName = cataName;
	}

	public int getResourceType() {
		return resourceType;
	}

	public void setResourceType(int resourceType) {
		this.resourceType = resourceType;
	}
}
