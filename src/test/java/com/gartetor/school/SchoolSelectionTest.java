/*
 * Walks school selection from the district list through a city's schools to that school's login.
 * It then checks that a successful login stores the chosen school and closes the school list.
 */
package com.gartetor.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.view.ViewGroup;

import com.gartetor.ApplicationConfig;
import com.gartetor.R;
import com.gartetor.ui.LoginActivity;
import com.gartetor.widget.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SchoolSelectionTest extends LoginAppTest {

	/**
	 * Fakes a pull-down gesture: a press at y 10 and a release 590 pixels lower 300 ms later,
	 * which the list must take as a refresh.
	 */
	private void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 10, 600, 0));
	}

	@Test
	public void citiesFromTheServerLeadToASchoolAndItsLogin() {
		Intent intent = new Intent(ApplicationConfig.SelectSchoolAction);
		assertEquals(SchoolDistrictActivity.class.getName(), context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		Activity district = Robolectric.buildActivity(SchoolDistrictActivity.class, intent).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) district.findViewById(android.R.id.list);
		// Four cities are expected; their initials give three index letters, with H first.
		waitFor(() -> list.getAdapter().getCount() == 4);
		ViewGroup letters = (ViewGroup) district.findViewById(R.id.llLetters);
		assertEquals("H", ((TextView) letters.getChildAt(0)).getText().toString());
		assertEquals(3, letters.getChildCount());

		pull(list);
		// The refresh must start on the gesture and then end by itself.
		assertTrue(list.isRefreshing());
		waitFor(() -> !list.isRefreshing());

		// Row 3 must carry cityId 100 in the intent it starts.
		shadowOf(list).performItemClick(3);
		Intent city = shadowOf(district).getNextStartedActivity();
		assertEquals(100, city.getIntExtra("cityId", 0));
		Activity schools = Robolectric.buildActivity(SelectSchoolActivity.class, city).setup().get();
		ListView lvSchools = (ListView) schools.findViewById(R.id.lvSchools);
		// The city lists two schools, and the adapter's items are the school names themselves.
		assertEquals(2, lvSchools.getAdapter().getCount());
		assertEquals("温州大学图书馆", lvSchools.getAdapter().getItem(0));
		shadowOf(lvSchools).performItemClick(0);

		Intent loginIntent = shadowOf(schools).getNextStartedActivity();
		Activity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		assertEquals("温州大学图书馆", ((TextView) login.findViewById(R.id.tvSchoolName)).getText().toString());
		((EditText) login.findViewById(R.id.etAccount)).setText("30010001");
		((EditText) login.findViewById(R.id.etPassword)).setText("654321");
		login.findViewById(R.id.btnLogin).performClick();
		// This login is for school 1001, not the seeded 963, so the saved school id must change to
		// it.
		waitFor(() -> login.isFinishing());
		assertEquals(SaveLoginInfo.LOGIN_ONLINE, SaveLoginInfo.getMode(context));
		assertEquals(1001, SaveLoginInfo.getSchoolId(context));
		// Handing RESULT_OK back makes the school list close as well.
		shadowOf(schools).receiveResult(loginIntent, Activity.RESULT_OK, null);
		assertTrue(schools.isFinishing());
	}
}
