/*
 * Decides which entries the import browser lists: directories, and files whose lower-cased name
 * ends with a book extension.
 */
package com.elnoren.bookshelf.imports;

import java.io.File;
import java.io.FileFilter;

/**
 * 可导入的书：pdz、pdzx、epub、pdf、txt 文件，以及文件夹（PDG书为含 .pdg 文件的文件夹）
 */
public class BookFilter implements FileFilter {

	@Override
	public boolean accept(File file) {
		return file.isDirectory() || isPdzFile(file) || isPdzxFile(file) || isEpubFile(file) || isPdfFile(file) || isTxtFile(file);
	}

	private static boolean hasExt(File file, String ext) {
		// isFile makes every extension test false for directories, so a folder named x.pdf counts
		// only as a folder; case is ignored, so A.PDF matches.
		return file.isFile() && file.getName().toLowerCase().endsWith(ext);
	}

	public static boolean isPdzFile(File file) {
		return hasExt(file, ".pdz");
	}

	public static boolean isPdzxFile(File file) {
		return hasExt(file, ".pdzx");
	}

	public static boolean isEpubFile(File file) {
		return hasExt(file, ".epub");
	}

	public static boolean isPdfFile(File file) {
		return hasExt(file, ".pdf");
	}

	public static boolean isTxtFile(File file) {
		return hasExt(file, ".txt");
	}

	/** 直接含有 .pdg 文件的文件夹 */
	public static boolean isPdgFolder(File file) {
		// Only direct children are checked; a plain file or an unreadable directory gives null
		// from listFiles, hence false.
		File[] pdgs = file.listFiles(new FileFilter() {
			@Override
			public boolean accept(File child) {
				return hasExt(child, ".pdg");
			}
		});
		return pdgs != null && pdgs.length > 0;
	}
}
