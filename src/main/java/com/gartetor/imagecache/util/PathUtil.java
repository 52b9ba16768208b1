/*
 * Builds local file paths under homeFolerPath/images, with one subfolder per kind of cover.
 * Nothing is created on disk, and if homeFolerPath is unset every path begins with the text null.
 */
package com.gartetor.imagecache.util;

import java.io.File;

/**
 * 图片与封面在本地的保存位置
 */
public class PathUtil {

	/** 应用的根目录，由Application设置 */
	public static String homeFolerPath;

	public static String getImgFolderPath() {
		return homeFolerPath + File.separator + "images";
	}

	/** 条目或频道的封面（旧的封面目录） */
	public static String getLocalCoverPath(String id) {
		return getImgFolderPath() + File.separator + id;
	}

	/** 订阅站点的封面 */
	public static String getLocalSiteCoverPath(String siteId) {
		return getImgFolderPath() + File.separator + "sites" + File.separator + siteId;
	}

	/** OPDS书籍的封面 */
	public static String getLocalOpdsCoverPath(int ssid) {
		return getImgFolderPath() + File.separator + "opds" + File.separator + ssid;
	}

	/** 学术资源的封面 */
	public static String getLocalResourceCoverPath(String dxid) {
		return getImgFolderPath() + File.separator + "resources" + File.separator + dxid;
	}

	/** 以url保存的图片 */
	public static String getImageLocalPath(String url) {
		// The file name is the url's hashCode in hex; for example, a hash of -1 gives ffffffff.
		// Urls with equal hashes map to the same file.
		return getImgFolderPath() + File.separator + "web" + File.separator + Integer.toHexString(url.hashCode());
	}
}
