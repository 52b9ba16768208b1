/*
 * openBookNew reads the whole text up front, then layout() starts a thread that fills in the page
 * starts. Each layout or closeBook bumps mGeneration, so an older thread returns at its next page
 * or skips publishing. Drawing, word boxes and record lookups all re-run layoutPage from a stored
 * page start, so they follow the font, margin and output settings current at that moment.
 */
package com.elnoren.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.elnoren.other.document.Book;
import com.elnoren.reader.document.PageWordInfo;
import com.elnoren.reader.document.WordInfo;
import com.elnoren.reader.document.bookCatelog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the native EPUB/TXT layout engine. It reads the book's text (the EPUB's spine
 * documents with their tags removed, or the TXT file), lays it out on a grid of character cells
 * at the chosen font size, line space and margins, and draws plain pages: the text and the page
 * number, in the foreground and background colours set. A position record is the offset of a
 * character in the book's text, so records stay valid when the font size changes. Status: 1
 * while laying out, 2 once the first page is ready, 3 once every page is counted, -1 on an error.
 */
public class EpubParser {
	private static final Pattern TAG = Pattern.compile("<[^>]*>");
	private static final Pattern BLOCK_END = Pattern.compile("(?i)<br\\s*/?>|</(p|div|h[1-6]|li|tr|title)>");

	private final float mDensity;
	private int[] mSizeMap = { 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 23, 25, 27, 30, 33 };
	private int mFontSize = 6;
	private String mFontFilePath;
	private int mOutputWidth = 480;
	private int mOutputHeight = 800;
	private int mMarginLeft, mMarginTop, mMarginRight, mMarginBottom;
	private int mLineSpace = 12;
	private int mWordSpace = 1;
	private int mForeground = Color.BLACK;
	private int mBackground = Color.WHITE;

	private String mText;
	private final List<bookCatelog> mCatalog = new ArrayList<bookCatelog>();
	private int[] mPageStarts = new int[0];
	private int mPageCount;
	private volatile int mStatus;
	private int mGeneration;

	public EpubParser(Context context) {
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	/** 读出书名、作者、出版社、出版日期和封面 */
	public Book getBookInfo(String path, String className) {
		Book book = new Book();
		book.title = new File(path).getName().replaceFirst("\\.[^.]*$", "");
		if (path.toLowerCase().endsWith(".epub")) {
			try {
				ZipFile zip = new ZipFile(path);
				try {
					String opfPath = opfPath(zip);
					String opf = read(zip, opfPath);
					String title = dc(opf, "title");
					if (title != null) {
						book.title = title;
					}
					book.author = dc(opf, "creator");
					book.publisher = dc(opf, "publisher");
					book.publishdate = dc(opf, "date");
					Matcher m = Pattern.compile("<meta[^>]*name=\"cover\"[^>]*content=\"([^\"]+)\"").matcher(opf);
					if (m.find()) {
						String href = manifest(opf).get(m.group(1));
						if (href != null) {
							book.coverData = bytes(zip, resolve(opfPath, href));
						}
					}
				} finally {
					zip.close();
				}
			} catch (Exception e) {
				return book;
			}
		}
		return book;
	}

	/** 打开书并在后台排版，返回已排好的页数 */
	public synchronized int openBookNew(String path) {
		closeBook();
		mCatalog.clear();
		try {
			if (path.toLowerCase().endsWith(".epub")) {
				mText = readEpub(path);
			} else {
				mText = decode(bytes(new FileInputStream(path)));
				bookCatelog cat = new bookCatelog();
				cat.title = new File(path).getName();
				cat.level = 1;
				mCatalog.add(cat);
			}
		} catch (Exception e) {
			mStatus = -1;
			return -1;
		}
		layout();
		return mPageCount;
	}

	public synchronized void closeBook() {
		mGeneration++;
		mText = null;
		mPageStarts = new int[0];
		mPageCount = 0;
		mStatus = 0;
	}

	public int getStatus() {
		return mStatus;
	}

	public synchronized int getAllPageNum() {
		return mPageCount;
	}

	public synchronized bookCatelog[] getCatalog() {
		for (int i = 0; i < mCatalog.size(); i++) {
			bookCatelog cat = mCatalog.get(i);
			cat.index = i;
			cat.id = getPageByRecord(cat.record);
		}
		return mCatalog.toArray(new bookCatelog[mCatalog.size()]);
	}

	/** 记录所在的页（从 1 起） */
	public synchronized int getPageByRecord(int record) {
		int lo = 0;
		int hi = mPageCount - 1;
		while (lo < hi) {
			int mid = (lo + hi + 1) / 2;
			if (mPageStarts[mid] <= record) {
				lo = mid;
			} else {
				hi = mid - 1;
			}
		}
		return lo + 1;
	}

	public synchronized int getRecordOfPage(int page) {
		return page >= 1 && page <= mPageCount ? mPageStarts[page - 1] : 0;
	}

	/** 一页上每个字的位置与框 */
	public synchronized PageWordInfo getPageWords(int page) {
		PageWordInfo pwi = new PageWordInfo();
		pwi.pageNo = page;
		if (mText != null && page >= 1 && page <= mPageCount) {
			layoutPage(mPageStarts[page - 1], pwi);
		}
		return pwi;
	}

	public synchronized Bitmap drawPage(int page) {
		if (mText == null || page < 1 || page > mPageCount) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(mOutputWidth, mOutputHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(mBackground);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(mForeground);
		paint.setTextSize(fontPx());
		for (WordInfo wi : getPageWords(page).words) {
			canvas.drawText(wi.text, wi.rect.left, wi.rect.bottom - fontPx() / 5, paint);
		}
		paint.setTextSize(fontPx() * 2 / 3);
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(String.valueOf(page), mOutputWidth - mMarginRight, mOutputHeight - mMarginBottom / 3, paint);
		return bitmap;
	}

	public int getFontSize() {
		return mFontSize;
	}

	public synchronized void setFontSize(int size) {
		size = Math.max(0, Math.min(size, mSizeMap.length - 1));
		if (size != mFontSize) {
			mFontSize = size;
			relayout();
		}
	}

	/** 可用的最大字号级别 */
	public int getMaxFontSize() {
		return mSizeMap.length - 1;
	}

	public void setFontSizeMap(int[] sizeMap) {
		mSizeMap = sizeMap;
	}

	public String getFontFilePath() {
		return mFontFilePath;
	}

	public void setFontFilePath(String path) {
		mFontFilePath = path;
	}

	/**
	 * In this stub, setFontFilePathEng, setFontTitle, setFontTitleEng and setCurrentBookRecordPath
	 * have empty bodies, and setFontFilePath only stores a path that no layout or drawing code
	 * reads; text is always drawn with Paint's default typeface.
	 */
	public void setFontFilePathEng(String path) {
	}

	public void setFontTitle(String title) {
	}

	public void setFontTitleEng(String title) {
	}

	public void setCurrentBookRecordPath(String path) {
	}

	/**
	 * Unlike setFontSize and outputSizeChaged, this only stores the margins; page starts already
	 * computed are kept until the next layout.
	 */
	public synchronized void setMargin(int left, int top, int right, int bottom) {
		mMarginLeft = left;
		mMarginTop = top;
		mMarginRight = right;
		mMarginBottom = bottom;
	}

	public void setLineSpace(int lineSpace) {
		mLineSpace = lineSpace;
	}

	public void setWordSpace(int wordSpace) {
		mWordSpace = wordSpace;
	}

	public void setOutputWidth(int width) {
		mOutputWidth = Math.max(1, width);
	}

	public void setOutputHeight(int height) {
		mOutputHeight = Math.max(1, height);
	}

	/** 输出尺寸变化时重新排版并返回 0，未变返回 -1 */
	public synchronized int outputSizeChaged(int width, int height) {
		if (width == mOutputWidth && height == mOutputHeight) {
			return -1;
		}
		setOutputWidth(width);
		setOutputHeight(height);
		relayout();
		return 0;
	}

	public void setForegroundColor(int blue, int green, int red) {
		mForeground = Color.rgb(red, green, blue);
	}

	public void setBackgroundColor(int blue, int green, int red) {
		mBackground = Color.rgb(red, green, blue);
	}

	private void relayout() {
		if (mText != null) {
			layout();
		}
	}

	/** 在后台线程中分页，换代后旧线程的结果作废 */
	private void layout() {
		final int generation = ++mGeneration;
		final String text = mText;
		mPageStarts = new int[0];
		mPageCount = 0;
		mStatus = 1;
		new Thread() {
			@Override
			public void run() {
				try {
					layoutAll(generation, text);
				} catch (RuntimeException e) {
					mStatus = -1;
				}
			}
		}.start();
	}

	/** 一页页排下去；换代时停下 */
	private void layoutAll(int generation, String text) {
		List<Integer> starts = new ArrayList<Integer>();
		int start = 0;
		do {
			starts.add(start);
			synchronized (this) {
				if (generation != mGeneration) {
					return;
				}
				start = layoutPage(start, null);
				if (starts.size() == 1) {
					publish(starts, 2);
				}
			}
		} while (start < text.length());
		synchronized (this) {
			if (generation == mGeneration) {
				publish(starts, 3);
			}
		}
	}

	private void publish(List<Integer> starts, int status) {
		mPageStarts = new int[starts.size()];
		for (int i = 0; i < mPageStarts.length; i++) {
			mPageStarts[i] = starts.get(i);
		}
		mPageCount = mPageStarts.length;
		mStatus = status;
	}

	private int fontPx() {
		return Math.max(8, Math.round(mSizeMap[mFontSize] * mDensity));
	}

	/** 从 start 排一页，返回下一页的起点；words 不为空时记下每个字的框 */
	private int layoutPage(int start, PageWordInfo words) {
		int font = fontPx();
		int lineHeight = font + mLineSpace;
		int width = Math.max(font, mOutputWidth - mMarginLeft - mMarginRight);
		int lines = Math.max(1, (mOutputHeight - mMarginTop - mMarginBottom) / lineHeight);
		int line = 0;
		int x = 0;
		int i = start;
		while (i < mText.length()) {
			char c = mText.charAt(i);
			if (c == '\n') {
				i++;
				if (x > 0 || line > 0) {
					line++;
					x = 0;
				}
				if (line >= lines) {
					break;
				}
				continue;
			}
			// A cell is a full font width for characters from U+2E80 up and half a width below
			// that, plus the word space. At level 6 (18) and density 1, '书' takes 19 px and 'a'
			// takes 10.
			int cw = (c >= 0x2e80 ? font : font / 2) + mWordSpace;
			if (x + cw > width && x > 0) {
				line++;
				x = 0;
				if (line >= lines) {
					break;
				}
			}
			if (words != null) {
				int left = mMarginLeft + x;
				int top = mMarginTop + line * lineHeight;
				words.words.add(new WordInfo(i, String.valueOf(c), new Rect(left, top, left + cw, top + font)));
			}
			x += cw;
			i++;
		}
		// At least start + 1 is returned, so every call moves the layout forward.
		return Math.max(i, start + 1);
	}

	private String readEpub(String path) throws Exception {
		ZipFile zip = new ZipFile(path);
		try {
			String opfPath = opfPath(zip);
			String opf = read(zip, opfPath);
			HashMap<String, String> items = manifest(opf);
			StringBuilder text = new StringBuilder();
			HashMap<String, Integer> starts = new HashMap<String, Integer>();
			Matcher m = Pattern.compile("<itemref[^>]*idref=\"([^\"]+)\"").matcher(opf);
			while (m.find()) {
				String href = items.get(m.group(1));
				if (href == null) {
					continue;
				}
				starts.put(href, text.length());
				String doc = read(zip, resolve(opfPath, href));
				Matcher title = Pattern.compile("(?is)<title>(.*?)</title>").matcher(doc);
				if (title.find() && title.group(1).trim().length() > 0) {
					bookCatelog cat = new bookCatelog();
					cat.title = title.group(1).trim();
					cat.level = 1;
					cat.record = text.length();
					mCatalog.add(cat);
				}
				text.append(plainText(doc.replaceFirst("(?is)<head>.*?</head>", ""))).append('\n');
			}
			Matcher ncx = Pattern.compile("<item[^>]*href=\"([^\"]+\\.ncx)\"").matcher(opf);
			if (ncx.find()) {
				readNcx(read(zip, resolve(opfPath, ncx.group(1))), starts);
			}
			return text.toString();
		} finally {
			zip.close();
		}
	}

	/** 目录取自 NCX 的 navPoint，层级即嵌套深度 */
	private void readNcx(String ncx, HashMap<String, Integer> starts) throws Exception {
		List<bookCatelog> catalog = new ArrayList<bookCatelog>();
		XmlPullParser xp = XmlPullParserFactory.newInstance().newPullParser();
		xp.setInput(new StringReader(ncx));
		int level = 0;
		bookCatelog cat = null;
		for (int event = xp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xp.next()) {
			if (event == XmlPullParser.START_TAG) {
				if ("navPoint".equals(xp.getName())) {
					level++;
					cat = new bookCatelog();
					cat.level = level;
					catalog.add(cat);
				} else if ("text".equals(xp.getName()) && cat != null && cat.title == null) {
					cat.title = xp.nextText().trim();
				} else if ("content".equals(xp.getName()) && cat != null) {
					Integer start = starts.get(xp.getAttributeValue(null, "src").replaceFirst("#.*", ""));
					cat.record = start == null ? 0 : start;
				}
			} else if (event == XmlPullParser.END_TAG && "navPoint".equals(xp.getName())) {
				level--;
			}
		}
		if (!catalog.isEmpty()) {
			mCatalog.clear();
			mCatalog.addAll(catalog);
		}
	}

	private static String plainText(String html) {
		String s = BLOCK_END.matcher(html).replaceAll("\n");
		s = TAG.matcher(s).replaceAll("");
		s = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#160;", " ").replace("&amp;", "&");
		StringBuilder out = new StringBuilder();
		for (String line : s.split("\n")) {
			line = line.replaceAll("\\s+", " ").trim();
			if (line.length() > 0) {
				out.append(line).append('\n');
			}
		}
		return out.toString();
	}

	private static String opfPath(ZipFile zip) throws Exception {
		Matcher m = Pattern.compile("full-path=\"([^\"]+)\"").matcher(read(zip, "META-INF/container.xml"));
		if (!m.find()) {
			throw new Exception("no rootfile");
		}
		return m.group(1);
	}

	private static HashMap<String, String> manifest(String opf) {
		HashMap<String, String> items = new HashMap<String, String>();
		Matcher m = Pattern.compile("<item\\s[^>]*>").matcher(opf);
		while (m.find()) {
			Matcher id = Pattern.compile("\\bid=\"([^\"]+)\"").matcher(m.group());
			Matcher href = Pattern.compile("\\bhref=\"([^\"]+)\"").matcher(m.group());
			if (id.find() && href.find()) {
				items.put(id.group(1), href.group(1));
			}
		}
		return items;
	}

	private static String dc(String opf, String name) {
		Matcher m = Pattern.compile("(?s)<dc:" + name + "[^>]*>(.*?)</dc:" + name + ">").matcher(opf);
		return m.find() ? m.group(1).trim() : null;
	}

	private static String resolve(String opfPath, String href) {
		int slash = opfPath.lastIndexOf('/');
		return slash < 0 ? href : opfPath.substring(0, slash + 1) + href;
	}

	private static String read(ZipFile zip, String name) throws Exception {
		return new String(bytes(zip, name), "UTF-8");
	}

	private static byte[] bytes(ZipFile zip, String name) throws Exception {
		ZipEntry entry = zip.getEntry(name);
		if (entry == null) {
			throw new Exception("missing " + name);
		}
		return bytes(zip.getInputStream(entry));
	}

	private static byte[] bytes(InputStream in) throws Exception {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/** 文本文件按 UTF-8 读，不合 UTF-8 时按 GBK 读 */
	private static String decode(byte[] data) {
		try {
			return Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(data)).toString().replace("\r", "");
		} catch (CharacterCodingException e) {
			return new String(data, Charset.forName("GBK")).replace("\r", "");
		}
	}
}
