/*
 * Shows user names in a list row, coloring each name by the read mode: the night text color when
 * the mode is 1, the normal reading color for any other value.
 */
package com.elnoren.reader.note;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elnoren.reader.R;

import java.util.ArrayList;

/**
 * 共享了笔记的用户列表
 */
public class SharedUsersAdapter extends ArrayAdapter<String> {
	/**
	 * Only the value 1 counts as night mode; it is read on every getView call, so rows drawn after
	 * setReadMode pick up the new color.
	 */
	private int mReadMode;

	public SharedUsersAdapter(Context context, int resource, ArrayList<String> users) {
		super(context, resource, R.id.note_user_name, users);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// The color is set on every call, not only on new rows, because convertView may be a
		// recycled row still carrying the other mode's color.
		int color = getContext().getResources().getColor(mReadMode == 1 ? R.color.night_mode_text_color : R.color.read_set_text_color);
		((TextView) view.findViewById(R.id.note_user_name)).setTextColor(color);
		return view;
	}

	public void setReadMode(int readMode) {
		mReadMode = readMode;
	}
}
