/*
 * Lists schools from the local database and rebuilds the list from the typed text on every edit.
 * mShown mirrors the adapter's rows one to one, so a tapped position maps straight back to its
 * SchoolInfo. A pick hands off to LoginActivity, and an OK result from it closes this screen as
 * well.
 */
package com.gartetor.school;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.core.DefaultActivity;
import com.gartetor.R;
import com.gartetor.school.dao.SqliteAreaDao;
import com.gartetor.school.dao.SqliteSchoolsDao;
import com.gartetor.school.document.SchoolInfo;
import com.gartetor.ui.LoginActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The schools of the city in the "cityId" extra, or with "forSearch" every school whose name or
 * pinyin holds the typed text. A pick saves the school and its area and opens the login screen
 * for it; a successful login ends this screen with RESULT_OK.
 */
public class SelectSchoolActivity extends DefaultActivity implements AdapterView.OnItemClickListener, TextWatcher {

	/**
	 * Lets onActivityResult tell LoginActivity's answer apart from any other result.
	 */
	private static final int LOGIN_REQUEST_CODE = 1;

	private List<SchoolInfo> mSchools;
	/**
	 * The schools currently listed, in the same order as mAdapter's names. Both are rebuilt
	 * together, and onItemClick depends on that alignment.
	 */
	private final List<SchoolInfo> mShown = new ArrayList<SchoolInfo>();
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_school);
		// Without forSearch, the title comes from the "cityName" extra and the search box is
		// hidden, so the city's full list never changes.
		boolean forSearch = getIntent().getBooleanExtra("forSearch", false);
		((TextView) findViewById(R.id.tvTitle)).setText(forSearch ? getString(R.string.select_school) : getIntent().getStringExtra("cityName"));
		findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		EditText etSearch = (EditText) findViewById(R.id.etSearch);
		etSearch.setVisibility(forSearch ? View.VISIBLE : View.GONE);
		etSearch.addTextChangedListener(this);
		// A cityId of -1 makes getInCity return every school. A missing "cityId" extra also
		// defaults to -1, so it lists all schools too.
		mSchools = SqliteSchoolsDao.getInstance(this).getInCity(forSearch ? -1 : getIntent().getIntExtra("cityId", -1));
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView lvSchools = (ListView) findViewById(R.id.lvSchools);
		lvSchools.setAdapter(mAdapter);
		lvSchools.setOnItemClickListener(this);
		// Fills the list before any typing. With empty text, every name contains "" and every
		// pinyin starts with "", so all loaded schools show, except those with a null pinyin whose
		// name also fails.
		afterTextChanged(etSearch.getText());
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The text is trimmed and lower-cased once per edit. The name may hold it anywhere, but
		// the pinyin must start with it: typed "bei" keeps a school whose pinyin begins "bei", but
		// not one where "bei" appears only mid-pinyin.
		String text = s.toString().trim().toLowerCase();
		mShown.clear();
		mAdapter.clear();
		for (SchoolInfo school : mSchools) {
			// A null pinyin is skipped, so such a school matches by name alone.
			if (school.getName().contains(text) || (school.getPinyin() != null && school.getPinyin().startsWith(text))) {
				mShown.add(school);
				mAdapter.add(school.getName());
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SchoolInfo school = mShown.get(position);
		// School and area ids are saved before the login screen opens, so they stay saved even if
		// that login is backed out of.
		SaveLoginInfo.saveSchoolId(this, school.getId());
		SaveLoginInfo.saveAreaId(this, school.getAreaId());
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("schoolInfo", school);
		intent.putExtra("areaInfo", SqliteAreaDao.getInstance(this).get(school.getAreaId()));
		intent.putExtra("isFromSelectSchoolActivity", true);
		startActivityForResult(intent, LOGIN_REQUEST_CODE);
		overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as backing out of the login, leaves this list open for another
		// pick.
		if (requestCode == LOGIN_REQUEST_CODE && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super so it replaces the default close animation.
		overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
	}
}
