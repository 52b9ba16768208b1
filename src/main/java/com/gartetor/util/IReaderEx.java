package com.gartetor.util;

import android.os.Handler;
import android.util.Base64;
import android.util.Xml;

import com.elnoren.other.util.ConstantModule;
import com.elnoren.util.Entry;
import com.elnoren.util.IReader;
import com.elnoren.util.Link;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The OPDS client of one book source: fetches its feeds with the stored user name and password
 * (HTTP Basic) and finds its search template. A feed that answers 401 posts what=1 with the realm
 * ("message") and the address ("path") to the login handler; a failed connection posts what=2.
 */
public class IReaderEx extends IReader {

	private static final String TAG = "IReaderEx";

	private Handler loginHandler;
	private String initPath;
	private String searchUrl;
	private String username;
	private String passwd;

	/** Reads the feed at url; blocks, so it runs off the main thread. */
	public List<Map<String, Entry>> getEntries(String url) {
		path = url;
		try {
			HttpURLConnection conn = open(url);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				String realm = conn.getHeaderField("WWW-Authenticate");
				Map<String, Object> login = new HashMap<String, Object>();
				login.put("message", realm == null ? null : realm.replaceFirst("(?i).*realm=\"?([^\"]*)\"?.*", "$1"));
				login.put("path", url);
				loginHandler.obtainMessage(1, login).sendToTarget();
			} else {
				List<Map<String, Entry>> list = parse(conn, url);
				if (search != null) {
					searchUrl = getTemplate(search);
				}
				return list;
			}
		} catch (Exception e) {
			L.e(TAG, url + " " + e);
			loginHandler.sendEmptyMessage(2);
		}
		return new ArrayList<Map<String, Entry>>();
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setRequestProperty("User-Agent", ConstantModule.USER_AGENT);
		if (username != null) {
			String auth = Base64.encodeToString((username + ":" + passwd).getBytes("UTF-8"), Base64.NO_WRAP);
			conn.setRequestProperty("Authorization", "Basic " + auth);
		}
		return conn;
	}

	private List<Map<String, Entry>> parse(HttpURLConnection conn, String url) throws Exception {
		InputStream in = conn.getInputStream();
		try {
			return parse(in, url);
		} finally {
			in.close();
		}
	}

	/** The search link itself, or for an OpenSearch description the template of its Atom Url. */
	private String getTemplate(Link link) throws Exception {
		if (!link.getLinktype().contains("opensearchdescription")) {
			return link.getLinkhref();
		}
		XmlPullParser parser = Xml.newPullParser();
		InputStream in = open(link.getLinkhref()).getInputStream();
		try {
			parser.setInput(in, null);
			String template = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("Url")
						&& (template == null || String.valueOf(parser.getAttributeValue(null, "type")).contains("atom"))) {
					template = new URL(new URL(link.getLinkhref()), parser.getAttributeValue(null, "template")).toString();
				}
			}
			return template;
		} finally {
			in.close();
		}
	}

	/** The search template; without one yet, it is looked up in the source's main feed (blocks). */
	public String getSearchpath() {
		if (searchUrl != null) {
			return searchUrl;
		}
		try {
			IReaderEx feed = new IReaderEx();
			feed.parse(open(initPath), initPath);
			return feed.search == null ? null : getTemplate(feed.search);
		} catch (Exception e) {
			L.e(TAG, initPath + " " + e);
			return null;
		}
	}

	public String getPath() {
		return path;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public Link getNextpage() {
		return nextpage;
	}

	public void setNextpage(Link nextpage) {
		this.nextpage = nextpage;
	}

	public void setLoginHandler(Handler loginHandler) {
		this.loginHandler = loginHandler;
	}

	public String getInitPath() {
		return initPath;
	}

	public void setInitPath(String initPath) {
		this.initPath = initPath;
	}

	public String getSearchUrl() {
		return searchUrl;
	}

	public void setSearchUrl(String searchUrl) {
		this.searchUrl = searchUrl;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}
}
