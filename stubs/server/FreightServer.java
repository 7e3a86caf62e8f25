// The freight server's small working replacement: state in memory from seed.txt beside it, every reply computed from it.
package com.valrolor.android.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

/**
 * Serves /android/{iwly,iapp,app}/&lt;endpoint&gt; by the last path segment; params come from the query and
 * the body (form or multipart, UTF-8). An endpoint returns a Map (sent as JSON) or a String (sent as HTML).
 * Seed lines: {@code table|key=value|key=value}; '#' starts a comment line.
 * Run alone: {@code java stubs/server/FreightServer.java [port]} from the project root; it prints the port.
 */
public class FreightServer {
	static final Path SEED = Paths.get("stubs/server/seed.txt");
	static final int PAGE = 10;

	/** Tables by name (area, user, goods, notice, ...); each row is a field map. */
	public final Map<String, List<Map<String, String>>> db = new HashMap<>();
	/** Endpoints by name: params in, reply out. */
	final Map<String, Function<Map<String, String>, Object>> api = new HashMap<>();
	/** Uploaded files of the last multipart request, by part name. */
	Map<String, byte[]> files = new HashMap<>();
	private volatile String lastSms;
	private final HttpServer http;

	public static FreightServer start(int port) throws IOException {
		return new FreightServer(port, SEED);
	}

	public static void main(String[] args) throws IOException {
		FreightServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("FreightServer listening on port " + s.port());
	}

	FreightServer(int port, Path seed) throws IOException {
		for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split("\\|");
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 1; i < f.length; i++) {
				int eq = f[i].indexOf('=');
				row.put(f[i].substring(0, eq).trim(), f[i].substring(eq + 1).trim());
			}
			rows(f[0].trim()).add(row);
		}
		endpoints();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The code last sent through the SMS stand-in. */
	public String lastSmsCode() {
		return lastSms;
	}

	/** SMS gateway stand-in: prints and keeps the code. */
	String sms(String phone) {
		lastSms = String.format("%06d", new Random().nextInt(1000000));
		System.out.println("SMS " + phone + " " + lastSms);
		return lastSms;
	}

	// ---------------------------------------------------------------- endpoints

	void endpoints() {
		api.put("doLogin4Com", p -> {
			Map<String, String> u = find("user", "username", p.get("username"));
			if (u == null || !u.get("password").equals(p.get("password"))) return reply(false, "用户名或密码错误");
			Map<String, Object> r = reply(true, "登录成功");
			r.put("user_roles", u.get("roleId"));
			Map<String, Object> info = new LinkedHashMap<>();
			info.put("id", u.get("id"));
			info.put("username", v(u, "realName"));
			info.put("phone", v(u, "phone"));
			info.put("address", v(u, "address"));
			info.put("email", v(u, "email"));
			info.put("prov", areaName(u.get("province")));
			info.put("city", areaName(u.get("city")));
			info.put("dist", areaName(u.get("area")));
			r.put("userinfo", info);
			return r;
		});
		api.put("listAreaAllforAndroid", p -> {
			Map<String, Object> r = reply(true, "");
			r.put("sea_result", list(rows("area")));
			return r;
		});
		api.put("listHyxxforAndroid", p -> {
			String kw = v(p, "goodsName").isEmpty() ? v(p, "keyWord") : v(p, "goodsName");
			String end = v(p, "endCityNames"), end1 = v(p, "endCity1Names");
			List<Map<String, String>> hits = new ArrayList<>();
			for (Map<String, String> g : rows("goods")) {
				if (g.get("hyzt").equals("发布中") && has(g, "hycfd", v(p, "startCityNames"))
						&& (end.isEmpty() && end1.isEmpty() || !end.isEmpty() && has(g, "hyddd", end) || !end1.isEmpty() && has(g, "hyddd", end1))
						&& has(g, "ysfs", v(p, "transType")) && has(g, "hwlx", v(p, "goodsType"))
						&& (has(g, "hymc", kw) || has(g, "hysm", kw)) && has(g, "clxx", v(p, "carlong")))
					hits.add(g);
			}
			hits.sort(Comparator.comparing((Map<String, String> g) -> v(g, "fbsj")).reversed());
			Map<String, Object> r = reply(true, "");
			r.put("total", String.valueOf(hits.size()));
			r.put("sea_result", list(page(hits, p)));
			return r;
		});
		api.put("viewHyxxInfo", p -> {
			Map<String, String> g = find("goods", "hybh", p.get("sourceId"));
			if (g == null) return html("货源详情", "<p>货源不存在</p>");
			return html(g.get("hymc"), "<p>" + esc(g.get("hycfd")) + " → " + esc(g.get("hyddd")) + "</p><p>"
					+ esc(v(g, "hyzl")) + "吨 " + esc(v(g, "hytj")) + "立方米 " + esc(v(g, "clxx")) + "</p><p>"
					+ esc(v(g, "hysm")) + "</p><p>联系人: " + esc(v(g, "hylxr")) + " " + esc(v(g, "hylxdh")) + "</p><p>"
					+ esc(v(g, "fbsj")) + " " + esc(v(g, "hyzt")) + "</p>");
		});
		api.put("listNotice4Android", p -> {
			Map<String, Object> r = reply(true, "");
			r.put("dtNotices", list(rows("notice")));
			return r;
		});
	}

	// ---------------------------------------------------------------- state helpers

	public List<Map<String, String>> rows(String table) {
		return db.computeIfAbsent(table, k -> new ArrayList<>());
	}

	Map<String, String> find(String table, String key, String value) {
		for (Map<String, String> row : rows(table))
			if (v(row, key).equals(value)) return row;
		return null;
	}

	String areaName(String id) {
		Map<String, String> a = find("area", "areaId", id);
		return a == null ? "" : a.get("areaName");
	}

	static String v(Map<String, String> m, String key) {
		String s = m.get(key);
		return s == null ? "" : s;
	}

	/** True when the filter is empty or the row's field contains it. */
	static boolean has(Map<String, String> row, String key, String want) {
		return want.isEmpty() || v(row, key).contains(want);
	}

	static List<Map<String, String>> page(List<Map<String, String>> all, Map<String, String> p) {
		int from = (v(p, "page").isEmpty() ? 0 : Integer.parseInt(p.get("page"))) * PAGE;
		return from >= all.size() ? List.of() : all.subList(from, Math.min(from + PAGE, all.size()));
	}

	static Map<String, Object> reply(boolean ok, String msg) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("success", String.valueOf(ok));
		r.put("msg", msg);
		return r;
	}

	/** Rows each marked success "true"; no rows gives the single row {"success":"false"}. */
	static List<Map<String, String>> list(List<Map<String, String>> rows) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> row : rows) {
			Map<String, String> m = new LinkedHashMap<>();
			m.put("success", "true");
			m.putAll(row);
			out.add(m);
		}
		if (out.isEmpty()) out.add(Map.of("success", "false"));
		return out;
	}

	static String html(String title, String body) {
		return "<html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body><h3>" + esc(title)
				+ "</h3>" + body + "</body></html>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---------------------------------------------------------------- HTTP

	void handle(HttpExchange ex) throws IOException {
		byte[] out;
		String type = "application/json; charset=UTF-8";
		int status = 200;
		try {
			String path = ex.getRequestURI().getPath();
			Function<Map<String, String>, Object> h = api.get(path.substring(path.lastIndexOf('/') + 1));
			Map<String, String> p = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			files = new HashMap<>();
			if (ct.startsWith("multipart/form-data")) multipart(body, ct.substring(ct.indexOf("boundary=") + 9), p);
			else form(new String(body, StandardCharsets.UTF_8), p);
			Object r = h == null ? null : h.apply(p);
			if (r == null) {
				status = 404;
				out = ("no endpoint " + path).getBytes(StandardCharsets.UTF_8);
			} else if (r instanceof String) {
				type = "text/html; charset=UTF-8";
				out = ((String) r).getBytes(StandardCharsets.UTF_8);
			} else {
				StringBuilder sb = new StringBuilder();
				json(r, sb);
				out = sb.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** Text parts become params, parts with a filename go to {@link #files}. */
	void multipart(byte[] body, String boundary, Map<String, String> p) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + boundary.replace("\"", ""))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) continue;
			String head = part.substring(0, split), data = part.substring(split + 4);
			if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
			String name = attr(head, "name");
			if (name == null) continue;
			byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
			if (attr(head, "filename") != null) files.put(name, bytes);
			else p.put(name, new String(bytes, StandardCharsets.UTF_8));
		}
	}

	static String attr(String head, String key) {
		int i = head.indexOf(" " + key + "=\"");
		if (i < 0) i = head.indexOf(";" + key + "=\"");
		if (i < 0) return null;
		int from = i + key.length() + 3;
		return head.substring(from, head.indexOf('"', from));
	}

	static void json(Object o, StringBuilder sb) {
		if (o instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sep);
				json(String.valueOf(e.getKey()), sb);
				sb.append(':');
				json(e.getValue(), sb);
				sep = ",";
			}
			sb.append('}');
		} else if (o instanceof List) {
			sb.append('[');
			String sep = "";
			for (Object e : (List<?>) o) {
				sb.append(sep);
				json(e, sb);
				sep = ",";
			}
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : String.valueOf(o == null ? "" : o).toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		}
	}
}
