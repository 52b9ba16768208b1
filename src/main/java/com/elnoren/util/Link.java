package com.elnoren.util;

/**
 * An Atom link of an OPDS feed or entry: its address (made absolute) and media type.
 */
public class Link {
	public String linkhref;
	public String linktype;

	public Link(String linkhref, String linktype) {
		this.linkhref = linkhref;
		this.linktype = linktype;
	}

	public String getLinkhref() {
		return linkhref;
	}

	public String getLinktype() {
		return linktype;
	}
}
