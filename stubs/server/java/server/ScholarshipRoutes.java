package server;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Academic resources from a small catalogue (scholarship/resources.tsv: books, journal articles,
 * theses and newspaper articles): keyword searches by channel, field and sort, searches within
 * results, journal titles by name and newspaper titles (scholarship/titles.tsv), a journal's and a
 * newspaper's articles, paged by five; book and article detail links,
 * a journal article's page images, recommend-to-buy, and document delivery, which checks its page
 * range and keeps the requests it takes. Served for any catalogue host (the area decides the
 * domain).
 */
public class ScholarshipRoutes {

	static final int PAGE_SIZE = 5;
	static final String READ = "http://m.portal.example/mobilelibraryactions?action=read";
	static final String BOOK_READ = READ + "&readurl=";
	static final String BOOK_DOWNLOAD = "http://m.portal.example/mobilelibraryactions?action=download&downurl=";
	static final String HOST = "http://jour.m.catalog.example";
	static final String PATH = "path.example/getpath?ssid=";
	/** The delivery requests taken, each its query; the book's as "book:", the articles' as "article:". */
	static final List<String> deliveries = new CopyOnWriteArrayList<String>();
	static final List<String> recommendations = new CopyOnWriteArrayList<String>();

	public static void register() {
		Server.route("*", "/jsonsearch.jsp", r -> {
			String channel = r.get("channel", "search");
			String kind = channel.equals("searchThesis") ? "thesis" : channel.equals("searchJour") ? "jour" : "book";
			list(r, find(kind, r.get("sw", ""), 0, null), r.getInt("Pages", 1));
		});
		Server.route("*", "/searchNP", r -> {
			List<Map<String, String>> rows = find("np", r.get("sw", ""), r.getInt("Field", 0), r.get("np_id"));
			if (!r.get("allsw", "").isEmpty()) {
				rows.retainAll(find("np", r.get("allsw"), 0, null));
			}
			if (r.getInt("isort", 2) == 1) {
				rows.sort(Comparator.comparing((Map<String, String> row) -> row.get("year")).reversed());
			}
			list(r, rows, r.getInt("Pages", 1));
		});
		Server.route("*", "/views/specific/mobilejson/searchJourInfobyjson.jsp", r -> list(r, find("jour", "", 0, r.get("magid", "")), r.getInt("Pages", 1)));
		Server.route("*", "/views/specific/mobilejson/searchLatestFJourByJourid.jsp", r -> list(r, find("jour", "", 0, r.get("magid", "")), r.getInt("Pages", 1)));
		Server.route("*", "/views/specific/mobilejson/searchNPInfobyjson.jsp", r -> {
			if ("npclassify".equals(r.get("tag"))) {
				titles(r, "paper", "", r.getInt("page", 1), r.getInt("jpagesize", PAGE_SIZE));
			} else {
				list(r, find("np", "", 0, r.get("npid", "")), r.getInt("page", 1));
			}
		});
		Server.route("*", "/magguide", r -> titles(r, "mag", r.get("f", ""), r.getInt("pages", 1), PAGE_SIZE));
		Server.route("*", "/views/specific/mobilejson/searchbookforiphone.jsp", r -> detail(r, row(r.get("dxNumber", ""))));
		Server.route("*", "/views/specific/mobilejson/getFirstUrlInfo.jsp", r -> detail(r, row(r.get("dxNumber", ""))));
		Server.route("*", "/views/specific/mobilejson/searchFJourDetailInfo.jsp", r -> detail(r, row(r.get("dxNumber", ""))));
		// a scanned ISBN (Field=4) finds its book's fields and links
		Server.route("*", "/search", r -> {
			Map<String, String> book = null;
			for (Map<String, String> row : find("book", "", 0, null)) {
				if (isbn(row).replace("-", "").equals(r.get("sw", "").replaceAll("[-·]", ""))) {
					book = row;
				}
			}
			detail(r, book);
		});
		Server.route("*", "/views/specific/mobilejson/searJourInfobydxid.jsp", r -> {
			Map<String, String> row = row(r.get("dxNumber", ""));
			if (row == null) {
				r.json(Json.fail("no article"));
				return;
			}
			r.json(Json.ok(Json.obj("page", row.get("pages"), "ssnum", row.get("ssid"), "kname", row.get("source"),
					"author", row.get("author"), "authorunit", row.get("source"), "publishdate", row.get("year"))));
		});
		Server.route("*", "/read.jsp", r -> {
			Map<String, String> row = row(r.get("dxid", ""));
			r.text("text/html; charset=utf-8", row == null ? "<html><body>没有这篇文章</body></html>"
					: "<html><body><h1>" + row.get("title") + "</h1><p>" + row.get("introduce") + "</p></body></html>");
		});
		Server.route("*", "/cover.png", r -> r.file(Server.data("scholarship/cover.png"), "image/png"));
		Server.route("*", "/api/book/recommendBuy.jspx", r -> {
			recommendations.add(r.get("dxNumber", ""));
			r.json(Json.ok(Json.obj()));
		});
		Server.route("*", "/api/hisfav/search/addSearch.jspx", r -> r.json(Json.ok(Json.obj())));
		Server.route("www.docdelivery.example", "/booksubmit.do", r -> {
			int pages = r.getInt("pages", 0), start = r.getInt("stpage", 0), end = r.getInt("etpage", 0);
			if (r.get("fbf.bookname", "").isEmpty() || start < 1 || end < start || end - start >= 50 || end > pages) {
				r.json(Json.ok(Json.obj("code", 2, "msg", "传递页码无效")));
				return;
			}
			deliveries.add("book:" + r.get("fbf.bookname") + " " + start + "-" + end);
			r.json(Json.ok(Json.obj("code", 1, "msg", "《" + r.get("fbf.bookname") + "》第" + start + "-" + end + "页的传递请求已提交，全文将发送到您的邮箱")));
		});
		Server.route("www.docdelivery.example", "/magsubmit.do", r -> {
			if (r.get("mf.title", "").isEmpty()) {
				r.json(Json.ok(Json.obj("code", 2, "msg", "咨询提交失败！")));
				return;
			}
			deliveries.add("article:" + r.get("mf.title"));
			r.json(Json.ok(Json.obj("code", 1, "msg", "《" + r.get("mf.title") + "》的传递请求已提交，全文将发送到您的邮箱")));
		});
	}

	/** The rows of one kind whose field (0 all, 1 title, 2 author, 4 text, 5 source) holds the keyword, of one source when given. */
	static List<Map<String, String>> find(String kind, String keyword, int field, String sourceid) throws IOException {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : Server.table("scholarship/resources.tsv")) {
			String text = field == 1 ? row.get("title") : field == 2 ? row.get("author") : field == 4 ? row.get("introduce")
					: field == 5 ? row.get("source") : String.join(" ", row.get("title"), row.get("author"), row.get("source"), row.get("keyword"), row.get("introduce"));
			if (row.get("kind").equals(kind) && text.contains(keyword) && (sourceid == null || row.get("sourceid").equals(sourceid))) {
				rows.add(row);
			}
		}
		return rows;
	}

	/** One page of the journal or newspaper titles (scholarship/titles.tsv) whose name holds the keyword. */
	static void titles(Server.Request r, String kind, String keyword, int page, int size) throws IOException {
		List<Object> items = new ArrayList<Object>();
		int hits = 0;
		for (Map<String, String> row : Server.table("scholarship/titles.tsv")) {
			if (row.get("kind").equals(kind) && row.get("name").contains(keyword) && hits++ >= (page - 1) * size && items.size() < size) {
				items.add(Json.obj("dxid", row.get("id"), "title", row.get("name"), "isbn", row.get("issn"), "from", row.get("period")));
			}
		}
		r.json(Json.ok(Json.obj("hitcount", hits, "list", items)));
	}

	static Map<String, String> row(String dxid) throws IOException {
		for (Map<String, String> row : Server.table("scholarship/resources.tsv")) {
			if (row.get("dxid").equals(dxid)) {
				return row;
			}
		}
		return null;
	}

	static void list(Server.Request r, List<Map<String, String>> rows, int page) throws IOException {
		List<Object> items = new ArrayList<Object>();
		for (Map<String, String> row : rows.subList(Math.min(rows.size(), (page - 1) * PAGE_SIZE), Math.min(rows.size(), page * PAGE_SIZE))) {
			items.add(item(row));
		}
		r.json(Json.ok(Json.obj("hitcount", rows.size(), "list", items)));
	}

	static Map<String, Object> item(Map<String, String> row) {
		String dxid = row.get("dxid");
		boolean book = row.get("kind").equals("book");
		Map<String, Object> item = Json.obj("dxid", dxid, "title", row.get("title"), "author", row.get("author"), "year", row.get("year"),
				"pages", row.get("pages"), "keyword", row.get("keyword"), "introduce", row.get("introduce"), "from", row.get("source"));
		if (book) {
			item.putAll(Json.obj("publisher", row.get("source"), "isbn", isbn(row), "coverurl", HOST + "/cover.png?dxid=" + dxid));
		} else {
			item.putAll(Json.obj("kname", row.get("source"), "qihao", row.get("issue"), "readerurl", readUrl(row),
					"firsturl", HOST + "/first.jsp?dxid=" + dxid + "&mf.title=" + encode(row.get("title")) + "&mf.dxid=" + dxid,
					"detailurl", "http://eng.m.catalog.example/views/specific/mobilejson/searchFJourDetailInfo.jsp?dxNumber=" + dxid + "&d=" + dxid));
		}
		return item;
	}

	/** How an article is read: through the path server, as page images, as a PDF or as a web page; "" when only delivery is offered. */
	static String readUrl(Map<String, String> row) {
		String dxid = row.get("dxid");
		switch (row.get("read")) {
		case "book":
			return BOOK_READ + "book://" + PATH + row.get("ssid") + "&usestyle=1";
		case "pic":
			return HOST + "/read.jsp?dxid=" + dxid + "&shownv=false";
		case "pdf":
			return BOOK_READ + "http://files.example/books/sample.pdf";
		case "web":
			return HOST + "/read.jsp?dxid=" + dxid;
		default:
			return "";
		}
	}

	static String isbn(Map<String, String> row) {
		return "978-7-" + row.get("dxid").substring(3);
	}

	/** A book's or an article's fields and links; an unknown one gives a failure. */
	static void detail(Server.Request r, Map<String, String> row) throws IOException {
		if (row == null) {
			r.json(Json.fail("no such resource"));
			return;
		}
		Map<String, Object> info = item(row);
		String dxid = row.get("dxid");
		Map<String, Object> urls;
		if (row.get("kind").equals("book")) {
			info.put("ssnum", row.get("ssid"));
			String ssid = row.get("ssid");
			urls = Json.obj("othergcurl", HOST + "/othergc.jsp?dxNumber=" + dxid, "gcurl", HOST + "/gc.jsp?dxNumber=" + dxid,
					"recommendbuyurl", HOST + "/api/book/recommendBuy.jspx?dxNumber=" + dxid,
					"firsturl", HOST + "/first.jsp?dxNumber=" + dxid + "&fbf.bookname=" + encode(row.get("title")) + "&pages=" + row.get("pages"),
					"commenturl", HOST + "/comment.jsp?dxid=" + dxid);
			if (row.get("read").equals("book")) {
				urls.put("readurl", BOOK_READ + "http://" + PATH + ssid + "&usestyle=1");
				urls.put("downurl", BOOK_READ + "http://" + PATH + ssid + "&usestyle=2");
			} else if (row.get("read").equals("epub")) {
				urls.put("epuburl", BOOK_DOWNLOAD + "http://" + PATH + ssid + "&usestyle=2");
			}
		} else {
			urls = Json.obj("readurl", info.get("readerurl"), "firsturl", info.get("firsturl"));
		}
		r.json(Json.ok(Json.obj("info", info, "urls", Collections.singletonList(urls))));
	}

	static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
