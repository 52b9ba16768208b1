package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * RSS channels and newspapers (rss/channels.tsv) with their items and articles (rss/items.tsv),
 * paged newest first, item covers (rss/cover.png), and each logged-in user's cloud subscriptions
 * (seeded from rss/scribes.tsv; subscribing and unsubscribing last as long as the server).
 */
public class RssRoutes {

	private static final String CONTENT = "content.m.service.example";
	private static final String NP = "newspaper.m.service.example";
	private static final String NP_PATH = "/views/specific/mobilejson/";
	private static final Map<String, Map<String, String>> channels = new LinkedHashMap<String, Map<String, String>>();
	private static final Map<String, List<Map<String, String>>> scribes = new ConcurrentHashMap<String, List<Map<String, String>>>();

	public static void register() throws IOException {
		for (Map<String, String> c : Server.table("rss/channels.tsv")) {
			channels.put(c.get("uuid"), c);
		}
		Server.route(CONTENT, "/rss/channel.jspx", r -> page(r, r.get("uuid", "")));
		Server.route(NP, NP_PATH + "searchlastnps.jsp", r -> page(r, r.get("newid", "")));
		Server.route(CONTENT, "/rss/item.jspx", r -> detail(r, r.get("id", "")));
		Server.route(NP, NP_PATH + "searchlastnpdetail.jsp", r -> detail(r, r.get("id", "")));
		Server.route(CONTENT, "/rss/cover/", r -> r.file(Server.data("rss/cover.png"), "image/png"));
		Server.route("mc.m.service.example", "/api/ird/showUserScribes.jspx", r -> {
			List<Map<String, String>> list = scribes(r);
			if (list == null) {
				r.json(Json.fail("未登录"));
				return;
			}
			List<Object> out = new ArrayList<Object>();
			synchronized (list) {
				for (Map<String, String> s : list) {
					boolean rss = s.get("type").equals("5");
					Map<String, String> c = channels.get(s.get("id"));
					out.add(Json.obj("scribetype", Integer.valueOf(s.get("type")), "uuid", rss ? s.get("id") : "", "dxid", rss ? "" : s.get("id"),
							"name", c == null ? s.get("id") : c.get("name"), "cover", "", "pubdate", ""));
				}
			}
			r.json(Json.ok(Json.obj("scribes", out)));
		});
		Server.route("mc.m.service.example", "/api/ird/addScribe.jspx", r -> scribe(r, true));
		Server.route("mc.m.service.example", "/api/ird/cancelScribe.jspx", r -> scribe(r, false));
	}

	private static List<Map<String, String>> items(String channel) throws IOException {
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : Server.table("rss/items.tsv")) {
			if (channel == null || row.get("channel").equals(channel)) {
				items.add(row);
			}
		}
		items.sort((a, b) -> b.get("pubdate").compareTo(a.get("pubdate")));
		return items;
	}

	private static Map<String, Object> item(Map<String, String> row, int descripLen) {
		Map<String, String> c = channels.get(row.get("channel"));
		boolean np = c != null && c.get("type").equals("2");
		String cover = row.get("cover").equals("1") ? "http://" + CONTENT + "/rss/cover/" + row.get("id") + ".png" : "";
		String description = row.get("description");
		return Json.obj("id", row.get("id"), "chnluuid", row.get("channel"), "title", row.get("title"),
				"description", description.substring(0, Math.min(descripLen, description.length())), "pubdate", row.get("pubdate"),
				"iphcover", cover, "adrcover", cover, "resourcetype", np ? 2 : 5, "source", row.get("source"), "sourceurl", row.get("sourceurl"),
				"link", np ? "http://" + NP + NP_PATH + "searchlastnpdetail.jsp?newid=" + row.get("channel") + "&id=" + row.get("id")
						: "http://" + CONTENT + "/rss/item.jspx?id=" + row.get("id"));
	}

	/** One page (cpage from 1) of a channel's items. */
	private static void page(Server.Request r, String channel) throws IOException {
		if (!channels.containsKey(channel)) {
			r.json(Json.fail("没有该频道"));
			return;
		}
		List<Map<String, String>> items = items(channel);
		int size = r.getInt("pageSize", 20);
		int from = (r.getInt("cpage", 1) - 1) * size;
		List<Object> list = new ArrayList<Object>();
		for (int i = Math.max(from, 0); i < Math.min(from + size, items.size()); i++) {
			list.add(item(items.get(i), r.getInt("descripLen", 100)));
		}
		r.json(Json.ok(Json.obj("count", items.size(), "totalpage", (items.size() + size - 1) / size, "pagesize", size, "itemList", list)));
	}

	private static void detail(Server.Request r, String id) throws IOException {
		for (Map<String, String> row : items(null)) {
			if (row.get("id").equals(id)) {
				Map<String, Object> item = item(row, Integer.MAX_VALUE);
				item.put("article", row.get("article"));
				r.json(Json.ok(Json.obj("item", item)));
				return;
			}
		}
		r.json(Json.fail("没有该文章"));
	}

	/** The session user's subscriptions, or null without a login. */
	private static List<Map<String, String>> scribes(Server.Request r) throws IOException {
		Map<String, String> user = LoginRoutes.user(r);
		if (user == null) {
			return null;
		}
		String name = user.get("username");
		if (!scribes.containsKey(name)) {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (Map<String, String> s : Server.table("rss/scribes.tsv")) {
				if (s.get("user").equals(name)) {
					list.add(s);
				}
			}
			scribes.putIfAbsent(name, list);
		}
		return scribes.get(name);
	}

	/** Subscribes (add) or unsubscribes: type rss names the channel by uuid, the others by dxid. */
	private static void scribe(Server.Request r, boolean add) throws IOException {
		List<Map<String, String>> list = scribes(r);
		String type = r.get("type", "");
		String id = type.equals("rss") ? r.get("uuid", "") : r.get("dxid", "");
		int code = List.of("np", "video", "audio", "rss").indexOf(type) + 2;
		if (list == null || code < 2 || id.isEmpty()) {
			r.json(Json.fail(list == null ? "未登录" : "参数错误"));
			return;
		}
		synchronized (list) {
			list.removeIf(s -> s.get("id").equals(id));
			if (add) {
				list.add(Map.of("user", "", "type", String.valueOf(code), "id", id));
			}
		}
		r.json(Json.ok(Json.obj()));
	}
}
