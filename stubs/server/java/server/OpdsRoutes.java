/*
 * register mounts the same routes on two hosts, and the feeds are Atom strings built by hand:
 * books() makes one entry for each matching row of opds/books.tsv, and feed() wraps the entries
 * with a search link and an optional next link. ?cat=new shows PAGE (6) books a page, so with 14
 * books page 2 holds entries 6 to 11 and links to page 3, while page 3 holds 12 and 13 and has no
 * next link. Cover and book addresses take the id from the last path segment without its
 * extension; every known id gets the same cover.png or book.epub, and an unknown id gets
 * opds/none. login() writes the 401 itself, so callers just stop on false.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * OPDS book sources (OPDS 1.x Atom) at the seeded catalogue addresses. /lucicat.php is the root
 * feed; ?cat=new lists the books page by page (rel="next"), ?cat=classes the categories, ?cat=<name>
 * one category, ?query= searches titles and authors (also at /search.php, which /opensearch.xml
 * names).
 * /members.php and the members' books need HTTP Basic with a user of opds/users.tsv (401 without).
 * Covers are /lucicat.php/covers/<id>.png, books /lucicat.php/books/<id>.epub and
 * /lucicat.php/members/<id>.epub, with Range.
 */
public class OpdsRoutes {

	static final int PAGE = 6;
	static final String NAV = "application/atom+xml;profile=opds-catalog;kind=navigation";
	static final String ACQ = "application/atom+xml;profile=opds-catalog;kind=acquisition";

	public static void register() {
		for (String host : new String[] { "epub.library-one.example", "epubrss.library-two.example" }) {
			Server.route(host, "/lucicat.php", OpdsRoutes::catalogue);
			Server.route(host, "/search.php", OpdsRoutes::catalogue);
			Server.route(host, "/opensearch.xml", r -> r.text("application/opensearchdescription+xml",
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<OpenSearchDescription xmlns=\"http://a9.com/-/spec/opensearch/1.1/\">"
							+ "<ShortName>书库</ShortName><Url type=\"" + ACQ + "\" template=\"http://" + r.host
							+ "/search.php?query={searchTerms}\"/></OpenSearchDescription>"));
			Server.route(host, "/members.php", r -> {
				if (login(r)) {
					List<String> entries = books("1", null, null);
					entries.add(entry("退出登录", null, "logout", "/lucicat.php", NAV));
					r.text("application/atom+xml", feed("会员专区", null, null, entries));
				}
			});
			Server.route(host, "/lucicat.php/covers/", r -> r.file(file(r, null, "cover.png"), "image/png"));
			Server.route(host, "/lucicat.php/books/", r -> r.file(file(r, "0", "book.epub"), "application/epub+zip"));
			Server.route(host, "/lucicat.php/members/", r -> {
				if (login(r)) {
					r.file(file(r, "1", "book.epub"), "application/epub+zip");
				}
			});
		}
	}

	static void catalogue(Server.Request r) throws IOException {
		String cat = r.get("cat", "");
		String query = r.get("query");
		List<String> entries = new ArrayList<String>();
		String title = cat;
		String next = null;
		if (query != null) {
			title = "搜索结果";
			entries = books("0", query, null);
		} else if (cat.equals("new")) {
			title = "最新图书";
			int page = r.getInt("page", 1);
			List<String> all = books("0", null, null);
			entries = all.subList(Math.min(all.size(), (page - 1) * PAGE), Math.min(all.size(), page * PAGE));
			next = all.size() > page * PAGE ? "/lucicat.php?cat=new&amp;page=" + (page + 1) : null;
		} else if (cat.equals("classes")) {
			title = "分类浏览";
			for (String name : new String[] { "文学", "历史" }) {
				entries.add(entry(name, null, "subsection", "/lucicat.php?cat=" + URLEncoder.encode(name, "UTF-8"), ACQ));
			}
		} else if (!cat.isEmpty()) {
			entries = books("0", null, cat);
		} else {
			title = "书库";
			entries.add(entry("最新图书", "按上架时间排列的全部图书", "subsection", "/lucicat.php?cat=new", ACQ));
			entries.add(entry("分类浏览", "文学、历史", "subsection", "/lucicat.php?cat=classes", NAV));
			entries.add(entry("会员专区", "登录后可下载会员藏书", "login", "/members.php", ACQ));
			entries.add(entry("注册会员", null, "register", "http://" + r.host + "/register.html", "text/html"));
		}
		r.text("application/atom+xml", feed(title, cat.isEmpty() && query == null ? "海量图书，您的随身书房" : null, next, entries));
	}

	/** The entries of the books (members "1": the members' books) that match the query and category. */
	static List<String> books(String members, String query, String category) throws IOException {
		List<String> list = new ArrayList<String>();
		for (Map<String, String> b : Server.table("opds/books.tsv")) {
			if (b.get("members").equals(members) && (category == null || b.get("category").equals(category))
					&& (query == null || b.get("title").contains(query) || b.get("author").contains(query))) {
				String file = (members.equals("1") ? "/lucicat.php/members/" : "/lucicat.php/books/") + b.get("id") + ".epub";
				list.add("<entry><title>" + esc(b.get("title")) + "</title><id>urn:book:" + b.get("id") + "</id><author><name>"
						+ esc(b.get("author")) + "</name></author><dc:publisher>" + esc(b.get("publisher")) + "</dc:publisher><dc:issued>"
						+ esc(b.get("issued")) + "</dc:issued><content type=\"html\">" + esc(b.get("summary")) + "</content>"
						+ "<link rel=\"http://opds-spec.org/image\" type=\"image/png\" href=\"/lucicat.php/covers/" + b.get("id") + ".png\"/>"
						+ "<link rel=\"http://opds-spec.org/acquisition\" type=\"application/epub+zip\" href=\"" + file + "\"/></entry>\n");
			}
		}
		return list;
	}

	static String entry(String title, String content, String rel, String href, String type) {
		return "<entry><title>" + esc(title) + "</title><id>urn:nav:" + esc(href) + "</id>"
				+ (content == null ? "" : "<content type=\"text\">" + esc(content) + "</content>")
				+ "<link rel=\"" + rel + "\" type=\"" + type + "\" href=\"" + esc(href) + "\"/></entry>\n";
	}

	static String feed(String title, String subtitle, String next, List<String> entries) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:dc=\"http://purl.org/dc/terms/\">"
				+ "<id>urn:opds:" + esc(title) + "</id><title>" + esc(title) + "</title>"
				+ (subtitle == null ? "" : "<subtitle>" + esc(subtitle) + "</subtitle>")
				+ "<link rel=\"search\" type=\"application/opensearchdescription+xml\" href=\"/opensearch.xml\"/>"
				+ (next == null ? "" : "<link rel=\"next\" type=\"" + ACQ + "\" href=\"" + next + "\"/>") + "\n" + String.join("", entries) + "</feed>\n";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The data file served for a cover or book address naming a book (of the members' ones for "1"); none for another. */
	static File file(Server.Request r, String members, String name) throws IOException {
		String id = r.path.substring(r.path.lastIndexOf('/') + 1).replaceFirst("\\.\\w+$", "");
		for (Map<String, String> b : Server.table("opds/books.tsv")) {
			if (b.get("id").equals(id) && (members == null || b.get("members").equals(members))) {
				return Server.data("opds/" + name);
			}
		}
		return Server.data("opds/none");
	}

	/** True for a known user and password (HTTP Basic); otherwise answers 401 with the realm. */
	static boolean login(Server.Request r) throws IOException {
		String auth = r.exchange.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String[] up = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			for (Map<String, String> u : Server.table("opds/users.tsv")) {
				if (up.length == 2 && u.get("user").equals(up[0]) && u.get("password").equals(up[1])) {
					return true;
				}
			}
		}
		r.exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"members\"");
		r.status(401, "login");
		return false;
	}
}
