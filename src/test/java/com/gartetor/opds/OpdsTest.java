/*
 * Drives the OPDS screens from the list of sources through browsing, search, login and the book
 * detail page. The helpers fill and confirm the app's two-field input dialog and read titles out
 * of list adapters. They also track the stack of sub-feed lists that the site activity adds to its
 * container, so depth() and top() describe how far navigation has gone. Every test except the
 * first opens the first source with openSite(). That call stores the activity in the site field,
 * which top(), depth() and the tests read.
 */
package com.gartetor.opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.dao.SqliteShelfDao;
import com.elnoren.util.Entry;
import com.elnoren.util.Md5Util;
import com.gartetor.AppTest;
import com.gartetor.dao.SqliteFavoriteDao;
import com.gartetor.dao.SqliteLibraryDao;
import com.gartetor.dao.SqliteLibraryLoginInfoDao;
import com.gartetor.document.OpdsLibraryInfo;
import com.gartetor.document.OpdsLoginInfo;
import com.gartetor.weibo.WeiboShareActivity;
import com.superlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import roboguice.RoboGuice;

public class OpdsTest extends AppTest {

	/**
	 * MAIN is the URL of the first seeded source. UUID is its MD5, the key under which the tests
	 * look up the stored library and its login.
	 */
	static final String MAIN = "http://epub.library-one.example/lucicat.php";
	static final String UUID = Md5Util.strToMd5(MAIN);

	private OpdsSiteActivity site;

	/**
	 * Runs pending main-looper work so dialog clicks and list updates take effect before the next
	 * assertion.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fills the latest dialog's first field and, unless two is null, its second, then presses yes
	 * and idles; a dialog with one answer gets null.
	 */
	private void answer(String one, String two) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.myedit1)).setText(one);
		if (two != null) {
			((EditText) dialog.findViewById(R.id.myedit2)).setText(two);
		}
		dialog.findViewById(R.id.btn_yes).performClick();
		idle();
	}

	private List<String> names(ListView lv) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Casts every row to OpdsLibraryInfo, so it suits only the source list.
			names.add(((OpdsLibraryInfo) lv.getAdapter().getItem(i)).getTitle());
		}
		return names;
	}

	/** Opens the first source (书库) from the list, as a tap on its row does. */
	private ListView openSite() {
		OpdsLibrariesActivity list = Robolectric.buildActivity(OpdsLibrariesActivity.class).setup().get();
		ListView lv = list.findViewById(R.id.lvContent);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		site = Robolectric.buildActivity(OpdsSiteActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		ListView root = site.findViewById(R.id.lvContent);
		// The source's root feed has four entries; waiting for all four ensures the feed has
		// loaded before a test clicks a row.
		waitFor(() -> titles(root).size() == 4);
		return root;
	}

	/** The entry titles of the list at the top, or of the root list at depth 0. */
	@SuppressWarnings("unchecked")
	private List<String> titles(ListView lv) {
		List<String> titles = new ArrayList<String>();
		Adapter adapter = lv.getAdapter();
		// Returns an empty list while the adapter is still null, so waitFor can poll before
		// loading ends. Rows that are not maps are skipped, and each map contributes only the
		// title of its first value.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Map) {
				titles.add(((Map<String, Entry>) adapter.getItem(i)).values().iterator().next().getTitle());
			}
		}
		return titles;
	}

	/** The sub-feed list shown on top (the container holds the root and its progress bar first). */
	private ListView top() {
		android.view.ViewGroup container = site.findViewById(R.id.subscriptionContentConter);
		return container.getChildAt(container.getChildCount() - 1).findViewById(R.id.lvContent);
	}

	private int depth() {
		// 0 while only the root and its progress bar are in the container, 1 after one sub-feed is
		// pushed.
		return ((android.view.ViewGroup) site.findViewById(R.id.subscriptionContentConter)).getChildCount() - 2;
	}

	@Test
	public void catalogueListSeedsAddsEditsAndDeletesUserSourcesOnly() {
		OpdsLibrariesActivity list = Robolectric.buildActivity(OpdsLibrariesActivity.class).setup().get();
		ListView lv = list.findViewById(R.id.lvContent);
		list.findViewById(R.id.addLibrary).performClick();
		answer("我的书源", "http://epubrss.library-two.example/lucicat.php?cat=new");
		// The new source is appended after the two seeded ones.
		assertEquals(Arrays.asList("书库", "爱看书苑", "我的书源"), names(lv));

		Dialog last = ShadowDialog.getLatestDialog();
		// Long-pressing either seeded source opens no dialog, because the latest dialog stays the
		// same one, so seeded sources cannot be edited or deleted.
		for (int i = 0; i < 2; i++) {
			lv.getChildAt(i).performLongClick();
			idle();
			assertSame(last, ShadowDialog.getLatestDialog());
		}
		lv.getChildAt(2).performLongClick();
		// Menu item 0 edits the user source; item 1 deletes it, as the later asserts show.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		idle();
		answer("我的书房", "http://epubrss.library-two.example/lucicat.php?cat=new");
		assertEquals(Arrays.asList("书库", "爱看书苑", "我的书房"), names(lv));
		lv.getChildAt(2).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		idle();
		// Changing the user source's URL to MAIN is refused. The name stays, and a toast names the
		// source that already has that URL.
		answer("我的书房", MAIN);
		assertEquals(Arrays.asList("书库", "爱看书苑", "我的书房"), names(lv));
		assertEquals("书源已存在！书源名为：书库", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		lv.getChildAt(2).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		idle();
		assertEquals(Arrays.asList("书库", "爱看书苑"), names(lv));
		// Only the two seeded sources are left in the database.
		assertEquals(2, new SqliteLibraryDao(list).getAll().size());
	}

	@Test
	public void browseGoesDownAndBackPagesOnScrollAndSearchesByOpenSearch() {
		ListView root = openSite();
		assertEquals(Arrays.asList("最新图书", "分类浏览", "会员专区", "注册会员"), titles(root));
		OpdsLibraryInfo library = new SqliteLibraryDao(site).get(UUID);
		assertEquals("海量图书，您的随身书房", library.getSummary());
		assertEquals("http://epub.library-one.example/search.php?query={searchTerms}", library.getSearchUrl());

		// Root row 0 opens a sub-feed of 6 books. Selecting its last row loads the next page,
		// which brings the list to 10.
		root.performItemClick(null, 0, 0);
		waitFor(() -> depth() == 1 && titles(top()).size() == 6);
		ListView books = top();
		books.setSelection(books.getCount() - 1);
		waitFor(() -> titles(books).size() == 10);
		assertEquals("三国志", titles(books).get(9));
		site.onBackPressed();
		waitFor(() -> depth() == 0);

		// The search dialog takes a single answer, so answer() gets null for the second field; "三"
		// finds two titles.
		site.findViewById(R.id.btnSearch).performClick();
		answer("三", null);
		waitFor(() -> depth() == 1 && titles(top()).size() == 2);
		assertEquals(Arrays.asList("唐诗三百首选读", "三国志"), titles(top()));
	}

	@Test
	public void loginAsksOn401RetriesStoresPerSourceAndLogoutForgets() {
		ListView root = openSite();
		SqliteLibraryLoginInfoDao logins = new SqliteLibraryLoginInfoDao(site);
		// Root row 2 is protected and asks for a user name and password.
		root.performItemClick(null, 2, 0);
		TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle);
		assertEquals("请输入用户名和密码", title.getText().toString());
		answer("reader", "wrong");
		// After the wrong password a new dialog replaces the first. It is recognised by its title
		// view no longer being the old one, and its title is "members".
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle) != title);
		assertEquals("members", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle)).getText().toString());
		answer("reader", "123456");
		waitFor(() -> titles(top()).size() == 3);
		assertEquals(Arrays.asList("会员藏书甲", "会员藏书乙", "退出登录"), titles(top()));
		// The password that succeeded is stored under the source's UUID.
		assertEquals("123456", logins.get(UUID).getPassword());

		// Row 2 of the members feed logs out. The stored login is gone at once, and the list then
		// pops back to the root.
		top().performItemClick(null, 2, 0);
		assertNull(logins.get(UUID));
		waitFor(() -> depth() == 0);
	}

	@Test
	public void bookDetailShowsTheEntryDownloadsWithTheLoginFavouritesAndShares() {
		// With a login stored beforehand, opening row 2 goes straight into the members feed
		// without a dialog.
		new SqliteLibraryLoginInfoDao(RuntimeEnvironment.getApplication()).insertOrUpdate(new OpdsLoginInfo("reader", "123456", MAIN, UUID));
		openSite().performItemClick(null, 2, 0);
		waitFor(() -> depth() == 1 && titles(top()).size() == 3);
		top().performItemClick(null, 0, 0);
		Intent intent = shadowOf(site).getNextStartedActivityForResult().intent;
		OpdsBookDetailActivity detail = Robolectric.buildActivity(OpdsBookDetailActivity.class, intent).setup().get();
		assertEquals("会员藏书甲", ((TextView) detail.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("作者:赵会员", ((TextView) detail.findViewById(R.id.tvAuthor)).getText().toString());
		assertEquals("出版社：会员出版社", ((TextView) detail.findViewById(R.id.tvPages)).getText().toString());
		assertEquals("日期：2016年", ((TextView) detail.findViewById(R.id.tvIsbn)).getText().toString());
		assertEquals("仅供会员下载。", ((TextView) detail.findViewById(R.id.tvContentData)).getText().toString().trim());
		waitFor(() -> ((ImageView) detail.findViewById(R.id.ivCover)).getDrawable() != null);

		// The book's ssid is built from its cover and download URLs and is the key under which the
		// shelf and the favourites hold it.
		int ssid = Md5Util.buildSsidByUrl("http://epub.library-one.example/lucicat.php/covers/11.png",
				"http://epub.library-one.example/lucicat.php/members/11.epub");
		IShelfDao shelf = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(IShelfDao.class);
		detail.findViewById(R.id.llDownload).performClick();
		// The download is done once the shelf has the book and its completed flag is 1.
		waitFor(() -> shelf.isExist(ssid) && shelf.get(ssid, SqliteShelfDao.BOOK_INFO_MAPPER).getCompleted() == 1);
		assertEquals("已下载　", ((TextView) detail.findViewById(R.id.tvDownload)).getText().toString());
		assertEquals("已加入书架，正在下载", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		detail.findViewById(R.id.rss_read_collect).performClick();
		// With no user logged in, favourites are kept under "guest".
		waitFor(() -> SqliteFavoriteDao.getInstance(detail, "guest").exist(String.valueOf(ssid)));
		detail.findViewById(R.id.rss_read_share).performClick();
		Intent share = shadowOf(detail).getNextStartedActivity();
		assertEquals(WeiboShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("http://epub.library-one.example/lucicat.php/members/11.epub", share.getStringExtra("url"));
	}
}
