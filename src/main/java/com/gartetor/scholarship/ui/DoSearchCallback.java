package com.gartetor.scholarship.ui;

/**
 * Runs a search for a keyword, e.g. one tapped in the search history.
 */
public interface DoSearchCallback {
	void doSearch(String keyword);
}
