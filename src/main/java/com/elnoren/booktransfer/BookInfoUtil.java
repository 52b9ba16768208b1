/*
 * Registers a received book file on the shelf. It sets the path and completed flag, moves a
 * Cover.jpg found beside the file to the book's cover location, then inserts the book.
 */
package com.elnoren.booktransfer;

import android.content.Context;

import com.elnoren.bookshelf.util.UtilBookshelf;
import com.elnoren.other.dao.SqliteShelfDao;
import com.elnoren.other.document.Book;

import java.io.File;

/**
 * 把接收到的书放上书架
 */
public class BookInfoUtil {
	private Context mContext;

	public BookInfoUtil(Context context) {
		mContext = context;
	}

	/** 书架从书的文件夹取封面，所以随书收到的封面移到那里 */
	public void importBooks2Shelf(Book book, File file) {
		book.bookPath = file.getAbsolutePath();
		book.completed = 1;
		File cover = new File(file.getParentFile(), "Cover.jpg");
		File bookCover = UtilBookshelf.getCoverFile(book);
		// Skipped when the cover already is the target file, since deleting the target first would
		// lose it.
		if (cover.isFile() && !cover.equals(bookCover)) {
			bookCover.getParentFile().mkdirs();
			bookCover.delete();
			cover.renameTo(bookCover);
		}
		new SqliteShelfDao().insert(book, mContext);
	}
}
