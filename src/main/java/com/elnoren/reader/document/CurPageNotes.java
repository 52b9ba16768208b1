/*
 * Holds the current page's notes; the array starts empty rather than null.
 */
package com.elnoren.reader.document;

public class CurPageNotes {
	public NoteInfo[] Notes = new NoteInfo[0];
}
