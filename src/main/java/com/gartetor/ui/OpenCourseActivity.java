/*
 * Runs the open-course screen, whose body is OpenCourseFragment, a pager whose page 0 shows
 * recommendations, page 1 a course list filtered by category or search keyword, and page 2
 * downloads. The activity swaps its header controls per page through changeItem. It loads course
 * categories with OpenCourseCataLoadTask and offers them in a grid popup over a dimming layer.
 * Picking a category reloads the list page with its id, and a search result reloads it with the
 * keyword. Loading reports through AsyncTaskListener: onPreExecute resets the list to one default
 * entry, onUpdateProgress appends each category, and onPostExecute marks loading finished and,
 * after a retry, opens the popup or shows a failure toast.
 */
package com.gartetor.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnoren.core.DefaultFragmentActivity;
import com.gartetor.document.NamedInfo;
import com.gartetor.fragment.abstractFragment.AbstractViewPagerAndRadioGroupFragment;
import com.gartetor.fragment.opencourse.OpenCourseDownloadFragment;
import com.gartetor.fragment.opencourse.OpenCourseListFragment;
import com.gartetor.fragment.opencourse.OpenCourseRecommendFragment;
import com.gartetor.logic.OpenCourseCataLoadTask;
import com.gartetor.task.AsyncTaskListener;
import com.gartetor.util.AnimationListenerImpl;
import com.gartetor.util.L;
import com.gartetor.util.ToastManager;
import com.superlib.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OpenCourseActivity extends DefaultFragmentActivity implements OnClickListener, OpenCourseChangeItemCallback, OnItemClickListener, AsyncTaskListener{
	private final static String TAG = OpenCourseActivity.class.getSimpleName();
	private TextView tvTitle;
	private Button btnEdit;
	private ImageView ivTransBlack;
	private ImageView ivSearch;

	private TextView tvClassroom;
	private View llClassroom;
	private GridView gvAllClass;
	
	private MyAllClassAdapter gvAdapter;
	private OpenCourseCataLoadTask cataLoadTask;
	/**
	 * True for the load started in onCreate, where onPostExecute stays silent. False for a retry
	 * from the header tap, so the result opens the popup or shows a toast.
	 */
	private boolean isFromInitialLoad;
	
	private final static int SEARCH_REQUEST_CODE = 0;
	
	private List<NamedInfo> cataInfos = new ArrayList<NamedInfo>();
	/**
	 * Set only in onPostExecute and cleared before a retry. While it is false, taps on the
	 * category header just show a wait toast.
	 */
	private boolean cataInfosLoadingFinished = false;
	/**
	 * Grid position of the last chosen category, highlighted again each time the popup opens.
	 */
	private int lastSelectedItem = 0;
	private OpenCourseFragment openCourseFragment;
	/**
	 * Flipped at the start of showing or hiding, so repeated calls to show or hide do nothing.
	 */
	private boolean isShowing = false;
	private boolean isEditMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opencourse);
		
		gvAllClass = (GridView) findViewById(R.id.gvAllClass);
		gvAdapter = new MyAllClassAdapter();
		gvAllClass.setAdapter(gvAdapter);
		gvAllClass.setOnItemClickListener(this);
		
		// Tapping the dimming layer outside the grid closes the popup.
		findViewById(R.id.ivTransBlack).setOnClickListener(this);
		ivTransBlack = (ImageView) findViewById(R.id.ivTransBlack);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("\u516c\u5f00\u8bfe");
		ivSearch = (ImageView) findViewById(R.id.ivSearch);
		ivSearch.setOnClickListener(this);
		btnEdit = (Button) findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(this);

		llClassroom = findViewById(R.id.llAll);
		llClassroom.setOnClickListener(this);
		tvClassroom = (TextView) findViewById(R.id.tvAll);

		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setText("\u9996\u9875");
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);

		FragmentManager fm = getSupportFragmentManager();
		// Reuses a fragment already held under its tag, so recreation does not stack a second
		// pager.
		openCourseFragment = OpenCourseFragment.getInstanceAndCommit(fm, R.id.fragmentContainer);
		
		isFromInitialLoad = true;
		loadCata();
		L.d(TAG, "onCreate");
	}
	
	private void loadCata(){
		L.d(TAG, "loadCata "+new Date().toLocaleString());
		// Any earlier task is cancelled and detached first, so at most one task feeds cataInfos.
		cancelLoadCata();
		cataLoadTask = new OpenCourseCataLoadTask();
		cataLoadTask.setAsyncTaskListener(this);
		cataLoadTask.execute();
	}
	
	@Override
	protected void onDestroy() {
		if(openCourseFragment != null){
			// Allows state loss because onDestroy can run after state was saved, when a plain
			// commit throws IllegalStateException.
			getSupportFragmentManager().beginTransaction().remove(openCourseFragment).commitAllowingStateLoss();
		}
		super.onDestroy();
		L.d(TAG, "onDestroy");
		// Detaching the task here keeps late callbacks from touching this destroyed activity.
		cancelLoadCata();
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		L.d(TAG, "onPause");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		L.d(TAG, "onResume");
	}
	
	private void cancelLoadCata(){
		if(cataLoadTask != null){
			if(!cataLoadTask.isCancelled()){
				// Cancels with interruption only if not already cancelled. The listener is cleared
				// in every case, so even a task past cancellation cannot call back.
				cataLoadTask.cancel(true);
			}
			cataLoadTask.setAsyncTaskListener(null);
			cataLoadTask = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			hidePopupIfNeed();
			finish();
			break;
		case R.id.llAll:
			if (cataInfosLoadingFinished) {
				// the default "all" entry is always present, so more than one means loaded
				boolean isLoadSucess = cataInfos.size() > 1;
				if (isLoadSucess) {
					if (isShowing) {
						hidePopupIfNeed();
					} else {
						showPopupIfNeed();
					}
				} else {
					// Before a retry, taps are blocked again and onPostExecute is told to open the
					// popup or report failure.
					cataInfosLoadingFinished = false;
					isFromInitialLoad = false;
					loadCata();
				}
			} else {
				ToastManager.showTextToast(this, "\u6b63\u5728\u8f7d\u5165\uff0c\u8bf7\u7a0d\u540e");
			}
			break;
		case R.id.ivSearch:
			hidePopupIfNeed();
			L.i(TAG, "btnSearch onclick");
			Intent intent = new Intent(this, OpenCourseSearchActivity.class);
			intent.putExtra("channel", 6);
			// The chosen keyword comes back through onActivityResult under SEARCH_REQUEST_CODE.
			startActivityForResult(intent, SEARCH_REQUEST_CODE);
			break;
		case R.id.btnEdit:
			isEditMode = isEditMode?false:true;
			if(isEditMode){
				btnEdit.setText(R.string.done);
			}else{
				btnEdit.setText(R.string.edit);
			}
			// Forwards the new mode to the download page. The button reads done while editing and
			// edit otherwise.
			openCourseFragment.setDownloadFragmentInEditMode(isEditMode);
			break;

		case R.id.ivTransBlack:
			hidePopupIfNeed();
			break;
		default:
			break;
		}
	}
	
	private void showPopupIfNeed(){
		if(!isShowing){
			showTranBlackLayer(true);
			// The 600 ms delay gives the grid time to lay out its child views during the slide-in.
			// The count check skips a position that has no child view yet.
			gvAllClass.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(gvAllClass.getChildCount()>lastSelectedItem){
						gvAllClass.getChildAt(lastSelectedItem).setSelected(true);
					}
				}
			}, 600);
			isShowing = true;
			gvAllClass.setVisibility(View.VISIBLE);
			// The grid is made visible before the slide-in starts so the animation is seen.
			gvAllClass.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_top));
		}
	}
	
	private void hidePopupIfNeed(){
		if(isShowing){
			isShowing = false;
			showTranBlackLayer(false);
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.slide_out_top);
			// The grid goes GONE only when the slide-out ends, so it stays visible while animating
			// away.
			animation.setAnimationListener(new AnimationListenerImpl(){
				@Override
				public void onAnimationEnd(Animation animation) {
					gvAllClass.setVisibility(View.GONE);
				}
			});
			gvAllClass.startAnimation(animation);
		}
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SEARCH_REQUEST_CODE:
			// Cancelled searches, and results without data, leave the list page unchanged.
			if(resultCode == RESULT_OK && data!=null){
				String keyWord = data.getStringExtra(OpenCourseSearchActivity.KEY_SEARCH_WORD);
				openCourseFragment.setSearchKeyword(keyWord);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Fades the dimming layer over 500 ms. On fade-in it becomes visible and is brought to the
	 * front as the animation starts. On fade-out it becomes GONE only at the end.
	 */
	private void showTranBlackLayer(boolean show) {
		int durationMillis = 500;
		if (show) {
			AlphaAnimation anim = new AlphaAnimation(0f, 1.0f);
			anim.setDuration(durationMillis);
			anim.setAnimationListener(new AnimationListenerImpl(){
				@Override
				public void onAnimationStart(Animation animation) {
					ivTransBlack.setVisibility(View.VISIBLE);
					ivTransBlack.bringToFront();
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			ivTransBlack.startAnimation(anim);
		} else {
			AlphaAnimation anim = new AlphaAnimation(1.0f, 0f);
			anim.setDuration(durationMillis);
			anim.setAnimationListener(new AnimationListenerImpl(){
				@Override
				public void onAnimationEnd(Animation animation) {
					ivTransBlack.setVisibility(View.GONE);
				}
			});
			ivTransBlack.startAnimation(anim);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Every finish, including the back button path, plays this exit transition.
		overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
	}

	/**
	 * Reads cataInfos live, so the grid shows whatever the loading callbacks have added by its
	 * next layout.
	 */
	class MyAllClassAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return cataInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return cataInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				// Inflates only when no recycled row is offered, and otherwise rebinds the
				// recycled one.
				convertView = getLayoutInflater().inflate(R.layout.opencourse_popup_item, parent, false);
			}
			TextView tvItem = (TextView) convertView.findViewById(R.id.tvItem);
			tvItem.setText(cataInfos.get(position).getName());
			return convertView;
		}
	}
	
	public static interface CataSelectedCallback{
		public void onCataSelected(String cataId);
	}

	public static class OpenCourseFragment extends AbstractViewPagerAndRadioGroupFragment {
		private final static String TAG = OpenCourseFragment.class.getSimpleName();
		private OpenCourseChangeItemCallback callback;
		private MyPagerAdapter myPagerAdapter;
		/**
		 * Returns the tagged fragment if the manager holds one, otherwise adds a new one. The
		 * commit is asynchronous, so the fragment's views and adapter are not ready when this
		 * returns.
		 */
		public static OpenCourseFragment getInstanceAndCommit(FragmentManager fm, int containerId){
			OpenCourseFragment openCourseFragment = (OpenCourseFragment) fm.findFragmentByTag(TAG);
			if(openCourseFragment == null){
				openCourseFragment = new OpenCourseFragment();
				L.d(TAG, "onCreate new OpenCourseFragment");
				fm.beginTransaction().add(containerId, openCourseFragment, TAG).commit();
			}else{
				L.d(TAG, "onCreate replaces OpenCourseFragment");
				fm.beginTransaction().replace(containerId, openCourseFragment, TAG).commit();
			}
			return openCourseFragment;
		}
		
		@Override
		public AbstractPagerAdapter<Object> newPagerAdapter(Fragment fragment) {
			// Keeps the adapter so the setters below can reach the list and download pages. Pages
			// use the child manager so they live inside this fragment.
			myPagerAdapter = new MyPagerAdapter(fragment.getChildFragmentManager());  
			return myPagerAdapter;
		}
		
		class MyPagerAdapter extends AbstractPagerAdapter<Object>{
			/**
			 * Cached in instantiateItem, which also sees pages restored by the fragment manager;
			 * pages are never destroyed, so these references stay current.
			 */
			private OpenCourseListFragment cataListFragment;
			private OpenCourseDownloadFragment downloadFragment;
			
			public MyPagerAdapter(FragmentManager fm) {
				super(fm);
			}

			// pages are kept, never destroyed
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				Object item = super.instantiateItem(container, position);
				// For example, position 1 falls into the else branch and is cached as the list
				// page, while position 0 is not cached.
				if(position == 2){
					downloadFragment = (OpenCourseDownloadFragment) item;
				}else if(position != 0){
					cataListFragment = (OpenCourseListFragment) item;
				}
				return item;
			}
			
			@Override
			public Fragment getItem(int position) {
				L.d(TAG, "getItem "+position+", "+new Date().toLocaleString());
				Fragment fragment;
				// Page 0 is recommendations, page 2 downloads, and any other position is a list
				// page that starts with an empty category id and type 0.
				if(position == 0){
					fragment = OpenCourseRecommendFragment.newInstance();
				}
				else if(position == 2){
					downloadFragment = (OpenCourseDownloadFragment) (fragment = OpenCourseDownloadFragment.newInstance(1));
				}else{
					cataListFragment = (OpenCourseListFragment) (fragment = OpenCourseListFragment.newInstance("", 0));
				}
				return fragment;
			}
			
			public OpenCourseListFragment getCataListFragment() {
				return cataListFragment;
			}
			
			public OpenCourseDownloadFragment getDownloadFragment() {
				return downloadFragment;
			}
		}

		@Override
		public int checkedRadioButtonColor() {
			return Color.TRANSPARENT;
		}

		@Override
		public int uncheckedRadioButtonColor() {
			return Color.TRANSPARENT;
		}

		@Override
		public int getLayoutResourceId() {
			return R.layout.fragment_opencourse;
		}
		
		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);
			if(callback!=null){
				// Lets the activity switch its header controls to match the new page.
				callback.changeItem(position);
			}
			changeCurViewPagerIsScrollable(position);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			super.onPageScrolled(position, positionOffset, positionOffsetPixels);
			changeCurViewPagerIsScrollable(position);
		}
		
		private void changeCurViewPagerIsScrollable(int position) {
		}

		/**
		 * Requires the list page to have been instantiated. The list reloads in search mode with
		 * the keyword.
		 */
		public void setSearchKeyword(String keyword){
			myPagerAdapter.getCataListFragment().reloadData(keyword, OpenCourseListFragment.TYPE_SEARCH);
		}
		
		public void setCurCataId(int id){
			// -1 is the id of the default entry and maps to an empty category string. Any other id
			// is passed as text, for example 12 becomes "12".
			if(id == -1){
				myPagerAdapter.getCataListFragment().reloadData("", 0);
			}else{
				myPagerAdapter.getCataListFragment().reloadData(""+id, 0);
			}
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
			L.d(TAG, "onPause "+new Date().toLocaleString());
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			L.d(TAG, "onDestroy "+new Date().toLocaleString());
		}
		
		@Override
		public void onResume() {
			super.onResume();
			L.d(TAG, "onResume "+new Date().toLocaleString());
		}
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// Page changes are reported only when the hosting activity implements the callback.
			if(activity instanceof OpenCourseChangeItemCallback){
				callback = (OpenCourseChangeItemCallback) activity;
			}
			L.d(TAG, "onAttach");
		}
		
		public void setDownloadFragmentInEditMode(boolean editMode){
			// Requires the download page to have been instantiated.
			myPagerAdapter.getDownloadFragment().setInEditMode(editMode);
		}
	}

	@Override
	public void changeItem(int curItem) {
		// Page 1 swaps the title for the category header and search icon, and page 2 shows the
		// edit button. For example, page 0 shows only the title.
		boolean isCurItemClassRoom = curItem == 1;
		tvTitle.setVisibility(isCurItemClassRoom?View.GONE:View.VISIBLE);
		llClassroom.setVisibility((isCurItemClassRoom? View.VISIBLE:View.GONE));
		ivSearch.setVisibility((isCurItemClassRoom? View.VISIBLE:View.GONE));
		boolean isCurItemDownload = curItem == 2;
		btnEdit.setVisibility((isCurItemDownload ?View.VISIBLE:View.GONE));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Remembered so the popup highlights this entry the next time it opens.
		this.lastSelectedItem = position;
		NamedInfo namedInfo = (NamedInfo) gvAdapter.getItem(position);
		tvClassroom.setText(namedInfo.getName());
		hidePopupIfNeed();
		// A NamedInfo id of -1 reloads the unfiltered list.
		openCourseFragment.setCurCataId(namedInfo.getId());
	}

	@Override
	public void onPreExecute() {
		// Starting from exactly one default entry is why a size above 1 elsewhere means at least
		// one category loaded.
		cataInfos.clear();
		addDefaultCataInfo();
	}

	private void addDefaultCataInfo() {
		NamedInfo allCataInfo = new NamedInfo();
		allCataInfo.setId(-1);
		allCataInfo.setName("\u5168\u90e8");
		cataInfos.add(allCataInfo);
	}

	@Override
	public void onPostExecute(Object result) {
		cataInfosLoadingFinished = true;
		if (!isFromInitialLoad){
			// For example, if only the default entry exists after loading, the size is 1, so the
			// failure toast appears instead of the popup.
			boolean isLoadSucess = cataInfos.size() > 1;
			if (isLoadSucess) {
				showPopupIfNeed();
			} else {
				ToastManager.showTextToast(this, "\u83b7\u53d6\u8bb2\u5802\u5206\u7c7b\u4fe1\u606f\u5931\u8d25");
			}
		}
	}

	@Override
	public void onUpdateProgress(Object result) {
		// Each progress value must be a single NamedInfo; it is appended after the default entry.
		NamedInfo cataInfo = (NamedInfo) result;
		cataInfos.add(cataInfo);
	}
}
