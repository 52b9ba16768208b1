/*
 * A process-wide singleton forwards favorite, download and user queries to one host-supplied
 * ScholarshipActionCallback. Until setScholarshipActionCallback is called, actions are skipped and
 * queries return defaults: a null username, school id -1 and not in favorites.
 */
package com.gartetor.scholarship;

import com.elnoren.core.util.StringUtil;
import com.gartetor.document.RssFavoriteInfo;

public class ScholarshipManager {

	private static ScholarshipManager instance = null;

	private ScholarshipActionCallback scholarshipActionCallback;

	private ScholarshipManager() {

	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static ScholarshipManager getInstance() {
		if (instance == null) {
			instance = new ScholarshipManager();
		}
		return instance;
	}

	public String getUsername() {
		String username = null;
		if (scholarshipActionCallback != null) {
			username = scholarshipActionCallback.getUsername();
		}
		return username;
	}

	public int getSchoolId() {
		int schoolid = -1;
		if (scholarshipActionCallback != null) {
			schoolid = scholarshipActionCallback.getSchoolId();
		}
		return schoolid;
	}

	/**
	 * Builds the reader user key. An empty or "guest" username gives "unRegister", and any other
	 * is prefixed with the school id, so school 12 and user "amy" give "12_amy". With no callback
	 * set, this yields "unRegister".
	 */
	public String getUsername4BookReader() {
		String username = getUsername();
		if (StringUtil.isEmpty(username) || username.equals("guest")) {
			username = "unRegister";
		} else {
			username = getSchoolId() + "_" + username;
		}
		return username;
	}

	public void add2Favorite(RssFavoriteInfo favoriteInfo) {
		if (scholarshipActionCallback != null) {
			scholarshipActionCallback.onAdd2Favorite(favoriteInfo);
		}
	}

	public void deleteFromFavorite(RssFavoriteInfo favoriteInfo) {
		if (scholarshipActionCallback != null) {
			scholarshipActionCallback.onDeleteFromFavorite(favoriteInfo);
		}
	}

	public void onBookDownload(int resCoverType, String resName, int bookId,
			String downloadUrl) {
		if (scholarshipActionCallback != null) {
			scholarshipActionCallback.onBookDownload(resCoverType, resName,
					bookId, downloadUrl);
		}
	}

	public boolean isInFavorite(String uuid) {
		boolean isExist = false;
		if (scholarshipActionCallback != null) {
			isExist = scholarshipActionCallback.isInFavorite(uuid);
		}
		return isExist;
	}

	public ScholarshipActionCallback getScholarshipActionCallback() {
		return scholarshipActionCallback;
	}

	public void setScholarshipActionCallback(
			ScholarshipActionCallback scholarshipActionCallback) {
		this.scholarshipActionCallback = scholarshipActionCallback;
	}

}
