/*
 * Contract for a book's context-menu info: the view the event came from, one method per operation,
 * and int constants that name those operations. The nested interfaces carry the row-level event
 * callbacks and window show and hide notices. Window listeners are registered through the event
 * adapter.
 */
package com.elnoren.bookshelf;

import android.view.ContextMenu;

import com.elnoren.other.document.Book;

public interface BookOperation extends ContextMenu.ContextMenuInfo {
	
	public static final int READ = 0;
	public static final int DELETE = 1;
	public static final int RESUME_DL = 2;
	public static final int CALCEL_DL = 3;
	public static final int MOVE = 4;
	public static final int DETAIL = 5;
	
	BookView getOnEventView();

	public int doRead();

	public int doDelete();

	public int doMoveBook();

	public int doShowDetail();

	public int doResumeDL();

	public int doCancelDL();
	
	public static interface WindowListener {

		void onWindowShow();

		void onWindowHidden();
	}
	
	/**
	 * BookAdapter hands one injected instance to every BookView it binds.
	 */
	public static interface BookViewEventAdapter {

		void onReadBook(int id, BookView view);

		void onDeleteBook(int id, BookView view);

		void onShowDetail(int id, BookView view);

		void onMoveBook(int id, BookView view);

		void onReusmeDL(int id, BookView view);

		void onCancelDL(int id, BookView view);

		void onSelectBook(Book book, boolean selected);

		void addWindowListener(WindowListener listener);

		void removeWindowListener(WindowListener listener);
	}

}
