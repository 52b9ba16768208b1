/*
 * Tests the home screen's tile pager for a guest who has subscribed to one channel; before each
 * test the login mode is set to UNLOGIN and channel "3001" is subscribed through AppTest's
 * subscribe helper. start sets up MainActivity, finds the ScrollPagerView and hands waitFor a
 * readiness condition; MainShellTest reuses it. titles reads every child's title text in child
 * order, so a title's index in the list is also its child index, which tap and the drag test rely
 * on. swipe feeds the pager a three-event touch gesture, and tap clicks a tile by its title and
 * returns the intent that click started.
 */
package com.gartetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elnoren.other.util.ConstantModule;
import com.gartetor.AppTest;
import com.gartetor.document.RssChannelInfo;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.ui.rss.RssChannelContentActivity;
import com.gartetor.widget.ScrollPagerView;
import com.superlib.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class HomeGridTest extends AppTest {

	private Application app;

	@Before
	public void guestWithOneChannel() {
		// Kept in a field so that tap can read the activities the application records as started.
		app = RuntimeEnvironment.getApplication();
		SaveLoginInfo.saveMode(app, SaveLoginInfo.UNLOGIN);
		subscribe("3001", "温州新闻", 5, "guest");
	}

	/** Starts the home screen and waits until the school's web apps have been fetched. */
	public static ScrollPagerView start(ActivityController<MainActivity> controller) {
		MainActivity main = controller.setup().get();
		ScrollPagerView pager = (ScrollPagerView) main.findViewById(R.id.spvSubscriptions);
		// Both parts must hold: the server tile title is listed, and no live thread's class name
		// ends in $GetWebAppThread. The suffix match counts a nested class of that name inside any
		// outer class.
		waitFor(() -> titles(pager).contains("读者指南")
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("$GetWebAppThread")));
		return pager;
	}

	public static List<String> titles(ScrollPagerView pager) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Every child must contain the title view; a child without it makes findViewById
			// return null, and the getText call then throws NullPointerException.
			titles.add(((TextView) pager.getChildAt(i).findViewById(R.id.tvSubscriptionItemTitle)).getText().toString());
		}
		return titles;
	}

	private static void swipe(View view, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		// All three events share the down time t, with event times 0, 50 and 100 ms after it. The
		// move jumps from the start point to the end point in a single step.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	private Intent tap(ScrollPagerView pager, String title) {
		// If the title is missing, indexOf gives -1, getChildAt(-1) returns null, and performClick
		// throws NullPointerException.
		pager.getChildAt(titles(pager).indexOf(title)).performClick();
		// Each call removes the oldest recorded start, so every tap reads the intent that its own
		// click started.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void guestSeesFixedTilesAndServerAppsOnPages() {
		ScrollPagerView pager = start(Robolectric.buildActivity(MainActivity.class));
		List<String> titles = titles(pager);
		assertEquals("我的书架", titles.get(0));
		assertEquals("微视频", titles.get(1));
		assertTrue(titles.containsAll(List.of("温州新闻", "馆藏查询", "我的报纸", "注册读者证")));
		assertEquals(2, pager.getPageCount());
		// This drags leftwards from 90% to 10% of the width at y 50; for a width of 480 that is x
		// 432 to x 48, which should bring up page 1, the second page.
		swipe(pager, pager.getWidth() * 0.9f, 50, pager.getWidth() * 0.1f, 50);
		assertEquals(1, pager.getCurrentPage());
	}

	@Test
	public void tilesStartWhatTheyName() {
		ScrollPagerView pager = start(Robolectric.buildActivity(MainActivity.class));
		// The bookshelf tile is matched by its action alone, with no component class.
		assertEquals(ConstantModule.BookShelfAction, tap(pager, "我的书架").getAction());
		assertEquals(TittleVideoActivity.class.getName(), tap(pager, "微视频").getComponent().getClassName());
		Intent web = tap(pager, "馆藏查询");
		assertEquals(WebAppWebViewer.class.getName(), web.getComponent().getClassName());
		assertEquals("http://opac.citylib.example/m/search.html", web.getStringExtra("url"));
		assertEquals("com.gartetor.ui.MyNewspapers", tap(pager, "我的报纸").getComponent().getClassName());
		Intent rss = tap(pager, "温州新闻");
		assertEquals(RssChannelContentActivity.class.getName(), rss.getComponent().getClassName());
		// The RSS tile passes the subscribed channel as a parcelable, so its uuid is the same
		// "3001" that was subscribed in setup.
		assertEquals("3001", ((RssChannelInfo) rss.getParcelableExtra("channelInfo")).getUuid());
	}

	@Test
	public void editDeletesAndMovesTilesAndTheOrderSurvivesARestart() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		ScrollPagerView pager = start(controller);
		MainActivity main = controller.get();
		main.findViewById(R.id.tbtnEdit).performClick();
		View rss = pager.getChildAt(titles(pager).indexOf("温州新闻"));
		rss.findViewById(R.id.ibtnSubscriptionDelete).performClick();
		assertFalse(titles(pager).contains("温州新闻"));
		// drag 新书推荐 onto the third tile
		int from = titles(pager).indexOf("新书推荐");
		View tile = pager.getChildAt(from);
		View third = pager.getChildAt(2);
		swipe(pager, tile.getLeft() + 10, tile.getTop() + 10, third.getLeft() + 10, third.getTop() + 10);
		assertEquals("新书推荐", titles(pager).get(2));
		main.onBackPressed();
		// The order is captured after leaving edit mode, and the restarted activity must show the
		// same list. It therefore has to be persisted by the time the activity is destroyed at the
		// latest.
		List<String> order = titles(pager);
		// The first activity is torn down completely before the second one is built from fresh.
		controller.pause().stop().destroy();

		ScrollPagerView again = start(Robolectric.buildActivity(MainActivity.class));
		assertEquals(order, titles(again));
	}
}
