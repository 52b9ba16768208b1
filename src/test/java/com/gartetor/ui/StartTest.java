/*
 * Tests the splash activity LogoWenZhouLibrary. launch builds it with the given intent, waits
 * until some activity start has been recorded, and returns that start. The tests check that the
 * guest mode, school and area data are in place after a launch, that seeded school data is not
 * overwritten on a second launch, and that the ISBN from a goethe link is passed on to
 * MainActivity.
 */
package com.gartetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.gartetor.AppTest;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.school.dao.SqliteAreaDao;
import com.gartetor.school.dao.SqliteSchoolsDao;
import com.gartetor.school.document.SchoolInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

	private Intent launch(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(LogoWenZhouLibrary.class, intent).setup();
		// peek leaves the recorded start in place so that the next line can remove and return it.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void launcherSeedsTheSchoolOnceAndOpensMain() {
		Application app = RuntimeEnvironment.getApplication();
		// A null intent leaves the choice of launch intent to Robolectric.
		Intent next = launch(null);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertNull(next.getStringExtra("CaptureIsbn"));
		assertEquals(SaveLoginInfo.UNLOGIN, SaveLoginInfo.getMode(app));
		SqliteSchoolsDao schools = SqliteSchoolsDao.getInstance(app);
		SchoolInfo school = schools.get(963);
		assertEquals("http://m.mobilelib.example/images/logos/schools/963/logo_phmbl.png", school.getLogo());
		assertTrue(SqliteAreaDao.getInstance(app).exist(200));

		// The school row is changed and the app is launched again. The name stays "changed", so
		// the seeding step does not overwrite an existing row.
		school.setName("changed");
		schools.insertOrUpdate(school);
		launch(null);
		assertEquals("changed", schools.get(963).getName());
	}

	@Test
	public void goetheLinkHandsTheIsbnToMain() {
		// The ISBN arrives as the host part of the goethe URI and must reach MainActivity as the
		// CaptureIsbn extra.
		Intent next = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("goethe://9787302123456")));
		assertEquals("9787302123456", next.getStringExtra("CaptureIsbn"));
	}
}
