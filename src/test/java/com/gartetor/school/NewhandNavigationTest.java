/*
 * Checks the first-run guide: it has three pages, and a start button on the last page opens the
 * home and finishes the guide.
 */
package com.gartetor.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.gartetor.AppTest;
import com.gartetor.R;
import com.gartetor.ui.MainActivity;
import com.gartetor.ui.NewhandNavigationActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NewhandNavigationTest extends AppTest {

	@Test
	public void guidePagesItsImagesAndTheLastOneLeavesToTheHome() {
		Activity guide = Robolectric.buildActivity(NewhandNavigationActivity.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.myContentContainer);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		// Idling lets the pager build page 2, whose button is then looked up by its text.
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> start = new ArrayList<View>();
		pager.findViewsWithText(start, "马上启航!", View.FIND_VIEWS_WITH_TEXT);
		start.get(0).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}
}
