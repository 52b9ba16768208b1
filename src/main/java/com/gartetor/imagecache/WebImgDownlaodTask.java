package com.gartetor.imagecache;

import android.content.Context;

import com.gartetor.logic.SimpleFileDownloadTask;

/**
 * Saves a cover image to a local path: execute(url, path).
 */
public class WebImgDownlaodTask extends SimpleFileDownloadTask {

	public WebImgDownlaodTask(Context context) {
	}

	/** Resource covers (books, journals, newspapers) are saved the same way as the others. */
	public void setFromResource(boolean fromResource) {
	}
}
