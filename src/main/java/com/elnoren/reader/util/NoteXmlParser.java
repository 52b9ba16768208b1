/*
 * Reads and writes shapes drawn on page images, kept under the shared page layout of NoteXmlDoc.
 * asychronousSave writes the file on a new thread and reports the result to the activity on the UI
 * thread. getNoteList turns each page with notes into a map that a thumbnail list can draw,
 * grouping the notes by element tag.
 */
package com.elnoren.reader.util;

import android.app.Activity;
import android.os.Handler;

import com.elnoren.reader.ScreenProvider;
import com.elnoren.reader.note.LiberalLine;
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.reader.note.NoteView;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 页面笔记（直线 line、高亮 highlt、方框 rect、自由线 liberal、批注 note、链接 link）的读写。
 * 坐标为页面图片上的像素（缩放为 1 时），页节点的 w 为图片宽。
 */
public class NoteXmlParser extends NoteXmlDoc {
	private final Activity mActivity;
	private final String mSsid;

	public NoteXmlParser(Activity activity, NoteView noteView, NoteContainer container,
			NotePopViewContainer popViewContainer, String ssid) {
		mActivity = activity;
		mSsid = ssid;
	}

	public void asychronousSave() {
		asychronousSave(0);
	}

	/** 在后台写文件，写完在界面线程告诉阅读界面 */
	public void asychronousSave(final int sleepNum) {
		// A plain thread is used so the file write stays off the UI thread. save still takes the
		// document lock, so edits wait until the write is done.
		new Thread() {
			@Override
			public void run() {
				final boolean saved = save();
				// The result is posted back to the UI thread. The activity must implement
				// ScreenProvider, and sleepNum is passed through unchanged.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((ScreenProvider) mActivity).onSaveComplete(saved, sleepNum);
					}
				});
			}
		}.start();
	}

	/** 每页一项：页码、页类型、缩略图比例及各类笔记 */
	public void getNoteList(List<Map<String, Object>> list, Handler handler) {
		if (!mLoaded) {
			return;
		}
		synchronized (this) {
			for (Element page : children(root())) {
				List<Element> notes = children(page);
				// Pages with no note elements left are not listed.
				if (notes.isEmpty()) {
					continue;
				}
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("pageNum", page.getAttribute("num"));
				item.put("pageType", attr(page, "type"));
				item.put("haszoomimg", true);
				float width = fattr(page, "w");
				// Scales a page to a thumbnail 77 pixels wide. With w = 616 the value is 77 / 616
				// = 0.125. A page without w gets 0.1.
				item.put("zoomValue", width > 0 ? 77.0F / width : 0.1F);
				List<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> liberals = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> highLts = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> tags = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> links = new ArrayList<Map<String, Object>>();
				for (Element note : notes) {
					Map<String, Object> n = new HashMap<String, Object>();
					n.put("sx", fattr(note, "sx"));
					n.put("sy", fattr(note, "sy"));
					n.put("ex", fattr(note, "ex"));
					n.put("ey", fattr(note, "ey"));
					n.put("penColor", attr(note, "color"));
					String tag = note.getTagName();
					if ("line".equals(tag)) {
						lines.add(n);
					} else if ("liberal".equals(tag)) {
						// A freehand line keeps its points string, parsed by LiberalLine, in
						// addition to the shared start and end coordinates.
						n.put("liberalL", LiberalLine.parse(note.getAttribute("points")));
						liberals.add(n);
					} else if ("note".equals(tag)) {
						tags.add(n);
					} else if ("link".equals(tag)) {
						links.add(n);
					} else {
						// Every tag not matched above, including highlt and rect, falls into the
						// highlight group.
						highLts.add(n);
					}
				}
				item.put("lines", lines);
				item.put("liberalLs", liberals);
				item.put("highLts", highLts);
				item.put("notes", tags);
				item.put("links", links);
				list.add(item);
			}
		}
		// The handler is told only after the list is complete, and is not told at all when the
		// document is not loaded.
		if (handler != null) {
			handler.sendEmptyMessage(0);
		}
	}

	public String getSsid() {
		return mSsid;
	}
}
