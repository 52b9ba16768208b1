package com.elnoren.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elnoren.reader.document.BookCertInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the native PDG/PDZ decoder. It holds no book keys and decodes no protected
 * format: it returns no certificate (so certificate and book-key checks refuse the book),
 * writes no decrypted output, and reads no user binding from a page. A PDG page that is a plain
 * image (PNG or JPEG) is decoded; any other page file is drawn as a plain page showing its page
 * type and number.
 */
public class PdgParserEx {
	private String mBindingInfo;
	private String mDid;
	private String mUserName;

	/** .pdzx 为 5，其他为 1（需要证书的 pdz） */
	public int getBookType(String path) {
		return path.toLowerCase().endsWith(".pdzx") ? 5 : 1;
	}

	public String getCert(String path, String userId, String uniqueId) {
		return null;
	}

	public BookCertInfo getCertEx(String path, String type, String userId, String a, String b, String className) {
		return null;
	}

	public String getMetaData() {
		return null;
	}

	public String getMetaDataEx(String path) {
		return null;
	}

	/** 第 0 项为正文起始页加一，其后为各页类型的页数 */
	public int[] getPageInfo() {
		return new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	}

	public int getOutputFile(String path, String outFile, String bookKey) {
		return -1;
	}

	public int getOutputFileEx(String path, String outFile, String bookKey) {
		return -1;
	}

	public String getBindingInfo(String pdgFile) {
		return null;
	}

	public void setBindingInfo(String bindingInfo) {
		mBindingInfo = bindingInfo;
	}

	public void setDid(String did) {
		mDid = did;
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}

	/** PNG 或 JPEG 文件 */
	private static boolean isImage(File file) {
		byte[] head = new byte[4];
		try {
			FileInputStream in = new FileInputStream(file);
			int n = in.read(head);
			in.close();
			return n == 4 && ((head[0] & 0xff) == 0x89 && head[1] == 'P' || (head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xD8);
		} catch (IOException e) {
			return false;
		}
	}

	/** 解出一页 PDG 的图像，文件不存在时返回 null */
	public Bitmap decodePage(File pdgFile, int pageType, int pageNo, int width, int height, boolean night) {
		if (!pdgFile.isFile()) {
			return null;
		}
		if (isImage(pdgFile)) {
			Bitmap image = BitmapFactory.decodeFile(pdgFile.getAbsolutePath());
			if (image != null) {
				return image;
			}
		}
		return PlainPage.draw(width, height, (pageType == 6 ? "" : pageType + "-") + pageNo, night);
	}
}
