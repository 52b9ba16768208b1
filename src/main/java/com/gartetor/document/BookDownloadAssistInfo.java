package com.gartetor.document;

/**
 * What a downloaded book came from: its dxNumber, shelf ssid, school (unitid) and the d argument.
 */
public class BookDownloadAssistInfo {
	private String dxNumber;
	private String ssid;
	private String unitid;
	private String d;

	public String getDxNumber() {
		return dxNumber;
	}

	public void setDxNumber(String dxNumber) {
		this.dxNumber = dxNumber;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getUnitid() {
		return unitid;
	}

	public void setUnitid(String unitid) {
		this.unitid = unitid;
	}

	public String getD() {
		return d;
	}

	public void setD(String d) {
		this.d = d;
	}
}
