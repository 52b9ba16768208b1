package com.elnoren.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elnoren.bookshelf.util.UtilBookshelf;
import com.elnoren.other.dao.IBookDao;
import com.elnoren.other.document.Book;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.ReaderViewEx;
import com.elnoren.readerex.R;
import com.gartetor.AppTest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import roboguice.RoboGuice;

/**
 * Books on the shelf, opened through the shelf's open-book intent, and touches on the reader. The home
 * folder (and its bookmark and note files) lasts for the whole run, so each test shelves its books
 * under ssids of its own.
 */
public abstract class ReaderTestBase extends AppTest {

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Page mode: 0 swipe left/right, 1 curl, 2 swipe up/down. */
	protected static void pageMode(String key, int mode) {
		app().getSharedPreferences("ss_Config", 0).edit().putInt(key, mode).commit();
	}

	protected static Book shelve(int ssid, int bookType, File file) {
		Book book = new Book();
		book.ssid = ssid;
		book.title = "书" + ssid;
		book.bookType = bookType;
		book.bookPath = file.getPath();
		RoboGuice.getInjector(app()).getInstance(IBookDao.class).insertIfNotExist(book);
		return book;
	}

	protected static ActivityController<ReaderEx> open(Book book) {
		return open(UtilBookshelf.getOpenIntent(app(), book));
	}

	protected static ActivityController<ReaderEx> open(Intent intent) {
		ActivityController<ReaderEx> c = Robolectric.buildActivity(ReaderEx.class, intent).setup();
		idle(100);
		return c;
	}

	protected static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static ReaderViewEx pages(Activity a) {
		return (ReaderViewEx) a.findViewById(R.id.reader_ex_multi_view);
	}

	/** The reader view has opened the page: its page view has drawn it and the reader has been told. */
	public static void waitPage(Activity a, int page) {
		waitFor(() -> pages(a).getCurrentPageNo() == page && pages(a).getChildCount() == 3 && !awaitsPage(pages(a)));
		idle(200);
	}

	private static boolean awaitsPage(ReaderViewEx view) {
		try {
			Field f = ReaderViewEx.class.getDeclaredField("mAwaitCurrent");
			f.setAccessible(true);
			return f.getBoolean(view);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** A press held past the long-press time, then released. */
	protected static void longPress(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		idle(1000);
		touch(v, MotionEvent.ACTION_UP, x, y);
		idle(100);
	}

	protected static File file(String name) {
		return new File(app().getCacheDir(), name);
	}

	/** An EPUB of two chapters listed in its NCX, each of the given number of paragraphs. */
	protected static File epub(String name, int paragraphs) throws Exception {
		File f = file(name);
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
		put(z, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/c.opf\"/></rootfiles></container>");
		put(z, "OEBPS/c.opf", "<package><metadata><dc:title>测试书</dc:title><dc:creator>作者</dc:creator></metadata>"
				+ "<manifest><item id=\"a\" href=\"a.html\"/><item id=\"b\" href=\"b.html\"/><item id=\"n\" href=\"toc.ncx\"/></manifest>"
				+ "<spine><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>");
		put(z, "OEBPS/toc.ncx", "<ncx><navMap><navPoint><navLabel><text>第一章</text></navLabel><content src=\"a.html\"/></navPoint>"
				+ "<navPoint><navLabel><text>第二章</text></navLabel><content src=\"b.html#x\"/></navPoint></navMap></ncx>");
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < paragraphs; i++) {
			body.append("<p>第").append(i).append("段，阅读器的测试文字。</p>");
		}
		put(z, "OEBPS/a.html", "<html><head><title>一</title></head><body>" + body + "</body></html>");
		put(z, "OEBPS/b.html", "<html><head><title>二</title></head><body>" + body + "</body></html>");
		z.close();
		return f;
	}

	private static void put(ZipOutputStream z, String name, String text) throws Exception {
		z.putNextEntry(new ZipEntry(name));
		z.write(text.getBytes("UTF-8"));
		z.closeEntry();
	}

	/** A three-page PDF whose outline points at pages 1 and 3. */
	protected static File pdf(String name) throws Exception {
		File f = file(name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R /Outlines 6 0 R >> endobj\n"
				+ "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 >> endobj\n"
				+ "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] >> endobj\n"
				+ "4 0 obj << /Type /Page /Parent 2 0 R >> endobj\n5 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
				+ "6 0 obj << /Type /Outlines /First 7 0 R /Last 8 0 R >> endobj\n"
				+ "7 0 obj << /Title (Chapter 1) /Parent 6 0 R /Dest [3 0 R /Fit] /Next 8 0 R >> endobj\n"
				+ "8 0 obj << /Title (Chapter 2) /Parent 6 0 R /Dest [5 0 R /Fit] >> endobj\n"
				+ "trailer << /Root 1 0 R >>\n%%EOF\n").getBytes("ISO-8859-1"));
		out.close();
		return f;
	}

	/** A path server answer for a book read online or a journal (fields as the path server fills them). */
	protected static PathResponse response(String ssid, String name, int pages, String bookUrl) throws Exception {
		PathResponse r = new PathResponse();
		String[][] values = { { "ssid", ssid }, { "bookName", name }, { "mediaType", "book/pdg" }, { "bookUrl", bookUrl } };
		for (String[] v : values) {
			Field f = PathResponse.class.getDeclaredField(v[0]);
			f.setAccessible(true);
			f.set(r, v[1]);
		}
		r.setPages(pages);
		Field start = PathResponse.class.getDeclaredField("startPage");
		start.setAccessible(true);
		start.setInt(r, 1);
		for (int i = 1; i <= 9; i++) {
			r.pageInfo.put(i, i == 6 ? pages : 0);
		}
		return r;
	}

	/** A PDG folder: a cover and the given number of text pages. */
	protected static File pdg(String name, int pages) throws Exception {
		File dir = file(name);
		dir.mkdirs();
		new FileOutputStream(new File(dir, "cov001.pdg")).close();
		for (int i = 1; i <= pages; i++) {
			new FileOutputStream(new File(dir, String.format("%06d.pdg", i))).close();
		}
		return dir;
	}
}
