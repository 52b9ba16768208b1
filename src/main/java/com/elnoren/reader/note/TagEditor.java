/*
 * Builds, in code, an inline editor for the text of an XML note element: an EditText over a row
 * holding a save button and a delete button, hidden until edit is called. Save writes the typed
 * text back into the element's "text" attribute, and delete removes the element through the
 * NoteContainer. Both buttons then hide the editor. Subclasses replace onSave and onDelete to
 * store other kinds of note. setNoteContainer must be called before delete is used, because
 * onDelete goes through that container.
 */
package com.elnoren.reader.note;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elnoren.reader.R;

import org.w3c.dom.Element;

/**
 * 批注文字的编辑框：保存写回批注，删除去掉这条批注
 */
public class TagEditor extends LinearLayout {
	protected final EditText mText;
	private Element mNote;
	private NoteContainer mNoteContainer;
	private NoteView mNoteView;

	public TagEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mText = new EditText(context);
		mText.setId(R.id.noteTagText);
		addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		LinearLayout buttons = new LinearLayout(context);
		addView(buttons);
		Button save = new Button(context);
		save.setText(R.string.note_ok);
		buttons.addView(save);
		Button delete = new Button(context);
		delete.setText(R.string.note_delete);
		buttons.addView(delete);
		// Both click handlers call the overridable hooks, so a subclass changes what save and
		// delete do without touching the buttons.
		save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onSave(mText.getText().toString());
				setVisibility(GONE);
			}
		});
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onDelete();
				setVisibility(GONE);
			}
		});
		// The editor starts hidden; only show makes it visible.
		setVisibility(GONE);
	}

	/**
	 * The note is kept so that a later save or delete acts on this same element.
	 */
	void edit(Element note) {
		mNote = note;
		show(note.getAttribute("text"));
	}

	protected void show(String text) {
		mText.setText(text);
		setVisibility(VISIBLE);
	}

	protected void onSave(String text) {
		mNote.setAttribute("text", text);
	}

	/**
	 * Removal goes through the container, not the DOM directly, so the container can update what
	 * it shows.
	 */
	protected void onDelete() {
		mNoteContainer.remove(mNote);
	}

	/** 返回键：正在编辑时保存并关闭，否则结束记笔记 */
	public void tagEditorAction() {
		// When the editor is open, the back key saves the typed text instead of dropping it. When
		// it is closed, the key acts as a click on the close button found anywhere in the root
		// view, and does nothing if that button is absent.
		if (getVisibility() == VISIBLE) {
			onSave(mText.getText().toString());
			setVisibility(GONE);
		} else {
			View close = getRootView().findViewById(R.id.mNoteCloseBtn);
			if (close != null) {
				close.performClick();
			}
		}
	}

	/**
	 * The container gets a reference back to this editor, so each side can reach the other.
	 */
	public void setNoteContainer(NoteContainer container) {
		mNoteContainer = container;
		container.setTagEditor(this);
	}

	public void setNoteView(NoteView noteView) {
		mNoteView = noteView;
	}
}
