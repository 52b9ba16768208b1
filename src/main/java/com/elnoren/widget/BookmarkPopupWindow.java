/*
 * Shows the bookmark list under a toolbar button and connects its rows and buttons to the reader's
 * action listener. The static bind does all of the setup on a given root view. PdgBookmarkManager
 * reuses bind for its tab page, passing a Runnable that does nothing instead of dismiss.
 * setBookmarkAdapter and setReaderViewActionListener must both be called before initViews, because
 * bind receives the adapter and the listener as values at that moment.
 */
package com.elnoren.widget;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.readerex.R;

/**
 * 书签：列出、跳转、删除，添加当前页，清空
 */
public class BookmarkPopupWindow extends ReaderPopupWindow {
	private BookmarkAdapterEx mBookmarkAdapter;

	public BookmarkPopupWindow(Activity activity, View anchor, View popupView) {
		super(activity, anchor, popupView);
	}

	public void setBookmarkAdapter(BookmarkAdapterEx adapter) {
		mBookmarkAdapter = adapter;
	}

	@Override
	public void initViews() {
		bind(mContentView, mBookmarkAdapter, mListener, new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		});
	}

	/** 书签列表及添加、清空按钮；选中一项后运行 afterSelect */
	static void bind(View root, final BookmarkAdapterEx adapter, final ReaderViewActionListener listener,
			final Runnable afterSelect) {
		adapter.setReaderViewActionListener(listener);
		ListView list = (ListView) root.findViewById(R.id.bookmark_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's page type, page number and record are passed on unchanged, and
				// afterSelect runs only after the listener has handled the jump.
				BookmarkAdapterEx.Bookmark bm = adapter.getItem(position);
				listener.onBookmarkSel(bm.pageType, bm.pageNo, bm.record);
				afterSelect.run();
			}
		});
		root.findViewById(R.id.btn_add_bookmark).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onAddBookmark("");
			}
		});
		root.findViewById(R.id.btn_clear_bookmarks).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onDeleteAllBookmarks();
			}
		});
	}
}
