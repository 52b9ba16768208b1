/*
 * Shows a screen for picking a district. The activity hosts one list fragment, which lists
 * level-one cities read from a local database. The list has a pull-to-refresh header and a side
 * bar of letter buttons that jumps the list. On start, the fragment either waits for an online
 * load already running on the shared UpdateSchoolManager or loads cities locally at once, then
 * registers as that manager's listener. Whenever a load completes, the list is reread and redrawn.
 * An OK result from a child screen finishes this activity with OK as well.
 */
package com.gartetor.school;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnoren.core.DefaultFragmentActivity;
import com.gartetor.R;
import com.gartetor.document.NamedInfo;
import com.gartetor.school.dao.SqliteCitysDao;
import com.gartetor.school.document.CityInfo;
import com.gartetor.util.PinYinUtil;
import com.elnoren.core.util.StringUtil;
import com.gartetor.widget.PullToRefreshListView;
import com.gartetor.widget.SchoolLettersLinearLayout;

import java.util.ArrayList;
import java.util.List;

public class SchoolDistrictActivity extends DefaultFragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FragmentManager fm = getSupportFragmentManager();
		// The fragment is added only when the content container has none, so after a recreate the
		// restored fragment is kept rather than stacked with a second copy.
		if (fm.findFragmentById(android.R.id.content) == null)
		{
			SchoolDistrictFragment schoolDistrictFragment = new SchoolDistrictFragment();
			fm.beginTransaction().add(android.R.id.content, schoolDistrictFragment).commit();
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clears the listener on the shared manager so it no longer calls back into this screen's
		// fragment once the activity is gone.
		UpdateSchoolManager.getInstance(this).setListener(null);
	}
	
	public static class SchoolDistrictFragment extends ListFragment
	        implements View.OnClickListener, PullToRefreshListView.OnRefreshListener,
	        UpdateSchoolManager.UpdateSchoolListener
	{
		private static final int SEARCH_LEVEL = 1;
		public static final int LOGIN_REQUEST_CODE = 2;
		public static final int SELECT_SCHOOL_REQUEST_CODE = 1;
		
		private SchoolDistrictAdapter mAdapter;
		private SchoolLettersLinearLayout llLetters;
		/**
		 * The same list object is handed to the adapter. loadCitysLocal fills it in place, so
		 * refresh must call notifyDataSetChanged for the list view to show the change.
		 */
		private List<CityInfo> cityList;
		private View pbWait;
		private boolean isPaused;
		/**
		 * Set false when a pull starts and true when a load completes; refresh ends the pull
		 * header only while it is true.
		 */
		boolean isLoadingOnLineFinished = false;

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);

			PullToRefreshListView listView = (PullToRefreshListView) getListView();
			listView.addRefreshHeaderView();
			listView.setOnRefreshListener(this);

			cityList = new ArrayList<CityInfo>();
			mAdapter = new SchoolDistrictAdapter(getActivity(), this, getListView(), cityList);
			setListAdapter(mAdapter);

			// pbWait and llLetters are found in onCreateView, which runs before this method, so
			// they are set by now.
			UpdateSchoolManager updateSchool = UpdateSchoolManager.getInstance(getActivity());
			if (updateSchool.isLoadingOnline())
			{
				pbWait.setVisibility(View.VISIBLE);
			} else
			{
				updateSchool.update();
				loadCitysLocal();
				pbWait.setVisibility(View.GONE);
			}
			updateSchool.setListener(this);

			llLetters.setScrollListener(new SchoolLettersLinearLayout.ScrollListener() {				
				@Override
				public void scroll2Char(char c)
				{
					scrollSchoolList2Char(c);
				}
			});
		}
		
		/**
		 * Selects the first city whose stored pinyin starts with c. Selection is offset by the
		 * header count, so with one header the city at index 3 becomes selection 4. Cities with
		 * empty pinyin are skipped, and if none match, the list stays where it is.
		 */
		final void scrollSchoolList2Char(char c)
		{
			for (int i=0; i<cityList.size(); i++)
			{
				String pinyin = cityList .get(i). getPinyin();
				if (!StringUtil.isEmpty(pinyin))
				{
					if (c == pinyin.charAt(0))
					{
						getListView().setSelection(getListView().getHeaderViewsCount()+i);
						break;
					}
				}
			}
		}

		/**
		 * Empties and refills the shared list in place; a null result from the DAO leaves it
		 * empty. No views change here, so callers follow with refresh.
		 */
		final void loadCitysLocal()
		{
			cityList.clear();
			List<CityInfo> list = SqliteCitysDao.getInstance(getActivity()).getAllInLevel(SEARCH_LEVEL);
			if (list != null)
			{
				cityList.addAll(list);
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			// An OK result from either child screen finishes this activity with OK too, so the
			// choice passes back to whoever started it.
			if ((requestCode == SELECT_SCHOOL_REQUEST_CODE || requestCode == LOGIN_REQUEST_CODE)
			        && resultCode == Activity.RESULT_OK)
			{
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// The spinner and letter bar are kept in fields so onActivityCreated, hidePbWait and
			// refresh can reach them later.
			LinearLayout root = (LinearLayout) inflater.inflate(R.layout.school_district, null);
			pbWait = root.findViewById(R.id.pbWait);
			llLetters = (SchoolLettersLinearLayout) root.findViewById(R.id.llLetters);

			ImageView btnDone = (ImageView) root.findViewById(R.id.btnDone);
			btnDone.setOnClickListener(this);

			View ivSearch = root.findViewById(R.id.ivSearch);
			ivSearch.setOnClickListener(this);

			TextView tvTitle = (TextView) root.findViewById(R.id.tvTitle);
			tvTitle.setText(R.string.school_area);
			return root;
		}

		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			if (id == R.id.btnDone)
			{
				// The done button leaves with a canceled result and slides the screen down.
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
			} else if (id == R.id.ivSearch)
			{
				Intent intent = new Intent(getActivity(), SelectSchoolActivity.class);
				intent.putExtra("forSearch", true);
				startActivityForResult(intent, SELECT_SCHOOL_REQUEST_CODE);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
			}
		}

		@Override
		public void onRefresh()
		{
			loadSchoolsOnline();
		}

		@Override
		public void onPause()
		{
			super.onPause();
			// While paused, refresh and hidePbWait change no views; onResume calls refresh, and
			// hides the spinner when no online load is running, to catch up.
			isPaused = true;
		}

		@Override
		public void onResume()
		{
			super.onResume();
			isPaused = false;
			refresh();
			if (!UpdateSchoolManager.getInstance(getActivity()).isLoadingOnline())
			{
				hidePbWait();
			}
		}

		private void loadSchoolsOnline()
		{
			isLoadingOnLineFinished = false;
			UpdateSchoolManager updateSchool = UpdateSchoolManager.getInstance(getActivity());
			if (!updateSchool.isLoadingOnline())
			{
				// Replaces the fragment itself as listener; this listener sets the finished flag
				// that ends the header.
				updateSchool.setListener(new UpdateSchoolManager.UpdateSchoolListener() {
					@Override
					public void onUpdateComplete(List<NamedInfo> schools)
					{
						isLoadingOnLineFinished = true;
						loadCitysLocal();
						refresh();
						hidePbWait();
					}
				});
				updateSchool.loadSchoolsOnline();
			} else
			{
				refresh();
				hidePbWait();
			}
		}

		/**
		 * Reached for the update started in onActivityCreated; it also sets the finished flag so
		 * a pull started during that update can end.
		 */
		@Override
		public void onUpdateComplete(List<NamedInfo> schools)
		{
			isLoadingOnLineFinished = true;
			loadCitysLocal();
			refresh();
			hidePbWait();
		}

		final void hidePbWait()
		{
			if (!isPaused)
			{
				pbWait.setVisibility(View.GONE);
			}
		}

		/**
		 * Redraws the list and rebuilds the letter bar from cityList. The pull header is ended
		 * only once a load has finished, so a refresh from another cause leaves a pull in progress
		 * open.
		 */
		final void refresh()
		{
			if (!isPaused)
			{
				PullToRefreshListView listView = (PullToRefreshListView) getListView();
				if (listView.isRefreshing() && isLoadingOnLineFinished)
				{
					listView.onRefreshComplete();
				}
				mAdapter.notifyDataSetChanged();

				// Clearing first keeps repeated refreshes from stacking up buttons.
				llLetters.removeAllViews();
				for (CityInfo cityInfo : cityList)
				{
					String pinyin = cityInfo.getPinyin();

					// A missing pinyin falls back to PinYinUtil.getPinYinHeadChar of the name. A
					// city gets a letter button only when that string is longer than one char, and
					// the button uses its first char.
					if (pinyin == null)
					{
						pinyin = PinYinUtil.getPinYinHeadChar(cityInfo.getName());
					}

					if (pinyin != null && pinyin.length() > 1)
						llLetters.addLetterBtn(pinyin.charAt(0));
				}
			}
		}
	}

}
