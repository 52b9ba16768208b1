/*
 * Lists one book's bookmarks. load copies the manager's cursor rows into Bookmark objects, and
 * getView renders the title and formatted page in the normal or night color. Deleting from a row
 * removes the bookmark by title through the manager, reloads the whole list and then tells the
 * reader listener which page lost its bookmark. The list is read in the constructor and again only
 * through refresh.
 */
package com.elnoren.widget;

import android.app.Activity;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnoren.dao.BookmarkMgrEx;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.readerex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 一本书的书签列表，每项可删除
 */
public class BookmarkAdapterEx extends BaseAdapter {
	/** 一个书签：标题、页类型、页码、阅读记录 */
	public static class Bookmark {
		public String title;
		public int pageType;
		public int pageNo;
		public String record;
	}

	private final Activity mActivity;
	private final int mLayout;
	private final int mSsid;
	private final BookmarkMgrEx mBookmarkMgr;
	private final List<Bookmark> mBookmarks = new ArrayList<Bookmark>();
	private ReaderViewActionListener mListener;
	private int mReadMode;
	private int mNormalModeTextColor;

	public BookmarkAdapterEx(Activity activity, int layout, int ssid, BookmarkMgrEx bookmarkMgr) {
		mActivity = activity;
		mLayout = layout;
		mSsid = ssid;
		mBookmarkMgr = bookmarkMgr;
		// Color for any read mode other than 1; setNormalModeTextColor can replace it.
		mNormalModeTextColor = activity.getResources().getColor(R.color.read_set_text_color);
		load();
	}

	private void load() {
		mBookmarks.clear();
		Cursor c = mBookmarkMgr.getAllBookmark(mSsid);
		// A null cursor leaves the list empty.
		if (c == null) {
			return;
		}
		// The current row is read before advancing, so the manager's cursor must already be on its
		// first row. Columns are read by index: 1 title, 2 page type, 3 page number, 4 record.
		for (boolean more = c.getCount() > 0; more; more = c.moveToNext()) {
			Bookmark bm = new Bookmark();
			bm.title = c.getString(1);
			bm.pageType = c.getInt(2);
			bm.pageNo = c.getInt(3);
			bm.record = c.getString(4);
			mBookmarks.add(bm);
		}
		c.close();
	}

	public void refresh() {
		load();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mBookmarks.size();
	}

	@Override
	public Bookmark getItem(int position) {
		return mBookmarks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are, so every text, color and the delete listener are
		// reset below for the new position.
		View view = convertView != null ? convertView : LayoutInflater.from(mActivity).inflate(mLayout, null);
		final Bookmark bm = mBookmarks.get(position);
		TextView title = (TextView) view.findViewById(R.id.bookmark_title);
		TextView page = (TextView) view.findViewById(R.id.bookmark_page);
		// Read mode 1 selects the night color, looked up on each bind.
		int color = mReadMode == 1 ? mActivity.getResources().getColor(R.color.night_mode_text_color) : mNormalModeTextColor;
		title.setText(bm.title);
		title.setTextColor(color);
		page.setText(mBookmarkMgr.getPageType(bm.pageType) + " " + mBookmarkMgr.getFormatPage(bm.pageNo));
		page.setTextColor(color);
		view.findViewById(R.id.bookmark_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The manager is given only the book id and the title, not the page.
				mBookmarkMgr.deleteBookmark(mSsid, bm.title);
				refresh();
				if (mListener != null) {
					// bm was captured before refresh rebuilt the list, so its page values still
					// describe the removed bookmark.
					mListener.onDeleteBookmark(bm.pageType, bm.pageNo);
				}
			}
		});
		return view;
	}

	public void setReaderViewActionListener(ReaderViewActionListener listener) {
		mListener = listener;
	}

	public void setReadMode(int readMode) {
		// Takes effect on the next getView; this setter does not notify the adapter.
		mReadMode = readMode;
	}

	public void setNormalModeTextColor(int color) {
		mNormalModeTextColor = color;
	}
}
