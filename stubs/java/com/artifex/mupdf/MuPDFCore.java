package com.artifex.mupdf;

import android.graphics.Bitmap;

import com.elnoren.util.PlainPage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the native PDF engine. It reads the PDF's objects as text: the page objects
 * (/Type /Page) in file order give the page count, and the outline items (/Title with a /Dest to
 * a page object) give the catalogue. Pages are drawn plain: a blank page with its number, in
 * the page's aspect ratio. Compressed object streams are not read.
 */
public class MuPDFCore {
	private static String sFontFilePath;
	private final List<String> mPageObjects = new ArrayList<String>();
	private final List<String[]> mOutline = new ArrayList<String[]>();
	private float mPageWidth = 612;
	private float mPageHeight = 792;

	public MuPDFCore(String path) throws Exception {
		String pdf = read(path);
		if (!pdf.startsWith("%PDF")) {
			throw new Exception("not a pdf: " + path);
		}
		Matcher obj = Pattern.compile("(\\d+)\\s+\\d+\\s+obj(.*?)endobj", Pattern.DOTALL).matcher(pdf);
		while (obj.find()) {
			String body = obj.group(2);
			if (Pattern.compile("/Type\\s*/Page\\b(?!s)").matcher(body).find()) {
				mPageObjects.add(obj.group(1));
				Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*[-\\d.]+\\s+[-\\d.]+\\s+([\\d.]+)\\s+([\\d.]+)").matcher(body);
				if (mPageObjects.size() == 1 && box.find()) {
					mPageWidth = Float.parseFloat(box.group(1));
					mPageHeight = Float.parseFloat(box.group(2));
				}
			}
			Matcher item = Pattern.compile("(?s)/Title\\s*\\((.*?)\\).*?/Dest\\s*\\[\\s*(\\d+)\\s+\\d+\\s+R").matcher(body);
			if (item.find() && !body.contains("/Type /Outlines")) {
				mOutline.add(new String[] { item.group(1), item.group(2), body.contains("/Parent") && isChildItem(pdf, body) ? "1" : "0" });
			}
		}
	}

	public static void setFontFilePath(String path) {
		sFontFilePath = path;
	}

	public int countPages() {
		return mPageObjects.size();
	}

	/** 页面宽高比（高/宽） */
	public float getPageRatio() {
		return mPageHeight / mPageWidth;
	}

	/** 画第 page 页（从 0 起） */
	public Bitmap drawPage(int page, int width, int height, boolean night) {
		return PlainPage.draw(width, height, String.valueOf(page + 1), night);
	}

	/** 有书签（outline）时写出目录 XML 的头部并返回 true */
	public boolean creatCatxml(String catFile) {
		return !mOutline.isEmpty();
	}

	/**
	 * 写出目录：&lt;tree id title page level type&gt; 为一级，其下的 &lt;node ...&gt; 为二级，
	 * 属性依次为序号、标题、页码、层级、页类型
	 */
	public void addCatxml(String catFile) {
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(catFile), "UTF-8");
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<catalog>\n");
			boolean open = false;
			for (int i = 0; i < mOutline.size(); i++) {
				String[] item = mOutline.get(i);
				int page = mPageObjects.indexOf(item[1]) + 1;
				boolean child = "1".equals(item[2]) && open;
				if (!child && open) {
					w.write("</tree>\n");
				}
				w.write(String.format("<%s id=\"%d\" title=\"%s\" page=\"%d\" level=\"%s\" type=\"6\"%s>\n", child ? "node" : "tree",
						i, escape(item[0]), page, child ? "2" : "1", child ? "/" : ""));
				open = open || !child;
			}
			if (open) {
				w.write("</tree>\n");
			}
			w.write("</catalog>\n");
			w.close();
		} catch (Exception e) {
			new File(catFile).delete();
		}
	}

	public void onDestroy() {
		mPageObjects.clear();
		mOutline.clear();
	}

	/** 父项本身也是有父项的大纲项时为二级 */
	private static boolean isChildItem(String pdf, String body) {
		Matcher parent = Pattern.compile("/Parent\\s+(\\d+)\\s+\\d+\\s+R").matcher(body);
		if (!parent.find()) {
			return false;
		}
		Matcher obj = Pattern.compile("(?s)\\b" + parent.group(1) + "\\s+\\d+\\s+obj(.*?)endobj").matcher(pdf);
		return obj.find() && obj.group(1).contains("/Parent");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "ISO-8859-1");
	}
}
