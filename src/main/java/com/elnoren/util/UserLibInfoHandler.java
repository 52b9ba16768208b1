/*
 * SAX handler that appends one ULibInfo to libInfoList for each lib element, matched
 * case-insensitively and kept in document order.
 */
package com.elnoren.util;

import com.elnoren.document.ULibInfo;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * 解析用户绑定的图书馆：&lt;lib id="" bindnum=""/&gt;
 */
public class UserLibInfoHandler extends DefaultHandler {
	public ArrayList<ULibInfo> libInfoList = new ArrayList<ULibInfo>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// localName is empty when the parser is not namespace aware, so qName is used in that
		// case.
		String name = localName == null || localName.length() == 0 ? qName : localName;
		if ("lib".equalsIgnoreCase(name)) {
			ULibInfo info = new ULibInfo();
			// A missing or non-numeric attribute ends the parsing at that point, but the entry is
			// still added; a bad id also leaves bindnum unread.
			try {
				info.id = Integer.parseInt(attributes.getValue("id"));
				info.bindnum = Integer.parseInt(attributes.getValue("bindnum"));
			} catch (Exception e) {
			}
			libInfoList.add(info);
		}
	}
}
