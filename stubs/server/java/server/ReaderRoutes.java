package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The reader's hosts. reader.service.example serves book catalogues (/cat/&lt;ssid&gt;_cat.xml),
 * the pages and InfoRule.dat of books read online (/book/&lt;ssid&gt;/&lt;file&gt;) and journal page
 * images (/journal/&lt;ssid&gt;/&lt;page&gt;) from data/reader. cloud.example/cloud keeps each user's
 * note files, bookmarks and share flag per book under data/reader/cloud/&lt;user&gt;/.
 */
public class ReaderRoutes {

	public static void register() {
		Server.route("reader.service.example", "/cat/", r -> r.file(file("cat", r.path.substring(5)), "text/xml"));
		Server.route("reader.service.example", "/book/", r -> r.file(file("book", r.path.substring(6)), "application/octet-stream"));
		Server.route("reader.service.example", "/journal/", r -> r.file(file("journal", r.path.substring(9) + ".png"), "image/png"));
		Server.route("cloud.example", "/cloud/", ReaderRoutes::cloud);
	}

	/** A data file under data/reader; names with ".." are refused. */
	private static File file(String dir, String name) {
		return name.contains("..") ? new File("") : Server.data("reader/" + dir + "/" + name);
	}

	private static String safe(String s) {
		return s == null ? "" : s.replaceAll("[^\\w@.\\-]", "_").replace("..", "_");
	}

	/** note, bookmarks, share: GET reads, POST writes; sharers lists the users sharing a book's notes. */
	private static void cloud(Server.Request r) throws IOException {
		String what = r.path.substring(r.path.lastIndexOf('/') + 1);
		String ssid = safe(r.get("ssid"));
		boolean post = "POST".equals(r.exchange.getRequestMethod());
		File dir = Server.data("reader/cloud/" + safe(r.get("user")));
		if ("sharers".equals(what)) {
			List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
			File[] all = Server.data("reader/cloud").listFiles();
			for (File user : all == null ? new File[0] : all) {
				if ("1".equals(read(new File(user, ssid + ".share"), "0"))) {
					users.add(Json.obj("user_name", user.getName()));
				}
			}
			r.json(Json.ok(Json.obj("list", users)));
			return;
		}
		File f;
		if ("note".equals(what)) {
			f = new File(dir, ssid + "." + safe(r.get("kind", "ann")));
		} else if ("bookmarks".equals(what)) {
			f = new File(dir, ssid + ".bookmarks");
		} else if ("share".equals(what)) {
			f = new File(dir, ssid + ".share");
		} else {
			r.status(404, "no cloud call " + what);
			return;
		}
		if (post) {
			dir.mkdirs();
			Files.write(f.toPath(), "share".equals(what) ? r.get("share", "0").getBytes(StandardCharsets.UTF_8) : r.body);
			r.json(Json.ok(Json.obj()));
		} else if ("note".equals(what)) {
			r.file(f, "text/xml");
		} else if ("bookmarks".equals(what)) {
			r.json("{\"result\":1,\"msg\":{\"list\":" + read(f, "[]") + "}}");
		} else {
			r.json(Json.ok(Json.obj("share", Integer.parseInt(read(f, "0").trim()))));
		}
	}

	private static String read(File f, String def) throws IOException {
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : def;
	}
}
