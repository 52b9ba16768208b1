/*
 * Extends the note list adapter so that each row with text notes under the "t_HIGH" key also shows
 * how many are highlights and how many are annotations.
 */
package com.elnoren.reader.note;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnoren.reader.R;
import com.elnoren.reader.document.HighLightInfo;

import java.util.List;
import java.util.Map;

/**
 * pdf 笔记列表：页面笔记之外再列出文字笔记（t_HIGH）的条数
 */
public class BookNoteTxtAdapter extends BookNoteAdapter {
	private final List<Map<String, Object>> mList;

	public BookNoteTxtAdapter(Context context, List<Map<String, Object>> list) {
		super(context, list, R.layout.book_note_list_item);
		mList = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Each element is cast to HighLightInfo, so the list must hold only that type.
		List<?> texts = (List<?>) mList.get(position).get("t_HIGH");
		if (texts != null && texts.size() > 0) {
			TextView types = (TextView) view.findViewById(R.id.note_tv_noteTypes);
			int tags = 0;
			for (Object o : texts) {
				// Type 2 counts as an annotation and any other type as a highlight: 5 notes with 2
				// of type 2 show 3 and 2.
				if (((HighLightInfo) o).noteType == 2) {
					tags++;
				}
			}
			// The counts are appended after the text the parent adapter already set.
			types.append(String.format("文字高亮（%d）  文字批注（%d）", texts.size() - tags, tags));
		}
		return view;
	}
}
