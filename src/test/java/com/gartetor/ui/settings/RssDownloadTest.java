/*
 * Covers offline download of subscriptions. The settings switch marks every subscription for
 * offline reading, and list taps toggle single ones. RssDownloadActivity starts the download
 * service and finishes when done, and RSSDetailInfoLoadTask then serves the stored article while
 * the proxy port is redirected. A second test stores wifi-only and checks that the download screen
 * offers the settings instead of downloading. setUp subscribes two channels for guest and
 * registers the created service's binder so the activity's bind reaches it.
 */
package com.gartetor.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.gartetor.AppTest;
import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.dao.SqliteSiteDao;
import com.gartetor.dao.SqliteUserSettingDao;
import com.gartetor.document.RssCollectionsInfo;
import com.gartetor.document.RssNewsDetailInfo;
import com.gartetor.document.RssChannelItemInfo;
import com.gartetor.document.UserSettingInfo;
import com.gartetor.logic.RSSDetailInfoLoadTask;
import com.gartetor.logic.RssDownloadService;
import com.gartetor.task.AsyncTaskListenerImpl;
import com.superlib.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class RssDownloadTest extends AppTest {

	private Application app;
	/**
	 * Both fields are set in setUp and shared by the helper and both tests.
	 */
	private SqliteCollectionsDao collectionsDao;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		collectionsDao = SqliteCollectionsDao.getInstance(app);
		// subscribe is inherited. The two subscriptions are channel 1001 with type 5 and 3001 with
		// type 2.
		subscribe("1001", "温图动态", 5, "guest");
		subscribe("3001", "温州日报", 2, "guest");
		RssDownloadService service = Robolectric.buildService(RssDownloadService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RssDownloadService.class), service.onBind(null));
	}

	/**
	 * Returns the subscription's offline flag: 1 when it will be downloaded, 0 when not.
	 */
	private int readOffline(String id) {
		return collectionsDao.getSiteInfo(id, 963, "guest").getReadOffline();
	}

	@Test
	public void pickedSubscriptionsDownloadAndThenReadWithoutTheServer() {
		RssDownloadSettingsActivity settings = Robolectric.buildActivity(RssDownloadSettingsActivity.class).setup().get();
		((Switch) settings.findViewById(R.id.swh_AllOnline)).setChecked(true);
		assertEquals(1, readOffline("1001"));
		assertEquals(1, readOffline("3001"));
		ListView list = (ListView) settings.findViewById(R.id.lv_downLoadSettingList);
		// Tapping row 0 toggles only 1001 off, and the second tap below turns it back on, so both
		// channels download.
		shadowOf(list).performItemClick(0);
		assertEquals(0, readOffline("1001"));
		assertEquals(1, readOffline("3001"));
		shadowOf(list).performItemClick(0);

		ActivityController<RssDownloadActivity> download = Robolectric.buildActivity(RssDownloadActivity.class).setup();
		// The download screen starts RssDownloadService as soon as it is set up.
		assertTrue(shadowOf(app).getNextStartedService().getComponent().getClassName().endsWith("RssDownloadService"));
		waitFor(() -> download.get().isFinishing());
		ProgressBar progress = (ProgressBar) download.get().findViewById(R.id.pb_downingProgress);
		// Max and progress are both 200 once the screen finishes, so the bar ends full.
		assertEquals(200, progress.getMax());
		assertEquals(200, progress.getProgress());

		SqliteSiteDao siteDao = SqliteSiteDao.getInstance(app, "1001");
		assertNotNull(siteDao.getSiteInfo("101").getArticle());
		assertNotNull(SqliteSiteDao.getInstance(app, "3001").getSiteInfo("30010").getArticle());
		// A one-slot array lets the anonymous listener hand the loaded detail back to the test.
		RssNewsDetailInfo[] shown = new RssNewsDetailInfo[1];
		RSSDetailInfoLoadTask task = new RSSDetailInfoLoadTask(app);
		task.setSiteDao(siteDao);
		task.setAsyncTaskListener(new AsyncTaskListenerImpl() {
			@Override
			public void onPostExecute(Object result) {
				shown[0] = (RssNewsDetailInfo) result;
			}
		});
		RssChannelItemInfo item = new RssChannelItemInfo();
		item.setId("101");
		item.setResourceType(5);
		String port = System.getProperty("http.proxyPort");
		// With the proxy port redirected during the task, the article it returns is the one stored
		// by the download.
		System.setProperty("http.proxyPort", "1");
		try {
			task.execute(item);
			waitFor(() -> task.isFinished());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertTrue(shown[0].getArticle().contains("开馆时间调整"));
		// No favourite row exists for guest, so the detail is not marked favourite.
		assertFalse(shown[0].isFavorite());
	}

	@Test
	public void wifiOnlyDownloadOnAMobileNetworkOffersTheSettings() {
		UserSettingInfo setting = new UserSettingInfo();
		setting.setUsername("guest");
		setting.setWifiOnly(1);
		SqliteUserSettingDao.getInstance(app).insertOrUpdate(setting);
		RssCollectionsInfo info = collectionsDao.getSiteInfo("1001", 963, "guest");
		// Marking 1001 for offline reading gives the screen something it would otherwise download.
		collectionsDao.updateToReadOffLine(963, "guest", "1001");

		ActivityController<RssDownloadActivity> download = Robolectric.buildActivity(RssDownloadActivity.class).setup();
		// Idling lets the screen show its prompt, and nothing has been written to 1001's store by
		// then.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(app.getString(R.string.current_wifi_only_go_setting), dialog.getMessage().toString());
		assertFalse(download.get().isFinishing());
		assertEquals(0, SqliteSiteDao.getInstance(app, info.getSiteId()).getCount());

		// Cancel is what finishes the screen, since the prompt alone leaves it open.
		download.get().findViewById(R.id.btn_cancleDownLoad).performClick();
		assertTrue(download.get().isFinishing());
	}
}
