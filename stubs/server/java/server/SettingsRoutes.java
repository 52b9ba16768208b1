/*
 * Feedback replies ok for any non-blank body, and the links list holds the opaclinks.tsv rows for
 * the logged-in user.
 */
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Settings: feedback, the session user's personal-centre links (settings/opaclinks.tsv) with the
 * catalogue page they open.
 */
public class SettingsRoutes {

	public static void register() {
		Server.route("mc.m.service.example", "/api/feed/feedback.jspx", r -> {
			if (r.get("body", "").trim().isEmpty()) {
				r.json(Json.fail("反馈内容为空"));
			} else {
				r.json(Json.ok(Json.obj()));
			}
		});
		Server.route("mc.m.service.example", "/api/opac/showOpacLink.jspx", r -> {
			Map<String, String> user = LoginRoutes.user(r);
			if (user == null) {
				r.json(Json.fail("请先登录"));
				return;
			}
			List<Object> links = new ArrayList<Object>();
			for (Map<String, String> row : Server.table("settings/opaclinks.tsv")) {
				if (row.get("user").equals(user.get("username"))) {
					links.add(Json.obj("showname", row.get("showname"), "opaclendurl", row.get("opaclendurl")));
				}
			}
			r.json(Json.ok(Json.obj("links", links)));
		});
		Server.route("opac.m.service.example", "/opac/", r -> r.file(Server.data("settings" + r.path), "text/html; charset=utf-8"));
	}
}
