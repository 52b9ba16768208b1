/*
 * Opens the reader from intents that do not come from the shelf and waits for the first page to
 * show. The sources are a local EPUB or PDF viewed by file URI, a book read online from a path
 * server answer, and journal pages starting later in the book. The online cases also check that
 * pages are cached on disk.
 */
package com.elnoren.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.elnoren.other.util.ConstantModule;
import com.elnoren.readerex.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Books that do not come from the shelf: a file opened from outside, a book read online, journal pages. */
public class ReaderSourcesTest extends ReaderTestBase {

	@Test
	public void outsideFileOpensByItsType() throws Exception {
		pageMode("ReadModeEp", 0);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(epub("out.epub", 100))).setClass(app(), ReaderEx.class);
		ActivityController<ReaderEx> c = open(view);
		waitPage(c.get(), 1);

		Intent viewPdf = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf("out.pdf"))).setClass(app(), ReaderEx.class);
		ActivityController<ReaderEx> d = open(viewPdf);
		// The PDF case waits on the tip text, 1/3 for the three-page test PDF.
		waitFor(() -> text(d.get(), R.id.read_page_tip).equals("1/3"));
	}

	@Test
	public void bookReadOnlineFetchesItsPagesFromTheServer() throws Exception {
		Intent intent = new Intent(ConstantModule.ReaderExAction).putExtra("fromType", 1).putExtra("ssoiac", "s1")
				.putExtra("resdata", response("601", "在线书", 3, "http://reader.service.example/book/601/601.pdz"));
		ActivityController<ReaderEx> c = open(intent.setClass(app(), ReaderEx.class));
		waitFor(() -> text(c.get(), R.id.read_page_tip).equals("1/3"));
		assertEquals("在线书", text(c.get(), R.id.book_name));
		File cache = new File(ConstantModule.homeFolder, "online_cache/601");
		// The first two pages must be fetched into the book's online cache folder, named as in a
		// PDG folder.
		waitFor(() -> new File(cache, "000001.pdg").length() > 0 && new File(cache, "000002.pdg").length() > 0);
	}

	@Test
	public void journalPagesStartAtTheirFirstPage() throws Exception {
		Intent intent = new Intent(ConstantModule.ReaderExAction).putExtra("fromType", 3).putExtra("title", "期刊")
				.putExtra("startPage", 5).putExtra("resdata", response("701", "期刊", 2, null));
		ActivityController<ReaderEx> c = open(intent.setClass(app(), ReaderEx.class));
		// Start page 5 with two pages ends at page 6, so the tip reads 5/6.
		waitFor(() -> text(c.get(), R.id.read_page_tip).equals("5/6"));
		waitFor(() -> new File(ConstantModule.homeFolder, "online_cache/701/5.pdg").length() > 0);
		assertTrue(pages(c.get()).getCurrentPageNo() == 5);
	}
}
