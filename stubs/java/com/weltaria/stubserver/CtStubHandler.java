/*
 * Part of the stand-in server (see StubServer): stands in for the app's own login/cell-view server
 * (signon.do, signoff.do, cvData.do, cvtData.do, and the cell views' images under /ctimg/).
 * Users, cell views and cache-update records come from the JSON files in stubs/data/ct (see README.txt there);
 * sessions and submitted form values live in memory. JSON through json-simple.
 */
package com.weltaria.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

class CtStubHandler {
	/** session id (USESSIONID, also the JSESSIONID cookie) -> user */
	private static final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<String, Map<String, Object>>();
	/** "cv/1001" or "cvt/2001" -> cell view data as loaded (form submits change it in memory) */
	private static final Map<String, Map<String, Object>> views = new ConcurrentHashMap<String, Map<String, Object>>();
	private static final SecureRandom random = new SecureRandom();
	/** keeps the files' order (the first item of a view is its default) */
	private static final ContainerFactory ordered = new ContainerFactory() {
		public Map createObjectContainer() { return new LinkedHashMap(); }
		public List creatArrayContainer() { return new ArrayList(); }
	};

	static void register(HttpServer server) {
		server.createContext("/signon.do", ex -> handle(ex, "signon"));
		server.createContext("/signoff.do", ex -> handle(ex, "signoff"));
		server.createContext("/cvData.do", ex -> handle(ex, "cv"));
		server.createContext("/cvtData.do", ex -> handle(ex, "cvt"));
		server.createContext("/ctimg/", CtStubHandler::serveImage);
	}

	private static void handle(HttpExchange ex, String route) throws IOException {
		Map<String, Object> res;
		try {
			Map<String, String> p = StubServer.params(ex);
			if (route.equals("signon")) res = signon(ex, p);
			else if (route.equals("signoff")) res = signoff(ex, p);
			else res = cellView(ex, p, route);
		} catch (RuntimeException e) {
			res = error("服务器出错：" + e.getMessage());
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		StubServer.send(ex, 200, JSONValue.toJSONString(res).getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, Object> error(String msg) {
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		res.put("errorMessage", msg);
		return res;
	}

	private static File ctDir() {
		return new File(StubServer.dataDir, "ct");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> readJsonFile(File f) throws IOException {
		return (Map<String, Object>) parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	private static Object parse(String text) {
		try {
			return new JSONParser().parse(text, ordered);
		} catch (ParseException e) {
			throw new IllegalArgumentException("JSON: " + e);
		}
	}

	/** signon.do: username/password, or token=LOGIN_BY_CLIENT with clientid; lastupid = last cache update seen */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> signon(HttpExchange ex, Map<String, String> p) throws IOException {
		Map<String, Object> data = readJsonFile(new File(ctDir(), "users.json"));
		Map<String, Object> user = null;
		if ("LOGIN_BY_CLIENT".equals(p.get("token"))) {
			String clientId = p.getOrDefault("clientid", "");
			if (clientId.isEmpty()) return error("缺少客户端标识");
			user = new LinkedHashMap<String, Object>();
			user.put("USERID", 0);
			user.put("USERNAME", "C" + clientId);
			user.put("REALNAME", "本机用户");
		} else {
			for (Object o : (List<Object>) data.get("users")) {
				Map<String, Object> u = (Map<String, Object>) o;
				if (String.valueOf(u.get("USERNAME")).equals(p.get("username"))
						&& String.valueOf(u.get("PASSWORD")).equals(p.get("password"))) {
					user = new LinkedHashMap<String, Object>(u);
					user.remove("PASSWORD");
				}
			}
			if (user == null) return error("用户名或密码错误");
		}
		String sid = Long.toString(1000000000L + (random.nextLong() & 0xffffffffffL));
		sessions.put(sid, user);
		long lastUpId = parseLong(p.get("lastupid"));
		List<Object> ups = new ArrayList<Object>();
		for (Object o : (List<Object>) data.get("cacheUpdates")) {
			if (parseLong(String.valueOf(((Map<String, Object>) o).get("ID"))) > lastUpId) ups.add(o);
		}
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		res.put("CV_CELLVIEWNAME", "用户登录");
		res.put("resultCode", "0");
		res.put("ID", "1");
		res.put("USERINFO", user);
		res.put("USESSIONID", sid);
		res.put("CACHEUPREC", ups);
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
		return res;
	}

	/** signoff.do: ends the session named by the usessionid parameter, else by the cookie */
	private static Map<String, Object> signoff(HttpExchange ex, Map<String, String> p) {
		String sid = sessionId(ex, p);
		if (sid != null) sessions.remove(sid);
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		res.put("resultCode", "0");
		return res;
	}

	private static String sessionId(HttpExchange ex, Map<String, String> p) {
		String sid = p.get("usessionid");
		if (sid != null && !sid.isEmpty()) return sid;
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		String jsid = null;
		if (cookies != null) {
			for (String c : cookies.split(";")) {
				c = c.trim();
				if (c.startsWith("USESSIONID=")) return c.substring(11);
				if (c.startsWith("JSESSIONID=")) jsid = c.substring(11);
			}
		}
		return jsid;
	}

	/**
	 * cvData.do (cvId, itemId) and cvtData.do (cvtid): one item of a cell view from ct/cv/N.json or ct/cvt/N.json;
	 * itemId missing or <=0 = the first item. A POST with formData (a JSON object) stores its
	 * fields first. Views with "needLogin": true need a live session.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> cellView(HttpExchange ex, Map<String, String> p, String kind)
			throws IOException {
		String id = p.get(kind.equals("cv") ? "cvId" : "cvtid");
		Map<String, Object> view = loadView(kind, id);
		if (view == null) return error("界面不存在：" + kind + "=" + id);
		if (Boolean.TRUE.equals(view.get("needLogin"))) {
			String sid = sessionId(ex, p);
			if (sid == null || sid.isEmpty()) return error("尚未登录，请重新登录");
			if (!sessions.containsKey(sid)) return error("登录超时，请重新登录");
		}
		Map<String, Object> items = (Map<String, Object>) view.get("items");
		String itemId = p.get("itemId");
		if (itemId == null || parseLong(itemId) <= 0) itemId = items.keySet().iterator().next();
		Map<String, Object> item = (Map<String, Object>) items.get(itemId);
		if (item == null) return error("数据不存在：" + kind + "=" + id + " itemId=" + itemId);
		String form = p.get("formData");
		if (form != null) {
			Map<String, Object> fields = (Map<String, Object>) parse(form);
			synchronized (item) {
				item.putAll(fields);
			}
		}
		String host = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		res.put("CV_CELLVIEWNAME", view.get("CV_CELLVIEWNAME"));
		res.put("resultCode", "0");
		res.put("ID", itemId);
		synchronized (item) {
			for (Map.Entry<String, Object> e : item.entrySet()) {
				Object v = e.getValue();
				// image fields name files of /ctimg/ relative to this server
				res.put(e.getKey(), imageUrls(e.getKey(), v, host));
			}
		}
		Map<String, Object> pm = new LinkedHashMap<String, Object>();
		pm.put("CELLVIEWID", id);
		pm.put("CELLVIEWNAME", view.get("CV_CELLVIEWNAME"));
		pm.put("ID", itemId);
		pm.putAll((Map<String, Object>) view.getOrDefault("params", new LinkedHashMap<String, Object>()));
		res.put("CV_PARAMMAP", pm);
		res.put("hash", md5(JSONValue.toJSONString(res)));
		return res;
	}

	/** IMG* fields (also in DataBand_ rows) name files of /ctimg/ on this server */
	private static Object imageUrls(String key, Object v, String host) {
		if (key.startsWith("IMG") && v instanceof String && !((String) v).isEmpty() && !((String) v).contains("://"))
			return host + "ctimg/" + v;
		if (key.startsWith("DataBand_") && key.endsWith("_WmList") && v instanceof List && !((List<?>) v).isEmpty()) {
			List<?> rows = (List<?>) v;
			List<?> names = (List<?>) rows.get(0);
			List<Object> res = new ArrayList<Object>();
			res.add(names);
			for (Object r : rows.subList(1, rows.size())) {
				List<Object> row = new ArrayList<Object>();
				for (int i = 0; i < ((List<?>) r).size(); i++)
					row.add(imageUrls(String.valueOf(names.get(i)), ((List<?>) r).get(i), host));
				res.add(row);
			}
			return res;
		}
		return v;
	}

	private static Map<String, Object> loadView(String kind, String id) throws IOException {
		if (id == null || !id.matches("\\d+")) return null;
		String key = kind + "/" + id;
		Map<String, Object> v = views.get(key);
		if (v == null) {
			File f = new File(new File(ctDir(), kind), id + ".json");
			if (!f.isFile()) return null;
			v = readJsonFile(f);
			Map<String, Object> prev = views.putIfAbsent(key, v);
			if (prev != null) v = prev;
		}
		return v;
	}

	private static void serveImage(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/ctimg/".length());
		File f = new File(new File(ctDir(), "img"), name);
		if (!name.matches("[A-Za-z0-9_.-]+") || !f.isFile()) {
			StubServer.send(ex, 404, "not found");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "image/png");
		StubServer.send(ex, 200, Files.readAllBytes(f.toPath()));
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
