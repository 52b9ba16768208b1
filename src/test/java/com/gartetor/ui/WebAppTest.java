/*
 * Drives the web-app viewer and the best-library screens under Robolectric. It checks how notices
 * a page posts through the JavaScript bridge become started screens, dialogs, shelf rows and URLs
 * loaded back into the WebView. tapTile logs a reader in, waits until the bound apps are stored,
 * builds Home and clicks a tile by its title. open builds the viewer at a URL and waits for that
 * load. post calls the bridge from a separate thread, and answer runs a screen the viewer started
 * for a result and hands its result back. The shared viewer field must be set by open, or assigned
 * directly, before lastUrl, post or answer run.
 */
package com.gartetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.dao.SqliteShelfDao;
import com.gartetor.ApplicationConfig;
import com.gartetor.WebInterfaces;
import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.school.LoginAppTest;
import com.gartetor.school.LoginService;
import com.gartetor.school.SaveLoginInfo;
import com.google.zxing.client.android.CaptureActivity2;
import com.iflytek.speech.SpeechRecognizer;
import com.superlib.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;

/**
 * login, waitFor, context and the reader account come from the superclass chain, since none of
 * them is declared or imported here.
 */
public class WebAppTest extends LoginAppTest {

	/**
	 * Page URL used by the scan, speech and exit tests. They only need a loaded page to post
	 * notices from.
	 */
	static final String SEARCH = "http://opac.citylib.example/m/search.html";

	/** Hosts 我的图书馆 as MainActivity does. */
	public static class Home extends FragmentActivity implements SubscriptionFragment.OnShowSlidingMenuBarListener {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The fragment is the activity's only content, with no back stack. The commit is not
			// run at once, so the grid appears later, and tapTile polls for it.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SubscriptionFragment()).commit();
		}

		/**
		 * Both listener callbacks do nothing, so a fragment that calls them has no visible effect
		 * in these tests.
		 */
		public void onShowSlidingMenuBar() {
		}

		public void setKeepPrimaryScreen(boolean isNeedKeep) {
		}
	}

	/** Logs the reader in (which fetches the bound apps) and taps the home tile named name. */
	private Intent tapTile(String name) {
		// This login also fetches the bound apps the home grid shows.
		Activity login = login("20130001", "123456");
		// Home is built only once the login screen is finishing and the collections store has rows
		// of type 0 or 10 for this reader under owner 963. A grid built earlier could miss the
		// tiles.
		waitFor(() -> login.isFinishing()
				&& !SqliteCollectionsDao.getInstance(login).getByTypeAndOwner(new int[] { 0, 10 }, 963, "20130001").isEmpty());
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// A one-slot array lets the polling lambda record the match, because a captured local must
		// be effectively final.
		View[] tile = new View[1];
		// The grid is null until the fragment's view exists, and the loop checks for that on each
		// pass. The loop never breaks, so if two tiles share a title the last one wins.
		waitFor(() -> {
			ViewGroup grid = home.findViewById(R.id.spvSubscriptions);
			for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
				TextView title = grid.getChildAt(i).findViewById(R.id.tvSubscriptionItemTitle);
				if (title != null && name.equals(title.getText().toString())) {
					tile[0] = grid.getChildAt(i);
				}
			}
			return tile[0] != null;
		});
		// getNextStartedActivity removes and returns the intent Home started. It returns null if
		// the click started nothing.
		tile[0].performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	/**
	 * The viewer under test, read by lastUrl, post and answer.
	 */
	private WebAppWebViewer viewer;

	private WebAppWebViewer open(String url, String title) {
		// The extras are keyed "url" and "title", the same keys the tile intent carries to the
		// viewer.
		Intent intent = new Intent(context, WebAppWebViewer.class).putExtra("url", url).putExtra("title", title);
		viewer = Robolectric.buildActivity(WebAppWebViewer.class, intent).setup().get();
		// Waiting for the first load keeps a later post or javascript: callback from being
		// mistaken for, or overwritten by, the initial page.
		waitFor(() -> url.equals(lastUrl()));
		return viewer;
	}

	private String lastUrl() {
		// Covers javascript: URLs too, so callbacks into the page show up here as well as page
		// loads.
		return shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	/** Posts a notice from the page's own thread, as the page's script does. */
	private void post(String notification, String message) throws InterruptedException {
		// This is the object the viewer registered with the WebView under ANDROID_JS_BRIDGE, cast
		// to its bridge type.
		WebAppWebViewer.JsInterfaceBridge bridge = (WebAppWebViewer.JsInterfaceBridge) shadowOf(
				(WebView) viewer.findViewById(R.id.webView)).getJavascriptInterface(WebAppWebViewer.ANDROID_JS_BRIDGE);
		// join waits only for postNotification itself. Callers wait with waitFor for whatever the
		// viewer does in response.
		Thread page = new Thread(() -> bridge.postNotification(notification, message));
		page.start();
		page.join();
	}

	/** Runs the screen the viewer started until it finishes and hands its result back. */
	private void answer(Class<? extends Activity> type) {
		// peek leaves the request queued, so a later peek or get still sees it.
		Intent started = shadowOf(viewer).peekNextStartedActivityForResult().intent;
		assertEquals(type.getName(), started.getComponent().getClassName());
		// The screen is built from the viewer's own intent, so it sees the same extras the viewer
		// sent.
		Activity screen = Robolectric.buildActivity(type, started).setup().get();
		waitFor(screen::isFinishing);
		// Passing the started intent lets Robolectric match the request code the viewer used.
		shadowOf(viewer).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/**
	 * scanned and heard are static, so values set by the scan and speech tests would otherwise
	 * carry into later tests.
	 */
	@After
	public void quiet() {
		CaptureActivity2.scanned = "";
		SpeechRecognizer.heard = "";
	}

	@Test
	public void homeTileOpensTheWebAppAndBackWalksItsPages() {
		Intent intent = tapTile("新书推荐");
		assertEquals(WebAppWebViewer.class.getName(), intent.getComponent().getClassName());
		// This test builds the viewer itself rather than calling open, because the intent comes
		// from the tile.
		viewer = Robolectric.buildActivity(WebAppWebViewer.class, intent).setup().get();
		waitFor(() -> "http://opac.citylib.example/m/newbooks.html".equals(lastUrl()));
		assertEquals("新书推荐", ((TextView) viewer.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.title).getVisibility());
		WebView webView = viewer.findViewById(R.id.webView);
		// With two history entries pushed, the first back calls goBack once and leaves the
		// activity open. The second back, with nothing left to go back to, finishes it.
		shadowOf(webView).pushEntryToHistory("http://opac.citylib.example/m/newbooks.html");
		shadowOf(webView).pushEntryToHistory("http://opac.citylib.example/m/guide.html");
		viewer.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		viewer.onBackPressed();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void scanHandsTheIsbnToThePage() throws Exception {
		open(SEARCH, "馆藏查询");
		// Set before posting, so the capture screen built by answer returns this ISBN.
		CaptureActivity2.scanned = "9787000010001";
		post(WebAppWebViewer.CLIENT_BARCODE_SCANNER, "");
		waitFor(() -> shadowOf(viewer).peekNextStartedActivityForResult() != null);
		answer(CaptureActivity2.class);
		// The result reaches the page as a javascript: URL calling jsBridge.trigger, with the
		// notice name and the scanned text as message.
		waitFor(() -> "javascript:jsBridge.trigger('CLIENT_BARCODE_SCANNER', {'message':'9787000010001'})".equals(lastUrl()));
	}

	@Test
	public void speechHandsTheTextToThePage() throws Exception {
		open(SEARCH, "馆藏查询");
		SpeechRecognizer.heard = "温州";
		post(WebAppWebViewer.CLIENT_SPEECH_RECOGNIZER, "");
		waitFor(() -> shadowOf(viewer).peekNextStartedActivityForResult() != null);
		answer(SpeechActivity.class);
		waitFor(() -> "javascript:jsBridge.trigger('CLIENT_SPEECH_RECOGNIZER', {'message':'\\u6e29\\u5dde'})".equals(lastUrl()));
	}

	@Test
	public void loginSendsAGuestToLogInAndReloadsTheReturnUrl() throws Exception {
		// Guest mode makes CLIENT_LOGIN ask for confirmation before it sends the reader to log in.
		SaveLoginInfo.saveMode(context, SaveLoginInfo.UNLOGIN);
		open("http://opac.citylib.example/m/loans.html", "我的借阅");
		// backurl in the JSON message, not the page's current URL, is what the viewer reloads
		// after login.
		post(WebAppWebViewer.CLIENT_LOGIN, "{\"backurl\":\"http://opac.citylib.example/m/loans.html?from=login\"}");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the dialog click posts to the main looper before the started intent
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals(ApplicationConfig.SelectSchoolOrLogin, started.getAction());
		Activity login = login("20130001", "123456");
		waitFor(login::isFinishing);
		// Only the login screen's result code is handed back, with no data intent.
		shadowOf(viewer).receiveResult(started, shadowOf(login).getResultCode(), null);
		waitFor(() -> "http://opac.citylib.example/m/loans.html?from=login".equals(lastUrl()));
	}

	@Test
	public void downloadBookQueuesItToTheShelf() throws Exception {
		open("http://opac.citylib.example/m/newbooks.html", "新书推荐");
		// The ssid field becomes the shelf key that isExist and get check below.
		post(WebAppWebViewer.CLIENT_DOWNLOAD_BOOK, "{\"ssid\":10000002,\"title\":\"示例电子书\",\"author\":\"张三\",\"booktype\":1,"
				+ "\"bookprotocol\":\"http://files.example/books/sample.epub\",\"cover\":\"http://files.example/covers/10000002.png\"}");
		IShelfDao shelf = RoboGuice.getInjector(context).getInstance(IShelfDao.class);
		// The dialog and the shelf row may appear in either order, so both are awaited together.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shelf.isExist(10000002));
		assertEquals("已加入书架，正在下载", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The row is queued first and only later marked completed, so completion is polled
		// separately.
		waitFor(() -> shelf.get(10000002, SqliteShelfDao.BOOK_INFO_MAPPER).getCompleted() == 1);
	}

	@Test
	public void exitClosesTheViewer() throws Exception {
		open(SEARCH, "馆藏查询");
		post(WebAppWebViewer.CLIENT_EXIT_WEBAPP, "");
		waitFor(viewer::isFinishing);
	}

	@Test
	public void telLinkDialsAndAnotherSitesLinkOpensInTheBrowser() {
		open("http://opac.citylib.example/m/guide.html", "读者指南");
		WebView webView = viewer.findViewById(R.id.webView);
		// A tel: link starts ACTION_DIAL. A link on the same host loads inside the WebView. A link
		// to another host starts ACTION_VIEW and leaves the WebView on its last page.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:057788888888");
		Intent call = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:057788888888", call.getDataString());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://opac.citylib.example/m/loans.html");
		assertEquals("http://opac.citylib.example/m/loans.html", lastUrl());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://news.example/today.html");
		Intent browse = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://news.example/today.html", browse.getDataString());
		assertEquals("http://opac.citylib.example/m/loans.html", lastUrl());
	}

	@Test
	public void bestLibraryTileShowsTheActivity() {
		// The tile intent is used as it is to build the about screen, so the screen reads whatever
		// extras the tile set.
		Intent intent = tapTile("最美图书馆");
		BestBeautifulLibsAbout about = Robolectric.buildActivity(BestBeautifulLibsAbout.class, intent).setup().get();
		waitFor(() -> about.findViewById(R.id.aboutContent).getVisibility() == View.VISIBLE);
		assertEquals("一等奖1名：电子阅读器；二等奖3名：图书卡200元", text(about, R.id.tvreward));
		assertEquals("2013-09-01", text(about, R.id.tvStartDate));
		assertEquals("2013-10-31", text(about, R.id.tvEndDate));
		assertTrue(shadowOf((WebView) about.findViewById(R.id.wvContent)).getLastLoadDataWithBaseURL().data.contains("最美的图书馆"));
	}

	@Test
	public void joinAsksAGuestToLogInAndReturnsTheResult() {
		SaveLoginInfo.saveMode(context, SaveLoginInfo.UNLOGIN);
		Intent service = new Intent(context, LoginService.class);
		// The service is created by hand and its binder registered for this exact intent, so the
		// about screen's bindService receives it.
		IBinder binder = Robolectric.buildService(LoginService.class, service).create().get().onBind(service);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(service,
				new ComponentName(context, LoginService.class), binder);
		BestBeautifulLibsAbout about = Robolectric.buildActivity(BestBeautifulLibsAbout.class).setup().get();
		// Idling lets the bind and the first load finish before the action button is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		about.findViewById(R.id.btnAction).performClick();
		// As a guest, tapping the action shows a dialog, and confirming it starts
		// SelectSchoolOrLogin.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ApplicationConfig.SelectSchoolOrLogin, shadowOf(about).getNextStartedActivity().getAction());
		Activity login = login("20130001", "123456");
		waitFor(login::isFinishing);
		// After login the same button finishes the screen, with REQUSETCODE as result code and
		// ISACTION true in the result.
		about.findViewById(R.id.btnAction).performClick();
		assertTrue(about.isFinishing());
		assertEquals(BestBeautifulLibsAbout.REQUSETCODE, shadowOf(about).getResultCode());
		assertTrue(shadowOf(about).getResultIntent().getBooleanExtra(BestBeautifulLibsAbout.ISACTION, false));
	}

	@Test
	public void awardsShowTheirTextOrTheWaitingImage() {
		BestBeautifulLibWinningActivity awards = Robolectric.buildActivity(BestBeautifulLibWinningActivity.class).setup().get();
		waitFor(() -> awards.findViewById(R.id.llWinInfo).getVisibility() == View.VISIBLE);
		assertTrue(text(awards, R.id.tvContent).startsWith("一等奖：20130001《晨光里的阅览室》"));
		String url = WebInterfaces.BESTLIBS_AWARDS_INFO;
		// Pointing the static awards URL at the id=2 query gives the state where the waiting image
		// shows instead of the winner text.
		WebInterfaces.BESTLIBS_AWARDS_INFO = url + "?id=2";
		try {
			BestBeautifulLibWinningActivity waiting = Robolectric.buildActivity(BestBeautifulLibWinningActivity.class).setup().get();
			waitFor(() -> waiting.findViewById(R.id.ivAwait).getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, waiting.findViewById(R.id.llWinInfo).getVisibility());
		} finally {
			// The URL is restored in finally because it is static and later tests would otherwise
			// keep the altered value.
			WebInterfaces.BESTLIBS_AWARDS_INFO = url;
		}
	}

	/**
	 * Reads a TextView's text as a String. It throws ClassCastException if id is not a TextView.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
