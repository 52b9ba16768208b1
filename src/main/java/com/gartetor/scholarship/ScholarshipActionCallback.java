/*
 * Lets the host application handle favorites, book downloads and the current user and school on
 * behalf of ScholarshipManager.
 */
package com.gartetor.scholarship;

import com.gartetor.document.RssFavoriteInfo;

public interface ScholarshipActionCallback {

	public void onAdd2Favorite(RssFavoriteInfo favoriteInfo);

	public void onDeleteFromFavorite(RssFavoriteInfo favoriteInfo);

	public void onBookDownload(int resCoverType, String resName, int bookId, String downloadUrl);
	
	public boolean isInFavorite(String uuid);
	
	public String getUsername();
	
	public int getSchoolId();

}
