/*
 * Answers the app's HTTP calls on 127.0.0.1. Before the server starts, main calls register() on
 * each class in this package whose class file name ends in Routes, and those calls fill the shared
 * routes map through route(). Each request is wrapped in a Request, which reads the whole body and
 * parses the query and form parameters. find then tries the host plus the exact path, then each
 * parent path ending in "/", first for the request's host and then for "*". Handlers reply through
 * send, text, json, status or file, and each of these records the status for the log line. An
 * exception becomes a 500, and the process exits once more than thirty minutes pass without a
 * request, checked every minute.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Replacement server for the fixed hosts the app calls (*.example). The JVM's proxy settings send
 * every such request here; it routes on the Host header and the path. Each part of the app has its
 * own *Routes class in this package with a static register(), found and called at start.
 */
public class Server {

	public interface Handler {
		void handle(Request r) throws IOException;
	}

	private static final Map<String, Handler> routes = new HashMap<String, Handler>();
	private static File dataDir;
	private static volatile long lastRequest = System.currentTimeMillis();

	/** Registers a handler for host ("*" for any) and path; a path ending in "/" takes every path under it. */
	public static void route(String host, String path, Handler handler) {
		routes.put(host + path, handler);
	}

	public static File data(String name) {
		return new File(dataDir, name);
	}

	/** Reads a tab-separated data file whose first line names the columns. */
	public static List<Map<String, String>> table(String name) throws IOException {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		List<String> lines = Files.readAllLines(data(name).toPath(), StandardCharsets.UTF_8);
		String[] head = lines.get(0).split("\t", -1);
		for (String line : lines.subList(1, lines.size())) {
			if (line.isEmpty()) {
				continue;
			}
			String[] cells = line.split("\t", -1);
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (int i = 0; i < head.length; i++) {
				row.put(head[i], i < cells.length ? cells[i] : "");
			}
			rows.add(row);
		}
		return rows;
	}

	private static Handler find(String host, String path) {
		for (String h : new String[] { host, "*" }) {
			Handler handler = routes.get(h + path);
			if (handler != null) {
				return handler;
			}
			for (String p = path; p.lastIndexOf('/') >= 0; p = p.substring(0, p.lastIndexOf('/'))) {
				handler = routes.get(h + p.substring(0, p.lastIndexOf('/') + 1));
				if (handler != null) {
					return handler;
				}
			}
		}
		return null;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		dataDir = new File(args[1]);
		File classes = new File(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		for (String name : new File(classes, "server").list()) {
			if (name.endsWith("Routes.class")) {
				Class.forName("server." + name.substring(0, name.length() - 6)).getMethod("register").invoke(null);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.createContext("/", exchange -> {
			lastRequest = System.currentTimeMillis();
			Request r = new Request(exchange);
			try {
				Handler handler = find(r.host, r.path);
				if (handler == null) {
					r.status(404, "no route for " + r.host + r.path);
				} else {
					handler.handle(r);
				}
			} catch (Throwable t) {
				t.printStackTrace();
				r.status(500, String.valueOf(t));
			} finally {
				System.out.println(exchange.getRequestMethod() + " " + r.host + r.path + " " + r.params + " -> " + r.code);
				exchange.close();
			}
		});
		server.start();
		// a server the build left behind stops by itself once nothing calls it
		Thread idle = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					return;
				}
				if (System.currentTimeMillis() - lastRequest > 30 * 60000) {
					System.exit(0);
				}
			}
		});
		idle.setDaemon(true);
		idle.start();
		System.out.println("replacement server on " + port);
	}

	/** One request: host, path, the query and form parameters, the user, and the reply. */
	public static class Request {
		public final HttpExchange exchange;
		public final String host;
		public final String path;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public byte[] body = new byte[0];
		int code;

		Request(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			URI uri = exchange.getRequestURI();
			String h = exchange.getRequestHeaders().getFirst("Host");
			if (h == null) {
				h = uri.getHost() == null ? "" : uri.getHost();
			}
			host = h.replaceFirst(":\\d+$", "");
			path = uri.getPath() == null ? "/" : uri.getPath();
			parse(uri.getRawQuery());
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			body = out.toByteArray();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parse(new String(body, StandardCharsets.UTF_8));
			}
		}

		private void parse(String query) {
			if (query == null) {
				return;
			}
			for (String pair : query.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				try {
					params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
				} catch (IllegalArgumentException | IOException e) {
					params.put(key, value);
				}
			}
		}

		public String get(String name) {
			return params.get(name);
		}

		public String get(String name, String def) {
			String v = params.get(name);
			return v == null || v.isEmpty() ? def : v;
		}

		public int getInt(String name, int def) {
			try {
				return Integer.parseInt(get(name, String.valueOf(def)).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		public void send(int status, String type, byte[] bytes) throws IOException {
			code = status;
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			if (bytes.length > 0) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
		}

		public void text(String type, String text) throws IOException {
			send(200, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		public void json(Object value) throws IOException {
			text("application/json", value instanceof String ? (String) value : Json.write(value));
		}

		public void status(int status, String message) throws IOException {
			send(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
		}

		/** Sends a file, honouring a "Range: bytes=a-[b]" header. */
		public void file(File file, String type) throws IOException {
			if (!file.isFile()) {
				status(404, "no file " + file.getName());
				return;
			}
			long length = file.length();
			long from = 0;
			long to = length - 1;
			String range = exchange.getRequestHeaders().getFirst("Range");
			int status = 200;
			if (range != null && range.startsWith("bytes=")) {
				String[] ends = range.substring(6).split("-", -1);
				from = Long.parseLong(ends[0].trim());
				if (ends.length > 1 && !ends[1].trim().isEmpty()) {
					to = Math.min(to, Long.parseLong(ends[1].trim()));
				}
				if (from > to) {
					exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
					status(416, "range");
					return;
				}
				status = 206;
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
			}
			code = status;
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
			exchange.sendResponseHeaders(status, to - from + 1);
			try (RandomAccessFile raf = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
				raf.seek(from);
				byte[] buf = new byte[8192];
				long left = to - from + 1;
				while (left > 0) {
					int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
					if (n < 0) {
						break;
					}
					out.write(buf, 0, n);
					left -= n;
				}
			}
		}
	}
}
