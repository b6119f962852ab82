package com.pelrerex.stub.web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's web server (the real one can't be had): a small working replacement that
 * listens on 127.0.0.1 only and answers the URLs of WebUrlConfig in the app's JSON envelope
 * {"status":0,"msg":"...","data":...}. Accounts, SMS codes (printed to the log), sessions (cookie
 * "sid=...;remember=..."), members, devices, friends, settings, alarms, remarks, histories and
 * uploaded files live in memory; the newest app and firmware versions, the ads and the advice
 * comments are read from its own data file (webserver-data.json beside this file).
 */
public class WebServer implements HttpHandler {

	private static final int OK = 0, FAIL = 1;
	private static final int PAGE_SIZE = 10;

	/** The data file; a test may publish a newer release in it. */
	public final JsonObject data;
	private HttpServer server;
	private String base = "";
	private final Random random = new Random();
	private int nextUserId = 1000;

	/** All accounts and members by id; account names (e-mail or "+86 phone") to ids. */
	final Map<Integer, JsonObject> users = new LinkedHashMap<Integer, JsonObject>();
	final Map<String, Integer> accounts = new HashMap<String, Integer>();
	final Map<String, String> passwords = new HashMap<String, String>();
	final Map<String, Integer> sessions = new HashMap<String, Integer>();
	/** SMS / e-mail codes by account name. */
	public final Map<String, String> codes = new HashMap<String, String>();
	final Map<Integer, JsonObject> userExt = new HashMap<Integer, JsonObject>();
	final Map<Integer, List<Integer>> members = new HashMap<Integer, List<Integer>>();
	final Map<Integer, JsonArray> devices = new HashMap<Integer, JsonArray>();
	final Map<Integer, Map<Integer, String>> friends = new HashMap<Integer, Map<Integer, String>>();
	final Map<Integer, List<Integer>> requests = new HashMap<Integer, List<Integer>>();
	final Map<Integer, Map<Integer, JsonObject>> clocks = new HashMap<Integer, Map<Integer, JsonObject>>();
	final Map<Integer, JsonObject> aiding = new HashMap<Integer, JsonObject>();
	final Map<Integer, JsonObject> sleepConfig = new HashMap<Integer, JsonObject>();
	final Map<String, JsonObject> wifiClose = new HashMap<String, JsonObject>();
	final Map<Integer, List<JsonObject>> histories = new HashMap<Integer, List<JsonObject>>();
	final Map<Integer, List<JsonObject>> remarks = new HashMap<Integer, List<JsonObject>>();
	/** Served files by address ("/files/..."): uploads, and what a test places there. */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	public final List<String> feedbacks = new ArrayList<String>();
	public final List<String> logs = new ArrayList<String>();

	public WebServer() throws IOException {
		InputStream in = WebServer.class.getResourceAsStream("webserver-data.json");
		if (in == null) {
			in = Files.newInputStream(new File("stubs/webserver/com/pelrerex/stub/web/webserver-data.json").toPath());
		}
		data = JsonParser.parseString(new String(readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
		in.close();
		// old accounts of the data file: an account with family members and no main account yet
		JsonArray old = data.getAsJsonArray("oldAccounts");
		for (int i = 0; old != null && i < old.size(); i++) {
			JsonObject o = old.get(i).getAsJsonObject();
			int id = createUser(o.get("username").getAsString(), o.get("password").getAsString());
			JsonArray names = o.getAsJsonArray("members");
			List<Integer> list = new ArrayList<Integer>();
			for (int m = 0; m < names.size(); m++) {
				int mid = nextUserId++;
				JsonObject mem = new JsonObject();
				mem.addProperty("memberId", mid);
				mem.addProperty("nickname", names.get(m).getAsString());
				// members of the old system came with their profiles
				mem.addProperty("gender", 1);
				mem.addProperty("height", 170);
				mem.addProperty("weight", 60);
				// the app reads birthdays as "yyyy-MM-dd HH:mm:ss"
				mem.addProperty("birthday", "1990-01-01 00:00:00");
				users.put(mid, mem);
				list.add(mid);
			}
			members.put(id, list);
			users.get(id).addProperty("oldAccount", true);
		}
		// the musics to download: silent WAV files of the sizes the data file gives
		for (String kind : new String[] { "allMusicSleep", "allMusicClock" }) {
			for (JsonElement m : data.getAsJsonArray(kind)) {
				int size = m.getAsJsonObject().get("size").getAsInt();
				if (size > 44) {
					ByteBuffer wav = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
					wav.put("RIFF".getBytes()).putInt(size - 8).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
							.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
							.put("data".getBytes()).putInt(size - 44);
					files.put(m.getAsJsonObject().get("filePath").getAsString(), wav.array());
				}
			}
		}
	}

	/** Starts listening on 127.0.0.1 at the given port (0: any free port); returns the base URL. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		return base;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9580;
		System.out.println("web server stand-in on " + new WebServer().start(port));
	}

	private void log(String msg) {
		System.out.println("[web] " + msg);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			byte[] body = readAll(ex.getRequestBody());
			if (path.startsWith("/files/")) {
				byte[] f = files.get(path);
				send(ex, f == null ? 404 : 200, f == null ? new byte[0] : f, "application/octet-stream");
				return;
			}
			if (path.endsWith(".html")) {
				send(ex, 200, page(path, ex).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
				return;
			}
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> p;
			if (type != null && type.startsWith("multipart/")) {
				p = new HashMap<String, String>();
				p.put("filePath", saveUpload(body, type));
			} else {
				p = form(new String(body, StandardCharsets.UTF_8));
				if (ex.getRequestURI().getRawQuery() != null) {
					p.putAll(form(ex.getRequestURI().getRawQuery()));
				}
			}
			Integer uid = session(ex);
			log(path + " " + p + " user=" + uid);
			// file addresses of the data file are relative to this server
			String res = route(path, p, uid, ex).toString().replace("\"/files/", "\"" + base + "/files/");
			send(ex, 200, res.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, new byte[0], "text/plain");
		}
	}

	private JsonObject route(String path, Map<String, String> p, Integer uid, HttpExchange ex) {
		if (path.equals("/pro/account/servercode")) {
			JsonObject d = new JsonObject();
			d.addProperty("servercode", Integer.toHexString(random.nextInt()));
			return ok(d);
		}
		if (path.startsWith("/log-service/")) {
			logs.add(p.toString());
			return ok(null);
		}
		if (path.equals("/pro/version/update/v2")) {
			return checkUpdate();
		}
		if (path.equals("/pro/account/channel/ad")) {
			JsonObject d = new JsonObject();
			d.addProperty("about", base + data.get("about").getAsString());
			d.add("channelAds", data.get("channelAds"));
			return ok(d);
		}
		if (path.equals("/pro/account/register/code") || path.equals("/pro/account/pwd/forget/setp1")
				|| path.equals("/pro/account/activate/send") || path.equals("/pro/account/pwd/forget")) {
			return sendCode(path, p.get("username"));
		}
		if (path.equals("/pro/account/user/exist")) {
			JsonObject d = new JsonObject();
			d.addProperty("exist", accounts.containsKey(p.get("username")));
			return ok(d);
		}
		if (path.equals("/pro/account/user/code/check")) {
			return codeMatches(p) ? ok(null) : fail("Wrong verification code");
		}
		if (path.equals("/pro/account/register")) {
			return register(p, ex);
		}
		if (path.equals("/pro/account/pwd/forget/setp2")) {
			if (!codeMatches(p) || !accounts.containsKey(p.get("username"))) {
				return fail("Wrong verification code");
			}
			passwords.put(p.get("username"), p.get("password"));
			codes.remove(p.get("username"));
			return ok(null);
		}
		if (path.equals("/pro/account/login")) {
			return login(p, ex);
		}
		if (path.equals("/pro/data/advicecomment")) {
			return ok(data.get("adviceComments"));
		}
		if (uid == null) {
			JsonObject r = fail("Not logged in");
			r.addProperty("status", 2);
			return r;
		}
		return routeUser(path, p, uid);
	}

	private JsonObject routeUser(String path, Map<String, String> p, int uid) {
		JsonObject user = users.get(uid);
		if (path.equals("/pro/account/timezone")) {
			user.addProperty("timezone", p.get("timezone"));
			return ok(null);
		}
		if (path.equals("/pro/account/pwd/reset")) {
			String account = user.get("username").getAsString();
			String old = p.containsKey("oldPassword") ? p.get("oldPassword") : p.get("oldPwd");
			if (old != null && !old.equals(passwords.get(account))) {
				return fail("Wrong password");
			}
			String pwd = p.containsKey("newPassword") ? p.get("newPassword") : p.get("password");
			passwords.put(account, pwd);
			return ok(null);
		}
		if (path.equals("/pro/feedback/upload")) {
			feedbacks.add(p.toString());
			return ok(null);
		}
		if (path.equals("/pro/account/user/edit")) {
			for (String k : new String[] { "nickname", "gender", "birthday", "height", "weight" }) {
				if (p.containsKey(k)) {
					user.addProperty(k, k.equals("birthday") && !p.get(k).contains(" ") ? p.get(k) + " 00:00:00" : p.get(k));
				}
			}
			// the app parses the edited user straight from "data"
			return ok(user);
		}
		if (path.equals("/pro/account/user/avator")) {
			user.addProperty("avatar", p.get("filePath"));
			JsonObject d = new JsonObject();
			d.addProperty("filePath", p.get("filePath"));
			return ok(d);
		}
		if (path.equals("/pro/account/user/ext/edit")) {
			for (Map.Entry<String, String> e : p.entrySet()) {
				ext(uid).addProperty(e.getKey(), e.getValue());
			}
			return ok(null);
		}
		if (path.equals("/pro/account/device/info")) {
			return ok(devices(uid));
		}
		if (path.equals("/pro/account/device/bind")) {
			return bind(uid, p);
		}
		if (path.equals("/pro/account/device/unbind")) {
			JsonArray list = devices(uid);
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getAsJsonObject().get("deviceId").getAsString().equals(p.get("deviceId"))) {
					list.remove(i);
					return ok(null);
				}
			}
			return fail("Device not bound");
		}
		if (path.equals("/pro/account/device/isbind")) {
			return ok(new com.google.gson.JsonPrimitive(ownerOf(p.get("deviceId")) != null));
		}
		if (path.equals("/pro/account/device/version")) {
			JsonObject dev = deviceOf(uid, p.get("deviceId"));
			if (dev == null) {
				return fail("Device not bound");
			}
			dev.addProperty("deviceVersion", p.get("deviceVersion"));
			return ok(null);
		}
		if (path.equals("/pro/account/device/detail")) {
			JsonObject dev = deviceOf(uid, p.get("deviceId"));
			return dev == null ? fail("Device not bound") : ok(dev);
		}
		if (path.equals("/pro/config/wificlose/setting")) {
			JsonObject w = new JsonObject();
			for (String k : new String[] { "flag", "startHour", "startMinute", "endHour", "endMinute" }) {
				w.addProperty(k, num(p.get(k)));
			}
			wifiClose.put(uid + "/" + p.get("deviceId"), w);
			return ok(null);
		}
		if (path.equals("/pro/config/wificlose/get")) {
			JsonObject d = new JsonObject();
			JsonObject w = wifiClose.get(uid + "/" + p.get("deviceId"));
			if (w == null) {
				for (Map.Entry<String, JsonObject> e : wifiClose.entrySet()) {
					if (e.getKey().startsWith(uid + "/")) {
						w = e.getValue();
					}
				}
			}
			if (w != null) {
				d.add("wificlose", w);
			}
			return ok(d);
		}
		if (path.equals("/pro/account/user/search")) {
			return search(uid, p.get("username"));
		}
		if (path.equals("/pro/account/friend/request/v2")) {
			Integer other = accounts.get(p.get("username"));
			if (other == null || other == uid) {
				return fail("No such user");
			}
			List<Integer> list = list(requests, other);
			if (!list.contains(uid) && !friendsOf(uid).containsKey(other)) {
				list.add(uid);
			}
			return ok(null);
		}
		if (path.equals("/pro/account/friend/request/list")) {
			JsonArray arr = new JsonArray();
			for (int id : list(requests, uid)) {
				arr.add(users.get(id));
			}
			return ok(arr);
		}
		if (path.equals("/pro/account/friend/agree") || path.equals("/pro/account/friend/ignore")) {
			int other = num(p.get("friendUserId"));
			if (!list(requests, uid).remove(Integer.valueOf(other))) {
				return fail("No such request");
			}
			if (path.endsWith("agree")) {
				// the requester follows this user
				friendsOf(other).put(uid, "");
			}
			JsonObject d = new JsonObject();
			d.add("friends", friendList(uid));
			return ok(d);
		}
		if (path.equals("/pro/account/friend/del")) {
			return friendsOf(uid).remove(num(p.get("friendUserId"))) != null ? ok(null) : fail("Not a friend");
		}
		if (path.equals("/pro/account/friend/remark")) {
			int other = num(p.get("friendUserId"));
			if (!friendsOf(uid).containsKey(other)) {
				return fail("Not a friend");
			}
			friendsOf(uid).put(other, p.get("remarkName"));
			return ok(null);
		}
		if (path.equals("/pro/old/member/choose")) {
			int mid = num(p.get("memberId"));
			if (!list(members, uid).contains(mid)) {
				return fail("No such member");
			}
			user.addProperty("mainMemberId", mid);
			JsonObject mem = users.get(mid);
			for (String k : new String[] { "nickname", "gender", "birthday", "height", "weight" }) {
				if (mem.has(k)) {
					user.add(k, mem.get(k));
				}
			}
			list(members, uid).remove(Integer.valueOf(mid));
			JsonObject d = new JsonObject();
			d.add("user", user);
			d.add("friends", friendList(uid));
			d.add("members", memberList(uid));
			return ok(d);
		}
		if (path.equals("/pro/old/member/create")) {
			int mid = nextUserId++;
			JsonObject mem = new JsonObject();
			mem.addProperty("memberId", mid);
			for (Map.Entry<String, String> e : p.entrySet()) {
				mem.addProperty(e.getKey(), e.getValue());
			}
			users.put(mid, mem);
			list(members, uid).add(mid);
			return ok(mem);
		}
		if (path.equals("/pro/old/member/del")) {
			return list(members, uid).remove(Integer.valueOf(num(p.get("memberId")))) ? ok(null) : fail("No such member");
		}
		if (path.equals("/pro/account/sleep/aiding")) {
			return aiding(uid);
		}
		if (path.equals("/pro/account/sleep/aiding/replace")) {
			JsonObject a = new JsonObject();
			for (Map.Entry<String, String> e : p.entrySet()) {
				a.addProperty(e.getKey(), e.getValue());
			}
			aiding.put(uid, a);
			return ok(null);
		}
		if (path.equals("/pro/account/sleep/clock/repalce")) {
			Map<Integer, JsonObject> map = clocks(uid);
			int seqid = num(p.get("seqid"));
			if (seqid <= 0) {
				seqid = 1;
				while (map.containsKey(seqid)) {
					seqid++;
				}
			}
			JsonObject c = new JsonObject();
			for (Map.Entry<String, String> e : p.entrySet()) {
				c.addProperty(e.getKey(), e.getValue());
			}
			c.addProperty("seqid", seqid);
			map.put(seqid, c);
			return ok(c);
		}
		if (path.equals("/pro/account/sleep/clock/del")) {
			return clocks(uid).remove(num(p.get("seqid"))) != null ? ok(null) : fail("No such alarm");
		}
		if (path.equals("/pro/account/sleep/remind")) {
			JsonObject c = sleepConfig.get(uid);
			return ok(c == null ? new JsonObject() : c);
		}
		if (path.equals("/pro/account/sleep/remind/replace") || path.equals("/pro/account/sleep/timing/replace")) {
			JsonObject c = sleepConfig.get(uid);
			if (c == null) {
				sleepConfig.put(uid, c = new JsonObject());
			}
			JsonObject w = new JsonObject();
			for (String k : new String[] { "flag", "weekday", "hour", "minute" }) {
				w.addProperty(k, num(p.get(k)));
			}
			c.add(path.contains("remind") ? "remind" : "timing", w);
			return ok(null);
		}
		if (path.equals("/pro/data/history/upload")) {
			JsonElement e = JsonParser.parseString(p.get("historyList"));
			JsonArray arr = e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
			if (e.isJsonObject()) {
				arr.add(e);
			}
			for (JsonElement r : arr) {
				JsonObject rec = r.getAsJsonObject();
				JsonObject s = rec.getAsJsonObject("summary");
				int member = s != null && s.has("memberId") ? s.get("memberId").getAsInt() : uid;
				list(histories, member).add(rec);
			}
			return ok(null);
		}
		if (path.equals("/pro/data/history/count")) {
			JsonObject d = new JsonObject();
			d.addProperty("count", records(p).size());
			return ok(d);
		}
		if (path.equals("/pro/data/history")) {
			List<JsonObject> recs = records(p);
			if ("2".equals(p.get("order"))) {
				java.util.Collections.reverse(recs);
			}
			JsonObject d = page(recs, num(p.get("page")));
			d.addProperty("recordCount", recs.size());
			return ok(d);
		}
		if (path.equals("/pro/data/remark/upload")) {
			List<JsonObject> list = list(remarks, num(p.get("memberId")));
			JsonArray arr = JsonParser.parseString(p.get("remarkList")).getAsJsonArray();
			for (JsonElement r : arr) {
				JsonObject rem = r.getAsJsonObject();
				for (int i = list.size() - 1; i >= 0; i--) {
					if (list.get(i).get("startTime").equals(rem.get("startTime"))) {
						list.remove(i);
					}
				}
				list.add(rem);
			}
			return ok(null);
		}
		if (path.equals("/pro/data/remark")) {
			List<JsonObject> recs = new ArrayList<JsonObject>();
			long s = num(p.get("startTime")), e = num(p.get("endTime"));
			for (JsonObject r : list(remarks, num(p.get("memberId")))) {
				long t = r.get("startTime").getAsLong();
				if (t >= s && (e <= 0 || t <= e)) {
					recs.add(r);
				}
			}
			return ok(page(recs, num(p.get("page"))));
		}
		return fail("Unknown request " + path);
	}

	// ---- accounts ----

	private int createUser(String username, String password) {
		int id = nextUserId++;
		JsonObject u = new JsonObject();
		u.addProperty("userId", id);
		u.addProperty("username", username);
		if (username.contains("@")) {
			u.addProperty("email", username);
		} else {
			u.addProperty("mobile", username);
		}
		u.addProperty("nickname", username.contains("@") ? username.substring(0, username.indexOf('@')) : username);
		// the profile (gender, height, weight, birthday) stays empty until the user fills it in
		users.put(id, u);
		accounts.put(username, id);
		passwords.put(username, password);
		return id;
	}

	private JsonObject sendCode(String path, String username) {
		if (username == null || username.length() == 0) {
			return fail("No account given");
		}
		boolean exists = accounts.containsKey(username);
		if (path.equals("/pro/account/register/code") && exists) {
			return fail("The account exists already");
		}
		if (!path.equals("/pro/account/register/code") && !exists) {
			return fail("No such account");
		}
		String code = String.valueOf(100000 + random.nextInt(900000));
		codes.put(username, code);
		log("code for " + username + ": " + code);
		return ok(null);
	}

	private boolean codeMatches(Map<String, String> p) {
		String code = codes.get(p.get("username"));
		return code != null && code.equals(p.get("code"));
	}

	private JsonObject register(Map<String, String> p, HttpExchange ex) {
		String username = p.get("username");
		if (username == null || username.length() == 0 || p.get("password") == null) {
			return fail("Account and password are needed");
		}
		if (accounts.containsKey(username)) {
			return fail("The account exists already");
		}
		if (p.get("password2") != null && !p.get("password2").equals(p.get("password"))) {
			return fail("The passwords differ");
		}
		// a phone account needs its SMS code; an e-mail account is activated by mail
		if (!username.contains("@") && !codeMatches(p)) {
			return fail("Wrong verification code");
		}
		codes.remove(username);
		int id = createUser(username, p.get("password"));
		// the app goes on as the new user with no login in between (PhonePasswordUtil)
		openSession(id, ex);
		return ok(users.get(id));
	}

	private JsonObject login(Map<String, String> p, HttpExchange ex) {
		String username = p.get("username");
		Integer id = accounts.get(username);
		if (id == null || !passwords.get(username).equals(p.get("password"))) {
			return fail("Wrong account or password");
		}
		openSession(id, ex);
		JsonObject user = users.get(id);
		JsonObject d = new JsonObject();
		boolean old = user.has("oldAccount") && !user.has("mainMemberId");
		d.addProperty("fistLogin2", old);
		d.add("members", memberList(id));
		if (old) {
			return ok(d);
		}
		JsonObject system = new JsonObject();
		system.addProperty("adviceCommentVersion", data.get("adviceCommentVersion").getAsString());
		d.add("system", system);
		d.add("deviceVersions", data.get("deviceVersions"));
		d.add("user", user);
		d.add("userExt", ext(id));
		d.add("friends", friendList(id));
		d.add("thirdPlatform", new JsonArray());
		return ok(d);
	}

	private void openSession(int id, HttpExchange ex) {
		String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		sessions.put(sid, id);
		ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + ";remember=" + id);
	}

	private Integer session(HttpExchange ex) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie == null) {
			// a page opened in the app's WebView names the session in its query (WebViewUI)
			cookie = ex.getRequestURI().getRawQuery();
		}
		if (cookie == null) {
			return null;
		}
		for (String part : cookie.split("[;&]")) {
			part = part.trim();
			if (part.startsWith("sid=")) {
				return sessions.get(part.substring(4));
			}
		}
		return null;
	}

	private JsonObject ext(int uid) {
		JsonObject e = userExt.get(uid);
		if (e == null) {
			e = new JsonObject();
			e.addProperty("temperatureType", 1);
			e.addProperty("sleepFlag", 0);
			userExt.put(uid, e);
		}
		return e;
	}

	private JsonArray memberList(int uid) {
		JsonArray arr = new JsonArray();
		for (int id : list(members, uid)) {
			arr.add(users.get(id));
		}
		return arr;
	}

	// ---- friends ----

	private Map<Integer, String> friendsOf(int uid) {
		Map<Integer, String> m = friends.get(uid);
		if (m == null) {
			friends.put(uid, m = new LinkedHashMap<Integer, String>());
		}
		return m;
	}

	private JsonArray friendList(int uid) {
		JsonArray arr = new JsonArray();
		for (Map.Entry<Integer, String> e : friendsOf(uid).entrySet()) {
			JsonObject f = users.get(e.getKey()).deepCopy();
			f.addProperty("remarkName", e.getValue());
			JsonArray devs = devices(e.getKey());
			if (devs.size() > 0) {
				f.add("deviceId", devs.get(0).getAsJsonObject().get("deviceId"));
			}
			arr.add(f);
		}
		return arr;
	}

	private JsonObject search(int uid, String username) {
		Integer other = accounts.get(username);
		if (other == null) {
			return fail("No such user");
		}
		JsonObject d = new JsonObject();
		// 0 none, 2 request sent, 3 oneself, 4 followed (FriendDetailActivity offers to unfollow)
		int relation = other == uid ? 3 : friendsOf(uid).containsKey(other) ? 4 : list(requests, other).contains(uid) ? 2 : 0;
		d.addProperty("relationship", relation);
		d.add("userInfo", users.get(other));
		d.add("devices", devices(other));
		return ok(d);
	}

	// ---- devices ----

	private JsonArray devices(int uid) {
		JsonArray arr = devices.get(uid);
		if (arr == null) {
			devices.put(uid, arr = new JsonArray());
		}
		return arr;
	}

	private JsonObject deviceOf(int uid, String deviceId) {
		for (JsonElement e : devices(uid)) {
			if (e.getAsJsonObject().get("deviceId").getAsString().equals(deviceId)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private Integer ownerOf(String deviceId) {
		for (Map.Entry<Integer, JsonArray> e : devices.entrySet()) {
			if (deviceOf(e.getKey(), deviceId) != null) {
				return e.getKey();
			}
		}
		return null;
	}

	private JsonObject bind(int uid, Map<String, String> p) {
		String deviceId = p.get("deviceId");
		if (deviceId == null || deviceId.length() == 0) {
			return fail("No device given");
		}
		Integer owner = ownerOf(deviceId);
		if (owner != null && owner != uid) {
			return fail("The device is bound to another account");
		}
		int type = num(p.get("deviceType"));
		JsonArray list = devices(uid);
		// one device of a type per account: binding replaces the old one
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).getAsJsonObject().get("deviceType").getAsInt() == type) {
				list.remove(i);
			}
		}
		JsonObject dev = new JsonObject();
		dev.addProperty("deviceType", type);
		dev.addProperty("deviceId", deviceId);
		dev.addProperty("deviceName", p.get("deviceName"));
		dev.addProperty("deviceVersion", p.containsKey("deviceVersion") ? p.get("deviceVersion") : "");
		dev.addProperty("leftRight", num(p.get("leftRight")));
		dev.addProperty("material", num(p.get("material")));
		dev.addProperty("macAddr", p.containsKey("macAddr") ? p.get("macAddr") : "");
		list.add(dev);
		JsonObject d = new JsonObject();
		d.add("deviceVersions", data.get("deviceVersions"));
		return ok(d);
	}

	// ---- settings ----

	private Map<Integer, JsonObject> clocks(int uid) {
		Map<Integer, JsonObject> m = clocks.get(uid);
		if (m == null) {
			clocks.put(uid, m = new LinkedHashMap<Integer, JsonObject>());
		}
		return m;
	}

	private JsonObject aiding(int uid) {
		JsonObject d = new JsonObject();
		d.add("musicVersion", data.get("musicVersion"));
		d.add("allMusicSleep", data.get("allMusicSleep"));
		d.add("allMusicClock", data.get("allMusicClock"));
		JsonArray arr = new JsonArray();
		for (JsonObject c : clocks(uid).values()) {
			arr.add(c);
		}
		d.add("alarmClock", arr);
		JsonObject a = aiding.get(uid);
		if (a != null) {
			d.add("sleepAiding", a);
		}
		return ok(d);
	}

	private JsonObject checkUpdate() {
		JsonObject d = new JsonObject();
		d.add("newestApp", data.get("newestApp"));
		return ok(d);
	}

	// ---- histories ----

	private List<JsonObject> records(Map<String, String> p) {
		long s = num(p.get("startTime")), e = num(p.get("endTime"));
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject r : list(histories, num(p.get("userId")))) {
			long t = r.getAsJsonObject("summary").get("startTime").getAsLong();
			if (t >= s && (e <= 0 || t <= e)) {
				out.add(r);
			}
		}
		return out;
	}

	private JsonObject page(List<JsonObject> recs, int page) {
		if (page < 1) {
			page = 1;
		}
		JsonObject d = new JsonObject();
		JsonArray arr = new JsonArray();
		for (int i = (page - 1) * PAGE_SIZE; i < recs.size() && i < page * PAGE_SIZE; i++) {
			arr.add(recs.get(i));
		}
		d.add("recordList", arr);
		d.addProperty("targetPage", page);
		d.addProperty("totalPages", (recs.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		return d;
	}

	// ---- pages and files ----

	private String page(String path, HttpExchange ex) {
		StringBuilder sb = new StringBuilder("<html><body>");
		Integer uid = session(ex);
		if (path.startsWith("/rank/") && uid != null) {
			sb.append("<h3>Friends</h3><ol>");
			for (JsonElement f : friendList(uid)) {
				sb.append("<li>").append(f.getAsJsonObject().get("nickname").getAsString()).append("</li>");
			}
			sb.append("</ol>");
		} else {
			String name = path.substring(path.lastIndexOf('/', path.length() - 12) + 1, path.lastIndexOf('/'));
			sb.append("<h3>").append(name).append("</h3>");
		}
		return sb.append("</body></html>").toString();
	}

	private String saveUpload(byte[] body, String type) {
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf("\r\n\r\n") + 4;
		int end = text.indexOf("\r\n" + boundary, start);
		String name = "/files/" + Integer.toHexString(random.nextInt() & 0xffffff) + ".jpg";
		files.put(name, text.substring(start, end < 0 ? text.length() : end).getBytes(StandardCharsets.ISO_8859_1));
		return name;
	}

	// ---- plumbing ----

	private static <K, V> List<V> list(Map<K, List<V>> map, K key) {
		List<V> l = map.get(key);
		if (l == null) {
			map.put(key, l = new ArrayList<V>());
		}
		return l;
	}

	private static int num(String s) {
		try {
			return s == null ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static JsonObject ok(JsonElement d) {
		JsonObject r = new JsonObject();
		r.addProperty("status", OK);
		r.addProperty("msg", "ok");
		if (d != null) {
			r.add("data", d);
		}
		return r;
	}

	private static JsonObject fail(String msg) {
		JsonObject r = new JsonObject();
		r.addProperty("status", FAIL);
		r.addProperty("msg", msg);
		return r;
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
