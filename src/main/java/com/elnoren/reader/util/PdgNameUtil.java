/*
 * Maps PDG page file names to page types and numbers, and back. Names are six characters plus
 * ".pdg": a type prefix followed by the page number padded with zeros to fill the six characters.
 * Body pages (type 6) have no prefix.
 */
package com.elnoren.reader.util;

/**
 * PDG 页文件名：封面 cov001.pdg、书名页 bok001、版权页 leg001、前言 fow001、目录 !00001、
 * 正文 000001、插页 ins001、附录 att001、封底 bac001，对应页类型 1 至 9
 */
public class PdgNameUtil {
	/**
	 * The index is the page type. Entries 0 and 6 are empty: 0 is not a type, and body pages are
	 * recognised by a leading digit instead.
	 */
	private static final String[] PREFIX = { "", "cov", "bok", "leg", "fow", "!", "", "ins", "att", "bac" };

	/** 文件名合乎上述规则为 50（PDG 图书），否则为 51（由 InfoRule.dat 描述的 pdf 转换图书） */
	public static int getBookType(String fileName) {
		return getPdgFileType(fileName) > 0 ? 50 : 51;
	}

	public static int getPdgFileType(String fileName) {
		String name = fileName.toLowerCase();
		// Only ten-character names are accepted, with any case of the extension, such as
		// cov001.pdg; every other name gives type 0.
		if (!name.endsWith(".pdg") || name.length() != 10) {
			return 0;
		}
		for (int type = 1; type <= 9; type++) {
			String prefix = PREFIX[type];
			// Type 6 is tried at its place in the loop. A name starting with a digit is a body
			// page, and names with known prefixes are caught by the earlier or later types.
			if (type == 6) {
				if (Character.isDigit(name.charAt(0))) {
					return 6;
				}
			} else if (prefix.length() > 0 && name.startsWith(prefix)) {
				return type;
			}
		}
		return 0;
	}

	public static int getPdgFileNo(String fileName) {
		int type = getPdgFileType(fileName);
		if (type == 0) {
			return 0;
		}
		// Takes the characters between the prefix and position 6. cov012.pdg gives "012", so 12;
		// !00034.pdg gives "00034", so 34; 000105.pdg gives 105.
		String digits = fileName.substring(type == 6 ? 0 : PREFIX[type].length(), 6);
		return NumberUtil.string2int(digits);
	}

	/** format 不为 0 时不带扩展名 */
	public static String getPdgFileName(int pageType, int pageNo, int format) {
		String prefix = pageType >= 1 && pageType <= 9 ? PREFIX[pageType] : "";
		String no = String.valueOf(pageNo);
		// Pads the number until prefix and number fill six characters. Type 1, page 1 gives
		// cov001.pdg; type 5, page 3 gives !00003.pdg; type 6, page 12 gives 000012.pdg. A longer
		// number is not cut, and an unknown type gets no prefix.
		while (prefix.length() + no.length() < 6) {
			no = "0" + no;
		}
		return prefix + no + (format == 0 ? ".pdg" : "");
	}
}
