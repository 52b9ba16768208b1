/*
 * Shows a category's newspapers under three tabs. Two tabs swap a list fragment into
 * R.id.flNPList, using the hot URL or the paged URL. The area tab shows an expandable list of
 * areas, fetched once from the server. Tapping an area opens NPCommonListFragmentActivity for that
 * area; when that screen returns OK, the area list jumps to the group it reports. areaList is the
 * adapter's own list, so loaded areas appear by filling it and notifying the adapter.
 */
package com.gartetor.ui.contentcenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elnoren.core.DefaultFragmentActivity;
import com.gartetor.WebInterfaces;
import com.gartetor.document.NPAreaInfo;
import com.gartetor.document.RssCataInfo;
import com.gartetor.document.RssChannelInfo;
import com.gartetor.task.MyAsyncTask;
import com.gartetor.util.JsonParser;
import com.superlib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The newspaper content centre: hot and all newspapers as paged lists, and the areas, each of
 * which opens its own paged list.
 */
public class ContentCenterNPTabActivity extends DefaultFragmentActivity implements RadioGroup.OnCheckedChangeListener,
		ExpandableListView.OnGroupClickListener {

	/**
	 * Request code that onActivityResult matches for the area list screen.
	 */
	private static final int AREA_REQUEST_CODE = 1;
	private ExpandableListView elvArea;
	private NPExpandableListAdapter areaAdapter;
	private ArrayList<NPAreaInfo> areaList = new ArrayList<NPAreaInfo>();
	/**
	 * True while an area request runs, so switching tabs back and forth starts no second request.
	 */
	private boolean areaLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_center_np);
		RssCataInfo cata = (RssCataInfo) getIntent().getSerializableExtra("cata");
		((TextView) findViewById(R.id.tvTitle)).setText(cata.getCataName());
		findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		elvArea = (ExpandableListView) findViewById(R.id.elvArea);
		areaAdapter = new NPExpandableListAdapter(this, areaList, new HashMap<Integer, List<RssChannelInfo>>());
		elvArea.setAdapter(areaAdapter);
		elvArea.setOnGroupClickListener(this);
		((RadioGroup) findViewById(R.id.rgTabs)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.rbHot)).setChecked(true);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		boolean area = checkedId == R.id.rbArea;
		elvArea.setVisibility(area ? View.VISIBLE : View.GONE);
		findViewById(R.id.flNPList).setVisibility(area ? View.GONE : View.VISIBLE);
		if (area) {
			// Areas load only once; if a load ends with an empty list, the next switch to this tab
			// tries again.
			if (areaList.isEmpty() && !areaLoading) {
				loadAreas();
			}
			return;
		}
		Bundle args = new Bundle();
		// Any tab other than hot or area gets the paged all-newspapers URL.
		args.putString("requestUrl", checkedId == R.id.rbHot ? WebInterfaces.RESOURCE_NP_HOT : WebInterfaces.RESOURCE_NP_URL_PAGE);
		// A new fragment replaces the previous one on every switch, so each tab change reloads its
		// list from the start.
		NPCommonListFragmentActivity.NPCommonListFragment fragment = new NPCommonListFragmentActivity.NPCommonListFragment();
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction().replace(R.id.flNPList, fragment).commit();
	}

	private void loadAreas() {
		areaLoading = true;
		final List<NPAreaInfo> areas = new ArrayList<NPAreaInfo>();
		new MyAsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... urls) {
				return JsonParser.getNPAreaList(urls[0], areas);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				areaLoading = false;
				// Areas are parsed into a separate list on the worker thread and copied into the
				// adapter's list here, on the main thread.
				areaList.addAll(areas);
				areaAdapter.notifyDataSetChanged();
			}
		}.execute(WebInterfaces.RESOURCE_NP_AREA_INFO);
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Returning true below keeps the group from expanding; the area's id, name and position go
		// to the list screen, which can hand the position back.
		NPAreaInfo area = areaList.get(groupPosition);
		Bundle bundle = new Bundle();
		bundle.putString("requestUrl", WebInterfaces.RESOURCE_NP_LOCATION);
		bundle.putInt("areaId", area.getAreaId());
		bundle.putString("areaName", area.getAreaName());
		bundle.putInt("groupPosition", groupPosition);
		Intent intent = new Intent(this, NPCommonListFragmentActivity.class);
		intent.putExtra("bundle", bundle);
		startActivityForResult(intent, AREA_REQUEST_CODE);
		overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == AREA_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
			// Falls back to the first group when the result carries no position.
			elvArea.setSelectedGroup(data.getIntExtra("groupPosition", 0));
		}
	}
}
