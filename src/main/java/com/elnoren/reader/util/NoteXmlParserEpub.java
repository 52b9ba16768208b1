/*
 * Keeps epub text notes as flat <note> elements directly under the root, with no page level.
 * mNotes and mElements are parallel lists: the NoteInfo at index i mirrors the element at index i.
 * loadDom rebuilds both lists, and put and delete change the list and the DOM together, so the two
 * stay aligned.
 */
package com.elnoren.reader.util;

import com.elnoren.reader.document.NoteInfo;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * epub 文字笔记（&lt;note start end color type text/&gt;，start 与 end 为字的位置记录）的读写
 */
public class NoteXmlParserEpub extends NoteXmlDoc {
	/**
	 * Notes are matched by indexOf, which uses NoteInfo.equals. Which notes count as the same one
	 * therefore depends on that method.
	 */
	private final List<NoteInfo> mNotes = new ArrayList<NoteInfo>();
	private final List<Element> mElements = new ArrayList<Element>();

	public NoteXmlParserEpub(String ssid) {
	}

	@Override
	public synchronized void loadDom(String path) {
		super.loadDom(path);
		// Both lists are cleared even when the load fails, so a failed reload leaves no notes in
		// memory.
		mNotes.clear();
		mElements.clear();
		if (mLoaded) {
			// Note text is not copied into NoteInfo here; getNoteTag reads it from the element
			// when it is needed.
			for (Element e : children(root())) {
				NoteInfo ni = new NoteInfo();
				ni.startRecord = attr(e, "start");
				ni.endRecord = attr(e, "end");
				ni.color = attr(e, "color");
				ni.noteType = attr(e, "type");
				mNotes.add(ni);
				mElements.add(e);
			}
		}
	}

	/** 全书的笔记（与笔记文件同步增删） */
	public List<NoteInfo> getAllNotes() {
		return mNotes;
	}

	/** 读出笔记的批注文字 */
	public synchronized void getNoteTag(NoteInfo ni) {
		// A note not found in the list keeps its current noteText.
		int index = mNotes.indexOf(ni);
		if (index >= 0) {
			ni.noteText = mElements.get(index).getAttribute("text");
		}
	}

	public synchronized void put(NoteInfo ni) {
		// An unknown note is appended to the end of both the lists and the root, so the indexes
		// stay matched. A known note reuses its element.
		int index = mNotes.indexOf(ni);
		Element e;
		if (index < 0) {
			e = mDoc.createElement("note");
			root().appendChild(e);
			mNotes.add(ni);
			mElements.add(e);
		} else {
			e = mElements.get(index);
		}
		// All attributes are rewritten on every put, so an existing element always holds the
		// note's latest values.
		e.setAttribute("start", String.valueOf(ni.startRecord));
		e.setAttribute("end", String.valueOf(ni.endRecord));
		e.setAttribute("color", String.valueOf(ni.color));
		e.setAttribute("type", String.valueOf(ni.noteType));
		e.setAttribute("text", ni.noteText);
	}

	public synchronized void delete(NoteInfo ni) {
		// The element and the NoteInfo are removed at the same index, which keeps the two lists
		// aligned.
		int index = mNotes.indexOf(ni);
		if (index >= 0) {
			root().removeChild(mElements.remove(index));
			mNotes.remove(index);
		}
	}
}
