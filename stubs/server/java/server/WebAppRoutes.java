package server;

import java.io.IOException;
import java.util.Map;

/**
 * The web apps' pages (opac.citylib.example/m/<file>, from data/webapp) and the best-library
 * activity: its description and its awards (msg.awards, empty until they are announced), for the
 * activity "id" (the first one by default).
 */
public class WebAppRoutes {

	public static void register() {
		Server.route("opac.citylib.example", "/m/", r -> {
			String name = r.path.substring(r.path.lastIndexOf('/') + 1);
			r.file(Server.data("webapp/" + name), name.endsWith(".png") ? "image/png"
					: name.endsWith(".js") ? "application/javascript" : "text/html; charset=utf-8");
		});
		Server.route("mc.m.service.example", "/apis/activity/describe.jspx", r -> {
			Map<String, String> a = activity(r);
			r.json(a == null ? Json.fail("no activity") : Json.ok(Json.obj("des", a.get("des"), "reward", a.get("reward"),
					"starttime", a.get("starttime"), "endtime", a.get("endtime"), "image", a.get("image"))));
		});
		Server.route("mc.m.service.example", "/apis/activity/rewards.jspx", r -> {
			Map<String, String> a = activity(r);
			r.json(a == null ? Json.fail("no activity") : Json.ok(Json.obj("awards", a.get("awards"))));
		});
	}

	static Map<String, String> activity(Server.Request r) throws IOException {
		for (Map<String, String> row : Server.table("webapp/activities.tsv")) {
			if (row.get("id").equals(r.get("id", "1"))) {
				return row;
			}
		}
		return null;
	}
}
