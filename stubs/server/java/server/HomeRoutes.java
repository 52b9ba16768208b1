/*
 * Lists the rows of home/boundapps.tsv whose school matches and whose user is "*" or the caller
 * (default "guest").
 */
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The home grid's web apps: the apps bound for a school, for everyone ("*") or for one user (or "guest"). */
public class HomeRoutes {

	public static void register() {
		Server.route("mc.m.service.example", "/api/app/boundApps.jspx", r -> {
			String school = r.get("schoolId", "");
			String user = r.get("username", "guest");
			List<Object> apps = new ArrayList<Object>();
			for (Map<String, String> row : Server.table("home/boundapps.tsv")) {
				if (row.get("school").equals(school) && (row.get("user").equals("*") || row.get("user").equals(user))) {
					apps.add(Json.obj("id", row.get("id"), "name", row.get("name"), "url", row.get("url"),
							"iswebapp", Boolean.valueOf(row.get("iswebapp")), "available", Integer.valueOf(row.get("available")),
							"focus", Integer.valueOf(row.get("focus")), "needlogin", Integer.valueOf(row.get("needlogin")),
							"useclienttool", Integer.valueOf(row.get("useclienttool"))));
				}
			}
			r.json(Json.ok(Json.obj("apps", apps)));
		});
	}
}
