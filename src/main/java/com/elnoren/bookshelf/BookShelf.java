/*
 * Activity that lists shelf books in a grid from a content-provider query. The query runs again
 * whenever the provider's content changes or the search keyword changes. BookView cells report
 * user actions back through the BookViewEventAdapter methods here, which open, delete, move,
 * describe, resume or cancel the book. Edit state lives in controlPanel and selectedBooks, both
 * shared with the adapter, and the selection is cleared on every toggle. Resuming a download
 * either asks the path server for a fresh address first or hands the stored address straight to
 * downloadProvider.
 */
package com.elnoren.bookshelf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.elnoren.bookshelf.imports.AddBookPopupMenu;
import com.elnoren.bookshelf.util.UtilBookshelf;
import com.elnoren.booktransfer.AcceptFileService;
import com.elnoren.download.DownloadManager;
import com.elnoren.download.book.BookDownloadManager;
import com.elnoren.download.book.BookDownloadProvider;
import com.elnoren.other.dao.DbDescription.T_Shelf;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.pathserver.AsynPathRequest;
import com.elnoren.pathserver.AsynPathRequestHelper;
import com.elnoren.pathserver.PathResponse;
import com.google.inject.Inject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 我的书架：书架图书的网格，按书名搜索，编辑模式下删除，添加（书城、本地导入、扫描）
 */
public class BookShelf extends AbsSearchActivity implements BookOperation.BookViewEventAdapter {

	/** 此ssid的书总是当作已下载完成 */
	public static int SSId;

	@Inject
	private IShelfDao shelfDao;

	@Inject
	private BookAdapter adapter;

	private GridView gvBooks;
	private View btnDelete;
	private String keyword;
	/**
	 * Books picked in edit mode; the adapter receives this same set, and setEditMode empties it on
	 * every toggle.
	 */
	private final Set<Book> selectedBooks = new HashSet<Book>();
	/**
	 * Filled through addWindowListener and removeWindowListener by views that need to know when
	 * the screen is shown or hidden.
	 */
	private final List<BookOperation.WindowListener> windowListeners = new ArrayList<BookOperation.WindowListener>();
	private final BookControlPanel controlPanel = new BookControlPanel();
	private final BookDownloadProvider downloadProvider = new BookDownloadProvider();

	/**
	 * The Handler posts onChange to the looper of the thread that created the activity, and each
	 * change reloads the whole grid.
	 */
	private final ContentObserver observer = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_shelf);
		injectViews();
		gvBooks = (GridView) view(R.id.gvBooks);
		gvBooks.setTag(R.layout.book_shelf_item);
		adapter.setBookControlPanel(controlPanel);
		adapter.setSelectedBooks(selectedBooks);
		gvBooks.setAdapter(adapter);
		btnDelete = view(R.id.btnDelete);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes every selected book; leaving edit mode afterwards also clears the
				// selection.
				for (Book book : selectedBooks) {
					deleteBook(book);
				}
				setEditMode(false);
			}
		});
		view(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditMode(!controlPanel.isInEditMode());
			}
		});
		view(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AddBookPopupMenu(BookShelf.this).showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			}
		});
		downloadProvider.bridge(this);
		startService(new Intent(this, AcceptFileService.class));
		// Registered with descendants set, so a change to any URI under the provider authority
		// reloads the grid; onDestroy unregisters it and destroys downloadProvider.
		getContentResolver().registerContentObserver(Uri.parse("content://" + ConstantModule.provider_package_name), true, observer);
		refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (BookOperation.WindowListener l : windowListeners) {
			l.onWindowShow();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (BookOperation.WindowListener l : windowListeners) {
			l.onWindowHidden();
		}
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(observer);
		downloadProvider.destroy();
		super.onDestroy();
	}

	/** 重新读取书架，有关键字时按书名过滤 */
	private void refresh() {
		String selection = null;
		String[] args = null;
		if (keyword != null) {
			// The keyword is escaped by safeSqlLike and wrapped in %, so "java" matches any title
			// containing it; changeCursor then swaps the adapter's cursor.
			selection = "title LIKE ?";
			args = new String[] {"%" + UtilBookshelf.safeSqlLike(keyword) + "%"};
		}
		adapter.changeCursor(getContentResolver().query(ConstantModule.ShlefProviderModel_ALL_BOOKS_URI, null, selection, args,
				T_Shelf.UPDATE_LASTEST_SORT_ORDER));
	}

	private void setEditMode(boolean editMode) {
		// Writes the inner class's private field directly; the selection is cleared both on
		// entering and on leaving edit mode, and the delete button shows only in edit mode.
		controlPanel.editMode = editMode;
		selectedBooks.clear();
		btnDelete.setVisibility(editMode ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	/** 删除书架记录与书的文件夹（下载的文件和封面） */
	private void deleteBook(Book book) {
		String id = String.valueOf(book.ssid);
		// Any running download for this id is cancelled before the shelf row, the book folder and
		// BookShelfManager's record are removed.
		DownloadManager.cancel(id);
		shelfDao.delete(book.ssid);
		delete(UtilBookshelf.getBookDirectory(book));
		BookShelfManager.getInstance().onBookDownloadAssiteDaoDeleteBook(book.ssid);
	}

	/**
	 * Depth-first: children are removed before their directory, because a non-empty directory
	 * cannot be deleted; listFiles gives null for a plain file, which is then deleted directly.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	@Override
	public void doAction(SearchBarControl control, String keyword) {
		this.keyword = keyword;
		refresh();
	}

	@Override
	public void onBackPress(SearchBarControl control) {
		super.onBackPress(control);
		// Clearing the keyword brings back the unfiltered shelf.
		keyword = null;
		refresh();
	}

	@Override
	public void onReadBook(int id, BookView view) {
		Intent intent = UtilBookshelf.getOpenIntent(this, view.getBook());
		// updateLastestTime runs only when getOpenIntent returned an intent; otherwise nothing
		// opens and the shelf row is untouched.
		if (intent != null) {
			shelfDao.updateLastestTime(id);
			startActivity(intent);
		}
	}

	@Override
	public void onDeleteBook(int id, BookView view) {
		deleteBook(view.getBook());
	}

	@Override
	public void onShowDetail(int id, BookView view) {
		Book book = view.getBook();
		new AlertDialog.Builder(this).setTitle(book.title).setMessage(getString(R.string.book_detail, book.author, book.publisher,
				book.publishdate, book.pageNum, UtilBookshelf.getBookFile(book).getAbsolutePath()))
				.setPositiveButton(android.R.string.ok, null).show();
	}

	@Override
	public void onMoveBook(final int id, BookView view) {
		final EditText classify = new EditText(this);
		classify.setText(view.getBook().classify);
		new AlertDialog.Builder(this).setTitle(R.string.move_to_classify).setView(classify)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						shelfDao.updateClassify(id, classify.getText().toString());
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/** 继续下载：书城的书用保存的地址，路径服务器的书（PDZ）先重新请求地址 */
	@Override
	public void onReusmeDL(int id, BookView view) {
		Book book = view.getBook();
		// Types 0 and 5 go through the path server: the helper is stored in BookDownloadManager
		// under the id, which BookView checks to treat the book as busy, and the cell shows
		// pending until a response arrives.
		if (book.bookType == 0 || book.bookType == 5) {
			ResumeAsynPathRequestHelper helper = new ResumeAsynPathRequestHelper(book, shelfDao, downloadProvider);
			helper.setListener(view);
			BookDownloadManager.put(String.valueOf(id), helper);
			view.onPending(String.valueOf(id));
			helper.setContext(this).setPathClient(new AsynPathRequest()).execute(book.bookProtocol);
		} else {
			// Other types reuse bookProtocol as the download URL and pass the stored user agent,
			// login name and password to the provider.
			book.pdzUrl = book.bookProtocol;
			BookShelfManager.getInstance().onSetOpdsLoginInfo(this, book.bookProtocol);
			downloadProvider.addTask(book, shelfDao, view, ConstantModule.USER_AGENT, ConstantModule.LoginName, ConstantModule.LoginPw);
		}
	}

	@Override
	public void onCancelDL(int id, BookView view) {
		DownloadManager.cancel(String.valueOf(id));
	}

	@Override
	public void onSelectBook(Book book, boolean selected) {
		if (selected) {
			selectedBooks.add(book);
		} else {
			selectedBooks.remove(book);
		}
	}

	@Override
	public void addWindowListener(BookOperation.WindowListener listener) {
		windowListeners.add(listener);
	}

	@Override
	public void removeWindowListener(BookOperation.WindowListener listener) {
		windowListeners.remove(listener);
	}

	public class BookControlPanel {
		/**
		 * Edit-mode flag shared with the adapter; only BookShelf writes it, through setEditMode.
		 */
		private boolean editMode;

		public boolean isInEditMode() {
			return editMode;
		}
	}

	/**
	 * 继续下载前重新请求下载地址；请求期间保存在BookDownloadManager中，结果交给当前显示该书的BookView
	 */
	public static class ResumeAsynPathRequestHelper extends AsynPathRequestHelper {
		private final Book book;
		private final IShelfDao shelfDao;
		private final BookDownloadProvider provider;
		private BookView listener;

		public ResumeAsynPathRequestHelper(Book book, IShelfDao shelfDao, BookDownloadProvider provider) {
			this.book = book;
			this.shelfDao = shelfDao;
			this.provider = provider;
		}

		public void setListener(BookView listener) {
			this.listener = listener;
		}

		@Override
		protected void proccesPathResponse(String bookProtocol, PathResponse pr) {
			// Either outcome removes the helper from BookDownloadManager, so the cell stops
			// counting as busy; only a non-null response starts the download with the new pdzUrl,
			// reporting to the listener cell.
			BookDownloadManager.remove(String.valueOf(book.ssid));
			if (pr != null) {
				book.pdzUrl = pr.getPdzUrl();
				provider.addTask(book, shelfDao, listener);
			}
		}

		@Override
		protected void onException(int statusCode, PathResponse pr) {
			// On failure the book is only unregistered and no task is added, so the cell can be
			// resumed again.
			BookDownloadManager.remove(String.valueOf(book.ssid));
		}
	}
}
