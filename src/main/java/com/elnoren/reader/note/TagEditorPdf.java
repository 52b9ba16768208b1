/*
 * Edits the note text of a PDF highlight: the typed text goes into HighLightInfo.noteText and is
 * stored through PdfNoteView, and delete removes the highlight there. edit(HighLightInfo)
 * overloads the base edit rather than overriding it and keeps its own note field. setPdfNoteView
 * must be called before either button is pressed.
 */
package com.elnoren.reader.note;

import android.content.Context;
import android.util.AttributeSet;

import com.elnoren.reader.document.HighLightInfo;

/**
 * pdf 文字批注的编辑框
 */
public class TagEditorPdf extends TagEditor {
	private PdfNoteView mPdfNoteView;
	private HighLightInfo mNote;

	public TagEditorPdf(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void edit(HighLightInfo note) {
		mNote = note;
		show(note.noteText);
	}

	@Override
	protected void onSave(String text) {
		mNote.noteText = text;
		mPdfNoteView.putNote(mNote);
	}

	@Override
	protected void onDelete() {
		mPdfNoteView.delete(mNote);
	}

	public void setPdfNoteView(PdfNoteView view) {
		mPdfNoteView = view;
	}
}
