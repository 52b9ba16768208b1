package server;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/**
 * Bookshelf hosts. path.example/getpath?ssid=&usestyle= is the path server: it answers where a
 * book lies (400 without a numeric ssid, 500 for a book it does not hold). files.example serves
 * the book files (/books/[<expiry ms>/]<file>, with Range) and covers (/covers/<ssid>.png); a book
 * link from the path server carries its expiry time and is refused with 410 once it has passed. A book
 * read online (bookurl) takes its pages from the reader's host (ReaderRoutes, data/reader/book/<ssid>).
 */
public class ShelfRoutes {

	/** How long a download link from the path server stays valid. */
	static final long LINK_LIFE = 10 * 60 * 1000L;

	public static void register() {
		Server.route("path.example", "/getpath", ShelfRoutes::path);
		Server.route("files.example", "/books/", ShelfRoutes::book);
		Server.route("files.example", "/covers/", r -> r.file(Server.data("shelf/covers/" + name(r)), "image/png"));
	}

	static String name(Server.Request r) {
		return r.path.substring(r.path.lastIndexOf('/') + 1);
	}

	static void path(Server.Request r) throws IOException {
		String ssid = r.get("ssid", "");
		if (!ssid.matches("\\d+")) {
			r.status(400, "ssid");
			return;
		}
		for (Map<String, String> row : Server.table("shelf/books.tsv")) {
			if (row.get("ssid").equals(ssid)) {
				String link = "http://files.example/books/" + (System.currentTimeMillis() + LINK_LIFE) + "/" + row.get("file");
				int pages = Integer.parseInt(row.get("pages"));
				r.json(Json.ok(Json.obj("ssid", ssid, "bookname", row.get("bookname"), "author", row.get("author"),
						"publisher", row.get("publisher"), "publishdate", row.get("publishdate"), "mediatype", row.get("mediatype"),
						"pdzurl", link, "bookurl", "http://reader.service.example/book/" + ssid + "/" + ssid + ".pdz", "pages", pages, "startpage", 1,
						"pageinfo", Json.obj("6", pages), "pagetype", Arrays.asList(6))));
				return;
			}
		}
		r.status(500, "no book " + ssid);
	}

	static void book(Server.Request r) throws IOException {
		String[] parts = r.path.split("/");
		if (parts.length > 3 && Long.parseLong(parts[2]) < System.currentTimeMillis()) {
			r.status(410, "link expired");
			return;
		}
		r.file(Server.data("shelf/books/" + name(r)), "application/octet-stream");
	}
}
