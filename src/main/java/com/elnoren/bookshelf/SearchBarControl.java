/*
 * Controls an inflated search bar made of a keyword field, an action button and a history list. A
 * submit from the button, from the keyboard's search, go or done action, or from a history tap
 * reaches doAction. doAction notifies the listener and moves the trimmed keyword to the end of the
 * history, which is displayed first. The bar starts hidden; show switches visibility together with
 * focus and the soft keyboard.
 */
package com.elnoren.bookshelf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.core.util.StringUtil;
import com.elnoren.core.util.Util;

import java.util.List;

public class SearchBarControl {
	private View rootView;

	private TextView keywordView;

	private Button actionBtn;

	private ListView histroyView;

	private InputMethodManager imm;

	private ArrayAdapter<String> adapter;

	private SearchBarActionListener actionListener;

	public static interface SearchBarActionListener {
		void doAction(SearchBarControl control, String keyword);

		void onBackPress(SearchBarControl control);
	}

	/**
	 * ArrayAdapter edits the list it is given, so history changes made here land in the caller's
	 * list, such as the injected history in AbsSearchActivity.
	 */
	SearchBarControl(View rootView, List<String> historyList) {
		this.rootView = rootView;

		injectViews();

		ActionListener l = new ActionListener();
		actionBtn.setOnClickListener(l);
		keywordView.setOnEditorActionListener(l);
		keywordView.setOnKeyListener(l);

		adapter = new MMAdapter(rootView.getContext(), R.id.text, historyList);
		histroyView.setAdapter(adapter);
		histroyView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition goes through MMAdapter.getItem, so the reversed row position
				// maps back to the tapped entry.
				String keyword = (String) histroyView.getItemAtPosition(position);
				keywordView.setText(keyword);
				doAction(keyword);
			}
		});
		rootView.setVisibility(View.GONE);
		imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	void show(boolean show) {

		if (show == false) {
			keywordView.clearFocus();
			rootView.setVisibility(View.GONE);
			imm.hideSoftInputFromWindow(keywordView.getWindowToken(), 0);
		} else {
			rootView.setVisibility(View.VISIBLE);
			keywordView.requestFocus();
			imm.showSoftInput(keywordView, 0);
		}
	}

	public boolean isOnWindow() {
		return rootView.getVisibility() == View.VISIBLE;
	}

	private void injectViews() {
		keywordView = (TextView) Util.v(rootView, R.id.keyword);
		actionBtn = (Button) Util.v(rootView, R.id.action);
		histroyView = (ListView) Util.v(rootView, R.id.histroy);
	}

	final class ActionListener implements View.OnClickListener, TextView.OnEditorActionListener, View.OnKeyListener {
		@Override
		public void onClick(View v) {
			String keyword = keywordView.getText().toString();
			// Empty input is ignored here. History taps skip this check and go straight to
			// doAction.
			if (StringUtil.isEmpty(keyword)) return;
			doAction(keyword);
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only search, go and done are consumed and submitted. Other editor actions return
			// false, so default handling still runs.
			boolean handle = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO
					|| actionId == EditorInfo.IME_ACTION_DONE) {
				handle = true;
				onClick(v);
			}
			return handle;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean handle = false;
			// onKey fires for both key down and key up; both are consumed, but onBackPress runs only on key up.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				handle = true;
				if (actionListener != null && event.getAction() == KeyEvent.ACTION_UP) actionListener.onBackPress(SearchBarControl.this);
			}
			return handle;
		}
	}

	/**
	 * The listener gets the keyword as typed, while history stores it trimmed: " cats " is
	 * searched with its spaces but saved as "cats".
	 */
	private void doAction(String keyword) {
		if (actionListener != null) {
			actionListener.doAction(SearchBarControl.this, keyword);
		}
		putInHistory(keyword.trim());
	}

	private void putInHistory(String keyword) {
		// Removing before adding keeps each keyword once and moves a repeat to the end of the
		// list, which MMAdapter shows at the top. remove matches by equals.
		adapter.remove(keyword);
		adapter.add(keyword);
	}

	public void setActionListener(SearchBarActionListener actionListener) {
		this.actionListener = actionListener;
	}

	class MMAdapter extends ArrayAdapter<String> {

		public MMAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, R.layout.cloud_search_history, textViewResourceId, objects);
		}

		// newest entries first
		@Override
		public String getItem(int position) {
			// With 3 entries, position 0 maps to index 2, the entry added last.
			position = getCount() - 1 - position;
			return super.getItem(position);
		}
	}
}
