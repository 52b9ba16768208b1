/*
 * Holds a note file as a DOM tree whose root <notes> element contains page elements keyed by "num"
 * and "type", with the notes as children of each page. loadDom must succeed before any other call,
 * because the lookups and edits work on mDoc and save writes only when the load succeeded. Every
 * method that touches the tree is synchronized on this object, and subclasses rely on the same
 * lock.
 */
package com.elnoren.reader.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * 笔记文件（.ann）：&lt;notes&gt; 下每页一个 &lt;page num="" type=""&gt;，页下为各条笔记
 */
public class NoteXmlDoc {
	protected Document mDoc;
	protected String mPath;
	protected boolean mLoaded;
	protected File mHomeFolder;
	protected String mPublicDir;

	/**
	 * mPath is stored even if parsing fails, but then mLoaded stays false and save will not write
	 * over the file.
	 */
	public synchronized void loadDom(String path) {
		mPath = path;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			File file = new File(path);
			// A missing file also has length 0, so a new book starts with an empty <notes> root
			// and no error.
			if (file.length() > 0) {
				mDoc = factory.newDocumentBuilder().parse(file);
			} else {
				mDoc = factory.newDocumentBuilder().newDocument();
				mDoc.appendChild(mDoc.createElement("notes"));
			}
			mLoaded = true;
		} catch (Exception e) {
			// mDoc is not cleared here, so after a failed reload it may still hold an earlier
			// tree.
			mLoaded = false;
		}
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void setHomeFolder(File homeFolder) {
		mHomeFolder = homeFolder;
	}

	public void setPublicDir(String publicDir) {
		mPublicDir = publicDir;
	}

	/** 写入笔记文件，成功返回 true */
	public synchronized boolean save() {
		if (!mLoaded || mPath == null) {
			return false;
		}
		try {
			File file = new File(mPath);
			// The parent folders are created first so that the first save into a new book folder
			// can open the file. The stream is closed in finally even when transform throws.
			file.getParentFile().mkdirs();
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			OutputStream out = new FileOutputStream(file);
			try {
				t.transform(new DOMSource(mDoc), new StreamResult(out));
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	protected Element root() {
		return mDoc.getDocumentElement();
	}

	/** 一页的节点，没有且 create 为真时新建 */
	public synchronized Element getPage(int pageType, int pageNo, boolean create) {
		// The search is linear over the page elements. A page missing either attribute reads as 0
		// for it, so it matches a lookup for 0.
		for (Element page : children(root())) {
			if (attr(page, "num") == pageNo && attr(page, "type") == pageType) {
				return page;
			}
		}
		if (!create) {
			return null;
		}
		// New pages are appended, so page order in the file is the order in which pages first got
		// a note, not page-number order.
		Element page = mDoc.createElement("page");
		page.setAttribute("num", String.valueOf(pageNo));
		page.setAttribute("type", String.valueOf(pageType));
		root().appendChild(page);
		return page;
	}

	public synchronized List<Element> getPageNotes(int pageType, int pageNo) {
		// An unloaded document gives an empty list rather than touching a null mDoc.
		Element page = mLoaded ? getPage(pageType, pageNo, false) : null;
		return page == null ? new ArrayList<Element>() : children(page);
	}

	/** 新加一条笔记 */
	public synchronized Element addNote(int pageType, int pageNo, String tag) {
		// The page element is created on demand, so a note never exists without its page.
		Element note = mDoc.createElement(tag);
		getPage(pageType, pageNo, true).appendChild(note);
		return note;
	}

	public synchronized void remove(Element parent, Element self) {
		// The note is removed only if it still belongs to this parent, so removing the same note
		// twice does nothing.
		if (self.getParentNode() == parent) {
			parent.removeChild(self);
		}
		// The page is also dropped once it has no child nodes left, so empty pages do not pile up
		// in the file. Whitespace text nodes count as children, though, and keep the page.
		if (!parent.hasChildNodes() && parent.getParentNode() != null) {
			parent.getParentNode().removeChild(parent);
		}
	}

	public synchronized void removePage(String pageNum, String pageType) {
		Element page = getPage(NumberUtil.string2int(pageType), NumberUtil.string2int(pageNum), false);
		if (page != null) {
			root().removeChild(page);
		}
	}

	public synchronized void removeAll() {
		// children returns a copied list, so removing pages while looping does not skip entries
		// the way a live NodeList would.
		for (Element page : children(root())) {
			root().removeChild(page);
		}
	}

	/**
	 * Only element children are kept; text and whitespace between tags are skipped.
	 */
	public static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}

	public static int attr(Element e, String name) {
		return NumberUtil.string2int(e.getAttribute(name));
	}

	/**
	 * A missing or non-numeric attribute reads as 0 instead of throwing.
	 */
	public static float fattr(Element e, String name) {
		try {
			return Float.parseFloat(e.getAttribute(name));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
}
