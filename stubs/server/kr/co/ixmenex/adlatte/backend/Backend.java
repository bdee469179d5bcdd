/*
 * Stand-in for the app's backend (the *.example hosts under /ad_mobile/), run in-process on a free
 * loopback port. The app's fixed http:// URLs reach it through the http.proxyHost/http.proxyPort
 * settings that start() makes; it dispatches on the path, whatever host the app names. Its state
 * lives in memory, seeded from backend-seed.properties, and each reply is computed from the request
 * and that state.
 */
package kr.co.ixmenex.adlatte.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;

public class Backend {
	/** ad_version.php's ANDROID attributes, in the order they are sent. */
	public final Map<String, String> version = new LinkedHashMap<String, String>();
	/** ad_version.php's EVENT (ID, NAME); empty for none. */
	public final Map<String, String> event = new LinkedHashMap<String, String>();
	/** Users by id, each with its fields by name. */
	public final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
	/** Replies to ads, oldest first: AD_ID, USER_ID, DATE, SCORE, CONTENT. */
	public final List<Map<String, String>> replies = new ArrayList<Map<String, String>>();
	/** Static pages by file name (help.html, notice.html, ...). */
	public final Map<String, String> pages = new LinkedHashMap<String, String>();
	/** Phone numbers and the authorization code last sent to each. */
	public final Map<String, String> authCodes = new LinkedHashMap<String, String>();
	/** Every path asked for, with its query, in order. */
	public final List<String> requests = new ArrayList<String>();

	HttpServer server;
	final Random random = new Random();

	public Backend() throws IOException {
		Properties seed = new Properties();
		try (InputStreamReader in = new InputStreamReader(Backend.class.getResourceAsStream("/backend-seed.properties"),
				StandardCharsets.UTF_8)) {
			seed.load(in);
		}
		// keys keep their numbered order: version.01.NAME, user.<id>.<nn>.FIELD, reply.<nn>.FIELD, page.<file>
		for (Map.Entry<String, String> e : new TreeMap<String, String>((Map) seed).entrySet()) {
			String[] key = e.getKey().split("\\.");
			if (key[0].equals("version")) version.put(key[2], e.getValue());
			else if (key[0].equals("event")) event.put(key[1], e.getValue());
			else if (key[0].equals("user")) row(users, key[1]).put(key[3], e.getValue());
			else if (key[0].equals("reply")) {
				int n = Integer.parseInt(key[1]);
				while (replies.size() < n) replies.add(new LinkedHashMap<String, String>());
				replies.get(n - 1).put(key[2], e.getValue());
			} else if (key[0].equals("page")) pages.put(e.getKey().substring(5), e.getValue());
		}
	}

	static Map<String, String> row(Map<String, Map<String, String>> table, String id) {
		Map<String, String> row = table.get(id);
		if (row == null) table.put(id, row = new LinkedHashMap<String, String>());
		return row;
	}

	/** Starts the server and points the JVM's HTTP proxy at it. */
	public Backend start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return this;
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.indexOf("/ad_mobile/") + "/ad_mobile/".length());
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		String body;
		synchronized (this) {
			requests.add(name + (q.isEmpty() ? "" : "?" + q));
			body = reply(name, q);
		}
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			q.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	/** The reply to one request, or null for 404. */
	String reply(String name, Map<String, String> q) {
		switch (name) {
		case "ad_version.php":
			return "<VERSION>" + element("ANDROID", version) + (event.isEmpty() ? "" : element("EVENT", event)) + "</VERSION>";
		case "time_attack.php":
			return event.get("ID") != null && event.get("ID").equals(q.get("event_id"))
					? "<html><body><h1>" + escape(event.get("NAME")) + "</h1></body></html>" : null;
		case "ad_reply_list.php": {
			StringBuilder xml = new StringBuilder("<REPLIES>");
			for (int i = replies.size() - 1; i >= 0; i--) {
				Map<String, String> r = replies.get(i);
				Map<String, String> user = users.get(r.get("USER_ID"));
				if (!r.get("AD_ID").equals(q.get("ad_id")) || user == null) continue;
				Map<String, String> row = new LinkedHashMap<String, String>();
				row.put("USER_ID", r.get("USER_ID"));
				row.put("NICKNAME", user.get("NICKNAME"));
				row.put("IMGURL", user.get("IMGURL"));
				row.put("DATE", r.get("DATE"));
				row.put("SCORE", r.get("SCORE"));
				row.put("CONTENT", r.get("CONTENT"));
				xml.append(element("REPLY", row));
			}
			return xml.append("</REPLIES>").toString();
		}
		case "ad_reply_upload.php": {
			String content = q.getOrDefault("content", "");
			if (!users.containsKey(q.get("user_id")) || q.get("ad_id") == null || content.isEmpty() || content.length() > 144)
				return "FAIL";
			Map<String, String> r = new LinkedHashMap<String, String>();
			r.put("AD_ID", q.get("ad_id"));
			r.put("USER_ID", q.get("user_id"));
			r.put("DATE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			r.put("SCORE", "0");
			r.put("CONTENT", content);
			replies.add(r);
			return "SUCCESS";
		}
		case "ad_introduction_update.php": {
			Map<String, String> user = users.get(q.get("user_id"));
			String introduction = q.get("introduction");
			if (user == null || introduction == null || introduction.length() > 40) return "FAIL";
			user.put("SELF_INTRODUCTION", introduction);
			return "SUCCESS";
		}
		case "ad_login.php": {
			Map<String, String> user = find("EMAIL_ADDRESS", q.get("email_address"));
			Map<String, String> row = new LinkedHashMap<String, String>();
			if (user == null) row.put("STATUS", "NO ID");
			else if (!user.get("PASSWORD").equals(q.get("password"))) row.put("STATUS", "WRONG PASSWORD");
			else {
				row.put("STATUS", "SUCCESS");
				String[][] names = { { "USER_ID", "USER_ID" }, { "EMAIL", "EMAIL_ADDRESS" }, { "NICKNAME", "NICKNAME" },
						{ "PHONE", "PHONE" }, { "IMGURL", "IMGURL" }, { "SEX", "SEX" }, { "YEARS", "YEARS" }, { "JOB", "JOB" },
						{ "LOCATION1", "LOCATION1" }, { "LOCATION2", "LOCATION2" }, { "SELF_INTRODUCTION", "SELF_INTRODUCTION" },
						{ "MONEY_REMAIN", "MONEY_REMAIN" }, { "MONEY_ACCUMULATED", "MONEY_ACCUMULATED" },
						{ "MONEY_PRIVATE", "PRIVATE" }, { "MARRIED", "MARRIED" }, { "CAR", "CAR" },
						{ "INTEREST", "INTEREST" }, { "C2DM_WANT_PUSH", "C2DM_WANT_PUSH" } };
				for (String[] n : names) row.put(n[0], user.get(n[1]));
			}
			return "<LOGIN>" + element("USER", row) + "</LOGIN>";
		}
		case "ad_devicetoken_matching.php": {
			Map<String, String> user = users.get(q.get("user_id"));
			if (user == null) return "FAIL";
			String token = q.getOrDefault("deviceToken", "");
			return token.equals(user.put("DEVICE_TOKEN", token)) ? "NO" : "YES";
		}
		case "ad_sign_in_confirm_email.php":
			return find("EMAIL_ADDRESS", q.get("email_address")) != null ? "EXIST" : "COOL";
		case "ad_sign_in_confirm_nickname.php": {
			String recom = q.getOrDefault("recom", "");
			if (q.getOrDefault("nickname", "").isEmpty()) return "FAIL";
			if (find("NICKNAME", q.get("nickname")) != null) return "EXIST";
			return recom.isEmpty() || find("NICKNAME", recom) != null ? "COOL" : "NULL";
		}
		case "ad_auth_android.php": {
			String phone = q.getOrDefault("phone_number", "");
			Map<String, String> row = new LinkedHashMap<String, String>();
			if (!phone.matches("01[0-9]{8,9}")) row.put("RESULT", "NO");
			else if (find("PHONE", phone) != null) row.put("RESULT", "EXIST");
			else {
				row.put("RESULT", "SUCCESS");
				row.put("CODE", String.format("%06d", random.nextInt(1000000)));
				authCodes.put(phone, row.get("CODE"));
			}
			return "<AUTH>" + element("RESULT", row) + "</AUTH>";
		}
		case "ad_sign_in_android.php": {
			Map<String, String> row = new LinkedHashMap<String, String>();
			String[][] unique = { { "EMAIL_ADDRESS", "email_address", "EMAIL" }, { "NICKNAME", "nickname", "NICKNAME" },
					{ "PHONE", "phone_number", "PHONE_NUMBER" } };
			for (String[] u : unique)
				if (row.isEmpty() && find(u[0], q.get(u[1])) != null) {
					row.put("RESULT", "EXIST");
					row.put("DETAIL", u[2]);
				}
			if (row.isEmpty()) {
				String id = String.valueOf(users.size() + 1);
				while (users.containsKey(id)) id = String.valueOf(Integer.parseInt(id) + 1);
				Map<String, String> user = row(users, id);
				String[][] fields = { { "USER_ID", null }, { "EMAIL_ADDRESS", "email_address" }, { "NICKNAME", "nickname" },
						{ "PHONE", "phone_number" }, { "MONEY_ACCUMULATED", null }, { "CAR", "car" }, { "INTEREST", "interest" },
						{ "MONEY_REMAIN", null }, { "SELF_INTRODUCTION", null }, { "SEX", "sex" }, { "YEARS", "years" },
						{ "LOCATION1", "location1" }, { "LOCATION2", "location2" }, { "JOB", "job" }, { "IMGURL", null },
						{ "PRIVATE", null }, { "MARRIED", "married" }, { "C2DM_WANT_PUSH", null }, { "PASSWORD", "password" },
						{ "DEVICE_TOKEN", "c2dm_appid" }, { "RECOMMENDER", "recom" } };
				for (String[] f : fields) user.put(f[0], f[1] == null ? "" : q.getOrDefault(f[1], ""));
				user.put("USER_ID", id);
				user.put("MONEY_ACCUMULATED", "0");
				user.put("MONEY_REMAIN", "0");
				user.put("IMGURL", id + ".jpg");
				user.put("PRIVATE", "0");
				user.put("C2DM_WANT_PUSH", "1");
				row.put("RESULT", "SUCCESS");
				row.put("USER_ID", id);
			}
			return "<SIGNIN>" + element("USER", row) + "</SIGNIN>";
		}
		default:
			return pages.get(name);
		}
	}

	/** The user whose field has that value, or null. */
	public Map<String, String> find(String field, String value) {
		for (Map<String, String> user : users.values())
			if (user.get(field) != null && user.get(field).equals(value)) return user;
		return null;
	}

	static String element(String tag, Map<String, String> attributes) {
		StringBuilder xml = new StringBuilder("<").append(tag);
		for (Map.Entry<String, String> a : attributes.entrySet())
			xml.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
		return xml.append("/>").toString();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
