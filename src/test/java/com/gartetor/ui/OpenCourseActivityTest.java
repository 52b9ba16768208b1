/*
 * Tests the open-course screen. Its content lives in a fragment tagged "OpenCourseFragment" whose
 * ViewPager pages are looked up by the "android:switcher:<pager id>:<position>" tag that
 * FragmentPagerAdapter gives them. The first test reads the recommendation page, switches to the
 * category page and filters it through the all-categories grid. It then searches by running
 * OpenCourseSearchActivity separately and handing its result back through receiveResult, and opens
 * a course in the player. The second test repeats the search after recreate, so it exercises the
 * fragments the activity restores.
 */
package com.gartetor.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elnoren.video.document.VideoSeriesInfo;
import com.elnoren.video.player.SsvideoPlayerActivity;
import com.gartetor.AppTest;
import com.superlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class OpenCourseActivityTest extends AppTest {

	private static Fragment page(OpenCourseActivity activity, int position) {
		Fragment pages = activity.getSupportFragmentManager().findFragmentByTag("OpenCourseFragment");
		// Returns null until the pager has created the fragment for that position.
		return pages.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpContent + ":" + position);
	}

	private static ListView list(OpenCourseActivity activity, int position) {
		// The page must have a view; otherwise getView returns null and this throws
		// NullPointerException.
		return (ListView) page(activity, position).getView().findViewById(R.id.lvContent);
	}

	private static String title(ListView list, int position) {
		return ((VideoSeriesInfo) list.getItemAtPosition(position)).getTitle();
	}

	/** Open courses: recommendations, a category's courses, a search, and a course opens the player. */
	@Test
	public void recommendCategorySearchAndPlay() {
		OpenCourseActivity activity = Robolectric.buildActivity(OpenCourseActivity.class).setup().get();
		assertEquals("公开课", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
		// The page is null-checked first because the list helper dereferences the page's view.
		waitFor(() -> page(activity, 0) != null && list(activity, 0).getCount() == 2);
		assertEquals("红楼梦人物谈", title(list(activity, 0), 0));

		Fragment pages = activity.getSupportFragmentManager().findFragmentByTag("OpenCourseFragment");
		((RadioGroup) ((ViewGroup) pages.getView()).getChildAt(1)).getChildAt(1).performClick();
		// A page fragment can exist before its view does, so both are checked before the list is
		// read.
		waitFor(() -> page(activity, 1) != null && page(activity, 1).getView() != null && list(activity, 1).getCount() == 4);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llAll).getVisibility());
		activity.findViewById(R.id.llAll).performClick();
		GridView catas = (GridView) activity.findViewById(R.id.gvAllClass);
		waitFor(() -> catas.getVisibility() == View.VISIBLE && catas.getAdapter().getCount() == 4);
		// Calls the grid's item-click listener directly with a null view, position 2 and id 2. The
		// selected category then shows in tvAll and narrows the list to one course.
		catas.performItemClick(null, 2, 2);
		assertEquals("历史", ((TextView) activity.findViewById(R.id.tvAll)).getText().toString());
		waitFor(() -> list(activity, 1).getCount() == 1 && title(list(activity, 1), 0).equals("宋代的城市生活"));

		activity.findViewById(R.id.ivSearch).performClick();
		Intent searchIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The search screen is started for a result with channel 6.
		assertEquals(6, searchIntent.getIntExtra("channel", 0));
		OpenCourseSearchActivity search = Robolectric.buildActivity(OpenCourseSearchActivity.class, searchIntent).setup().get();
		((EditText) search.findViewById(R.id.etSearch)).setText("唐诗");
		search.findViewById(R.id.ivSearch).performClick();
		// searchIntent is passed back as the request so that the result matches the pending
		// for-result start; the data is the search activity's own result intent.
		shadowOf(activity).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		waitFor(() -> list(activity, 1).getCount() == 1 && title(list(activity, 1), 0).equals("唐诗的格律"));

		list(activity, 1).performItemClick(null, 0, 0);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(SsvideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("oc4", ((VideoSeriesInfo) play.getSerializableExtra("SeriesInfo")).getSerid());
		// This player start carries moduleId 1; the micro-video test expects 2 for its player.
		assertEquals(1, play.getIntExtra("moduleId", 0));
	}

	/** After a rotation the restored category page still takes a search. */
	@Test
	public void searchAfterRecreate() {
		ActivityController<OpenCourseActivity> controller = Robolectric.buildActivity(OpenCourseActivity.class).setup();
		// Page 1 must exist before the recreate, so that the saved state includes it.
		waitFor(() -> page(controller.get(), 1) != null && list(controller.get(), 0).getCount() == 2);
		// recreate tears the activity down and builds a new instance from the saved state. All
		// later lookups go through the new instance's fragment manager.
		OpenCourseActivity activity = controller.recreate().get();
		Fragment pages = activity.getSupportFragmentManager().findFragmentByTag("OpenCourseFragment");
		((RadioGroup) ((ViewGroup) pages.getView()).getChildAt(1)).getChildAt(1).performClick();
		// page 1 is dereferenced without a null check, so the restored fragment must already be
		// present when the condition first runs.
		waitFor(() -> page(activity, 1).getView() != null && list(activity, 1).getCount() == 4);

		activity.findViewById(R.id.ivSearch).performClick();
		Intent searchIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		OpenCourseSearchActivity search = Robolectric.buildActivity(OpenCourseSearchActivity.class, searchIntent).setup().get();
		((EditText) search.findViewById(R.id.etSearch)).setText("唐诗");
		search.findViewById(R.id.ivSearch).performClick();
		shadowOf(activity).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		waitFor(() -> list(activity, 1).getCount() == 1 && title(list(activity, 1), 0).equals("唐诗的格律"));
	}
}
