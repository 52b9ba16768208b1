package com.elnoren.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an OPDS 1.x catalogue feed (Atom). Each entry comes as a map with one key: "data" for an
 * acquisition entry (a book), "dir" for a navigation entry (a sub-feed), or "login", "logout" and
 * "register" for an entry whose link has that rel. The feed's subtitle, its rel="next" page and
 * its rel="search" link are kept.
 */
public class IReader {

	/** The address of the feed read last. */
	public static String path;

	protected String subtitle;
	protected Link nextpage;
	protected Link search;

	public List<Map<String, Entry>> parse(InputStream in, String base) throws XmlPullParserException, IOException {
		List<Map<String, Entry>> list = new ArrayList<Map<String, Entry>>();
		subtitle = null;
		nextpage = null;
		search = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		Entry entry = null;
		String kind = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			String name = parser.getName();
			if (event == XmlPullParser.END_TAG && name.equals("entry")) {
				if (kind != null) {
					Map<String, Entry> map = new HashMap<String, Entry>();
					map.put(kind, entry);
					list.add(map);
				}
				entry = null;
			} else if (event != XmlPullParser.START_TAG) {
				continue;
			} else if (name.equals("entry")) {
				entry = new Entry();
				kind = null;
			} else if (name.equals("link")) {
				String rel = String.valueOf(parser.getAttributeValue(null, "rel"));
				String type = String.valueOf(parser.getAttributeValue(null, "type"));
				Link link = new Link(new URL(new URL(base), parser.getAttributeValue(null, "href")).toString(), type);
				if (entry == null) {
					if (rel.equals("next")) {
						nextpage = link;
					} else if (rel.equals("search")) {
						search = link;
					}
				} else if (rel.contains("opds-spec.org/image") || rel.contains("opds-spec.org/cover")) {
					if (entry.bookcover == null || !rel.contains("thumbnail")) {
						entry.bookcover = link;
					}
				} else if (rel.contains("opds-spec.org/acquisition")) {
					entry.link = link;
					kind = "data";
				} else if (rel.equals("login") || rel.equals("logout") || rel.equals("register")) {
					entry.link = link;
					kind = rel;
				} else if (kind == null && type.contains("atom+xml")) {
					entry.link = link;
					kind = "dir";
				}
			} else if (entry == null) {
				if (name.equals("subtitle")) {
					subtitle = parser.nextText();
				}
			} else if (name.equals("title")) {
				entry.title = parser.nextText();
			} else if (name.equals("name") && entry.autorname == null) {
				entry.autorname = parser.nextText();
			} else if (name.equals("content") || name.equals("summary") && entry.content == null) {
				entry.content = parser.nextText();
			} else if (name.equals("publisher")) {
				entry.publisher = parser.nextText();
			} else if (name.equals("issued")) {
				entry.issued = parser.nextText();
			}
		}
		return list;
	}
}
