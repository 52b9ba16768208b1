package com.elnoren.util;

/**
 * One entry of an OPDS feed. link is where the entry leads (a sub-feed, or the book file of an
 * acquisition entry), bookcover its cover image.
 */
public class Entry {
	String title;
	String autorname;
	String content;
	String publisher;
	String issued;
	Link link;
	Link bookcover;

	public String getTitle() {
		return title;
	}

	public String getAutorname() {
		return autorname;
	}

	public String getContent() {
		return content;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getIssued() {
		return issued;
	}

	public Link getLink() {
		return link;
	}

	public Link getBookcover() {
		return bookcover;
	}
}
