package com.elnoren.util;

import com.elnoren.reader.util.PdgNameUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Stand-in for the native PDZ/PDF-PDG library. It holds no book keys: it returns no
 * certificate, opens no protected PDF and gives no metadata. It reads InfoRule.dat, the page
 * list of a PDF-PDG book, in the plain form the replacement server ships: one line per page
 * type, "type count".
 */
public class pdzParser {
	private String mBindingInfo;
	private String mDid;
	private String mUserName;

	public int StartPdf(String path, String a, String b, int[] id, int[] binding, String c) {
		return -1;
	}

	public void EndPdf() {
	}

	public String getCert(String path, String userId, String uniqueId) {
		return null;
	}

	public String getMetaData() {
		return null;
	}

	public int[] getPageInfo() {
		return new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	}

	/** 各页类型的页数，下标即页类型 */
	public int[] getPdgPageInfo(String infoRule) {
		int[] pages = new int[10];
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(infoRule), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				String[] parts = line.trim().split("\\s+");
				if (parts.length == 2) {
					int type = Integer.parseInt(parts[0]);
					if (type > 0 && type < pages.length) {
						pages[type] = Integer.parseInt(parts[1]);
					}
				}
			}
			in.close();
		} catch (Exception e) {
		}
		return pages;
	}

	public String getPdgFileName(String infoRule, int pageType, int pageNo) {
		return PdgNameUtil.getPdgFileName(pageType, pageNo, 0);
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
}
