/*
 * Shows one article of a channel. Once its activity is ready, it loads the article detail through
 * RSSDetailInfoLoadTask, which gets the user's favourites store and the site store for the channel
 * uuid. It then renders the title, source, date and body as HTML in a WebView. Its buttons go
 * back, step the text size through three zoom levels saved per user, and add the article to or
 * remove it from the favourites. newsDetail holds the shown article for the favourite toggle.
 */
package com.gartetor.ui.rss;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.gartetor.dao.RssSharedData;
import com.gartetor.dao.SqliteFavoriteDao;
import com.gartetor.dao.SqliteSiteDao;
import com.gartetor.dao.SqliteUserSettingDao;
import com.gartetor.document.ClassBridge;
import com.gartetor.document.RssChannelItemInfo;
import com.gartetor.document.RssNewsDetailInfo;
import com.gartetor.document.UserSettingInfo;
import com.gartetor.logic.AddResourceToFavoriteTask;
import com.gartetor.logic.RSSDetailInfoLoadTask;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.task.AsyncTaskListenerImpl;
import com.gartetor.util.ToastManager;
import com.superlib.R;

/**
 * One article of the pager: loaded from the favourites, the channel's cache or the server, shown at
 * the user's font level, with buttons to change that level and to add it to or remove it from the
 * favourites.
 */
public class RssArticleFragment extends Fragment implements View.OnClickListener {

	/** Text zoom of each font level. */
	private static final int[] FONT_ZOOMS = { 85, 100, 125 };
	private RssChannelItemInfo channelItemInfo;
	private RssNewsDetailInfo newsDetail;
	private SqliteFavoriteDao favoriteDao;
	private WebView wvArticle;
	private View pbWait;
	private ImageView ivFavorite;

	/**
	 * The uuid picks the site store; the item is read back in onActivityCreated and passed to the
	 * load task.
	 */
	public static RssArticleFragment newInstance(String uuid, int pos, RssChannelItemInfo channelItemInfo) {
		RssArticleFragment fragment = new RssArticleFragment();
		Bundle args = new Bundle();
		args.putString("uuid", uuid);
		args.putInt("position", pos);
		args.putSerializable("channelItemInfo", channelItemInfo);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.rss_article, container, false);
		wvArticle = (WebView) view.findViewById(R.id.wvArticle);
		pbWait = view.findViewById(R.id.pbWait);
		ivFavorite = (ImageView) view.findViewById(R.id.rss_read_collect);
		// Stays disabled until an article is shown, so the toggle never runs without newsDetail.
		ivFavorite.setEnabled(false);
		ivFavorite.setOnClickListener(this);
		view.findViewById(R.id.rss_read_text).setOnClickListener(this);
		view.findViewById(R.id.rss_read_back).setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		channelItemInfo = (RssChannelItemInfo) getArguments().getSerializable("channelItemInfo");
		favoriteDao = SqliteFavoriteDao.getInstance(getActivity(), SaveLoginInfo.getUsername(getActivity()));
		RSSDetailInfoLoadTask task = new RSSDetailInfoLoadTask(getActivity());
		task.setFavoriteDao(favoriteDao);
		task.setSiteDao(SqliteSiteDao.getInstance(getActivity(), getArguments().getString("uuid")));
		task.setAsyncTaskListener(new AsyncTaskListenerImpl() {
			@Override
			public void onPostExecute(Object result) {
				// The fragment may have left its activity by the time the load ends; then nothing
				// is drawn.
				if (getActivity() != null) {
					showArticle((RssNewsDetailInfo) result);
				}
			}
		});
		task.execute(channelItemInfo);
	}

	private void showArticle(RssNewsDetailInfo detail) {
		pbWait.setVisibility(View.GONE);
		// A missing detail or body is shown as a network problem, and the favourite button stays
		// disabled.
		if (detail == null || detail.getArticle() == null) {
			ToastManager.showNoNetWorkMessage(getActivity());
			return;
		}
		newsDetail = detail;
		// A detail with resource type 0 takes the list item's type, so the favourite built from it
		// carries a type.
		if (newsDetail.getResourceType() == 0) {
			newsDetail.setResourceType(channelItemInfo.getResourceType());
		}
		// Keeps the word null out of the byline when there is no source.
		String source = detail.getSource() == null ? "" : detail.getSource();
		wvArticle.loadDataWithBaseURL(null, "<h3>" + detail.getTitle() + "</h3><p><small>" + source + " " + detail.getPubDate()
				+ "</small></p>" + detail.getArticle(), "text/html", "utf-8", null);
		// Applied after loading so the saved level holds for this page too.
		resetFontSize();
		setFavoriteView(detail.isFavorite());
		ivFavorite.setEnabled(true);
	}

	private void setFavoriteView(boolean favorite) {
		newsDetail.setFavorite(favorite);
		ivFavorite.setImageResource(favorite ? R.drawable.rss_collected : R.drawable.rss_uncollected);
	}

	private UserSettingInfo getUserSetting() {
		String username = SaveLoginInfo.getUsername(getActivity());
		// With no saved settings, a default at level 1 (zoom 100) is returned, but it is not
		// stored until the text button is pressed.
		UserSettingInfo info = SqliteUserSettingDao.getInstance(getActivity()).get(username);
		if (info == null) {
			info = new UserSettingInfo();
			info.setUsername(username);
			info.setRssFontLevel(1);
		}
		return info;
	}

	/** Shows the article at the user's saved font level. */
	public void resetFontSize() {
		if (wvArticle != null && getActivity() != null) {
			// The modulo keeps any saved level inside the table: level 4 gives index 1, zoom 100.
			wvArticle.getSettings().setTextZoom(FONT_ZOOMS[getUserSetting().getRssFontLevel() % FONT_ZOOMS.length]);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rss_read_back) {
			getActivity().onBackPressed();
		} else if (v.getId() == R.id.rss_read_text) {
			UserSettingInfo info = getUserSetting();
			// Steps 0, 1, 2 and back to 0, that is zoom 85, 100, 125, 85, and saves the level
			// before redrawing.
			info.setRssFontLevel((info.getRssFontLevel() + 1) % FONT_ZOOMS.length);
			SqliteUserSettingDao.getInstance(getActivity()).insertOrUpdate(info);
			resetFontSize();
		} else if (v.getId() == R.id.rss_read_collect && newsDetail != null) {
			// The request is the opposite of the current state; the icon and the state change only
			// after the task reports success.
			final boolean add = !newsDetail.isFavorite();
			AddResourceToFavoriteTask task = new AddResourceToFavoriteTask(favoriteDao, add);
			task.setAsyncTaskListener(new AsyncTaskListenerImpl() {
				@Override
				public void onPostExecute(Object result) {
					if ((Boolean) result && getActivity() != null) {
						// Records the time of the change in RssSharedData whenever the favourites
						// change.
						RssSharedData.saveFavoriteVersion(getActivity(), System.currentTimeMillis());
						setFavoriteView(add);
						ToastManager.showTextToast(getActivity(), add ? R.string.message_add_to_favorite : R.string.message_remove_from_favorite);
					}
				}
			});
			task.execute(ClassBridge.RssNewsDetailInfo2RssFavoriteInfo(newsDetail));
		}
	}
}
