/*
 * Plain holder pairing an integer area id with its display name, set and read only through
 * accessors.
 */
package com.gartetor.document;

public class NPAreaInfo {
	private int areaId;
	private String areaName;

	public int getAreaId() {
		return areaId;
	}

	public void setAreaId(int areaId) {
		this.areaId = areaId;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}
}
