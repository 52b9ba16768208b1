/*
 * Builds its replies from tsv tables that are read again on every request. Audio pages number
 * their episodes from (page-1)*size+1, so page 2 of size 20 gives episodes 21 to 40 of a
 * 45-episode book. totalpage rounds up, so 45 episodes at 20 a page give 3. Course lists filter by
 * module, column and search word, sort by a count column in descending order, and page the same
 * way. Every media URL is served from the one file video/sample.mp4, whatever its name or
 * extension.
 */
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Audio books, videos, open courses and micro videos: play lists, recommendations, categories,
 * course lists, search, details, and the media files themselves (one sample file under every
 * name, served with Range).
 */
public class VideoRoutes {

	static final String MEDIA = "http://media.video.example/media/";

	public static void register() {
		Server.Handler audio = r -> {
			Map<String, String> a = find(Server.table("video/audios.tsv"), "audioid", r.get("audioDxid"));
			if (a == null) {
				r.json(Json.fail("no audio"));
				return;
			}
			int size = r.getInt("pagesHelper.pageSize", 20);
			int total = Integer.parseInt(a.get("episodes"));
			int page = r.getInt("cpage", 1);
			List<Object> items = new ArrayList<Object>();
			for (int i = (page - 1) * size + 1; i <= Math.min(total, page * size); i++) {
				String id = a.get("audioid") + "_" + i;
				items.add(Json.obj("dxid", id, "itemname", String.valueOf(i), "mpepath", MEDIA + id + ".mp3"));
			}
			r.json(Json.ok(Json.obj("audioid", a.get("audioid"), "name", a.get("name"), "totalpage", (total + size - 1) / size, "itemList", items)));
		};
		Server.route("m.service.example", "/api/ird/showAudio.jspx", audio);
		Server.route("m.library.example", "/api/ird/showAudio.jspx", audio);
		Server.route("m.service.example", "/api/ird/showVideo.jspx", r -> detail(r, r.get("videoDxid")));
		Server.route("mc.m.service.example", "/apis/video/videoVo.jspx", r -> detail(r, r.get("dxid")));
		Server.route("mc.m.service.example", "/apis/video/videoCatas.jspx", r -> r.json(Json.ok(Json.obj("totalpage", 1, "list", Server.table("video/catas.tsv")))));
		Server.route("mc.m.service.example", "/apis/video/videoRecoms.jspx", r -> list(r, "1", "recommend", "1", null, null));
		Server.route("mc.m.service.example", "/apis/video/videos.jspx", r -> list(r, "1", "cataid", r.get("cataid"), null, null));
		Server.route("mc.m.service.example", "/apis/video/searchVideos.jspx", r -> list(r, "1", null, null, r.get("sw", ""), null));
		Server.route("mc.m.service.example", "/apis/microVideo/microVideos.jspx", r -> list(r, "2", "cataid", r.get("cataid"), null, null));
		Server.route("mc.m.service.example", "/apis/microVideo/microVideosByDownload.jspx", r -> list(r, "2", null, null, null, "downloads"));
		Server.route("mc.m.service.example", "/apis/microVideo/microVideosByScan.jspx", r -> list(r, "2", null, null, null, "scans"));
		Server.route("media.video.example", "/media/", r -> r.file(Server.data("video/sample.mp4"), "video/mp4"));
	}

	private static Map<String, String> find(List<Map<String, String>> rows, String key, String value) {
		for (Map<String, String> row : rows) {
			if (row.get(key).equals(value)) {
				return row;
			}
		}
		return null;
	}

	/** One page of a module's videos: filtered by a column (an empty value takes all), by a search word, or sorted by a count. */
	private static void list(Server.Request r, String module, String column, String value, String word, String sortBy) throws IOException {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : Server.table("video/courses.tsv")) {
			if (row.get("module").equals(module) && (column == null || value == null || value.isEmpty() || row.get(column).equals(value))
					&& (word == null || row.get("videoname").contains(word) || row.get("lecturer").contains(word))) {
				rows.add(row);
			}
		}
		if (sortBy != null) {
			rows.sort(Comparator.comparing((Map<String, String> row) -> Integer.parseInt(row.get(sortBy))).reversed());
		}
		int size = r.getInt("pageSize", 20);
		int page = r.getInt("page", 1);
		List<Object> list = new ArrayList<Object>();
		for (Map<String, String> row : rows.subList(Math.min(rows.size(), (page - 1) * size), Math.min(rows.size(), page * size))) {
			list.add(Json.obj("videoid", row.get("videoid"), "videoname", row.get("videoname"), "lecturer", row.get("lecturer"),
					"instructors", row.get("instructors"), "summary", row.get("summary"), "videocover", ""));
		}
		r.json(Json.ok(Json.obj("totalpage", (rows.size() + size - 1) / size, "list", list)));
	}

	/** A video series with its episodes, in the reply OpenCourseJsonVideoPlayListLoader reads. */
	private static void detail(Server.Request r, String id) throws IOException {
		Map<String, String> v = find(Server.table("video/courses.tsv"), "videoid", id);
		if (v == null) {
			r.json(Json.fail("no video"));
			return;
		}
		List<Object> items = new ArrayList<Object>();
		for (int i = 1; i <= Integer.parseInt(v.get("episodes")); i++) {
			String item = id + "_" + i;
			items.add(Json.obj("dxid", item, "itemname", String.valueOf(i), "mpepath", MEDIA + item + ".mp4", "muepath", ""));
		}
		r.json(Json.ok(Json.obj("video", Json.obj("videoid", id, "videoname", v.get("videoname"), "keyword", "", "searchtag", "",
				"instructors", v.get("instructors"), "lecturer", v.get("lecturer"), "position", "", "lecturercover", "", "source", "",
				"summary", v.get("summary"), "videocover", "", "videobigcover", ""), "itemList", items)));
	}
}
