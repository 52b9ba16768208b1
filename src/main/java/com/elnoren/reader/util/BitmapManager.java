/*
 * Renders book pages to bitmaps from one of three sources, checked in order: an EpubParser when
 * the book type is 101 or 102, a MuPDFCore when one is set, and otherwise a PDG parser. The PDG
 * parser reads page files from a local folder or from an online cache that this class fills by
 * download. The setters must supply the parser and paths before drawing. For epub, mCursor is the
 * current page: getNextPage, getPrevPage, getPageByRecord and getCurrentPage move it through
 * epubPage, which clamps it, draws the page and paints that page's notes taken from the list
 * passed to setCurBookNotes.
 */
package com.elnoren.reader.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.artifex.mupdf.MuPDFCore;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.document.BookPagesInfo;
import com.elnoren.reader.document.CurPageNotes;
import com.elnoren.reader.document.NoteInfo;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.document.PageWordInfo;
import com.elnoren.reader.document.WordInfo;
import com.elnoren.reader.document.bookCatelog;
import com.elnoren.util.DownloadData;
import com.elnoren.util.EpubParser;
import com.elnoren.util.PdgParserEx;
import com.elnoren.util.pdzParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 取得各类图书的页面位图：PDG 目录、在线 PDG 与期刊页面（下载到 online_cache）、PDF（MuPDF）及
 * epub/txt（EpubParser）。epub 另有一个页游标：getNextPage/getPrevPage 移动它并返回所在页。
 */
public class BitmapManager {
	private final Activity mActivity;
	private int mCount;
	private int mStartPage = 1;
	private int mBookType;
	private int mReadType;
	private int mReadMode;
	private int mBindingType;
	private String mFilePath;
	private String mBookName = "";
	private String mBookKey;
	private String mUniqueId;
	private String mUserName;
	private String mSsoiac;
	private String mPdfCacheFile;
	private String mFontFilePath;
	private File mHomeFolder;
	private File mInfoRule;
	private int[] mLibIds;
	private int[] mLibBindingNums;
	private EpubParser mEpubParser;
	private MuPDFCore mMupdfCore;
	private PdgParserEx mParser;
	private pdzParser mPdfParser;
	private PathResponse mPathResponse;
	private int mScreenWidth = 480;
	private int mScreenHeight = 800;
	/**
	 * The 1-based epub page cursor; epubPage keeps it within 1..page count, but setCurrentPageNum
	 * and gotoCatalog store their value unchecked.
	 */
	private int mCursor = 1;
	private List<NoteInfo> mBookNotes = new ArrayList<NoteInfo>();
	/**
	 * Both flags are volatile because another thread polls isWorking and calls cancel while a page
	 * download runs.
	 */
	private volatile boolean mWorking;
	private volatile boolean mCancel;

	public BitmapManager(Activity activity) {
		mActivity = activity;
	}

	public Bitmap getBitmap(PageInfo pi) {
		boolean night = mReadMode == 1;
		if (isEpub()) {
			return epubPage(pi.pageNo);
		}
		// PDF pages are fitted to the screen while keeping the page ratio. With a 480x800 screen
		// and ratio 1.5 the page is drawn at 480x720. With ratio 2.0 the height would be 960, so
		// the page is drawn at 400x800 instead. MuPDF pages are 0-based, hence pageNo - 1.
		if (mMupdfCore != null) {
			if (pi.pageNo < 1 || pi.pageNo > mMupdfCore.countPages()) {
				return null;
			}
			int width = mScreenWidth;
			int height = (int) (width * mMupdfCore.getPageRatio());
			if (height > mScreenHeight) {
				width = (int) (mScreenHeight / mMupdfCore.getPageRatio());
				height = mScreenHeight;
			}
			return mMupdfCore.drawPage(pi.pageNo - 1, width, height, night);
		}
		if (mParser == null) {
			return null;
		}
		String name = PdgNameUtil.getPdgFileName(pi.pageType, pi.pageNo, 0);
		// Read type 0 is a local PDG folder. Any other read type takes its page file from the
		// online cache.
		File file = mReadType == 0 ? new File(mFilePath, name) : onlinePage(pi, name);
		return mParser.decodePage(file, pi.pageType, pi.pageNo, mScreenWidth, mScreenHeight, night);
	}

	/** 在线阅读（1）与期刊（2）的页面先取缓存，没有时下载 */
	private File onlinePage(PageInfo pi, String name) {
		// Pages are cached under home/online_cache/<ssid>. Read type 1 keeps the PDG file name,
		// for example cov001.pdg, and journals use <pageNo>.pdg.
		String ssid = mPathResponse.getSSId();
		File folder = new File(mHomeFolder, "online_cache/" + ssid);
		folder.mkdirs();
		File file = new File(folder, mReadType == 1 ? name : pi.pageNo + ".pdg");
		// Nothing is downloaded once cancel has been called. The file returned may then not exist,
		// and the decoder receives it as is.
		if (!file.exists() && !mCancel) {
			String url;
			if (mReadType == 1) {
				String bookUrl = mPathResponse.getBookUrl();
				// The page URL is the book URL's directory plus the page file name. The ssoiac
				// query is added only when it is non-empty.
				url = bookUrl.substring(0, bookUrl.lastIndexOf('/') + 1) + name;
				if (mSsoiac != null && mSsoiac.length() > 0) {
					url += "?ssoiac=" + mSsoiac;
				}
			} else {
				url = DownloadData.getJournalPageUrl(ssid, pi.pageNo);
			}
			// mWorking is reset in finally so that it clears even when the download throws.
			mWorking = true;
			try {
				new DownloadData().download_save(url, file);
			} finally {
				mWorking = false;
			}
		}
		return file;
	}

	public Bitmap getZoomBitmap(PageInfo pi, int width, int height) {
		Bitmap bm = getBitmap(pi);
		// Width and height are raised to at least 1 because Bitmap.createScaledBitmap rejects
		// sizes of 0 or less.
		return bm == null ? null : Bitmap.createScaledBitmap(bm, Math.max(1, width), Math.max(1, height), true);
	}

	private boolean isEpub() {
		return mBookType == 101 || mBookType == 102;
	}

	/** 等 epub 排版完成（最多 20 秒） */
	private void waitEpub() {
		// Polls every 10 ms while the parser status is 1 or 2, so the wait is at most 2000 × 10 ms
		// = 20 s. An interrupt ends the wait early, and the caller then uses whatever layout
		// exists.
		for (int i = 0; i < 2000 && mEpubParser.getStatus() > 0 && mEpubParser.getStatus() < 3; i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * This method is synchronized so that moving the cursor and drawing happen as one step when
	 * the UI and background threads both turn pages.
	 */
	private synchronized Bitmap epubPage(int page) {
		waitEpub();
		int all = mEpubParser.getAllPageNum();
		if (all <= 0) {
			return null;
		}
		// The page is clamped, so stepping past either end stays on the last or first page. With
		// 10 pages, a request for 11 gives 10 and a request for 0 gives 1.
		mCursor = Math.max(1, Math.min(page, all));
		Bitmap bm = mEpubParser.drawPage(mCursor);
		drawNotes(bm, mCursor);
		return bm;
	}

	/** 在 epub 页上画出本页的笔记 */
	private void drawNotes(Bitmap bm, int page) {
		// The notes are looked up before the null check, so the page notes are computed even when
		// the bitmap is missing.
		NoteInfo[] notes = getPageNotes(page).Notes;
		if (bm == null || notes.length == 0) {
			return;
		}
		Canvas canvas = new Canvas(bm);
		Paint paint = new Paint();
		// Each word rectangle that lies inside a note is filled with that note's color. Where
		// notes overlap, later notes in the list paint over earlier ones.
		for (WordInfo wi : mEpubParser.getPageWords(page).words) {
			for (NoteInfo ni : notes) {
				if (ni.isContainWordInfo(wi)) {
					paint.setColor(ni.color);
					canvas.drawRect(wi.rect, paint);
				}
			}
		}
	}

	public Bitmap getCurrentPage() {
		return epubPage(mCursor);
	}

	/**
	 * The cursor is read and the next page drawn under one lock, so two quick calls advance two
	 * pages instead of both reading the same cursor.
	 */
	public synchronized Bitmap getNextPage() {
		return epubPage(mCursor + 1);
	}

	public synchronized Bitmap getPrevPage() {
		return epubPage(mCursor - 1);
	}

	/** 按阅读记录（字的位置）定位，没有记录时按页码 */
	public synchronized Bitmap getPageByRecord(BookPagesInfo bpi) {
		// A stored record is a word position. The parser maps it to the page that holds it, so the
		// position survives a re-layout that changes page numbers.
		String record = bpi.getRecord();
		if (record != null && record.length() > 0) {
			waitEpub();
			return epubPage(mEpubParser.getPageByRecord(NumberUtil.string2int(record)));
		}
		return epubPage(bpi.pageNo);
	}

	public int getCurrentPageNum() {
		return mCursor;
	}

	public void setCurrentPageNum(int pageNo) {
		mCursor = pageNo;
	}

	public PageWordInfo getCurrentPageInfo(int pageNo) {
		return isEpub() ? mEpubParser.getPageWords(pageNo) : null;
	}

	public int getRecordOfPage(int pageNo) {
		return mEpubParser.getRecordOfPage(pageNo);
	}

	/** epub 不可读（排版出错）为 3，排版中为 1，其他为 0 */
	public int getStatus() {
		// Parser status maps as follows: a negative status gives 3, 0 or 1 gives 1, and 2 or more
		// gives 0. Non-epub books always report 0.
		if (!isEpub()) {
			return 0;
		}
		int status = mEpubParser.getStatus();
		return status < 0 ? 3 : (status < 2 ? 1 : 0);
	}

	public int getAllPageNum() {
		return isEpub() ? mEpubParser.getAllPageNum() : mCount;
	}

	public bookCatelog[] getCatalog() {
		if (!isEpub()) {
			return null;
		}
		waitEpub();
		return mEpubParser.getCatalog();
	}

	/** 页所在的章：页码不小于章首页的最后一章 */
	public bookCatelog getChapterInfoByPageNumber(int pageNo) {
		// A catalog entry's id is used as its first page, and the last qualifying entry in catalog
		// order wins. With ids 1, 5 and 12, page 7 gives the entry with id 5. A page before the
		// first chapter gives null.
		bookCatelog[] catalog = getCatalog();
		bookCatelog found = null;
		if (catalog != null) {
			for (bookCatelog cat : catalog) {
				if (cat.id <= pageNo) {
					found = cat;
				}
			}
		}
		return found;
	}

	public bookCatelog getChapterInfoByPageNumber(int pageNo, int level) {
		return getChapterInfoByPageNumber(pageNo);
	}

	/** 游标移到目录项所在页，成功返回 0 */
	public int gotoCatalog(int index) {
		// Only the cursor moves; the page is drawn on the next getCurrentPage. Non-epub books and
		// out-of-range indexes give -1.
		bookCatelog[] catalog = getCatalog();
		if (catalog == null || index < 0 || index >= catalog.length) {
			return -1;
		}
		mCursor = catalog[index].id;
		return 0;
	}

	public void setCurBookNotes(List<NoteInfo> notes) {
		mBookNotes = notes;
	}

	/** 当前页上的 epub 笔记 */
	public CurPageNotes getCurPageNotes() {
		return getPageNotes(mCursor);
	}

	public CurPageNotes getPageNotes(int pageNo) {
		CurPageNotes cpn = new CurPageNotes();
		if (!isEpub() || mBookNotes == null) {
			return cpn;
		}
		// The page covers records from its own first record up to one before the next page's first
		// record. The last page has no upper bound.
		int start = mEpubParser.getRecordOfPage(pageNo);
		int end = pageNo < mEpubParser.getAllPageNum() ? mEpubParser.getRecordOfPage(pageNo + 1) - 1 : Integer.MAX_VALUE;
		List<NoteInfo> notes = new ArrayList<NoteInfo>();
		for (NoteInfo ni : mBookNotes) {
			// A note is included when its record range overlaps the page at all. If page 3 spans
			// records 200..299, a note over 250..400 is listed on both page 3 and page 4.
			if (ni.endRecord >= start && ni.startRecord <= end) {
				notes.add(ni);
			}
		}
		cpn.Notes = notes.toArray(new NoteInfo[notes.size()]);
		return cpn;
	}

	public void cancel() {
		mCancel = true;
	}

	public boolean isWorking() {
		return mWorking;
	}

	public void destroyPdfObj() {
		if (mMupdfCore != null) {
			mMupdfCore.onDestroy();
			mMupdfCore = null;
		}
	}

	public void updateScreenInfo(int width, int height) {
		mScreenWidth = width;
		mScreenHeight = height;
	}

	public void setZoomInfo(int width, int height) {
		updateScreenInfo(width, height);
	}

	public EpubParser getEpubParser() {
		return mEpubParser;
	}

	public int getCount() {
		return mCount;
	}

	public void setCount(int count) {
		mCount = count;
	}

	public int getStartPage() {
		return mStartPage;
	}

	public void setStartPage(int startPage) {
		mStartPage = startPage;
	}

	public int getBookType() {
		return mBookType;
	}

	public void setBookType(int bookType) {
		mBookType = bookType;
	}

	public String getBookName() {
		return mBookName;
	}

	public void setBookName(String bookName) {
		// A null book name is stored as an empty string, so getBookName never returns null.
		mBookName = bookName == null ? "" : bookName;
	}

	public void setReadType(int readType) {
		mReadType = readType;
	}

	public void setReadMode(int readMode) {
		mReadMode = readMode;
	}

	public void setBindingType(int bindingType) {
		mBindingType = bindingType;
	}

	public void setFilePath(String filePath) {
		mFilePath = filePath;
	}

	public void setBookKey(String bookKey) {
		mBookKey = bookKey;
	}

	public void setUniqueId(String uniqueId) {
		mUniqueId = uniqueId;
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}

	public void setSsoiac(String ssoiac) {
		mSsoiac = ssoiac;
	}

	public void setPdfCacheFile(String pdfCacheFile) {
		mPdfCacheFile = pdfCacheFile;
	}

	public void setFontFilePath(String fontFilePath) {
		mFontFilePath = fontFilePath;
	}

	public void setHomeFolder(File homeFolder) {
		mHomeFolder = homeFolder;
	}

	public void setInfoRule(File infoRule) {
		mInfoRule = infoRule;
	}

	public void setLibInfo(int[] libIds, int[] libBindingNums) {
		mLibIds = libIds;
		mLibBindingNums = libBindingNums;
	}

	public void setEpubParser(EpubParser epubParser) {
		mEpubParser = epubParser;
	}

	public void setMupdfCore(MuPDFCore core) {
		mMupdfCore = core;
	}

	public void setParser(PdgParserEx parser) {
		mParser = parser;
	}

	public void setPdfParser(pdzParser pdfParser) {
		mPdfParser = pdfParser;
	}

	public void setPathResponse(PathResponse pathResponse) {
		mPathResponse = pathResponse;
	}
}
