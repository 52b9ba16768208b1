/*
 * Base for the login tests. It seeds school 963 in area 200 before each test and puts the academic
 * search hosts back after it. It offers start, which runs the launcher into the home screen, and
 * login, which fills and submits the login screen reached by an intent. login returns the activity
 * straight after the tap, so callers wait for it to finish or to show an error.
 */
package com.gartetor.school;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.gartetor.AppTest;
import com.gartetor.ApplicationConfig;
import com.gartetor.R;
import com.gartetor.WebInterfaces;
import com.gartetor.scholarship.ScholarshipWebInterfaces;
import com.gartetor.school.dao.SqliteAreaDao;
import com.gartetor.school.dao.SqliteSchoolsDao;
import com.gartetor.school.document.AreaInfo;
import com.gartetor.school.document.SchoolInfo;
import com.gartetor.ui.LoginWenZhouActivity;
import com.gartetor.ui.LogoWenZhouLibrary;
import com.gartetor.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Seeds school 963 and area 200 as LogoWenZhouLibrary does, and logs in through the login screen. */
public abstract class LoginAppTest extends AppTest {

	protected Context context = RuntimeEnvironment.getApplication();

	/**
	 * Captured when the test object is built, before any login runs, so the after-hook can restore
	 * these values.
	 */
	private final String[] scholarshipDomains = { ScholarshipWebInterfaces.DOMAIN, ScholarshipWebInterfaces.BOOK_DOMAIN,
			ScholarshipWebInterfaces.ENG_DOMAIN, ScholarshipWebInterfaces.JOUR_DOMAIN, ScholarshipWebInterfaces.NP_DOMAIN,
			ScholarshipWebInterfaces.QW_DOMAIN, ScholarshipWebInterfaces.WAP_DOMAIN };

	/** A login points the academic search at the area's hosts; the other parts' tests expect its own. */
	@After
	public void restoreScholarshipDomains() {
		String[] d = scholarshipDomains;
		// resetInterfaces takes the seven hosts in the same order the array holds them.
		ScholarshipWebInterfaces.resetInterfaces(d[0], d[1], d[2], d[3], d[4], d[5], d[6]);
	}

	@Before
	public void seedSchool() {
		SqliteSchoolsDao.getInstance(context).insertOrUpdate(new SchoolInfo(963, "温州图书馆", "", "", "", 200, 100, "", "", "", ""));
		// Area 200 is given the app's own WebInterfaces hosts, so school 963 resolves to them.
		SqliteAreaDao.getInstance(context).insertOrUpdate(new AreaInfo(200, "", "新版移动图书馆", WebInterfaces.DOMAIN,
				WebInterfaces.BOOK_DOMAIN, WebInterfaces.ENG_DOMAIN, WebInterfaces.JOUR_DOMAIN, WebInterfaces.NP_DOMAIN,
				WebInterfaces.QW_DOMAIN, WebInterfaces.WAP_DOMAIN));
	}

	/** The app's start: the launcher, then the home screen it opens. */
	protected ActivityController<MainActivity> start() {
		Activity logo = Robolectric.buildActivity(LogoWenZhouLibrary.class).setup().get();
		// The launcher starts the home only after its own work, so the test waits until a started
		// intent appears.
		waitFor(() -> shadowOf(logo).peekNextStartedActivity() != null);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(logo).getNextStartedActivity()).setup();
		// Clears what the home started during setup, so tests read only what their own taps start.
		shadowOf(main.get()).clearNextStartedActivities();
		return main;
	}

	/** The login screen as the header opens it (ApplicationConfig.SelectSchoolOrLogin), after a tap on 登录. */
	protected Activity login(String card, String password) {
		return login(new Intent(ApplicationConfig.SelectSchoolOrLogin), card, password);
	}

	protected Activity login(Intent intent, String card, String password) {
		// Resolving the intent first proves it really leads to LoginWenZhouActivity before that
		// screen is built by hand.
		assertEquals(LoginWenZhouActivity.class.getName(), context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		// A copy is passed so that the caller's intent stays as it was, for example for a later
		// receiveResult.
		Activity activity = Robolectric.buildActivity(LoginWenZhouActivity.class, new Intent(intent)).setup().get();
		((EditText) activity.findViewById(R.id.etAccount)).setText(card);
		((EditText) activity.findViewById(R.id.etPassword)).setText(password);
		activity.findViewById(R.id.btnLogin).performClick();
		return activity;
	}
}
