/*
 * Opens an epub, a pdf and a pdg book in ReaderEx and shows the catalogue popup through
 * showCatalog. It checks entry titles and the page that an entry jumps to.
 */
package com.elnoren.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.elnoren.document.MuluElement;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.readerex.R;
import com.elnoren.util.Md5Util;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The catalogue: read from the book, shown in a list; choosing an entry jumps there. */
public class ReaderCatalogTest extends ReaderTestBase {

	private static ListView showCatalog(ReaderEx a) {
		a.findViewById(R.id.go_category_button).performClick();
		// 100 ms of idle lets the popup show before its list is looked up.
		idle(100);
		return (ListView) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.catalog_list);
	}

	private static String title(ListView list, int position) {
		return ((MuluElement) list.getAdapter().getItem(position)).getTitle();
	}

	@Test
	public void epubChapterFromItsOutline() throws Exception {
		pageMode("ReadModeEp", 0);
		ActivityController<ReaderEx> c = open(shelve(1008, 1, epub("a.epub", 200)));
		ReaderEx a = c.get();
		waitPage(a, 1);
		ListView list = showCatalog(a);
		assertEquals("第二章", title(list, 1));
		list.performItemClick(null, 1, 1);
		waitFor(() -> pages(a).getCurrentPageNo() > 10);
	}

	@Test
	public void pdfOutlineAndPdgCatalogueFromTheServer() throws Exception {
		ActivityController<ReaderEx> c = open(shelve(1009, 2, pdf("a.pdf")));
		ReaderEx a = c.get();
		waitPage(a, 1);
		// The catalogue is opened only once 1009_cat.xml under homeFolder has content.
		waitFor(() -> new File(ConstantModule.homeFolder, "1009/1009_cat.xml").length() > 0);
		ListView list = showCatalog(a);
		assertEquals("Chapter 2", title(list, 1));
		list.performItemClick(null, 1, 1);
		waitPage(a, 3);

		// A book opened by ACTION_VIEW on a file URI has no shelf id. Its folder and catalogue
		// file are named by Md5Util.strToMd5 of the file's path instead.
		ReaderEx e = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf("out.pdf"))).setClass(app(), ReaderEx.class)).get();
		waitPage(e, 1);
		String id = Md5Util.strToMd5(file("out.pdf").getPath());
		waitFor(() -> new File(ConstantModule.homeFolder, id + "/" + id + "_cat.xml").length() > 0);
		assertEquals("Chapter 2", title(showCatalog(e), 1));

		ActivityController<ReaderEx> d = open(shelve(401, 3, pdg("p401", 5)));
		ReaderEx b = d.get();
		waitPage(b, 1);
		// For the pdg book, the catalogue file sits in the book's own folder p401, not under
		// homeFolder.
		waitFor(() -> new File(file("p401"), "401_cat.xml").length() > 0);
		ListView pdg = showCatalog(b);
		assertEquals("封面页", title(pdg, 0));
		assertEquals("第一章", title(pdg, 1));
		// Clicking entry 1 does not turn the page. Position 2 is read after that click, and only
		// the click on position 2 moves the book to page 2.
		pdg.performItemClick(null, 1, 1);
		assertEquals("第一节", title(pdg, 2));
		pdg.performItemClick(null, 2, 2);
		waitPage(b, 2);
	}
}
