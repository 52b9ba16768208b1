/*
 * Catalog page for the catalog dialog, built from outline lists. The setters only store values.
 * getRootView creates a fresh MuluAdapter from them and binds it on every call, so outlines, page
 * and listener must be set before that call. Expansion state survives between calls because it is
 * kept in the MuluElement objects, not in the adapter.
 */
package com.elnoren.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.elnoren.document.MuluElement;
import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.readerex.R;

import java.util.ArrayList;

/**
 * 目录框中的目录页
 */
public class ReadCatalogManager {
	private final Activity mActivity;
	private final View mRootView;
	/**
	 * Both lists start empty, so a page whose outlines were never set shows no rows.
	 */
	private ArrayList<MuluElement> mPdfOutlines = new ArrayList<MuluElement>();
	private ArrayList<MuluElement> mPdfTopOutlines = new ArrayList<MuluElement>();
	private ReaderViewActionListener mListener;
	private int mPageType;
	private int mPageNo;

	public ReadCatalogManager(Activity activity, int layout) {
		mActivity = activity;
		mRootView = LayoutInflater.from(activity).inflate(layout, null);
	}

	public void setPdfOutlines(ArrayList<MuluElement> outlines) {
		mPdfOutlines = outlines;
	}

	public void setPdfTopOutlines(ArrayList<MuluElement> topOutlines) {
		mPdfTopOutlines = topOutlines;
	}

	public void setReaderViewActionListener(ReaderViewActionListener listener) {
		mListener = listener;
	}

	public void setCurrentPage(int pageType, int pageNo) {
		mPageType = pageType;
		mPageNo = pageNo;
	}

	public View getRootView() {
		MuluAdapter adapter = new MuluAdapter(mActivity, R.layout.catalog_listitem, mPdfTopOutlines, mPdfOutlines);
		adapter.setCurPage(mPageType, mPageNo);
		// The empty Runnable keeps the page open after a jump.
		CategoryPopupWindow.bind((ListView) mRootView.findViewById(R.id.catalog_list), adapter, mListener, new Runnable() {
			@Override
			public void run() {
			}
		});
		return mRootView;
	}
}
