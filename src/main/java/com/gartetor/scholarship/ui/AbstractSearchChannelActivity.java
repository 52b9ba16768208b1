/*
 * Runs a search screen made of a text box with speech, clear and search buttons above a fragment
 * container, which starts with the search-history list for the channel named by the "channel"
 * intent extra. A submit from the search icon, the search row or a keyboard action goes through
 * onSearchButtonPressed. If the box is not empty, it remembers the word, lets the current fragment
 * record it when that fragment is an UpdateSearchListener, then calls doSearch. The nested history
 * fragment reads and writes per-channel rows through SqliteSearchHistoryDao and calls back into
 * the activity's doSearch when an entry is tapped. Subclasses supply the hint text.
 */
package com.gartetor.scholarship.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.core.DefaultFragmentActivity;
import com.gartetor.scholarship.R;
import com.gartetor.scholarship.ScholarshipConfig;
import com.gartetor.scholarship.dao.SqliteSearchHistoryDao;
import com.gartetor.scholarship.document.SearchHistory;
import com.gartetor.ui.SpeechActivity;
import com.gartetor.util.L;
import com.gartetor.util.StatWrapper;
import com.elnoren.core.util.StringUtil;
import com.gartetor.util.ToastManager;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractSearchChannelActivity extends DefaultFragmentActivity implements
        View.OnClickListener, TextView.OnEditorActionListener, DoSearchCallback {
	
	public static final int CHANNEL_BOOK = ScholarshipConfig.resourceChannelItem[0];
	public static final int CHANNEL_CHAPTER = ScholarshipConfig.resourceChannelItem[1];
	public static final int CHANNEL_JOURNAL = ScholarshipConfig.resourceChannelItem[2];
	public static final int CHANNEL_NEWSPAPER = ScholarshipConfig.resourceChannelItem[3];
	public static final int CHANNEL_VIDEO = ScholarshipConfig.resourceChannelItem[4];
	public static final int CHANNEL_THESIS = ScholarshipConfig.resourceChannelItem[5];
	public static final int CHANNEL_OPENCOURSE = 6;
	public static final int CHANNEL_Bestlibs = 7;
	/**
	 * Read from the "channel" extra in onCreate, defaulting to CHANNEL_BOOK; it decides which
	 * channel's history the default fragment shows.
	 */
	protected int selectedChannel;

	/**
	 * Whatever fragment sits in fragmentContainer; loadListFragment swaps it, and
	 * onSearchButtonPressed checks its type to decide whether history gets updated.
	 */
	protected Fragment curFragment ;
	protected EditText etSearch;

	public static final String KEY_SEARCH_WORD = "searchKeyWord";

	private static final String TAG = AbstractSearchChannelActivity.class.getSimpleName();
	private static final int SPEECH_ACTIVITY_REQUEST = 100;

	private ImageView ivSpeak;
	private ImageView ivDelete;
	private ImageView ivSearch;

	private LinearLayout llSearch;
	
	/**
	 * Last non-empty word submitted or returned by speech input; onResume writes it back into the
	 * box after anything else has been put there.
	 */
	private String lastSearchKeyWord;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_channel);
		initView();
		etSearch.setOnEditorActionListener(this);
		etSearch.setOnClickListener(this);
		ivSpeak.setOnClickListener(this);
		ivDelete.setOnClickListener(this);
		ivSearch.setOnClickListener(this);
		ivDelete.setOnClickListener(this);
		llSearch.setOnClickListener(this);
		// Read before the hint and the default fragment are set up, because getDefaultFragment
		// builds the history list for this channel.
		selectedChannel = getIntent().getIntExtra("channel",CHANNEL_BOOK);
		etSearch.setHint(getHintText());
		// When the activity is re-created, the fragment manager has already restored the previous
		// fragment, so the history list is added only on a fresh start and is never added twice.
		curFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		if (curFragment == null) {
			loadListFragment(getDefaultFragment());
		}
	}
	
	/**
	 * Fills the box and hides the keyboard. History taps arrive here directly, so they skip
	 * onSearchButtonPressed and do not change the stored count.
	 */
	@Override
	public void doSearch(String keyword) {
		etSearch.setText(keyword);
		hideInputMethodWindow();
	}
	
	private Fragment getDefaultFragment(){
		return SearchHistoryFragment.newInstance(selectedChannel);
	}

	/**
	 * Removes the old fragment and adds the new one in two separate transactions, then tracks the
	 * new one as curFragment.
	 */
	protected void loadListFragment(Fragment defaultFragment) {
		FragmentManager fm = this.getSupportFragmentManager();
		if(curFragment != null){
			fm.beginTransaction().remove(curFragment).commit();
		}
		curFragment = defaultFragment;
		fm.beginTransaction().add(R.id.fragmentContainer, curFragment).commit();
	}

	private void initView() {
		ivSpeak = (ImageView) findViewById(R.id.ivSpeak);
		etSearch = (EditText) findViewById(R.id.etSearch);
		ivDelete = (ImageView) findViewById(R.id.ivDelete);
		ivSearch = (ImageView) findViewById(R.id.ivSearch);
		llSearch = (LinearLayout) findViewById(R.id.llSearch);
	}
	
	protected abstract String getHintText();

	/**
	 * The search icon and the whole search row both submit. The speech button starts
	 * SpeechActivity with SPEECH_ACTIVITY_REQUEST, and the result comes back in onActivityResult.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ivSearch) {
			onSearchButtonPressed();
		} else if (id == R.id.ivDelete) {
			etSearch.setText("");
		} else if (id == R.id.ivSpeak) {
			Intent intent = new Intent(AbstractSearchChannelActivity.this, SpeechActivity.class);
			startActivityForResult(intent, SPEECH_ACTIVITY_REQUEST);
		} else if (id == R.id.llSearch) {
			onSearchButtonPressed();
		} else if (id == R.id.etSearch) {
			L.i(TAG, "onClick etSearch");
			// Tapping the box while another fragment is shown brings back a new history list; if
			// history is already shown, nothing is reloaded.
			boolean isDefaultFragment = (curFragment instanceof SearchHistoryFragment);
			if(!isDefaultFragment){
				loadListFragment(getDefaultFragment());
			}
		}
	}

	public static interface UpdateSearchListener {
		void updateSearchHistory(String keyword);
	}

	/**
	 * Lists the channel's past keywords from the database, newest activity first after updates; it
	 * can delete single entries, clear all entries, or hand a tapped keyword to the activity.
	 */
	public static class SearchHistoryFragment extends Fragment implements View.OnClickListener,
	        AdapterView.OnItemClickListener, SearchHistoryAdapter.OnDeleteItemListener, UpdateSearchListener {
		private View vSearchHistory;
		private Button btnClearHistory;
		private SearchHistoryAdapter searchHistoryAdapter;
		private List<SearchHistory> searchHistoryList;
		private SqliteSearchHistoryDao searchHistoryDao;
		private FragmentActivity context;
		private DoSearchCallback callback;
		private ListView lvSearchHistory;
		private int selectedChannel;

		public SearchHistoryFragment() {
		}

		/**
		 * The channel is also kept in the arguments, so an instance the system re-creates with the
		 * empty constructor reads it back in onActivityCreated.
		 */
		public SearchHistoryFragment(int selectedChannel) {
			this.selectedChannel = selectedChannel;
			Bundle args = new Bundle();
			args.putInt("channel", selectedChannel);
			setArguments(args);
		}

		public static Fragment newInstance(int selectedChannel) {
			Fragment fragment = new SearchHistoryFragment(selectedChannel);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		        Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_clear_histroy, container, false);
			lvSearchHistory = (ListView) view.findViewById(R.id.lvSearchHistory);
			vSearchHistory = view.findViewById(R.id.llSearchHistory);
			btnClearHistory = (Button) view.findViewById(R.id.btnClearHistory);
			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			selectedChannel = getArguments().getInt("channel");
			this.context = getActivity();
			btnClearHistory.setOnClickListener(this);
			searchHistoryDao = SqliteSearchHistoryDao.getInstance(this.getActivity()
			        .getApplicationContext());
			// The adapter is built on this same list, so later changes to it appear once
			// notifyDataSetChanged is called.
			searchHistoryList = new LinkedList<SearchHistory>();
			getSearchHistory(searchHistoryList);
			searchHistoryAdapter = new SearchHistoryAdapter(context, searchHistoryList);
			lvSearchHistory.setAdapter(searchHistoryAdapter);
			lvSearchHistory.setOnItemClickListener(this);
			searchHistoryAdapter.setmOnDeletaItemListener(this);
			// The history block is hidden when the channel has no entries.
			if (searchHistoryList.size() == 0) {
				vSearchHistory.setVisibility(View.GONE);
			} else {
				vSearchHistory.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onClick(View v) {
			// Clears the shown list and every stored row for this channel together, then hides the
			// block.
			if (v.getId() == R.id.btnClearHistory) {
				searchHistoryList.clear();
				searchHistoryDao.delete(selectedChannel);
				searchHistoryAdapter.notifyDataSetChanged();
				vSearchHistory.setVisibility(View.GONE);
			}
		}

		private void getSearchHistory(List<SearchHistory> searchHistoryList) {
			// A null result from the DAO leaves the list empty.
			List<SearchHistory> tempList = searchHistoryDao.get(selectedChannel);
			if (tempList != null) {
				searchHistoryList.addAll(tempList);
			}
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// If the host does not implement DoSearchCallback, callback stays null and taps on
			// entries do nothing.
			if (activity instanceof DoSearchCallback) {
				callback = (DoSearchCallback) activity;
			} else {
				L.assertNull("activity must implements DoSearchCallback", callback);
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position indexes searchHistoryList directly, because the adapter was built on that
			// list.
			SearchHistory searchHistory = searchHistoryList.get(position);
			if (callback != null) {
				callback.doSearch(searchHistory.getKeyword());
			}
		}

		@Override
		public void onDeleteItem(SearchHistory searchHistory) {
			if (searchHistoryList != null) {
				searchHistoryList.remove(searchHistory);
				searchHistoryAdapter.notifyDataSetChanged();
			}
			if (searchHistoryDao != null) {
				searchHistoryDao.delete(searchHistory.getChannel(), searchHistory.getKeyword());
			}
		}

		/**
		 * For a keyword already listed, the entry moves to the front with its count raised by one
		 * and a new time, then the database row is updated. For example, [a, b, c] plus a search
		 * for c gives [c, a, b]. A new keyword is only inserted into the database, so the shown
		 * list gains it the next time the fragment loads.
		 */
		@Override
		public void updateSearchHistory(String keyWord) {
			int index = getKeyWordIndex(keyWord, searchHistoryList);
			// The bounds check also rejects the -1 that getKeyWordIndex returns when no match is
			// found.
			if (index > -1 && index < searchHistoryList.size()) {
				SearchHistory tempHistory = searchHistoryList.remove(index);
				tempHistory.setCount(tempHistory.getCount() + 1);
				tempHistory.setSearchTime(System.currentTimeMillis());
				searchHistoryList.add(0, tempHistory);
				searchHistoryDao.update(tempHistory);
			} else {
				SearchHistory searchHistory = new SearchHistory();
				searchHistory.setChannel(selectedChannel);
				searchHistory.setCount(1);
				searchHistory.setSearchTime(System.currentTimeMillis());
				searchHistory.setKeyword(keyWord);
				searchHistoryDao.insert(searchHistory);
			}
			searchHistoryAdapter.notifyDataSetChanged();
		}

		/**
		 * Returns the position of the first entry whose keyword matches exactly (case-sensitive),
		 * or -1 if there is none.
		 */
		private int getKeyWordIndex(String keyword, List<SearchHistory> searchHistoryList) {
			int index = 0;
			for (SearchHistory sh : searchHistoryList) {
				if (sh.getKeyword().equals(keyword)) {
					return index;
				} else {
					index++;
				}
			}
			return -1;
		}
	}

	/**
	 * Search, done, next, or an Enter key-up all submit. Returning true for every action keeps the
	 * editor from doing its own handling.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH
		        || actionId == EditorInfo.IME_ACTION_DONE
		        || actionId == EditorInfo.IME_ACTION_NEXT
		        || (event != null && event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			onSearchButtonPressed();
		}
		return true;
	}

	private void onSearchButtonPressed() {
		String keyWord = etSearch.getText().toString();
		if (keyWord != null && !keyWord.equals("")) {
            this.lastSearchKeyWord = keyWord;
			// History is updated before doSearch, so the entry moves to the front even if a
			// subclass's doSearch replaces the fragment.
			if(curFragment != null && curFragment instanceof UpdateSearchListener){
				((UpdateSearchListener)curFragment).updateSearchHistory(keyWord);
			}
			
			this.doSearch(keyWord);
		} else {
			// An empty box only shows a toast; nothing is remembered or recorded.
			ToastManager.showTextToast(AbstractSearchChannelActivity.this, "请输入搜索内容");
		}
	}

	private void hideInputMethodWindow() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when the input method is active.
		if(imm.isActive()){
			imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
		}
	}

	/**
	 * Passes the search path to the next screen, then setFinish returns the current keyword and
	 * closes this one.
	 */
	protected void startActivityWithAnim(Intent intent, String searchPath) {
		intent.putExtra("searchPath", searchPath);
		this.startActivity(intent);
		setFinish(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatWrapper.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatWrapper.onResume(this);
        // The launch intent's keyword fills the box on every resume. A remembered
        // lastSearchKeyWord then overwrites it, so after searching "x" on a screen launched with
        // "y", the box shows "x".
        String searchWord = getIntent().getStringExtra(KEY_SEARCH_WORD);
        if(!StringUtil.isEmpty(searchWord)){
	        etSearch.setText(searchWord);
        }
        if(!StringUtil.isEmpty(lastSearchKeyWord) && etSearch != null){
        	etSearch.setText(lastSearchKeyWord);
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Speech text is used only for this request code, with RESULT_OK and non-null data. It is
		// placed in the box and remembered but not submitted.
		if (requestCode == SPEECH_ACTIVITY_REQUEST && resultCode == RESULT_OK && data != null) {
			String result = data.getStringExtra("result");
			lastSearchKeyWord = result;
			etSearch.setText(result);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Every close, including the one from setFinish, plays the hold/alpha_out transition.
		overridePendingTransition(R.anim.hold, R.anim.alpha_out);
	}

	/**
	 * Always reports RESULT_OK, with the box text under KEY_SEARCH_WORD and the given isFinish
	 * flag, then closes the screen.
	 */
	public void setFinish(boolean isFinish) {
		Intent data = new Intent();
		data.putExtra(KEY_SEARCH_WORD, etSearch.getText().toString());
		data.putExtra("isFinish", isFinish);
		setResult(RESULT_OK, data);
		finish();
	}

}
