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

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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

import javax.imageio.ImageIO;

public class Backend {
	/** ad_version.php's ANDROID attributes, in the order they are sent. */
	public final Map<String, String> version = new LinkedHashMap<String, String>();
	/** ad_version.php's EVENT (ID, NAME); empty for none. */
	public final Map<String, String> event = new LinkedHashMap<String, String>();
	/** Users by id, each with its fields by name. */
	public final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
	/** Replies to ads, oldest first: AD_ID, USER_ID, DATE, SCORE, CONTENT. */
	public final List<Map<String, String>> replies = new ArrayList<Map<String, String>>();
	/** Recommendations ("ups") of replies: AD_ID, GIVER, RECEIVER. */
	public final List<Map<String, String>> ups = new ArrayList<Map<String, String>>();
	/** Messages between users, oldest first: ID, SENDER_ID, RECEIVER_ID, DATE, MESSAGE. */
	public final List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
	/** The store's own items (refund, donations): goodsName, category3, description, totalPrice, ..., goodsImg. */
	public final List<Map<String, String>> storeItems = new ArrayList<Map<String, String>>();
	/** Gift goods by provider ("giftishow" or "m12"), each with its goodsInfo fields. */
	public final Map<String, List<Map<String, String>>> goods = new LinkedHashMap<String, List<Map<String, String>>>();
	/** Purchases: provider, USER_ID, trId, goodsId, goodsName, goodsImg, totalPrice, sendDate, senderCtn, receiverCtn, status. */
	public final List<Map<String, String>> purchases = new ArrayList<Map<String, String>>();
	/** Refund requests: USER_ID, name, bank, account, amount (10,000-won units). */
	public final List<Map<String, String>> refunds = new ArrayList<Map<String, String>>();
	/** Static pages by file name (help.html, notice.html, ...). */
	public final Map<String, String> pages = new LinkedHashMap<String, String>();
	/** Ads by id, each with its fields in the order ad_list_plus.php sends them, then the server's own. */
	public final Map<String, Map<String, String>> ads = new LinkedHashMap<String, Map<String, String>>();
	/** Banner lines. */
	public final List<String> banners = new ArrayList<String>();
	/** "user:ad" of each ad a user has been credited for (or watched outside its target), with the time. */
	public final Map<String, Long> watched = new LinkedHashMap<String, Long>();
	/** "user:ad" of each app-install or sign-up reward paid. */
	public final List<String> rewards = new ArrayList<String>();
	/** "user:app" and the install state the app reported after the quiz ("1" installed before). */
	public final Map<String, String> installs = new LinkedHashMap<String, String>();
	/** Members of the advertisers' sites: "app:join id" and when each registered. */
	public final Map<String, Long> members = new LinkedHashMap<String, Long>();
	/** Coupons saved by users: USER_ID, AD_ID, AUTH_NUMBER. */
	public final List<Map<String, String>> coupons = new ArrayList<Map<String, String>>();
	/** Targeted pushes, oldest first: PUSHVERSION, FATAL, CONT, SYEARS, EYEARS, LOCATION1, LOCATION2, SEX, MARRIED, CAR, JOB, INTEREST. */
	public final List<Map<String, String>> pushes = new ArrayList<Map<String, String>>();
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
			else if (key[0].equals("ad")) row(ads, key[1]).put(key[3], e.getValue());
			else if (key[0].equals("banner")) banners.add(e.getValue());
			else if (key[0].equals("member")) members.put(key[1] + ":" + key[2], 0L);
			else if (key[0].equals("reply")) rowAt(replies, key[1]).put(key[2], e.getValue());
			else if (key[0].equals("up")) rowAt(ups, key[1]).put(key[2], e.getValue());
			else if (key[0].equals("message")) rowAt(messages, key[1]).put(key[2], e.getValue());
			else if (key[0].equals("store")) rowAt(storeItems, key[1]).put(key[3], e.getValue());
			else if (key[0].equals("push")) rowAt(pushes, key[1]).put(key[3], e.getValue());
			else if (key[0].equals("goods")) {
				goods.putIfAbsent(key[1], new ArrayList<Map<String, String>>());
				rowAt(goods.get(key[1]), key[2]).put(key[4], e.getValue());
			} else if (key[0].equals("page")) pages.put(e.getKey().substring(5), e.getValue());
		}
	}

	static Map<String, String> row(Map<String, Map<String, String>> table, String id) {
		Map<String, String> row = table.get(id);
		if (row == null) table.put(id, row = new LinkedHashMap<String, String>());
		return row;
	}

	static Map<String, String> rowAt(List<Map<String, String>> table, String number) {
		int n = Integer.parseInt(number);
		while (table.size() < n) table.add(new LinkedHashMap<String, String>());
		return table.get(n - 1);
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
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
		int at = path.indexOf("/ad_mobile/");
		String name = at < 0 ? path.substring(1) : path.substring(at + "/ad_mobile/".length());
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		byte[] bytes;
		synchronized (this) {
			requests.add(name + (q.isEmpty() ? "" : "?" + q));
			bytes = file(name);
			if (bytes == null) {
				String body = reply(name, q);
				bytes = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
			}
		}
		int status = bytes == null ? 404 : 200;
		if (bytes == null) bytes = "Not Found".getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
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

	/** Images and movies that the state names: a picture of its own colour for each image, the movie's bytes. */
	byte[] file(String name) throws IOException {
		int slash = name.indexOf('/');
		if (slash < 0) return null;
		String folder = name.substring(0, slash), file = name.substring(slash + 1);
		boolean known = false;
		for (Map<String, String> ad : ads.values())
			for (Map.Entry<String, String> f : ad.entrySet())
				known |= file.equals(f.getValue()) && (folder.equals("ad_movie") ? f.getKey().equals("MOVIEURL")
						: (folder.startsWith("img_ad_") || folder.equals("img_coupon_thumbnail")) && f.getKey().startsWith("IMGNAME_"));
		for (Map<String, String> user : users.values())
			known |= folder.startsWith("img_user_profile") && file.equals(user.get("IMGURL"));
		for (Map<String, String> item : storeItems)
			known |= folder.startsWith("img_store_") && file.equals(item.get("goodsImg"));
		for (List<Map<String, String>> list : goods.values())
			for (Map<String, String> g : list)
				known |= g.get("goodsImg").endsWith("/ad_mobile/" + name);
		if (!known) return null;
		if (folder.equals("ad_movie")) {
			byte[] movie = new byte[64 * 1024];
			new Random(file.hashCode()).nextBytes(movie);
			return movie;
		}
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++)
			for (int y = 0; y < 16; y++) image.setRGB(x, y, file.hashCode() & 0xffffff);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	String key(Map<String, String> q) {
		return q.get("user_id") + ":" + q.get("ad_id");
	}

	void credit(String userId, String money) {
		Map<String, String> user = users.get(userId);
		for (String field : new String[] { "MONEY_REMAIN", "MONEY_ACCUMULATED" })
			user.put(field, String.valueOf(Integer.parseInt(user.get(field)) + Integer.parseInt(money)));
	}

	/** The ad whose field has that value, or null. */
	Map<String, String> ad(String field, String value) {
		for (Map<String, String> ad : ads.values())
			if (ad.get(field).equals(value)) return ad;
		return null;
	}

	/** Users by money (type money) or by the ups their replies got (type up), highest first. */
	List<Map<String, String>> ranked(String type) {
		List<Map<String, String>> ranked = new ArrayList<Map<String, String>>(users.values());
		ranked.sort((a, b) -> Integer.parseInt(score(b, type)) - Integer.parseInt(score(a, type)));
		return ranked;
	}

	String score(Map<String, String> user, String type) {
		if (type.equals("money")) return user.get("MONEY_REMAIN");
		int count = 0;
		for (Map<String, String> up : ups) count += up.get("RECEIVER").equals(user.get("USER_ID")) ? 1 : 0;
		return String.valueOf(count);
	}

	int rank(String userId, String type) {
		List<Map<String, String>> ranked = ranked(type);
		for (int i = 0; i < ranked.size(); i++)
			if (ranked.get(i).get("USER_ID").equals(userId)) return i + 1;
		return 0;
	}

	static final int PAGE = 10;

	/** Rows of one page (1-based) of a list. */
	static <T> List<T> page(List<T> rows, String page, int first) {
		int from = Math.min(rows.size(), first + (Integer.parseInt(page) - 1) * PAGE);
		return rows.subList(from, Math.min(rows.size(), from + PAGE));
	}

	static Map<String, String> pick(Map<String, String> from, String... fields) {
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (String f : fields) row.put(f, from.get(f));
		return row;
	}

	/** A user may answer the survey again 30 days after the last time. */
	static boolean surveyAllowed(Map<String, String> user) {
		try {
			long last = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(user.get("LAST_SURVEY")).getTime();
			return System.currentTimeMillis() - last > 30L * 24 * 60 * 60 * 1000;
		} catch (java.text.ParseException e) {
			return true;
		}
	}

	/** The goods of a provider with that id, or null. */
	public Map<String, String> goodsItem(String provider, String id) {
		for (Map<String, String> g : goods.getOrDefault(provider, new ArrayList<Map<String, String>>()))
			if (g.get("goodsId").equals(id)) return g;
		return null;
	}

	/** Buys goods for a user with their points; returns the purchase, or null when the points are short. */
	Map<String, String> buy(String provider, Map<String, String> item, Map<String, String> user, String sender, String receiver) {
		int money = Integer.parseInt(user.get("MONEY_REMAIN")), price = Integer.parseInt(item.get("totalPrice"));
		if (money < price) return null;
		user.put("MONEY_REMAIN", String.valueOf(money - price));
		Map<String, String> p = pick(item, "goodsId", "goodsName", "goodsImg", "totalPrice");
		p.put("provider", provider);
		p.put("USER_ID", user.get("USER_ID"));
		p.put("trId", provider + (purchases.size() + 1));
		p.put("sendDate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		p.put("senderCtn", sender);
		p.put("receiverCtn", receiver);
		p.put("status", "사용 가능");
		purchases.add(p);
		return p;
	}

	static String children(String tag, Map<String, String> fields, String... names) {
		StringBuilder xml = new StringBuilder("<" + tag + ">");
		for (String n : names) xml.append('<').append(n).append('>').append(escape(fields.get(n))).append("</").append(n).append('>');
		return xml.append("</" + tag + ">").toString();
	}

	Map<String, String> purchase(String trId) {
		for (Map<String, String> p : purchases)
			if (p.get("trId").equals(trId) && p.get("provider").equals("giftishow")) return p;
		return null;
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
				Map<String, String> row = pick(r, "USER_ID");
				row.putAll(pick(user, "NICKNAME", "IMGURL"));
				row.putAll(pick(r, "DATE", "SCORE", "CONTENT"));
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
			r.put("DATE", now());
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
						{ "DEVICE_TOKEN", "c2dm_appid" }, { "RECOMMENDER", "recom" }, { "LAST_SURVEY", null } };
				for (String[] f : fields) user.put(f[0], f[1] == null ? "" : q.getOrDefault(f[1], ""));
				user.put("USER_ID", id);
				user.put("MONEY_ACCUMULATED", "0");
				user.put("MONEY_REMAIN", "0");
				user.put("IMGURL", id + ".jpg");
				user.put("PRIVATE", "0");
				user.put("C2DM_WANT_PUSH", "1");
				user.put("LAST_SURVEY", now());
				row.put("RESULT", "SUCCESS");
				row.put("USER_ID", id);
			}
			return "<SIGNIN>" + element("USER", row) + "</SIGNIN>";
		}
		case "ad_banner.php": {
			StringBuilder xml = new StringBuilder("<BANNERS>");
			for (String b : banners) xml.append("<BANNER_ANDROID>").append(escape(b)).append("</BANNER_ANDROID>");
			return xml.append("</BANNERS>").toString();
		}
		case "ad_list_plus.php": {
			Map<String, String> user = users.get(q.get("user_id"));
			StringBuilder xml = new StringBuilder("<ADLIST>");
			for (Map<String, String> ad : ads.values()) {
				String target = ad.get("TARGET_SEX");
				boolean forUser = user != null && (target.isEmpty() || target.equals(user.get("SEX")));
				Map<String, String> row = new LinkedHashMap<String, String>();
				row.put("MATCH", watched.containsKey(q.get("user_id") + ":" + ad.get("AD_ID")) ? "TRUE" : "FALSE");
				for (Map.Entry<String, String> f : ad.entrySet()) {
					if (f.getKey().equals("TARGET_SEX")) break; // the server's own fields follow
					row.put(f.getKey(), f.getValue());
				}
				int replyCount = 0;
				for (Map<String, String> r : replies) replyCount += r.get("AD_ID").equals(ad.get("AD_ID")) ? 1 : 0;
				row.put("REPLYCOUNT", String.valueOf(replyCount));
				xml.append(element(forUser ? "AD" : "nonAD", row));
			}
			return xml.append("</ADLIST>").toString();
		}
		case "ad_answer.php":
			return ads.containsKey(q.get("ad_id")) && users.containsKey(q.get("user_id")) ? "SUCCESS" : "FAIL";
		case "ad_view_ad.php": {
			Map<String, String> ad = ads.get(q.get("ad_id"));
			if (ad == null) return "FAIL";
			ad.put("VIEWS", String.valueOf(Integer.parseInt(ad.get("VIEWS")) + 1));
			return "SUCCESS";
		}
		case "ex_service/infotype_save.php":
		case "ad_ad_user_matching.php": {
			Map<String, String> ad = ads.get(q.get("ad_id"));
			if (ad == null || !users.containsKey(q.get("user_id"))) return "FAIL";
			if (watched.containsKey(key(q))) return "ALREADY";
			int total = Integer.parseInt(ad.get("TOTAL_UV"));
			if (total >= Integer.parseInt(ad.get("LIMIT_UV"))) return "FULL";
			ad.put("TOTAL_UV", String.valueOf(total + 1));
			credit(q.get("user_id"), ad.get("MONEY_2"));
			watched.put(key(q), System.currentTimeMillis());
			return "SUCCESS";
		}
		case "ad_ad_user_matching_for_nontarget.php":
			if (!ads.containsKey(q.get("ad_id")) || !users.containsKey(q.get("user_id"))) return "FAIL";
			watched.putIfAbsent(key(q), System.currentTimeMillis());
			return "SUCCESS";
		case "ad_ad_count.php": {
			long dayStart = System.currentTimeMillis() / 86400000L * 86400000L;
			int count = 0;
			for (Map.Entry<String, Long> w : watched.entrySet())
				count += w.getKey().startsWith(q.get("user_id") + ":") && w.getValue() >= dayStart ? 1 : 0;
			return "<ADCOUNT><COUNT COUNT=\"" + count + "\"/></ADCOUNT>";
		}
		case "ad_put_coupon.php": {
			Map<String, String> ad = ads.get(q.get("ad_id"));
			if (ad == null || ad.get("IMGNAME_COUPON").isEmpty() || !users.containsKey(q.get("user_id"))) return "FAIL";
			for (Map<String, String> c : coupons)
				if (c.get("USER_ID").equals(q.get("user_id")) && c.get("AD_ID").equals(q.get("ad_id"))) return "OVERLAP";
			Map<String, String> c = new LinkedHashMap<String, String>();
			c.put("USER_ID", q.get("user_id"));
			c.put("AD_ID", q.get("ad_id"));
			c.put("AUTH_NUMBER", String.format("%08d", random.nextInt(100000000)));
			coupons.add(c);
			return "OK";
		}
		case "ex_service/infotype_question.php": {
			Map<String, String> ad = ads.get(q.get("ad_id"));
			return ad == null ? null : "<INFO><QUESTION>" + escape(ad.get("QUESTION")) + "</QUESTION><ANSWER>"
					+ escape(ad.get("ANSWER")) + "</ANSWER></INFO>";
		}
		case "ex_service/appdown_appinfo_android.php":
		case "ex_service/userjoin_info.php": {
			Map<String, String> ad = ad("APP_ID", q.getOrDefault("app_id", ""));
			if (ad == null) return "<APP/>";
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("USER_MONEY", ad.get("USER_MONEY"));
			row.put("APP_PACKAGE", ad.get("APP_PACKAGE"));
			row.put("APP_PACKAGE2", ad.get("APP_PACKAGE2"));
			return "<APP>" + element("APPINFO", row) + "</APP>";
		}
		case "ex_service/appinstall_android.php":
			if (ad("APP_ID", q.getOrDefault("app_id", "")) == null || !users.containsKey(q.get("user_id"))) return "FAIL";
			installs.put(q.get("user_id") + ":" + q.get("app_id"), q.get("is_install"));
			return "SUCCESS";
		case "ex_service/userjoin_init.php":
			return ad("APP_ID", q.getOrDefault("app_id", "")) != null && users.containsKey(q.get("user_id")) ? "SUCCESS" : "FAIL";
		case "ex_service/appdown_init_android.php": {
			Map<String, String> ad = ads.get(q.get("ad_id"));
			if (ad == null) return "<APP/>";
			int total = 0;
			for (String r : rewards) total += r.endsWith(":" + q.get("ad_id")) ? 1 : 0;
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("IS_AD_VIEW", watched.containsKey(key(q)) ? "1" : "0");
			row.put("IS_INSTALL", "1".equals(installs.get(q.get("user_id") + ":" + ad.get("APP_ID"))) ? "1" : "0");
			row.put("IS_SAVING", rewards.contains(key(q)) ? "1" : "0");
			row.put("APP_ID", ad.get("APP_ID"));
			row.put("APP_PACKAGE", ad.get("APP_PACKAGE"));
			row.put("APP_PACKAGE2", ad.get("APP_PACKAGE2"));
			row.put("USER_MONEY", ad.get("USER_MONEY"));
			row.put("AD_MONEY", ad.get("MONEY_2"));
			row.put("TOTAL_SAVING", String.valueOf(total));
			return "<APP>" + element("APPDOWNINFO", row) + "</APP>";
		}
		case "ex_service/appdown_saving_android.php": {
			Map<String, String> ad = ads.get(q.get("ad_id"));
			if (ad == null || !watched.containsKey(key(q)) || rewards.contains(key(q))) return "0";
			rewards.add(key(q));
			credit(q.get("user_id"), ad.get("USER_MONEY"));
			return "1";
		}
		case "ex_service/userjoin_saving.php": {
			Map<String, String> ad = ads.get(q.get("ad_id"));
			if (ad == null || !users.containsKey(q.get("user_id"))) return "5";
			Long seen = watched.get(key(q));
			Long joined = members.get(ad.get("APP_ID") + ":" + q.get("join_id"));
			if (seen == null) return "1";
			if (rewards.contains(key(q))) return "2";
			if (joined == null) return "3";
			if (joined < seen) return "4";
			rewards.add(key(q));
			credit(q.get("user_id"), ad.get("USER_MONEY"));
			return "0";
		}
		case "ad_user.php": {
			Map<String, String> user = users.get(q.get("user_id"));
			if (user == null) return "<USERS/>";
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (String f : new String[] { "USER_ID", "EMAIL_ADDRESS", "NICKNAME", "PHONE", "MONEY_ACCUMULATED", "CAR",
					"INTEREST", "MONEY_REMAIN", "SELF_INTRODUCTION", "SEX", "YEARS", "LOCATION1", "LOCATION2", "JOB", "IMGURL",
					"RANKING", "PRIVATE", "MARRIED", "C2DM_WANT_PUSH" })
				row.put(f, f.equals("RANKING") ? String.valueOf(rank(user.get("USER_ID"), "money")) : user.get(f));
			return "<USERS>" + element("USER", row) + "</USERS>";
		}
		case "ad_ranking2.php": {
			String type = q.getOrDefault("type", "money");
			int first = q.containsKey("user_rank") ? Math.max(0, Integer.parseInt(q.get("user_rank")) - 4) : 0;
			StringBuilder xml = new StringBuilder("<RANKINGS>");
			for (Map<String, String> user : page(ranked(type), q.getOrDefault("page", "1"), first)) {
				Map<String, String> row = pick(user, "USER_ID", "NICKNAME", "MONEY_REMAIN", "IMGURL");
				row.put("UP_COUNT", score(user, "up"));
				xml.append(element("USER", row));
			}
			return xml.append("</RANKINGS>").toString();
		}
		case "ad_ranking_recomm_al.php":
			if (!users.containsKey(q.get("user_id"))) return "<RANKINGS/>";
			return "<RANKINGS><RANKING USER_ID=\"" + escape(q.get("user_id")) + "\" RANKUP=\"" + rank(q.get("user_id"), "up")
					+ "\"/></RANKINGS>";
		case "ad_find_friend.php": {
			String nickname = q.getOrDefault("nickname", "");
			StringBuilder xml = new StringBuilder("<FRIENDS>");
			for (Map<String, String> user : users.values())
				if (!nickname.isEmpty() && user.get("NICKNAME").contains(nickname))
					xml.append(element("FRIEND", pick(user, "USER_ID", "NICKNAME", "IMGURL")));
			return xml.append("</FRIENDS>").toString();
		}
		case "ad_myreply.php": {
			StringBuilder xml = new StringBuilder("<REPLIES>");
			for (int i = replies.size() - 1; i >= 0; i--) {
				Map<String, String> r = replies.get(i), ad = ads.get(r.get("AD_ID"));
				if (!r.get("USER_ID").equals(q.get("user_id")) || ad == null) continue;
				Map<String, String> row = pick(r, "AD_ID");
				row.put("TITLE", ad.get("TITLE"));
				row.put("IMGNAME_THUMBNAIL", ad.get("IMGNAME_THUMBNAIL"));
				row.putAll(pick(r, "DATE", "SCORE", "CONTENT"));
				xml.append(element("REPLY", row));
			}
			return xml.append("</REPLIES>").toString();
		}
		case "ad_reply_upload_up.php": {
			Map<String, String> reply = null;
			for (Map<String, String> r : replies)
				if (r.get("AD_ID").equals(q.get("ad_id")) && r.get("USER_ID").equals(q.get("user_id_receive"))) reply = r;
			String giver = q.get("user_id_give");
			boolean done = reply == null || !users.containsKey(giver) || giver.equals(q.get("user_id_receive"));
			for (Map<String, String> up : ups)
				done |= up.get("AD_ID").equals(q.get("ad_id")) && up.get("GIVER").equals(giver)
						&& up.get("RECEIVER").equals(q.get("user_id_receive"));
			if (!done) {
				Map<String, String> up = new LinkedHashMap<String, String>();
				up.put("AD_ID", q.get("ad_id"));
				up.put("GIVER", giver);
				up.put("RECEIVER", q.get("user_id_receive"));
				ups.add(up);
				reply.put("SCORE", String.valueOf(Integer.parseInt(reply.get("SCORE")) + 1));
			}
			return "<UP><REPLY RESULT=\"" + (done ? "FALSE" : "TRUE") + "\"/></UP>";
		}
		case "ad_myreply_recom.php": {
			List<Map<String, String>> givers = new ArrayList<Map<String, String>>();
			for (Map<String, String> up : ups)
				if (up.get("AD_ID").equals(q.get("ad_id")) && up.get("RECEIVER").equals(q.get("user_id")))
					givers.add(pick(users.get(up.get("GIVER")), "USER_ID", "NICKNAME", "IMGURL"));
			StringBuilder xml = new StringBuilder("<FRIENDS>");
			for (Map<String, String> row : page(givers, q.getOrDefault("page", "1"), 0)) xml.append(element("FRIEND", row));
			return xml.append("</FRIENDS>").toString();
		}
		case "ad_inbox_list.php": {
			String me = q.get("user_id");
			StringBuilder xml = new StringBuilder("<INBOX>");
			for (int i = messages.size() - 1; i >= 0; i--) {
				Map<String, String> m = messages.get(i);
				boolean sent = m.get("SENDER_ID").equals(me);
				if (!sent && !m.get("RECEIVER_ID").equals(me)) continue;
				Map<String, String> other = users.get(m.get(sent ? "RECEIVER_ID" : "SENDER_ID"));
				Map<String, String> row = pick(m, "ID", "SENDER_ID", "RECEIVER_ID");
				row.put("NICKNAME", other.get("NICKNAME"));
				row.put("IMGURL", other.get("IMGURL"));
				row.putAll(pick(m, "DATE", "MESSAGE"));
				xml.append(element("MSG", row));
			}
			return xml.append("</INBOX>").toString();
		}
		case "ad_inbox_delete.php": {
			String me = q.get("user_id"), other = q.get("other_id");
			boolean removed = messages.removeIf(m -> m.get("SENDER_ID").equals(me) && m.get("RECEIVER_ID").equals(other)
					|| m.get("SENDER_ID").equals(other) && m.get("RECEIVER_ID").equals(me));
			return removed ? "SUCCESS" : "FAIL";
		}
		case "ad_inbox_msg.php": {
			String me = q.get("user_id"), other = q.get("other_id");
			int cutline = Integer.parseInt(q.getOrDefault("msg_cutline", "0"));
			StringBuilder xml = new StringBuilder("<INBOX>");
			for (Map<String, String> m : messages)
				if (Integer.parseInt(m.get("ID")) > cutline && (m.get("SENDER_ID").equals(me) && m.get("RECEIVER_ID").equals(other)
						|| m.get("SENDER_ID").equals(other) && m.get("RECEIVER_ID").equals(me)))
					xml.append(element("MSG", pick(m, "ID", "SENDER_ID", "RECEIVER_ID", "DATE", "MESSAGE")));
			return xml.append("</INBOX>").toString();
		}
		case "ad_inbox_send.php": {
			if (!users.containsKey(q.get("user_id")) || !users.containsKey(q.get("other_id"))) return "FAIL";
			int id = 0;
			for (Map<String, String> m : messages) id = Math.max(id, Integer.parseInt(m.get("ID")));
			Map<String, String> m = new LinkedHashMap<String, String>();
			m.put("ID", String.valueOf(id + 1));
			m.put("SENDER_ID", q.get("user_id"));
			m.put("RECEIVER_ID", q.get("other_id"));
			m.put("DATE", now());
			m.put("MESSAGE", q.getOrDefault("message", ""));
			messages.add(m);
			return "OK";
		}
		case "ad_myad.php": {
			StringBuilder xml = new StringBuilder("<MYADS>");
			for (Map<String, String> ad : ads.values())
				if (watched.containsKey(q.get("user_id") + ":" + ad.get("AD_ID")))
					xml.append(element("AD", pick(ad, "AD_ID", "TITLE", "EXPLANATION", "MONEY_1", "MONEY_2", "START_DATE",
							"END_DATE", "IMGNAME_THUMBNAIL", "MONEY_1_DEADLINE", "GIFT")));
			return xml.append("</MYADS>").toString();
		}
		case "ad_my_coupon.php": {
			StringBuilder xml = new StringBuilder("<COUPONS>");
			for (Map<String, String> c : coupons)
				if (c.get("USER_ID").equals(q.get("user_id"))) {
					Map<String, String> ad = ads.get(c.get("AD_ID"));
					Map<String, String> row = pick(c, "AD_ID");
					row.put("TITLE", ad.get("TITLE"));
					row.put("AUTH_NUMBER", c.get("AUTH_NUMBER"));
					row.put("IMGNAME_COUPON", ad.get("IMGNAME_COUPON"));
					xml.append(element("COUPON", row));
				}
			return xml.append("</COUPONS>").toString();
		}
		case "ad_using_coupon.php":
			return coupons.removeIf(c -> c.get("USER_ID").equals(q.get("user_id")) && c.get("AD_ID").equals(q.get("ad_id"))
					&& c.get("AUTH_NUMBER").equals(q.get("auth_num"))) ? "OK" : "FAIL";
		case "ad_store.php": {
			StringBuilder xml = new StringBuilder("<STORES>");
			for (Map<String, String> item : storeItems) xml.append(element("STORE", item));
			return xml.append("</STORES>").toString();
		}
		case "giftishow/_GetGoodsList_.php":
		case "m12/getGoodList.php": {
			StringBuilder xml = new StringBuilder("<response><goodsList>");
			for (Map<String, String> g : page(goods.get(name.startsWith("m12") ? "m12" : "giftishow"), q.getOrDefault("page", "1"), 0))
				xml.append(children("goodsInfo", g, "goodsId", "category1", "category2", "category3", "description", "goodsName",
						"goodsImg", "salePrice", "saleVat", "totalPrice", "periodBegin", "periodEnd", "limitDate", "endDate"));
			return xml.append("</goodsList></response>").toString();
		}
		case "giftishow/BuyGoodsAndroid.php": {
			Map<String, String> item = goodsItem("giftishow", q.get("goodsCode")), user = users.get(q.get("user_id"));
			String code = item == null || user == null ? "0001"
					: buy("giftishow", item, user, q.get("senderCtn"), q.get("receiverCtn")) == null ? "0002" : "0000";
			return "<response><code>" + code + "</code></response>";
		}
		case "m12/buyGood.php": {
			Map<String, String> item = goodsItem("m12", q.get("goods_code")), user = users.get(q.get("userid"));
			String phone = q.getOrDefault("recv_phone", "");
			if (item == null) return "9989";
			if (phone.isEmpty()) return "9986";
			if (!phone.matches("01[0-9]{8,9}")) return "9985";
			return user != null && buy("m12", item, user, q.get("send_phone"), phone) != null ? "0000" : "9999";
		}
		case "giftishow/_GetBuyGoodsList_.php":
		case "m12/getBuyList.php": {
			boolean m12 = name.startsWith("m12");
			List<Map<String, String>> mine = new ArrayList<Map<String, String>>();
			for (Map<String, String> p : purchases)
				if (p.get("provider").equals(m12 ? "m12" : "giftishow")
						&& (m12 ? p.get("USER_ID").equals(q.get("userid")) : p.get("senderCtn").equals(q.get("senderCtn"))))
					mine.add(p);
			StringBuilder xml = new StringBuilder("<response><buyList>");
			for (Map<String, String> p : page(mine, q.getOrDefault("page", "1"), 0))
				xml.append(children("buyInfo", p, "trId", "goodsId", "goodsName", "goodsImg", "totalPrice", "sendDate", "senderCtn",
						"receiverCtn"));
			return xml.append("</buyList></response>").toString();
		}
		case "giftishow/_GetCouponStatus_.php": {
			Map<String, String> p = purchase(q.getOrDefault("trid", ""));
			return p == null ? "<response><code>9999</code></response>"
					: "<response><code>0000</code><status>" + escape(p.get("status")) + "</status></response>";
		}
		case "giftishow/_ResendCoupon_.php": {
			Map<String, String> p = purchase(q.getOrDefault("trid", ""));
			if (p != null) p.put("resent", String.valueOf(Integer.parseInt(p.getOrDefault("resent", "0")) + 1));
			return "<response><code>" + (p == null ? "9999" : "0000") + "</code></response>";
		}
		case "ad_refund_upload.php": {
			Map<String, String> user = users.get(q.get("user_id"));
			int units;
			try {
				units = Integer.parseInt(q.getOrDefault("amount", ""));
			} catch (NumberFormatException e) {
				return "FAIL";
			}
			int money = user == null ? 0 : Integer.parseInt(user.get("MONEY_REMAIN"));
			if (user == null || units < 3 || units * 10000 > money || q.getOrDefault("account", "").isEmpty()) return "FAIL";
			user.put("MONEY_REMAIN", String.valueOf(money - units * 10000));
			refunds.add(pick(q, "user_id", "name", "bank", "account", "amount"));
			return "OK";
		}
		case "c2dm/ad_android_new_push_xml.php":
			return "<PUSHES>" + (pushes.isEmpty() ? "" : element("ANDROIDPUSH", pushes.get(pushes.size() - 1))) + "</PUSHES>";
		case "push/push.txt":
			return String.valueOf(ads.size());
		case "ad_android_c2dm_want_push.php": {
			Map<String, String> user = users.get(q.get("user_id"));
			String want = q.getOrDefault("c2dm_want_push", "");
			if (user == null || !want.matches("[01]")) return "FAIL";
			user.put("C2DM_WANT_PUSH", want);
			return "SUCCESS";
		}
		case "ad_logout.php": {
			Map<String, String> user = users.get(q.get("user_id"));
			if (user == null) return "FAIL";
			user.put("DEVICE_TOKEN", "");
			return "SUCCESS";
		}
		case "ad_sign_out.php":
		case "ad_change_password.php": {
			Map<String, String> user = users.get(q.get("user_id"));
			if (user == null) return "FAIL";
			if (!user.get("PASSWORD").equals(q.get("password"))) return "WRONG PASSWORD";
			if (name.equals("ad_sign_out.php")) users.remove(q.get("user_id"));
			else if (q.getOrDefault("new_pw", "").length() < 6) return "FAIL";
			else user.put("PASSWORD", q.get("new_pw"));
			return "SUCCESS";
		}
		case "ad_private_update.php": {
			Map<String, String> user = users.get(q.get("user_id"));
			if (user == null || !q.getOrDefault("private", "").matches("[0-9]|[12][0-9]|3[01]")) return "FAIL";
			user.put("PRIVATE", q.get("private"));
			return "SUCCESS";
		}
		case "ad_quest_time.php": {
			Map<String, String> user = users.get(q.get("user_id"));
			if (user == null) return "<QUEST/>";
			boolean allowed = surveyAllowed(user);
			return "<QUEST><TIME FLAG=\"" + (allowed ? "YES" : "NO") + "\" LAST=\"" + escape(user.get("LAST_SURVEY")) + "\"/></QUEST>";
		}
		case "ad_update_quest.php": {
			Map<String, String> user = users.get(q.get("user_id"));
			if (user == null) return "FAIL";
			if (!surveyAllowed(user)) return "NO";
			String[][] fields = { { "YEARS", "years" }, { "LOCATION1", "location1" }, { "LOCATION2", "location2" }, { "JOB", "job" },
					{ "SEX", "sex" }, { "MARRIED", "married" }, { "CAR", "car" }, { "INTEREST", "interest" } };
			for (String[] f : fields) user.put(f[0], q.getOrDefault(f[1], ""));
			user.put("LAST_SURVEY", now());
			return "OK";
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
