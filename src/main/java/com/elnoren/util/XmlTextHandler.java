/*
 * Base SAX handler that stores each element's trimmed text under its lower-cased name; subclasses
 * read values once parsing has ended.
 */
package com.elnoren.util;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.HashMap;

/**
 * 收集每个元素的文字内容（元素名小写为键）
 */
class XmlTextHandler extends DefaultHandler {
	protected final HashMap<String, String> values = new HashMap<String, String>();
	private final StringBuilder mText = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Text is cleared at every start and end tag, so a parent element keeps only the text
		// after its last child, and a repeated name keeps its last value.
		mText.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		mText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName == null || localName.length() == 0 ? qName : localName;
		values.put(name.toLowerCase(), mText.toString().trim());
		mText.setLength(0);
	}

	protected int intValue(String key) {
		try {
			// A missing key makes parseInt(null) throw, so absent and non-numeric values both give
			// 0.
			return Integer.parseInt(values.get(key));
		} catch (Exception e) {
			return 0;
		}
	}
}
