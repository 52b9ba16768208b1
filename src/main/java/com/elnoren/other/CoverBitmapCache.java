/*
 * Keeps decoded book cover bitmaps in an LRU cache keyed by SSID, and decodes a cover file from
 * disk only when the key is missing. Both lookups are synchronized on the cache, so the miss
 * check, the decode and the put run as one step for each caller.
 */
package com.elnoren.other;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elnoren.core.util.LRUCache;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.UtilBookFileCover;
import com.elnoren.bookshelf.util.UtilBookshelf;

import java.io.File;

public class CoverBitmapCache extends LRUCache<Integer, Bitmap> {
	public CoverBitmapCache(int cacheSize) {
		super(cacheSize);
	}

	/**
	 * On a miss, this resolves the cover file for the key; when that file is absent it returns
	 * null and caches nothing, so a later call checks the disk again.
	 */
	public synchronized Bitmap createIfNotExist(Integer key) {
		Bitmap bitmap = super.get(key);
		if (bitmap == null) {
			File file = UtilBookFileCover.getCoverFile(key);
			if (file == null || !file.exists()) {
				return null;
			}
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			this.put(key, bitmap);
		}
		return bitmap;
	}

	public synchronized Bitmap createIfNotExistByBook(Book book) {
		if (book == null) {
			return null;
		}
		int ssid = book.ssid;
		Bitmap bitmap = super.get(ssid);
		if (bitmap == null) {
			File file = UtilBookFileCover.getCoverFile(ssid);
			// When there is no SSID-based cover file, this falls back to a cover found from the
			// book's own path, but only when that path is set.
			if (file == null || !file.exists()) {
				if (book.bookPath != null) {
					file = UtilBookshelf.getExternCoverFile(book.bookPath);
				}
			}
			if (file != null && file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				this.put(ssid, bitmap);
			}
		}
		return bitmap;
	}
}
