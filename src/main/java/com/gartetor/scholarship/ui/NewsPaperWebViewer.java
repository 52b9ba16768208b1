/*
 * Web viewer for a newspaper item that lets the user add it to or remove it from favorites.
 * onCreate takes the title and dxid from the Intent, shows the title and sets the favorite icon
 * from ScholarshipManager's lookup by dxid. The icon stays disabled until onPageFinished, and
 * tapping it builds an RssFavoriteInfo from dxid, title and the inherited url and adds or deletes
 * it. Back navigates web history first and finishes only when none is left.
 */
package com.gartetor.scholarship.ui;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnoren.core.util.StringUtil;
import com.gartetor.document.RssFavoriteInfo;
import com.gartetor.scholarship.R;
import com.gartetor.scholarship.ScholarshipConfig;
import com.gartetor.scholarship.ScholarshipManager;
import com.gartetor.ui.WebClient;
import com.gartetor.ui.WebViewer;
import com.gartetor.util.ToastManager;

/**
 * 新闻浏览
 */
public class NewsPaperWebViewer extends WebViewer implements WebClient.WebClientListener,
		View.OnClickListener {

	private TextView tvTitle;
	private ImageView ivFavorite;
	// 是否是我收藏的，默认不是
	private boolean isFavorite = false;

	private String title,dxid;

	private ScholarshipManager scholarshipManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		title = getIntent().getStringExtra("title");
		dxid = getIntent().getStringExtra("dxid");

		tvTitle.setText(title);

		webClient.setWebClientListener(this);
		ivFavorite.setOnClickListener(this);
		scholarshipManager = ScholarshipManager.getInstance();

		// Initial favorite state comes from the manager's lookup by dxid.
		if (scholarshipManager.isInFavorite(dxid)) {
			isFavorite = true;
			ivFavorite.setImageResource(R.drawable.rss_collected);
		} else {
			isFavorite = false;
			ivFavorite.setImageResource(R.drawable.rss_uncollected);
		}
		
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.newspaper_webview);
	}

	@Override
	protected void injectViews() {
		super.injectViews();
		tvTitle = (TextView) findViewById(R.id.tvTitle);

		// The footer holding the favorite icon is shown only when this config flag is set.
		if (ScholarshipConfig.isAddResourceToFavorite) {
			findViewById(R.id.footer).setVisibility(View.VISIBLE);
		}

		ivFavorite = (ImageView) findViewById(R.id.rss_read_collect);
		// Enabled in onPageFinished, so the icon cannot be tapped before a page has loaded.
		ivFavorite.setEnabled(false);
		// Only the favorite icon of the footer's controls stays visible.
		findViewById(R.id.btnDone).setVisibility(View.GONE);
		findViewById(R.id.rss_read_share).setVisibility(View.GONE);
		findViewById(R.id.rss_read_text).setVisibility(View.GONE);
	}

	@Override
	protected void onBackBtnPressed() {
		// With no web history this does nothing, unlike onBackPressed, which finishes.
		if (webClient.canGoBack()) {
			webClient.goBack();
		}
	}

	@Override
	public void onBackPressed() {
		if (webClient.canGoBack()) {
			webClient.goBack();
		} else {
			finish();
			overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
		}
	}

	@Override
	public void onClick(View v) {
		// 收藏
		if (v.getId() == R.id.rss_read_collect) {
			if (isFavorite) {// 取消收藏
				scholarshipManager.deleteFromFavorite(getFavoriteInfo());
				setCollectView(false);
			} else {// 收藏
				// Adding needs a non-empty url because the url is stored in the favorite record.
				if (!StringUtil.isEmpty(url)) {
					scholarshipManager.add2Favorite(getFavoriteInfo());
					setCollectView(true);
				} else {
					ToastManager.showTextToast(getApplicationContext(), "内容为空，暂不支持收藏");
				}

			}
		}

	}

	/**
	 * 获取Favoriteinfo
	 */
	private RssFavoriteInfo getFavoriteInfo() {
		RssFavoriteInfo favoriteInfo = new RssFavoriteInfo();
		favoriteInfo.setNewsId(dxid);
		favoriteInfo.setTitle(title);
		// The page url is stored as the favorite's cover.
		favoriteInfo.setCover(url);
		favoriteInfo.setResourceType(13);
		// Each call stamps the current time in milliseconds, so a record built for removal carries
		// a new time too.
		long insertTime = System.currentTimeMillis();
		favoriteInfo.setInsertTime(insertTime);
		return favoriteInfo;
	}

	/**
	 * 设置收藏按钮
	 */
	private void setCollectView(boolean isAddFavorite) {
		// Updates the flag, icon and toast together so they stay consistent.
		if (isAddFavorite) {
			isFavorite = true;
			ivFavorite.setImageResource(R.drawable.rss_collected);
			ToastManager.showTextToast(getApplicationContext(),
					getApplicationContext().getString(R.string.message_add_to_favorite));

		} else {
			isFavorite = false;
			ivFavorite.setImageResource(R.drawable.rss_uncollected);
			ToastManager.showTextToast(getApplicationContext(),
					getApplicationContext()
							.getString(R.string.message_remove_from_favorite));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onOverridUrlLoading(WebView view, String url) {
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		ivFavorite.setEnabled(true);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {

	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {

	}
}
