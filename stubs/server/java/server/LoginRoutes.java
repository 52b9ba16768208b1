/*
 * register loads login/users.tsv once into a map keyed by school and user name, so profile edits
 * change those row maps in place. A successful opacLogin stores the row under a random session id,
 * which is sent as the JSESSIONID cookie; user() resolves that cookie for the account and push
 * calls. A login with neither phone nor email answers result 2 with the registration code, which
 * opacRegist then checks together with the password before it sets phone and email. Failures
 * answer numbered error codes; checkEmail writes its own failure reply and returns false.
 */
package server;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Login and account (login/users.tsv: one card a line, with password, profile, the fields the user
 * may edit and the code for completing the profile), the push clients, and the school list
 * (login/areas.tsv, citys.tsv, schools.tsv). A login opens a session (cookie JSESSIONID) that the
 * later account requests use; profile changes and push clients live as long as the server.
 */
public class LoginRoutes {

	private static final String WAP = "mc.m.service.example";
	private static final Map<String, Map<String, String>> users = new ConcurrentHashMap<String, Map<String, String>>();
	private static final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<String, Map<String, String>>();
	private static final Map<String, String> pushClients = new ConcurrentHashMap<String, String>();

	public static void register() throws IOException {
		for (Map<String, String> u : Server.table("login/users.tsv")) {
			users.put(u.get("school") + "/" + u.get("username"), u);
		}
		// the school's entry page sends the login on to the catalogue's login (backurl)
		for (Map<String, String> s : Server.table("login/schools.tsv")) {
			Server.route("m.service.example", "/" + s.get("id"), r -> {
				r.exchange.getResponseHeaders().set("Location", r.get("backurl"));
				r.send(302, "text/plain", new byte[0]);
			});
		}
		Server.route(WAP, "/api/phone/opacLogin.jspx", r -> {
			Map<String, String> u = users.get(r.get("schoolid") + "/" + r.get("username", ""));
			if (r.get("username", "").isEmpty()) {
				r.json(Json.fail("001"));
			} else if (r.get("password", "").isEmpty()) {
				r.json(Json.fail("002"));
			} else if (u == null) {
				r.json(Json.fail("003"));
			} else if (!u.get("password").equals(r.get("password"))) {
				r.json(Json.fail("004"));
			} else {
				String session = UUID.randomUUID().toString();
				sessions.put(session, u);
				r.exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
				if (u.get("phone").isEmpty() && u.get("email").isEmpty()) {
					r.json(Json.obj("result", 2, "msg", Json.obj("accountid", u.get("accountid"), "regcode", u.get("regcode"))));
				} else {
					String editable = u.get("editable");
					r.json(Json.ok(Json.obj("accountid", u.get("accountid"), "name", u.get("name"),
							"department", u.get("department"), "phone", u.get("phone"), "email", u.get("email"),
							"nameeditable", editable.contains("name"), "departmenteditable", editable.contains("department"),
							"phoneeditable", editable.contains("phone"), "emaileditable", editable.contains("email"))));
				}
			}
		});
		Server.route(WAP, "/api/phone/opacRegist.jspx", r -> {
			Map<String, String> u = users.get(r.get("schoolid") + "/" + r.get("userinfo.opacCode", ""));
			String phone = r.get("userinfo.phone", "");
			String email = r.get("userinfo.email", "");
			if (r.get("userinfo.opacCode", "").isEmpty()) {
				r.json(Json.fail("002"));
			} else if (r.get("userinfo.opacPin", "").isEmpty()) {
				r.json(Json.fail("003"));
			} else if (u == null || !u.get("password").equals(r.get("userinfo.opacPin")) || !u.get("regcode").equals(r.get("regCode"))) {
				r.json(Json.fail("004"));
			} else if (phone.isEmpty()) {
				r.json(Json.fail("005"));
			} else if (!phone.matches("\\d{5,15}")) {
				r.json(Json.fail("006"));
			} else if (checkEmail(r, email)) {
				u.put("phone", phone);
				u.put("email", email);
				r.json(Json.ok(Json.obj("phone", phone, "email", email)));
			}
		});
		Server.route(WAP, "/api/user/prefectEmail.jspx", r -> {
			Map<String, String> u = user(r);
			String email = r.get("email", "");
			if (u == null) {
				r.json(Json.fail("004"));
			} else if (checkEmail(r, email)) {
				u.put("email", email);
				r.json(Json.ok(Json.obj("phone", u.get("phone"), "email", email)));
			}
		});
		// only the fields the user may edit change
		Server.route(WAP, "/api/user/editUserInfo.jspx", r -> {
			Map<String, String> u = user(r);
			if (u == null) {
				r.json(Json.fail("未登录"));
				return;
			}
			String[][] fields = { { "name", "userinfo.displayname" }, { "department", "userinfo.department" },
					{ "phone", "userinfo.phone" }, { "email", "userinfo.email" } };
			for (String[] f : fields) {
				if (r.get(f[1]) != null && !r.get(f[1]).equals(u.get(f[0])) && !u.get("editable").contains(f[0])) {
					r.json(Json.fail(f[0] + "不可修改"));
					return;
				}
			}
			for (String[] f : fields) {
				if (r.get(f[1]) != null) {
					u.put(f[0], r.get(f[1]));
				}
			}
			r.json(Json.ok("修改成功"));
		});
		Server.route(WAP, "/apis/push/addClient.jspx", r -> {
			if (r.get("bdChannelId", "").isEmpty() || r.get("bdUserId", "").isEmpty()) {
				r.json(Json.fail("no client"));
			} else {
				Map<String, String> u = user(r);
				pushClients.put(r.get("bdChannelId") + "/" + r.get("bdUserId"), u == null ? "guest" : u.get("username"));
				r.json(Json.ok(""));
			}
		});
		Server.route(WAP, "/apis/push/cancelClient.jspx", r -> {
			r.json(pushClients.remove(r.get("bdChannelId") + "/" + r.get("bdUserId")) != null ? Json.ok("") : Json.fail("no client"));
		});
		// vsAll=true: only the list's version, made from its contents
		Server.route("m.service.example", "/apis/unit/appSchools.jspx", r -> {
			List<Map<String, String>> areas = Server.table("login/areas.tsv");
			List<Map<String, String>> citys = Server.table("login/citys.tsv");
			List<Map<String, String>> schools = Server.table("login/schools.tsv");
			String version = Integer.toHexString(Json.write(Json.obj("a", areas, "c", citys, "s", schools)).hashCode());
			r.json(Json.ok("true".equals(r.get("vsAll")) ? Json.obj("version", version)
					: Json.obj("version", version, "areas", areas, "citys", citys, "schools", schools)));
		});
	}

	static Map<String, String> user(Server.Request r) {
		String cookie = r.exchange.getRequestHeaders().getFirst("Cookie");
		for (String c : cookie == null ? new String[0] : cookie.split(";\\s*")) {
			if (c.startsWith("JSESSIONID=") && sessions.containsKey(c.substring(11))) {
				return sessions.get(c.substring(11));
			}
		}
		return null;
	}

	private static boolean checkEmail(Server.Request r, String email) throws IOException {
		if (email.isEmpty()) {
			r.json(Json.fail("008"));
		} else if (!email.contains("@")) {
			r.json(Json.fail("009"));
		} else {
			return true;
		}
		return false;
	}
}
