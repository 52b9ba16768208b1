/*
 * Checks that the RSS cloud service, started for a logged-in user, rebuilds the local
 * subscriptions from the server's list while keeping still-pending local actions, and that its
 * binder pushes later changes to the server. The test logs in on the server, saves the same
 * credentials locally, and seeds the collections and action-history tables. It then starts the
 * service and waits on the stored subscription version. After that, each binder call is confirmed
 * twice: its history row disappears, and the server's list changes.
 */
package com.gartetor.logic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.gartetor.AppTest;
import com.gartetor.WebInterfaces;
import com.gartetor.dao.RssSharedData;
import com.gartetor.dao.SqliteCollectionsDao;
import com.gartetor.dao.SqliteRssActionHistoryDao;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.util.NetUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class RssCloudServiceTest extends AppTest {

	private static final String USER = "20130003";

	/**
	 * Raw text of the server's current subscription list; the assertions only search it for a
	 * quoted site id.
	 */
	private String cloudList() {
		return NetUtil.getString(WebInterfaces.RSS_CLOUD_UPDATE_SUBSCRIPTION);
	}

	@Test
	public void cloudListMergesWithPendingActionsAndSubscriptionsReachTheServer() {
		Application app = RuntimeEnvironment.getApplication();
		// The server login must succeed first, so that the server-side checks below refer to this
		// account; the same user and password are then saved locally.
		assertNotNull(NetUtil.getString(String.format(WebInterfaces.LOGIN_PARAM, 963, USER, "123456")));
		SaveLoginInfo.saveUserInfo(app, USER, "123456", 200, 963);
		SqliteCollectionsDao dao = SqliteCollectionsDao.getInstance(app);
		SqliteRssActionHistoryDao history = SqliteRssActionHistoryDao.getInstance(app);
		// Seeds a local subscription "1002" with a pending action 1, a local "3002" with no
		// pending action, and a pending action 2 for "3001" in the other id slot; below, action 1
		// is what an add leaves and action 2 what a delete leaves.
		subscribe("1002", null, 5, USER);
		history.insert("1002", null, USER, 1, 0);
		subscribe("3002", null, 2, USER);
		history.insert(null, "3001", USER, 2, 0);

		ServiceController<RssCloudService> controller = Robolectric.buildService(RssCloudService.class).create().startCommand(0, 1);
		// A positive version code marks the end of the first sync. "1001" was never added locally,
		// so it comes from the server. "1002" survives because of its pending add, "3002" is
		// dropped, and "3001" is absent.
		waitFor(() -> RssSharedData.getSubscriptionVersionCode(app) > 0);
		assertNotNull(dao.getSiteInfo("1001", 963, USER));
		assertNotNull(dao.getSiteInfo("1002", 963, USER));
		assertNull(dao.getSiteInfo("3002", 963, USER));
		assertNull(dao.getSiteInfo("3001", 963, USER));

		// The cast holds only while onBind returns the service's RssCloudBinder.
		RssCloudService.RssCloudBinder binder = (RssCloudService.RssCloudBinder) controller.get().onBind(null);
		binder.addSubscription("-5", "1002", "文化温州", 5);
		waitFor(() -> !history.exist("1002", null, USER, 1, 0));
		assertTrue(cloudList().contains("\"1002\""));
		binder.deleteSubscription("1001", 5);
		waitFor(() -> !history.exist("1001", null, USER, 2, 0));
		assertFalse(cloudList().contains("\"1001\""));
	}
}
