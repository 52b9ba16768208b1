/*
 * Base activity whose search button builds a search bar from a ViewStub on the first tap and then
 * toggles it shown or hidden on each tap. Subclasses handle submitted keywords in doAction, and a
 * back press hides the bar.
 */
package com.elnoren.bookshelf;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;

import com.elnoren.core.DefaultActivity;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.List;

public abstract class AbsSearchActivity extends DefaultActivity implements SearchBarControl.SearchBarActionListener {
	
	@Inject
	@Named("cloudSearchHistory")
	private List historyList;

	private SearchBarControl searchBarControl;
	

	private ImageButton searchBtn;

	protected void injectViews() {
		searchBtn = (ImageButton) view(R.id.search);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A ViewStub can be inflated only once, so the bar and its listener are built on
				// the first click and reused after that.
				if (null == searchBarControl) {
					ViewStub stub = (ViewStub) view(R.id.bookshelf_search_bar_stub);
					View root = stub.inflate();
					
					searchBarControl = new SearchBarControl(root, historyList);
					searchBarControl.setActionListener(AbsSearchActivity.this);
				}
				searchBarControl.show(!searchBarControl.isOnWindow());
			}

		});
	}
	
	@Override
	public void onBackPress(SearchBarControl control) {
		control.show(false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	

	@Override 
	public abstract void doAction(SearchBarControl control, String keyword);
}
