/*
 * Drives the academic search box end to end under Robolectric. A home-screen tile opens the thesis
 * channel box, a keyword opens the results list, and an item opens a reader through the path
 * request screen. The results screen then reopens the box, whose history, speech input and delete
 * buttons are checked in turn. Each screen is built from the intent the previous one started, so
 * the test follows the app's own navigation instead of creating screens directly. A second test
 * checks that history survives a recreated box and that its fragment is added once.
 */
package com.gartetor.scholarship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.other.util.ConstantModule;
import com.elnoren.pathserver.PathRequestActivity;
import com.elnoren.widget.ReaderEx;
import com.elnoren.widget.ReaderTestBase;
import com.gartetor.scholarship.ui.AbstractSearchChannelActivity;
import com.gartetor.scholarship.ui.SearchChannelActivity;
import com.gartetor.scholarship.ui.SearchResultsActivity;
import com.gartetor.scholarship.ui.SearchThesisActivity;
import com.gartetor.scholarship.ui.SearchThesisChannelActivity;
import com.gartetor.ui.HomeGridTest;
import com.gartetor.ui.MainActivity;
import com.gartetor.ui.SpeechActivity;
import com.gartetor.widget.ScrollPagerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

public class SearchBoxTest extends ScholarshipTest {

	@Test
	public void keywordIsKeptInTheChannelsHistoryAndOpensItsResults() {
		ScrollPagerView home = HomeGridTest.start(Robolectric.buildActivity(MainActivity.class));
		// The tile is found by its title, not its position, so a reordered grid still hits the
		// same tile.
		home.getChildAt(HomeGridTest.titles(home).indexOf("论文检索")).performClick();
		Intent tile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Built from the started intent, so whatever extras the tile put in it reach the box.
		SearchThesisChannelActivity box = Robolectric.buildActivity(SearchThesisChannelActivity.class, tile).setup().get();
		((EditText) box.findViewById(R.id.etSearch)).setText("图书馆");
		box.findViewById(R.id.ivSearch).performClick();
		Intent results = shadowOf(box).getNextStartedActivity();
		assertEquals(SearchThesisActivity.class.getName(), results.getComponent().getClassName());
		// The typed keyword appears percent-encoded in sw, the channel is fixed to searchThesis,
		// and Pages is left empty in the stored path.
		assertEquals("http://book.m.catalog.example/jsonsearch.jsp?sw=%E5%9B%BE%E4%B9%A6%E9%A6%86&channel=searchThesis&Pages=", results.getStringExtra("searchPath"));
		// The box finishes once it has handed the search on, so it is not left behind the results
		// screen.
		assertTrue(box.isFinishing());

		SearchThesisActivity thesis = Robolectric.buildActivity(SearchThesisActivity.class, results).setup().get();
		ListView list = thesis.findViewById(R.id.lvContent);
		// Results load in the background; two rows are expected for this keyword before an item is
		// tapped.
		waitFor(() -> NewspaperTest.rows(list) == 2);
		shadowOf(list).performItemClick(0);
		Intent read = shadowOf(thesis).getNextStartedActivity();
		assertEquals(PathRequestActivity.class.getName(), read.getComponent().getClassName());
		PathRequestActivity path = Robolectric.buildActivity(PathRequestActivity.class, read).setup().get();
		// The path request screen finishes after starting the reader, so its started intent is
		// read only then.
		waitFor(() -> path.isFinishing());
		ReaderEx reader = Robolectric.buildActivity(ReaderEx.class, shadowOf(path).getNextStartedActivity()).setup().get();
		// Page 1 of 3 must be showing before the next button is tapped, and the second page must
		// then load as well.
		ReaderTestBase.waitPage(reader, 1);
		assertEquals("1/3", ReaderTestBase.text(reader, com.elnoren.readerex.R.id.read_page_tip));
		reader.findViewById(com.elnoren.readerex.R.id.btn_next).performClick();
		ReaderTestBase.waitPage(reader, 2);
		// Both loaded pages must be left in the online cache folder named after the reader
		// intent's ssid extra; 0 is only the fallback when that extra is absent.
		File cache = new File(ConstantModule.homeFolder, "online_cache/" + reader.getIntent().getIntExtra("ssid", 0));
		assertTrue(new File(cache, "000001.pdg").length() > 0 && new File(cache, "000002.pdg").length() > 0);
		shadowOf(list).performItemClick(1);
		NewspaperTest.deliver("图书馆读者行为研究");

		thesis.findViewById(R.id.rlSearch).performClick();
		// The results screen reopens the box for a result with SEARCH_REQUEST_CODE, so that the
		// new keyword comes back to it.
		ShadowActivity.IntentForResult again = shadowOf(thesis).getNextStartedActivityForResult();
		assertEquals(SearchResultsActivity.SEARCH_REQUEST_CODE, again.requestCode);
		SearchChannelActivity reopened = Robolectric.buildActivity(SearchChannelActivity.class, again.intent).setup().get();
		// The reopened box is prefilled with the last keyword, and its history holds just that one
		// entry.
		assertEquals("图书馆", ((EditText) reopened.findViewById(R.id.etSearch)).getText().toString());
		ListView history = reopened.findViewById(R.id.lvSearchHistory);
		assertEquals(1, history.getAdapter().getCount());

		reopened.findViewById(R.id.ivSpeak).performClick();
		ShadowActivity.IntentForResult speech = shadowOf(reopened).getNextStartedActivityForResult();
		assertEquals(SpeechActivity.class.getName(), speech.intent.getComponent().getClassName());
		// The speech screen's reply is faked by handing back a result extra; the box must copy it
		// into the search field.
		shadowOf(reopened).receiveResult(speech.intent, Activity.RESULT_OK, new Intent().putExtra("result", "电子书"));
		assertEquals("电子书", ((EditText) reopened.findViewById(R.id.etSearch)).getText().toString());

		reopened.findViewById(R.id.llSearch).performClick();
		// The box's own result code and intent are passed back to the waiting results screen,
		// which must then finish so the new search replaces it.
		shadowOf(thesis).receiveResult(again.intent, shadowOf(reopened).getResultCode(), shadowOf(reopened).getResultIntent());
		assertTrue(thesis.isFinishing());

		SearchChannelActivity third = Robolectric.buildActivity(SearchChannelActivity.class, again.intent).setup().get();
		ListView kept = third.findViewById(R.id.lvSearchHistory);
		// Two entries now, newest first: the spoken keyword sits at row 0.
		assertEquals(2, kept.getAdapter().getCount());
		assertEquals("电子书", ((TextView) kept.getAdapter().getView(0, null, kept).findViewById(R.id.tvKeyword)).getText().toString());
		// Deleting row 1 through its own button removes only that entry.
		kept.getAdapter().getView(1, null, kept).findViewById(R.id.ivDelete).performClick();
		assertEquals(1, kept.getAdapter().getCount());
		third.findViewById(R.id.btnClearHistory).performClick();
		// A newly built box shows no history, so clearing must reach the stored list and not only
		// the adapter.
		assertEquals(0, Robolectric.buildActivity(SearchChannelActivity.class, again.intent).setup().get()
				.<ListView>findViewById(R.id.lvSearchHistory).getAdapter().getCount());
	}

	@Test
	public void historyKeepsItsChannelAndIsShownOnceWhenTheBoxIsRecreated() {
		// Opened directly with the thesis channel extra, skipping the home tile.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchChannelActivity.class).putExtra("channel", AbstractSearchChannelActivity.CHANNEL_THESIS);
		SearchChannelActivity first = Robolectric.buildActivity(SearchChannelActivity.class, intent).setup().get();
		((EditText) first.findViewById(R.id.etSearch)).setText("图书馆");
		first.findViewById(R.id.ivSearch).performClick();
		// The box goes through setup and then recreate, as on a configuration change; it must
		// still list one entry and hold a single fragment, not one per creation.
		SearchChannelActivity box = Robolectric.buildActivity(SearchChannelActivity.class, intent).setup().recreate().get();
		assertEquals(1, box.<ListView>findViewById(R.id.lvSearchHistory).getAdapter().getCount());
		assertEquals(1, box.<ViewGroup>findViewById(R.id.fragmentContainer).getChildCount());
	}
}
