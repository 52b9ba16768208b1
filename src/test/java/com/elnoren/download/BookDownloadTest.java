/*
 * Runs BookDownloadProvider end to end for a book whose shelf row has ssid 10000001, then checks
 * the downloaded bytes and the completed flag on the shelf. Each test builds the book with book(),
 * which first empties the book's directory. It then starts the download through download() and
 * waits on the listener flags before it compares the file with DATA. The three cases are a resume
 * from a partial .tmp file, a plain fetch, and a transfer cut short by a loopback server that is
 * then resumed from the bookshelf.
 */
package com.elnoren.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elnoren.bookshelf.BookShelf;
import com.elnoren.bookshelf.BookShelfTest;
import com.elnoren.bookshelf.util.UtilBookshelf;
import com.elnoren.download.book.BookDownloadProvider;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.dao.SqliteShelfDao;
import com.elnoren.other.document.Book;
import com.gartetor.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;

import roboguice.RoboGuice;

public class BookDownloadTest extends AppTest {

	static final String PATH = "http://path.example/getpath?ssid=10000001&usestyle=2";
	/**
	 * Read once when the class loads, from a path relative to the working directory. A missing
	 * file makes class initialisation fail through read's IllegalStateException.
	 */
	static final byte[] DATA = read("stubs/server/data/shelf/books/sample.pdf");

	static byte[] read(String path) {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final IShelfDao shelfDao = RoboGuice.getInjector(app).getInstance(IShelfDao.class);
	/**
	 * One-element arrays let the anonymous listener in download set them. JUnit makes a new
	 * instance for each test, so both start false every time.
	 */
	private final boolean[] completed = new boolean[1];
	private final boolean[] failed = new boolean[1];

	private Book book(String pdzUrl) throws Exception {
		Book book = new Book();
		book.ssid = 10000001;
		book.title = "示例图书";
		book.bookProtocol = PATH;
		book.pdzUrl = pdzUrl;
		// 前一个测试下载的文件留在同一个主目录中
		File dir = UtilBookshelf.getBookDirectory(book);
		if (dir.exists()) {
			// Sorting the walked paths in reverse order puts each child before its parent. Files
			// are therefore deleted before the directories that hold them, so each directory is
			// empty by the time its own delete runs.
			Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		return book;
	}

	private void download(Book book) {
		BookDownloadProvider provider = new BookDownloadProvider();
		provider.bridge(app);
		provider.addTask(book, shelfDao, new DownloadListenerImpl() {
			@Override
			public void onCompleted(String id) {
				completed[0] = true;
			}

			@Override
			public void onError(String id, Throwable error) {
				failed[0] = true;
			}
		});
	}

	private boolean completedOnShelf() {
		return shelfDao.get(10000001, SqliteShelfDao.BOOK_INFO_MAPPER).completed == 1;
	}

	@Test
	public void queuedDownloadResumesWithRangeAndFetchesTheCover() throws Exception {
		final Book book = book("http://files.example/books/sample.pdf");
		File file = UtilBookshelf.getBookFile(book);
		file.getParentFile().mkdirs();
		// 暂停过的下载：已有的100字节（全为0）不再下载
		Files.write(Paths.get(file.getPath() + ".tmp"), new byte[100]);
		download(book);
		new BookDownloadProvider().downloadCover(app, "10000001", "http://files.example/covers/10000001.png",
				UtilBookshelf.getCoverFile(book).getPath());
		waitFor(() -> completed[0] && UtilBookshelf.getCoverFile(book).exists());
		// The expected bytes are DATA with its first 100 bytes zeroed. If the provider fetched
		// from byte 0, those bytes would hold DATA's own values and the comparison would fail.
		byte[] expected = DATA.clone();
		Arrays.fill(expected, 0, 100, (byte) 0);
		assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
		assertTrue(completedOnShelf());
	}

	@Test
	public void expiredLinkIsAskedForAgain() throws Exception {
		Book book = book("http://files.example/books/1/sample.pdf");
		download(book);
		waitFor(() -> completed[0]);
		assertArrayEquals(DATA, Files.readAllBytes(UtilBookshelf.getBookFile(book).toPath()));
		assertTrue(completedOnShelf());
	}

	/** A server on loopback that promises the whole book and closes after its first 200 bytes. */
	private static String cutShort() throws Exception {
		// Port 0 takes any free port. With a backlog of 1 and a single accept, the server answers
		// one connection and then closes.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket s = server; Socket c = s.accept()) {
				c.getInputStream().read(new byte[8192]);
				OutputStream out = c.getOutputStream();
				// The header promises DATA.length bytes, but only 200 follow before
				// try-with-resources closes the socket, so the client sees the stream end early.
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + DATA.length + "\r\n\r\n").getBytes("US-ASCII"));
				out.write(DATA, 0, 200);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).start();
		return "http://127.0.0.1:" + server.getLocalPort() + "/sample.pdf";
	}

	@Test
	public void downloadCutShortStaysUnfinishedAndATapResumesItThroughThePathServer() throws Exception {
		Book book = book(cutShort());
		download(book);
		waitFor(() -> failed[0] || completed[0]);
		assertFalse(completedOnShelf());
		assertFalse(UtilBookshelf.getBookFile(book).exists());
		// The 200 bytes received stay in the .tmp file, and the final book file is never created.
		assertArrayEquals(Arrays.copyOf(DATA, 200), Files.readAllBytes(Paths.get(UtilBookshelf.getBookFile(book).getPath() + ".tmp")));
		BookShelf shelf = BookShelfTest.open();
		// The loopback server closed after its one connection, so the tap's resume must get the
		// rest from somewhere else for the file to match DATA in full.
		BookShelfTest.bookView(shelf, "示例图书").performClick();
		waitFor(() -> completedOnShelf());
		assertArrayEquals(DATA, Files.readAllBytes(UtilBookshelf.getBookFile(book).toPath()));
		assertEquals(1, BookShelfTest.bookView(shelf, "示例图书").getBook().completed);
	}
}
