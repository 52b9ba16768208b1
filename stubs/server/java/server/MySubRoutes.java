/*
 * Each list is built from a TSV table on every request and cut by page(), which reads pageSize
 * (default 20) and the 1-based cpage, clamps the start into the list and reports count and
 * totalpage; for example, 45 rows with size 20 and cpage 3 give rows 40 to 44 and a totalpage of
 * 3. The cover route answers one shared PNG for any id found in the four tables, and 404
 * otherwise.
 */
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The content centre: newspapers (mysub/newspapers.tsv) hot, all or by area, their areas, the
 * video channels (the open courses of video/courses.tsv) and the audio books (video/audios.tsv),
 * each paged, and the channels' newest covers.
 */
public class MySubRoutes {

	private static final String HOST = "m.service.example";
	private static final String COVER = "http://content.m.service.example/rss/channelNewCover.jspx?uuid=";

	public static void register() {
		Server.route(HOST, "/api/ird/showAllNP.jspx", r -> nps(r, "hot", r.get("hot") == null ? null : "1"));
		Server.route(HOST, "/api/ird/showNpsByArea.jspx", r -> nps(r, "areaid", r.get("areaid", "")));
		Server.route(HOST, "/api/ird/showNpArea.jspx", r -> {
			Map<String, Object> areas = new LinkedHashMap<String, Object>();
			for (Map<String, String> row : Server.table("mysub/newspapers.tsv")) {
				areas.put(row.get("areaid"), Json.obj("areaid", Integer.valueOf(row.get("areaid")), "areaname", row.get("areaname")));
			}
			r.json(Json.ok(Json.obj("areas", new ArrayList<Object>(areas.values()))));
		});
		Server.route(HOST, "/api/ird/showVideoList.jspx", r -> {
			List<Object> videos = new ArrayList<Object>();
			for (Map<String, String> row : Server.table("video/courses.tsv")) {
				if (row.get("module").equals("1") && (r.get("cataid", "").isEmpty() || row.get("cataid").equals(r.get("cataid")))) {
					videos.add(Json.obj("dxid", row.get("videoid"), "videoname", row.get("videoname"), "cover", "",
							"seriesid", row.get("videoid"), "author", row.get("lecturer")));
				}
			}
			page(r, "videos", videos);
		});
		Server.route(HOST, "/api/ird/showAudioList.jspx", r -> {
			List<Object> audios = new ArrayList<Object>();
			for (Map<String, String> row : Server.table("video/audios.tsv")) {
				audios.add(Json.obj("dxid", row.get("audioid"), "videoname", row.get("name"), "cover", "", "seriesid", row.get("audioid"), "author", ""));
			}
			page(r, "videos", audios);
		});
		Server.route("content.m.service.example", "/rss/channelNewCover.jspx", r -> {
			String uuid = r.get("uuid", "");
			for (String[] t : new String[][] { { "mysub/newspapers.tsv", "dxid" }, { "rss/channels.tsv", "uuid" },
					{ "video/courses.tsv", "videoid" }, { "video/audios.tsv", "audioid" } }) {
				for (Map<String, String> row : Server.table(t[0])) {
					if (row.get(t[1]).equals(uuid)) {
						r.file(Server.data("rss/cover.png"), "image/png");
						return;
					}
				}
			}
			r.status(404, "no channel " + uuid);
		});
	}

	/** The newspapers whose column holds value (all when value is null), a page of them. */
	private static void nps(Server.Request r, String column, String value) throws IOException {
		List<Object> nps = new ArrayList<Object>();
		for (Map<String, String> row : Server.table("mysub/newspapers.tsv")) {
			if (value == null || row.get(column).equals(value)) {
				nps.add(Json.obj("dxid", row.get("dxid"), "npname", row.get("name"), "cover", COVER + row.get("dxid"), "sorder", nps.size()));
			}
		}
		page(r, "nps", nps);
	}

	private static void page(Server.Request r, String key, List<Object> rows) throws IOException {
		int size = r.getInt("pagesHelper.pageSize", 20);
		int from = Math.min(Math.max((r.getInt("cpage", 1) - 1) * size, 0), rows.size());
		r.json(Json.ok(Json.obj("count", rows.size(), "totalpage", (rows.size() + size - 1) / size, "pagesize", size,
				key, rows.subList(from, Math.min(from + size, rows.size())))));
	}
}
