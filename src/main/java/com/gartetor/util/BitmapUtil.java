/*
 * Loads, saves as JPEG and scales bitmaps; each method stands alone and shares no state.
 */
package com.gartetor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具
 */
public class BitmapUtil {

	/** 读取本地图片，文件不存在或不是图片时返回null */
	public static Bitmap getLocalBitmap(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/** 把图片以JPG保存到目录下的文件 */
	public static boolean saveBitmap2jpg(File dir, String name, Bitmap bitmap) {
		// The result of mkdirs is ignored; if the folder can't be made, opening the stream throws
		// and the method returns false.
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			try {
				// Quality 90 of 100; the finally closes the stream whether compress returns or
				// throws.
				return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** 缩放图片，图片为null时返回null */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
