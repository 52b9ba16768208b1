/*
 * Hosts the micro-video screen: a title bar with back and edit buttons above a
 * TittleVideoFragment. The fragment shows three non-swipeable pages (hot, category, download) and
 * reports page changes back through OpenCourseChangeItemCallback. changeItem makes the edit button
 * visible only on the download page. Edit toggles are then passed through the fragment to its
 * pager adapter's download fragment.
 */
package com.gartetor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elnoren.core.DefaultFragmentActivity;
import com.gartetor.WebInterfaces;
import com.gartetor.fragment.abstractFragment.AbstractViewPagerAndRadioGroupFragment;
import com.gartetor.fragment.opencourse.OpenCourseDownloadFragment;
import com.gartetor.fragment.tittlevideo.TittleVideoCategoryFragment;
import com.gartetor.fragment.tittlevideo.TittleVideoHotFragment;
import com.gartetor.util.L;
import com.superlib.R;

public class TittleVideoActivity extends DefaultFragmentActivity implements
		View.OnClickListener, OpenCourseChangeItemCallback {

	private Button btnEdit;
	private TextView tvTitle;
	
	private boolean isEditMode;
	private TittleVideoFragment tittleVideoFragment;
	private static final String TAG = TittleVideoActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tittlevideo_activity);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("微视频");
		
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setText("首页");
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		
		btnEdit = (Button) findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(this);
		
		FragmentManager fm = getSupportFragmentManager();
		// Reuses a fragment already held by the manager under its tag, for example after the
		// activity is recreated, instead of stacking a second copy.
		tittleVideoFragment = TittleVideoFragment.getInstanceAndCommit(fm,R.id.fragmentContainer);
		L.d(TAG, "onCreate");
	}
	
	@Override
	protected void onDestroy() {
		if (tittleVideoFragment != null) {
			getSupportFragmentManager().beginTransaction().remove(tittleVideoFragment);
		}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.btnBack) {
			finish();
		} else if (viewId == R.id.btnEdit) {
			// Each tap flips the mode, changes the label between done and edit, and passes the new
			// state to the download page.
			isEditMode = !isEditMode;
			if (isEditMode) {
				btnEdit.setText(R.string.done);
			} else {
				btnEdit.setText(R.string.edit);
			}
			tittleVideoFragment.setDownloadFragmentInEditMode(isEditMode);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void finish() {
		super.finish();
		// Every close, including the back button, uses the same exit animation as the other
		// screens.
		overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
	}

	@Override
	public void changeItem(int curItem) {
		// Index 2 is the page that getItem fills with the download fragment, the only page that
		// supports editing.
		boolean isCurItemDownload = curItem == 2;
		btnEdit.setVisibility(isCurItemDownload ? View.VISIBLE : View.GONE);
		
	}


	public static class TittleVideoFragment extends AbstractViewPagerAndRadioGroupFragment {
		private static final String TAG = TittleVideoFragment.class.getSimpleName();
		private OpenCourseChangeItemCallback callback;
		private MyPagerAdapter myPagerAdapter;

		public void setDownloadFragmentInEditMode(boolean isEditMode) {
			// Depends on the adapter having already built or restored the download page; the edit
			// button is shown only while that page is current.
			myPagerAdapter.getDownloadFragment().setInEditMode(isEditMode);
		}
		
		public static TittleVideoFragment getInstanceAndCommit(FragmentManager fm, int fragmentcontainer){
			// The class TAG doubles as the fragment tag, so the lookup finds the instance added on
			// an earlier call.
			TittleVideoFragment openCourseFragment = (TittleVideoFragment) fm.findFragmentByTag(TAG);
			if (openCourseFragment == null) {
				openCourseFragment = new TittleVideoFragment();
				L.d(TAG, "onCreate new TittleVideoFragment");
				fm.beginTransaction().add(fragmentcontainer, openCourseFragment, TAG).commit();
				
			} else {
				L.d(TAG, "onCreate replaces TittleVideoFragment");
				fm.beginTransaction().replace(fragmentcontainer, openCourseFragment,TAG).commit();
				
			}
			
			return openCourseFragment;
		}
		@Override
		public int checkedRadioButtonColor() {
			return 0;
		}

		

		@Override
		public int getLayoutResourceId() {
			return R.layout.fragment_tittlevideo;
		}

		

		
		@Override
		public AbstractPagerAdapter<Object> newPagerAdapter(Fragment fragment) {
			myPagerAdapter = new MyPagerAdapter(fragment.getChildFragmentManager());
			return myPagerAdapter;
		}

		class MyPagerAdapter extends AbstractPagerAdapter<Object> {
			private OpenCourseDownloadFragment downloadFragment;
			public MyPagerAdapter(FragmentManager fm) {
				super(fm);
			}

			public OpenCourseDownloadFragment getDownloadFragment() {
				return downloadFragment;
			}
			
			@Override
			public Fragment getItem(int position) {
				Fragment fragment = null;
				// Position 0 is hot videos and 1 is the category list; any other position gets the
				// download fragment.
				if (position == 0) {
					fragment = TittleVideoHotFragment.newInstance();
				} else if (position == 1) {
					fragment = TittleVideoCategoryFragment.newInstance(WebInterfaces.MICROVIDEO_BYCATA);
				} else {
					OpenCourseDownloadFragment downloadItem = (OpenCourseDownloadFragment) OpenCourseDownloadFragment.newInstance(2);
					fragment = downloadItem;
					downloadFragment = downloadItem;
				}
				return fragment;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				Object item = super.instantiateItem(container, position);
				// Takes the download page from whatever instance is returned, not only ones built
				// in getItem, so edit-mode calls reach the page actually on screen.
				if (item instanceof OpenCourseDownloadFragment) {
					downloadFragment = (OpenCourseDownloadFragment) item;
				}
				return item;
			}

			/**
			 * Does not call super, so pages are never detached when they scroll away and each
			 * fragment keeps its state.
			 */
			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
			}

		}

		
		
		@Override
		public void onPageSelected(int item) {
			super.onPageSelected(item);
			// Forwards the new page index to the host so it can show or hide its edit button.
			if (callback != null) {
				callback.changeItem(item);
			}
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public int uncheckedRadioButtonColor() {
			return 0;
		}
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// The callback is set only when the host activity implements the interface; otherwise
			// page changes are not reported.
			if (activity instanceof OpenCourseChangeItemCallback) {
				callback = (OpenCourseChangeItemCallback) activity;
			}
			L.d(TAG, "onAttach");
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			vpContent.setForbidenScroll(true);
			vpContent.setConsumeTouch(true);
			L.d(TAG, "onActivityCreated");
		}
		
		@Override
		public void onPause() {
			super.onPause();
			L.d(TAG, "onPause");
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			L.d(TAG, "onDestroy");
		}

		@Override
		public void onResume() {
			super.onResume();
			L.d(TAG, "onResume");
		}

	}

}
