/*
 * Shows the catalog list in a popup and turns a tap on a leaf entry into a page change. The static
 * bind is shared with ReadCatalogManager, which passes an empty Runnable so that its tab stays
 * open.
 */
package com.elnoren.widget;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elnoren.document.MuluElement;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.readerex.R;

/**
 * 目录：选一项跳到那一页（epub 按目录序号）
 */
public class CategoryPopupWindow extends ReaderPopupWindow {
	private MuluAdapter mMuluAdapter;

	public CategoryPopupWindow(Activity activity, View anchor, View popupView) {
		super(activity, anchor, popupView);
	}

	public void setMuluAdapter(MuluAdapter adapter) {
		mMuluAdapter = adapter;
	}

	@Override
	public void initViews() {
		bind((ListView) mContentView.findViewById(R.id.catalog_list), mMuluAdapter, mListener, new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		});
	}

	static void bind(ListView list, final MuluAdapter adapter, final ReaderViewActionListener listener,
			final Runnable afterSelect) {
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// click returns null for an entry with children after toggling it open or shut, so
				// such a tap neither jumps nor dismisses.
				MuluElement e = adapter.click(position);
				if (e != null) {
					// An entry whose catalog index is 0 or more sends that index, otherwise its
					// page number; index 3 sends 3, while index -1 with page 42 sends 42.
					listener.onCategoryChange(e.getPageType(), e.getCatelogIndex() >= 0 ? e.getCatelogIndex() : e.getPageNo());
					afterSelect.run();
				}
			}
		});
	}
}
