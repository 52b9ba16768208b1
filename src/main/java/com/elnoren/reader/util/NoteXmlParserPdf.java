/*
 * Reads and writes PDF text highlights and annotations under the page nodes of NoteXmlDoc. Each
 * HighLightInfo carries its own element and page element. A HighLightInfo read by getHighLights
 * can therefore be changed with put later and written to the same element. getNoteList builds a
 * thumbnail entry for every page with a list of its highlights.
 */
package com.elnoren.reader.util;

import android.app.Activity;

import com.elnoren.reader.document.HighLightInfo;
import com.elnoren.reader.note.PdfNoteView;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * pdf 文字笔记（&lt;high sx sy ex ey color type text tip/&gt;，type 1 高亮、2 批注）的读写
 */
public class NoteXmlParserPdf extends NoteXmlDoc {

	public NoteXmlParserPdf(Activity activity, PdfNoteView noteView, String ssid) {
	}

	/**
	 * The lock is reentrant, so calling the synchronized getPageNotes from here is allowed.
	 */
	public synchronized List<HighLightInfo> getHighLights(int pageType, int pageNo) {
		List<HighLightInfo> list = new ArrayList<HighLightInfo>();
		// Every element child of the page is read as a highlight, whatever its tag.
		for (Element e : getPageNotes(pageType, pageNo)) {
			HighLightInfo hl = new HighLightInfo();
			hl.pageType = pageType;
			hl.pageNo = pageNo;
			hl.startX = fattr(e, "sx");
			hl.startY = fattr(e, "sy");
			hl.endX = fattr(e, "ex");
			hl.endY = fattr(e, "ey");
			hl.color = attr(e, "color");
			hl.noteType = attr(e, "type");
			hl.noteText = e.getAttribute("text");
			hl.tipText = e.getAttribute("tip");
			// The element references are kept so that put rewrites this element instead of adding
			// a duplicate.
			hl.mXmlParent = (Element) e.getParentNode();
			hl.mXmlSelf = e;
			list.add(hl);
		}
		return list;
	}

	/** 新加或改写一条笔记（width 为页面图片宽，供缩略图按比例画） */
	public synchronized void put(HighLightInfo hl, float width) {
		// A highlight without an element is new. addNote creates the page if needed, and the page
		// is remembered as its parent.
		if (hl.mXmlSelf == null) {
			hl.mXmlSelf = addNote(hl.pageType, hl.pageNo, "high");
			hl.mXmlParent = (Element) hl.mXmlSelf.getParentNode();
		}
		// The page width is rewritten on every put, so the thumbnail scale follows the most recent
		// image width.
		hl.mXmlParent.setAttribute("w", String.valueOf(width));
		Element e = hl.mXmlSelf;
		e.setAttribute("sx", String.valueOf(hl.startX));
		e.setAttribute("sy", String.valueOf(hl.startY));
		e.setAttribute("ex", String.valueOf(hl.endX));
		e.setAttribute("ey", String.valueOf(hl.endY));
		e.setAttribute("color", String.valueOf(hl.color));
		e.setAttribute("type", String.valueOf(hl.noteType));
		e.setAttribute("text", hl.noteText);
		e.setAttribute("tip", hl.tipText);
	}

	/** 每页一项：页码、页类型、缩略图比例及该页的文字笔记（t_HIGH） */
	public synchronized List<Map<String, Object>> getNoteList() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (!mLoaded) {
			return list;
		}
		// Unlike the shape list of NoteXmlParser, pages are listed even when they hold no notes;
		// their t_HIGH list is then empty.
		for (Element page : children(root())) {
			Map<String, Object> item = new HashMap<String, Object>();
			int type = attr(page, "type");
			item.put("pageNum", page.getAttribute("num"));
			item.put("pageType", type);
			float width = fattr(page, "w");
			item.put("zoomValue", width > 0 ? 77.0F / width : 0.1F);
			// num and type are read back from the page element, so each entry holds exactly the
			// highlights of its own page.
			item.put("t_HIGH", getHighLights(type, attr(page, "num")));
			list.add(item);
		}
		return list;
	}
}
