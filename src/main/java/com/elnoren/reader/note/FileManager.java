/*
 * Static helpers that copy a file into a directory and turn a byte count into a short size string.
 */
package com.elnoren.reader.note;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * 文件的复制与大小显示
 */
public class FileManager {

	/** 把文件复制到目录下的新名字，目录不存在时创建 */
	public static boolean copyFile(File src, File dir, String name) {
		// The result of mkdirs is ignored; if the directory cannot be made, opening the output
		// throws and false is returned.
		dir.mkdirs();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(new File(dir, name));
			byte[] buffer = new byte[8192];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// The streams are closed on both success and failure. A close error is only printed,
			// so true can still be returned.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** 文件大小，如 1.5MB */
	public static String formatFileSize(long size) {
		// Units step by 1024 with at most two decimals: 1572864 gives 1.5MB and 500 gives 500B.
		DecimalFormat df = new DecimalFormat("#.##");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / 1024.0 / 1024) + "MB";
		}
		// Sizes of 1024^3 bytes and up are shown in GB.
		return df.format(size / 1024.0 / 1024 / 1024) + "GB";
	}
}
