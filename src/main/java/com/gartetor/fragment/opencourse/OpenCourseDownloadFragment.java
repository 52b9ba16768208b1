/*
 * Shows two pager tabs for one module: page 0 holds the downloads in progress and page 1 holds the
 * finished ones. Each page is a detail fragment that gets the same module argument. The adapter
 * records every page it creates so that edit mode can be switched on all of them. It also makes
 * any page's data change rebuild every recorded page, so a finished download appears in the
 * finished tab.
 */
package com.gartetor.fragment.opencourse;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.gartetor.fragment.abstractFragment.AbstractViewPagerAndRadioGroupFragment;
import com.gartetor.fragment.abstractFragment.AbstractViewPagerAndSelectBarFragment;
import com.superlib.R;

import java.util.ArrayList;
import java.util.List;

public class OpenCourseDownloadFragment extends AbstractViewPagerAndSelectBarFragment {
	private static final String TAG = OpenCourseDownloadFragment.class.getSimpleName();
	private MyPagerAdapter myPagerAdapter;
	

	@Override
	public int getLayoutResourceId() {
		return R.layout.fragment_opencourse_download;
	}

	@Override
	public AbstractViewPagerAndRadioGroupFragment.AbstractPagerAdapter<?> newPagerAdapter(Fragment fragment) {
		// Stored in a field because setInEditMode walks the adapter's recorded pages.
		return myPagerAdapter = new MyPagerAdapter(fragment.getChildFragmentManager());
	}

	@Override
	public int checkedRadioButtonColor() {
		return R.color.white;
	}

	@Override
	public int uncheckedRadioButtonColor() {
		return R.color.list_content_text;
	}
	
	/**
	 * The module is stored under the detail fragment's key and passed on to each page in getItem.
	 */
	public static Fragment newInstance(int module){
		OpenCourseDownloadFragment fragment = new OpenCourseDownloadFragment();
		Bundle args = new Bundle();
		args.putInt(OpenCourseDownloadDetailFragment.KEY_MODULE, module);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Reaches only the pages that getItem has already created.
	 */
	public void setInEditMode(boolean editMode){
		for (OpenCourseDownloadDetailFragment f : myPagerAdapter.getFragments()) {
			f.setInEditMode(editMode);
		}
	}
	
	private int getModule(){
		return getArguments().getInt(OpenCourseDownloadDetailFragment.KEY_MODULE);
	}

	class MyPagerAdapter extends AbstractViewPagerAndRadioGroupFragment.AbstractPagerAdapter<Object>{
		
		private List<OpenCourseDownloadDetailFragment> downloadDetailFragments = new ArrayList<>();
		
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			OpenCourseDownloadDetailFragment fragment ;
			// Position 0 is the downloading tab; any other position is the finished tab.
			if(position == 0){
				fragment = (OpenCourseDownloadDetailFragment) OpenCourseDownloadDetailFragment.newInstance(OpenCourseDownloadDetailFragment.DOWNLOADING,getModule());
			}else{
				 fragment = (OpenCourseDownloadDetailFragment) OpenCourseDownloadDetailFragment.newInstance(OpenCourseDownloadDetailFragment.DOWNLOADED,getModule());
			}
			// One page finishing a download rebuilds every recorded page, including itself.
			fragment.setOnDataChangedListener(new OpenCourseDownloadDetailFragment.OnDataChangedListener(){
				@Override
				public void onDataChanged() {
					for (OpenCourseDownloadDetailFragment f : downloadDetailFragments) {
						f.setViews();
					}
				}
			});
			// Each fragment that getItem returns is recorded here.
			downloadDetailFragments.add(fragment);
			return fragment;
		}
		
		public List<OpenCourseDownloadDetailFragment> getFragments(){
			
			return downloadDetailFragments; 
		}
	}


}
