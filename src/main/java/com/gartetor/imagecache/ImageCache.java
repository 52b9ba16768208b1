/*
 * Process-wide bitmap cache that holds up to 4 MB, measured as bytes per row times height, and
 * evicts the least recently used entries. Each loader first looks up its key, decodes from a file
 * or resource only on a miss, and stores the result. Null keys and null bitmaps are never stored,
 * so a failed decode is tried again on the next call.
 */
package com.gartetor.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.gartetor.imagecache.util.PathUtil;
import com.gartetor.util.BitmapUtil;

/**
 * 图片的内存缓存，未缓存时从本地文件或资源读取
 */
public class ImageCache {

	private static ImageCache mInstance;

	/**
	 * The limit is 4 * 1024 * 1024 = 4194304 bytes. For example, a 200x300 ARGB_8888 bitmap has
	 * 800 bytes per row, so it counts as 240000 bytes.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	/**
	 * synchronized, so two threads calling this first at the same time still create only one
	 * instance.
	 */
	public static synchronized ImageCache getInstance() {
		if (mInstance == null) {
			mInstance = new ImageCache();
		}
		return mInstance;
	}

	public Bitmap get(String key) {
		return key == null ? null : cache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			cache.put(key, bitmap);
		}
	}

	/** 本地文件中的图片，以路径为键缓存 */
	public Bitmap getLocalImgByPath(String path) {
		Bitmap bitmap = get(path);
		if (bitmap == null) {
			bitmap = BitmapUtil.getLocalBitmap(path);
			put(path, bitmap);
		}
		return bitmap;
	}

	/** RSS条目的封面 */
	public Bitmap getLocalImgByRssId(String id) {
		return getLocalImgByPath(PathUtil.getLocalCoverPath(id));
	}

	/** 已下载到本地的网络图片 */
	public Bitmap getLocalByUrl(String key, String url) {
		Bitmap bitmap = get(key);
		// The cache key and the file differ here: the file is found from the url's hash, but the
		// bitmap is stored under key.
		if (bitmap == null && url != null) {
			bitmap = BitmapUtil.getLocalBitmap(PathUtil.getImageLocalPath(url));
			put(key, bitmap);
		}
		return bitmap;
	}

	public Bitmap getLocalByResId(Context context, String key, int resId) {
		Bitmap bitmap = get(key);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			put(key, bitmap);
		}
		return bitmap;
	}
}
