/*
 * Stand-in for the app's API server (.../ahome/index.php/api/<module>/<action>), which cannot be
 * had here. A small working replacement written from the app's callers: JDK HttpServer on a free
 * loopback port, state in memory, seeded from seed.json beside this file. Compiled with the tests;
 * start() points the app's web.root setting at it.
 */
package com.melvazo.lovehome.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
	static final String API = "/ahome/index.php/api/";
	static final int PAGE_SIZE = 20;

	private static ApiServer sInstance;

	private final HttpServer mServer;
	private final String mRoot;
	private final Random mRandom = new Random();
	private final Map<String, String> mVerify = new HashMap<String, String>();	// phone -> code
	private final Map<String, JSONObject> mTokens = new HashMap<String, JSONObject>();
	private final List<JSONObject> mUsers = new ArrayList<JSONObject>();
	private final JSONObject mSeed;
	private final List<JSONObject> mRepairs = new ArrayList<JSONObject>();
	private final List<JSONObject> mComplaints = new ArrayList<JSONObject>();
	private final List<JSONObject> mPosts = new ArrayList<JSONObject>();
	private final List<JSONObject> mReplies = new ArrayList<JSONObject>();
	private final List<byte[]> mUploads = new ArrayList<byte[]>();
	private int mNextId = 1000;

	/** Starts the server once per JVM and sets the web.root system property to its API root. */
	public static synchronized ApiServer start() throws Exception {
		if (sInstance == null) {
			sInstance = new ApiServer();
			System.setProperty("web.root", sInstance.mRoot + API);
		}
		return sInstance;
	}

	private ApiServer() throws Exception {
		InputStream in = ApiServer.class.getResourceAsStream("/seed.json");
		mSeed = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
		JSONArray users = mSeed.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			mUsers.add(users.getJSONObject(i));
		}
		JSONArray posts = mSeed.getJSONArray("posts");
		for (int i = 0; i < posts.length(); i++) {
			mPosts.add(posts.getJSONObject(i));
		}
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
		mRoot = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** The API root the app is pointed at. */
	public String apiRoot() {
		return mRoot + API;
	}

	/** The code the SMS gateway delivers to the phone, as the real server's text message would. */
	public synchronized String sentCode(String phone) {
		return mVerify.get(phone);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.startsWith("/ahome/uploads/")) {
				int n = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1).replace(".jpg", ""));
				send(ex, "image/jpeg", mUploads.get(n));
				return;
			} else if (!path.startsWith(API)) {
				send(ex, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), 404);
				return;
			}
			Map<String, String> p = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			parseQuery(ex.getRequestURI().getRawQuery(), p);
			parseBody(ex, p, files);
			String action = path.substring(API.length());
			if (action.equals("community/life_service")) {
				send(ex, "text/html; charset=utf-8", lifeService(p).getBytes(StandardCharsets.UTF_8));
				return;
			}
			JSONObject reply = dispatch(action, p, files);
			send(ex, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(ex, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8), 500);
		}
	}

	private JSONObject dispatch(String action, Map<String, String> p, Map<String, byte[]> files) throws JSONException {
		if (action.equals("login/get_verify")) {
			return getVerify(p.get("phone"));
		} else if (action.equals("login/dologin")) {
			return doLogin(p.get("phone"), p.get("verify"));
		}
		JSONObject user = mTokens.get(p.get("token"));
		if (user == null) {
			return fail("请先登录");
		}
		String cid = user.optString("cid");
		if (action.equals("community/get_community")) {
			// the text matches the name or its pinyin
			String name = p.containsKey("name") ? p.get("name") : "";
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject c : list("communities")) {
				if (c.getString("name").contains(name) || c.getString("pinyin").contains(name.toLowerCase())) {
					rows.add(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")));
				}
			}
			return page(rows, p.get("page"), "listdata");
		} else if (action.equals("community/add_community")) {
			if (find("communities", p.get("cid")) == null) {
				return fail("小区不存在");
			}
			user.put("cid", p.get("cid"));
			return ok(new JSONObject().put("user", new JSONObject().put("cid", p.get("cid"))));
		} else if (action.equals("community/community_info")) {
			JSONObject c = find("communities", p.get("cid"));
			if (c == null) {
				return fail("小区不存在");
			}
			return ok(new JSONObject().put("community", new JSONObject().put("id", c.getString("id")).put("name", c.getString("name"))));
		} else if (action.equals("community/get_announcement")) {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject a : ofCommunity("announcements", cid)) {
				rows.add(new JSONObject().put("id", a.getString("id")).put("content", a.getString("content"))
						.put("posttime", date(a.getLong("posttime"))));
			}
			return page(rows, p.get("page"), "listdata");
		} else if (action.equals("community/announcement_info")) {
			JSONObject a = find("announcements", p.get("aid"));
			if (a == null) {
				return fail("公告不存在");
			}
			return ok(new JSONObject().put("announcement", new JSONObject().put("content", a.getString("content"))
					.put("posttime", date(a.getLong("posttime")))));
		} else if (action.equals("community/get_activity")) {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject a : ofCommunity("activities", cid)) {
				rows.add(new JSONObject().put("id", a.getString("id")).put("title", a.getString("title"))
						.put("content", a.getString("content")).put("posttime", date(a.getLong("posttime"))));
			}
			return page(rows, p.get("page"), "listdata");
		} else if (action.equals("community/activity_info")) {
			JSONObject a = find("activities", p.get("aid"));
			if (a == null) {
				return fail("活动不存在");
			}
			return ok(new JSONObject().put("activity", new JSONObject(a.toString())));
		} else if (action.equals("community/submit_repair") || action.equals("community/submit_complaints")) {
			String type = p.get("type");
			if (type == null || !type.matches("[1-5]") || isEmpty(p.get("content"))) {
				return fail(type == null || !type.matches("[1-5]") ? "请选择类型" : "请输入内容");
			}
			JSONObject row = new JSONObject().put("id", String.valueOf(mNextId++)).put("uid", user.getString("id"))
					.put("type", type).put("content", p.get("content")).put("posttime", date(System.currentTimeMillis()));
			(action.endsWith("repair") ? mRepairs : mComplaints).add(0, row);
			return ok(new JSONObject());
		} else if (action.equals("personal/get_repair") || action.equals("personal/get_complaints")) {
			boolean repair = action.endsWith("repair");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject r : repair ? mRepairs : mComplaints) {
				if (r.getString("uid").equals(user.getString("id"))) {
					rows.add(r);
				}
			}
			return page(rows, p.get("page"), repair ? "repairlist" : "complaintslist");
		} else if (action.equals("neighbor/get_neighbor")) {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject post : mPosts) {
				if (post.getString("cid").equals(cid)) {
					rows.add(postRow(post));
				}
			}
			return page(rows, "1", "listdata");
		} else if (action.equals("neighbor/submit_neighbor")) {
			if (isEmpty(p.get("content")) || p.get("type") == null || !p.get("type").matches("[1-4]")) {
				return fail("请输入发表内容");
			}
			JSONArray imgs = new JSONArray();
			if (files.containsKey("imgs[]")) {
				mUploads.add(files.get("imgs[]"));
				imgs.put(new JSONObject().put("src", mRoot + "/ahome/uploads/" + (mUploads.size() - 1) + ".jpg"));
			}
			mPosts.add(0, new JSONObject().put("id", String.valueOf(mNextId++)).put("cid", cid)
					.put("uid", user.getString("id")).put("type", p.get("type")).put("content", p.get("content"))
					.put("posttime", System.currentTimeMillis()).put("imgs", imgs));
			return ok(new JSONObject());
		} else if (action.equals("neighbor/reply_neighbor")) {
			if (isEmpty(p.get("content"))) {
				return fail("请输入回复内容");
			}
			if (findPost(p.get("rid")) == null) {
				return fail("帖子不存在");
			}
			mReplies.add(new JSONObject().put("id", String.valueOf(mNextId++)).put("rid", p.get("rid"))
					.put("uid", user.getString("id")).put("ruid", p.containsKey("ruid") ? p.get("ruid") : "")
					.put("content", p.get("content")).put("posttime", System.currentTimeMillis()));
			return ok(new JSONObject());
		} else if (action.equals("neighbor/get_neighbor_reply")) {
			JSONObject post = findPost(p.get("rid"));
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject r : mReplies) {
				if (r.getString("rid").equals(p.get("rid"))) {
					String ruid = r.getString("ruid");
					boolean toPost = post == null || ruid.isEmpty() || ruid.equals(post.getString("uid"));
					rows.add(new JSONObject().put("id", r.getString("id")).put("uid", r.getString("uid"))
							.put("user_name", userName(r.getString("uid")))
							.put("ruser_name", toPost ? "" : userName(ruid))
							.put("content", r.getString("content")).put("posttime", date(r.getLong("posttime"))));
				}
			}
			return page(rows, "1", "listdata");
		} else if (action.equals("merchants/get_merchants")) {
			return merchants(p);
		}
		return fail("未知接口: " + action);
	}

	private JSONObject getVerify(String phone) throws JSONException {
		if (phone == null || !phone.matches("1\\d{10}")) {
			return fail("请输入正确的11位手机号");
		}
		String code = String.valueOf(100000 + mRandom.nextInt(900000));
		mVerify.put(phone, code);
		return ok(new JSONObject().put("verify", code));
	}

	private JSONObject doLogin(String phone, String verify) throws JSONException {
		if (phone == null || verify == null || !verify.equals(mVerify.get(phone))) {
			return fail("验证码错误");
		}
		mVerify.remove(phone);
		JSONObject user = null;
		for (JSONObject u : mUsers) {
			if (u.getString("phone").equals(phone)) {
				user = u;
			}
		}
		if (user == null) {
			user = new JSONObject().put("id", String.valueOf(mNextId++)).put("phone", phone)
					.put("name", "业主" + phone.substring(7)).put("icon", "");
			mUsers.add(user);
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		mTokens.put(token, user);
		JSONObject reply = ok(new JSONObject().put("user", new JSONObject().put("phone", phone)
				.put("name", user.getString("name")).put("cid", user.optString("cid"))));
		return reply.put("token", token);
	}

	private JSONObject merchants(Map<String, String> p) throws JSONException {
		double lat = Double.parseDouble(p.get("lat"));
		double lon = Double.parseDouble(p.get("lon"));
		int type = Integer.parseInt(p.containsKey("type") ? p.get("type") : "0");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject s : list("shops")) {
			int t = s.getInt("type");
			if (type == 0 || t == type || (type == 1 && t >= 9 && t <= 21)) {
				JSONObject row = new JSONObject(s.toString());
				row.put("distance", String.valueOf(Math.round(distance(lat, lon, s.getDouble("lat"), s.getDouble("lon")))));
				row.put("tname", typeName(t)).put("shopname", s.getString("name")).put("icon", "");
				row.put("type", String.valueOf(t)).put("lat", s.getString("lat")).put("lon", s.getString("lon"));
				rows.add(row);
			}
		}
		// sort 0: nearest first; any other sort: highest level first
		final boolean byLevel = !"0".equals(p.get("sort"));
		rows.sort((a, b) -> byLevel ? b.optInt("level") - a.optInt("level")
				: Long.compare(a.optLong("distance"), b.optLong("distance")));
		return page(rows, p.get("pagenum"), "listdata");
	}

	private String lifeService(Map<String, String> p) throws JSONException {
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>生活服务</title></head><body><h1>生活服务</h1><ul>");
		for (JSONObject s : list("shops")) {
			if (s.getInt("type") == 6) {
				html.append("<li><b>").append(s.getString("name")).append("</b> ").append(s.getString("introduction"))
						.append(" <a href=\"tel:").append(s.getString("phone")).append("\">").append(s.getString("phone"))
						.append("</a></li>");
			}
		}
		return html.append("</ul></body></html>").toString();
	}

	private JSONObject postRow(JSONObject post) throws JSONException {
		int replies = 0;
		for (JSONObject r : mReplies) {
			if (r.getString("rid").equals(post.getString("id"))) {
				replies++;
			}
		}
		JSONObject author = findUser(post.getString("uid"));
		return new JSONObject().put("id", post.getString("id")).put("uid", post.getString("uid"))
				.put("type", post.getString("type")).put("content", post.getString("content"))
				.put("posttime", date(post.getLong("posttime"))).put("reply", String.valueOf(replies))
				.put("tname", POST_TYPES[Integer.parseInt(post.getString("type"))]).put("imgs", post.getJSONArray("imgs"))
				.put("user", new JSONObject().put("icon", author.optString("icon")).put("name", author.getString("name")));
	}

	static final String[] POST_TYPES = { "邻居圈", "晒幸福", "拼车", "房屋出租", "二手交易" };

	private String typeName(int type) throws JSONException {
		return mSeed.getJSONObject("shop_types").optString(String.valueOf(type));
	}

	/** Metres between two positions (haversine). */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** One page of 20 rows; code 1001 when there are none at all. */
	private JSONObject page(List<JSONObject> rows, String pageArg, String key) throws JSONException {
		if (rows.isEmpty()) {
			return new JSONObject().put("status", "Success").put("code", "1001").put("msg", "暂无数据");
		}
		int page = pageArg == null || pageArg.isEmpty() ? 1 : Integer.parseInt(pageArg);
		int total = (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE;
		JSONArray data = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(rows.size(), page * PAGE_SIZE); i++) {
			data.put(rows.get(i));
		}
		JSONObject pagedata = new JSONObject().put("page", String.valueOf(page)).put("totalpage", String.valueOf(total));
		return ok(new JSONObject().put(key, data).put("pagedata", pagedata));
	}

	private static JSONObject ok(JSONObject data) throws JSONException {
		return new JSONObject().put("status", "Success").put("code", "1000").put("data", data);
	}

	private static JSONObject fail(String msg) throws JSONException {
		return new JSONObject().put("status", "Error").put("msg", msg);
	}

	private List<JSONObject> list(String key) throws JSONException {
		JSONArray array = mSeed.getJSONArray(key);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			rows.add(array.getJSONObject(i));
		}
		return rows;
	}

	/** The community's rows, newest first. */
	private List<JSONObject> ofCommunity(String key, String cid) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : list(key)) {
			if (row.getString("cid").equals(cid)) {
				rows.add(row);
			}
		}
		rows.sort((a, b) -> Long.compare(b.optLong("posttime"), a.optLong("posttime")));
		return rows;
	}

	private JSONObject find(String key, String id) throws JSONException {
		for (JSONObject row : list(key)) {
			if (row.getString("id").equals(id)) {
				return row;
			}
		}
		return null;
	}

	private JSONObject findPost(String id) throws JSONException {
		for (JSONObject post : mPosts) {
			if (post.getString("id").equals(id)) {
				return post;
			}
		}
		return null;
	}

	private JSONObject findUser(String id) throws JSONException {
		for (JSONObject u : mUsers) {
			if (u.getString("id").equals(id)) {
				return u;
			}
		}
		return new JSONObject().put("name", "").put("icon", "");
	}

	private String userName(String id) throws JSONException {
		return findUser(id).getString("name");
	}

	private static String date(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static void parseQuery(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** A url-encoded form or a multipart body; multipart text parts are read as UTF-8. */
	private static void parseBody(HttpExchange ex, Map<String, String> into, Map<String, byte[]> files) throws IOException {
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (body.length == 0 || type == null) {
			return;
		}
		if (!type.startsWith("multipart/")) {
			parseQuery(new String(body, StandardCharsets.ISO_8859_1), into);
			return;
		}
		byte[] boundary = ("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headerStart = start + boundary.length + 2;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
			int next = indexOf(body, boundary, headerStart);
			if (headerEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
			String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
			byte[] value = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
			if (headers.contains("filename=")) {
				files.put(name, value);
			} else {
				into.put(name, new String(value, StandardCharsets.UTF_8));
			}
			start = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		send(ex, type, body, 200);
	}

	private static void send(HttpExchange ex, String type, byte[] body, int status) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
