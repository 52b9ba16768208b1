/*
 * Shows a paged list of video series and opens the player for a tapped entry. The list comes from
 * a category, a search or a URL supplied by a subclass. load starts a LoadTask for one page: page
 * 1 clears the list and shows a load-state view, and later pages are appended when scrolling
 * reaches the bottom. The arguments bundle holds the category or search text and the type, and
 * makeUrl turns these into the request. Each load cancels the previous task, and page and
 * totalPage change only on a successful result.
 */
package com.gartetor.fragment.opencourse;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.video.document.VideoSeriesInfo;
import com.elnoren.video.parser.VideoJsonParser;
import com.elnoren.video.player.SsvideoPlayerActivity;
import com.gartetor.WebInterfaces;
import com.gartetor.fragment.LoadSateCallback;
import com.gartetor.fragment.LoadStateFragment;
import com.gartetor.task.MyAsyncTask;
import com.superlib.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 公开课列表：一个分类的课程（TYPE_CATA，空分类为全部）或搜索结果（TYPE_SEARCH），滚到底时加载下一页，点击课程打开播放器
 */
public class OpenCourseListFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		LoadStateFragment.OnReloadClickListener {

	public static final int TYPE_CATA = 0;
	public static final int TYPE_SEARCH = 1;
	/**
	 * Number of items requested per page; it is also placed into every request URL.
	 */
	protected static final int PAGE_SIZE = 20;
	private static final String KEY_CATA = "cata";
	private static final String KEY_TYPE = "type";

	private List<VideoSeriesInfo> videoList = new ArrayList<VideoSeriesInfo>();
	private BaseAdapter adapter;
	private LoadTask loadTask;
	private LoadSateCallback loadState;
	/**
	 * page is the last page appended, 0 before any load; totalPage is the value returned by the
	 * parser for the latest successful page.
	 */
	private int page;
	private int totalPage;

	public static OpenCourseListFragment newInstance(String cata, int type) {
		return withArguments(new OpenCourseListFragment(), cata, type);
	}

	protected static <T extends OpenCourseListFragment> T withArguments(T fragment, String cata, int type) {
		Bundle args = new Bundle();
		args.putString(KEY_CATA, cata);
		args.putInt(KEY_TYPE, type);
		fragment.setArguments(args);
		return fragment;
	}

	/** 换一个分类或搜索词，从第一页重新加载 */
	public void reloadData(String cata, int type) {
		// Writes into the existing arguments, so makeUrl and later page loads use the new values.
		getArguments().putString(KEY_CATA, cata);
		getArguments().putInt(KEY_TYPE, type);
		load(1);
	}

	protected String makeUrl(int page) {
		String cata = getArguments().getString(KEY_CATA);
		// Only search text is URL-encoded; a category is inserted as it is. If the encoding call
		// throws, the unencoded text is used.
		if (getArguments().getInt(KEY_TYPE) == TYPE_SEARCH) {
			try {
				cata = URLEncoder.encode(cata, "UTF-8");
			} catch (java.io.UnsupportedEncodingException e) {
			}
			return String.format(WebInterfaces.OPENCOURSE_SEARCH_URL, cata, page, PAGE_SIZE);
		}
		return String.format(WebInterfaces.OPENCOURSE_CATA_LIST_URL, cata, page, PAGE_SIZE);
	}

	/** 视频所属模块：1 公开课，2 微视频 */
	protected int getModule() {
		return 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_opencourse_list, container, false);
		ListView lvContent = (ListView) view.findViewById(R.id.lvContent);
		adapter = new VideoAdapter();
		lvContent.setAdapter(adapter);
		lvContent.setOnItemClickListener(this);
		lvContent.setOnScrollListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		load(1);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels any running request when the list's view is destroyed.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}

	private void load(int page) {
		// The previous task is cancelled before loadTask is replaced.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		// A first page empties the list and shows a new load-state fragment, whose callback later
		// reports success or failure for this request.
		if (page == 1) {
			videoList.clear();
			adapter.notifyDataSetChanged();
			loadState = (LoadSateCallback) LoadStateFragment.getInstanceAndCommit(this, getChildFragmentManager(), R.id.loadStateContainer);
		}
		loadTask = new LoadTask(page);
		loadTask.execute(makeUrl(page));
	}

	@Override
	public void onReloadClick() {
		load(1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), SsvideoPlayerActivity.class);
		Bundle bundle = new Bundle();
		// Passes the tapped series itself. The position indexes videoList directly because the
		// adapter shows the list in order.
		bundle.putSerializable("SeriesInfo", videoList.get(position));
		bundle.putInt("videoType", 1);
		bundle.putString("from", "opencource");
		bundle.putInt("moduleId", getModule());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 滚到底时加载下一页
		if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && page < totalPage
				&& (loadTask == null || loadTask.isFinished())) {
			// Example: with 20 items and rows 12 to 19 visible, 12 + 8 = 20, so page 2 loads if
			// totalPage is at least 2 and no task is still running. The totalItemCount check stops
			// an empty list from triggering a load.
			load(page + 1);
		}
	}

	class LoadTask extends MyAsyncTask<String, Void, Integer> {

		private int loadPage;
		private List<VideoSeriesInfo> pageList = new ArrayList<VideoSeriesInfo>();

		LoadTask(int loadPage) {
			this.loadPage = loadPage;
		}

		@Override
		protected Integer doInBackground(String... urls) {
			return VideoJsonParser.getVideoSeriesList(urls[0], pageList);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A failed or empty first page shows the failure view, with a null message for a
			// negative result and the empty-list text for no items. A failure on a later page
			// leaves the list and page unchanged, so scrolling to the bottom again retries it.
			if (loadPage == 1 && (result < 0 || pageList.isEmpty())) {
				loadState.loadFailed(result < 0 ? null : "暂无内容", 0);
				return;
			}
			if (loadPage == 1) {
				loadState.loadSuccess(getChildFragmentManager());
			}
			if (result >= 0) {
				// page and totalPage change only here. For example, a result of 3 on page 1 allows
				// pages 2 and 3 to be requested.
				page = loadPage;
				totalPage = result;
				videoList.addAll(pageList);
				adapter.notifyDataSetChanged();
			}
		}
	}

	class VideoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return videoList.size();
		}

		@Override
		public Object getItem(int position) {
			return videoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses recycled rows; only new rows are inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.opencourse_list_item, parent, false);
			}
			VideoSeriesInfo info = videoList.get(position);
			((TextView) convertView.findViewById(R.id.tvTitle)).setText(info.getTitle());
			((TextView) convertView.findViewById(R.id.tvSpeaker)).setText(info.getKeySpeaker() + "  " + info.getInstitution());
			return convertView;
		}
	}
}
