package cn.brivovia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import cn.security.cipher.DataCipher;

/**
 * Stand-in for the app's API server, which can't be had: a small working replacement that serves
 * the catalogue in stubs/server/catalogue.json over the same wire formats the app's own request
 * code speaks (plain GET, gzip POST and the M9 transport through the DataCipher of stubs/java).
 * Lists page, search filters, detail looks the id up, a taken gift code leaves the pool and
 * comments are kept; every URL it hands out points back at itself, and it serves those files
 * (solid-colour placeholder images, a small zip as each game package).
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=cn.brivovia.standin.ApiStandIn
 */
public class ApiStandIn {

	public static final int DEFAULT_PORT = 18080;
	private static final int[] CIPHER_KEY = new int[16];
	private static final int STATE_OK = 2000000;
	/** The client's "no CDKEY left to hand out" (TextFormatter.getGiftErrorText). */
	private static final int STATE_NO_CODES = 5000105;

	private final JsonObject catalogue;
	private final String base;
	private final HttpServer server;
	/** Game id to its comments, in arrival order. */
	public final Map<String, List<String>> comments = new LinkedHashMap<String, List<String>>();
	/** Every request path seen, newest last. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** The gifts' times count from here, so a gift keeps its times from one answer to the next. */
	private final long giftEpoch = System.currentTimeMillis();
	/** Package files ("com.example.game03.apk") answered 404 while listed, as a broken mirror would. */
	public final Set<String> missingPackages = ConcurrentHashMap.newKeySet();
	/**
	 * While set, a package reply goes slowly, as over a slow link: its first half, a byte a second
	 * later, then the rest once the latch opens.
	 */
	public volatile CountDownLatch packageGate;
	/** Every request's path and raw query ("path?query"), newest last. */
	public final List<String> requestUris = new CopyOnWriteArrayList<String>();
	/** Each path's request bodies as read (after the M9 or gzip transport), newest last. */
	public final Map<String, List<String>> bodies = new ConcurrentHashMap<String, List<String>>();
	/** The counters the statistics uploads (/stat.html) carried, summed by key. */
	public final Map<String, Integer> stats = new ConcurrentHashMap<String, Integer>();

	public ApiStandIn(int port, File catalogueFile) throws IOException {
		catalogue = JsonParser.parseString(new String(Files.readAllBytes(catalogueFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", this::handle);
		// Several requests at once, so a slow file does not hold up the API; route() takes turns.
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "api-stand-in");
				t.setDaemon(true);
				return t;
			}
		}));
	}

	public static ApiStandIn start(int port) throws IOException {
		ApiStandIn s = new ApiStandIn(port, new File("stubs/server/catalogue.json"));
		s.server.start();
		return s;
	}

	/** The operator moves the time a gift can be got from (what op.ka.msg.listByKaIds reports as changed). */
	public synchronized void moveGiftTime(int sceneId, long byMillis) {
		JsonObject gift = gift(String.valueOf(sceneId));
		gift.addProperty("movedBy", (gift.has("movedBy") ? gift.get("movedBy").getAsLong() : 0L) + byMillis);
	}

	public void stop() {
		server.stop(0);
	}

	/** The catalogue the replies are made from, live: a test may change what is offered (e.g. upgradeClient). */
	public JsonObject catalogue() {
		return catalogue;
	}

	public static void main(String[] args) throws IOException {
		ApiStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("API stand-in listening on " + s.base);
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			requests.add(path);
			requestUris.add(path + "?" + ex.getRequestURI().getRawQuery());
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery(), "&", "=");
			byte[] body = readAll(ex.getRequestBody());
			boolean m9 = "binary/octet-stream".equals(ex.getRequestHeaders().getFirst("Content-Type"));
			boolean gzip = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"));
			if (m9) {
				body = gunzip(decrypt(body));
			} else if (gzip) {
				body = gunzip(body);
			}
			if (path.equals("/stat.html")) {
				countStats(body.clone());
			}
			String text = new String(body, StandardCharsets.UTF_8);
			bodies.computeIfAbsent(path, k -> new CopyOnWriteArrayList<String>()).add(text);
			if (path.startsWith("/files/")) {
				sendFile(ex, path.substring("/files/".length()));
				return;
			}
			String reply = route(path, query, text);
			if (reply == null) {
				send(ex, 404, "text/plain", new byte[0], null);
				return;
			}
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			if (m9) {
				send(ex, 200, "binary/octet-stream", DataCipher.encrypt(5, gzip(out), CIPHER_KEY), null);
			} else if (gzip) {
				send(ex, 200, "application/json", gzip(out), "gzip");
			} else {
				send(ex, 200, "application/json; charset=utf-8", out, null);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0], null);
		}
	}

	private synchronized String route(String path, Map<String, String> q, String body) {
		if (path.equals("/tclient.html")) {
			return catalogueReply(q.get("key"), q.get("params"));
		}
		if (path.startsWith("/api/") || path.equals("/combine")) {
			JsonObject req = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
			if (path.equals("/combine")) {
				return combine(req).toString();
			}
			return apiReply(path.substring("/api/".length()), req).toString();
		}
		switch (path) {
		case "/init.html":
		case "/stat.html":
		case "/log.html":
			return "";
		case "/upgrade.html":
			return upgrade(intOf(q.get("vc"), 0));
		case "/autocomplete.html":
			return autocomplete(q.get("kwd"));
		case "/comment.html":
			return comment(q.get("game_id"), q.get("comment"));
		case "/score.html":
			return game(q.get("game_id")) != null ? "1" : "0";
		case "/tpl/android/tclient/evolution/other/report.html":
			return game(q.get("gameid")) != null ? "{\"status\":\"000000\"}" : "{\"status\":\"100001\"}";
		case "/tclient/checkappisgame.html":
			return checkAppIsGame(body);
		case "/tclient/getgameidforpkg.html":
			return gameIdForPkg(body);
		case "/tclient/getupdatableapps.html":
			return updatableApps(body);
		case "/getgameinfos.html":
			return gameInfos(body);
		case "/tclient/getnoticelist.html":
			return noticeList();
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- legacy catalogue

	/**
	 * key=a201-b101-c201&params=a-pcount|4^...: each block is a letter and a type, and takes the
	 * params prefixed with its letter; a single key takes the params as they are.
	 */
	String catalogueReply(String key, String params) {
		Map<String, String> all = parseQuery(params, "^", "|");
		JsonArray columns = new JsonArray();
		int curPageLen = 0;
		int totalPage = 0;
		for (String block : key.split("-")) {
			boolean multi = key.contains("-") || Character.isLetter(block.charAt(0));
			String type = multi ? block.substring(1) : block;
			Map<String, String> p = new LinkedHashMap<String, String>();
			for (Map.Entry<String, String> e : all.entrySet()) {
				String name = e.getKey();
				if (!multi) {
					p.put(name, e.getValue());
				} else if (name.startsWith(block.charAt(0) + "-")) {
					p.put(name.substring(2), e.getValue());
				}
			}
			List<JsonElement> items = blockItems(type, p, multi);
			int start = intOf(p.get("pstart"), 0);
			int count = intOf(p.get("pcount"), items.size());
			JsonArray frag = new JsonArray();
			for (int i = start; i < Math.min(items.size(), start + count); i++) {
				frag.add(items.get(i));
			}
			JsonObject col = new JsonObject();
			col.addProperty("col_name", block);
			col.addProperty("data_idx", start);
			col.addProperty("total", items.size());
			col.add("data_frag", frag);
			columns.add(col);
			curPageLen = frag.size();
			totalPage = count > 0 ? (items.size() + count - 1) / count : 1;
		}
		JsonObject root = new JsonObject();
		root.addProperty("curPageLen", curPageLen);
		root.addProperty("totalPage", totalPage);
		root.add("column_ary", columns);
		return root.toString();
	}

	private List<JsonElement> blockItems(String type, Map<String, String> p, boolean inBlocks) {
		List<JsonObject> games = new ArrayList<JsonObject>();
		switch (type) {
		case "201":
			return ads(p.get("adposid"));
		case "302":
			List<JsonElement> cats = new ArrayList<JsonElement>();
			if ("1".equals(p.get("hasExcellent"))) {
				// hasExcellent|1 puts the "excellent games" category (type yzyx, key=1012) first.
				JsonObject ex = new JsonObject();
				ex.addProperty("absPosId", 0);
				ex.addProperty("orderId", 0);
				ex.addProperty("name", "Excellent");
				ex.addProperty("cateType", "yzyx");
				ex.addProperty("frontIcon", base + "/files/category/0.png");
				ex.addProperty("insColId", "c0");
				ex.addProperty("total", gamesWhere("excellent", "true").size());
				cats.add(ex);
			}
			for (JsonElement c : catalogue.getAsJsonArray("categories")) {
				JsonObject o = c.getAsJsonObject().deepCopy();
				o.addProperty("orderId", o.get("absPosId").getAsInt());
				o.addProperty("frontIcon", base + "/files/category/" + o.get("absPosId").getAsInt() + ".png");
				o.addProperty("insColId", "c" + o.get("absPosId").getAsInt());
				o.addProperty("total", gamesWhere("catepos", o.get("absPosId").getAsString()).size());
				cats.add(o);
			}
			return cats;
		case "101":
			games = collection(p.get("colid"));
			break;
		case "102":
			games = allGames();
			if ("1".equals(p.get("isnetgame"))) {
				games = gamesWhere("netgame", "true");
			}
			// orderid 2 ranks by score, 3 and 4 (the rank tab's "new games") by upload time, others
			// (7 "summary", 0 with isnetgame) by downloads.
			final String order = p.get("orderid") == null ? "1" : p.get("orderid");
			Collections.sort(games, new Comparator<JsonObject>() {
				@Override
				public int compare(JsonObject a, JsonObject b) {
					String f = "2".equals(order) ? "score" : "3".equals(order) || "4".equals(order) ? "uploadTime" : "downloads";
					return Double.compare(b.get(f).getAsDouble(), a.get(f).getAsDouble());
				}
			});
			break;
		case "105":
			games = gamesWhere("catepos", p.get("catepos"));
			break;
		case "1012":
			games = gamesWhere("excellent", "true");
			break;
		case "104":
			String kw = p.get("kwds") == null ? "" : p.get("kwds").toLowerCase(Locale.ROOT);
			for (JsonObject g : allGames()) {
				if (!kw.isEmpty() && g.get("name").getAsString().toLowerCase(Locale.ROOT).contains(kw)) {
					games.add(g);
				}
			}
			break;
		case "1":
			JsonObject g = game(p.get("gid"));
			if (g != null) {
				games.add(g);
			}
			break;
		case "701":
			List<JsonElement> shots = new ArrayList<JsonElement>();
			JsonObject sg = game(p.get("gid"));
			for (int i = 0; sg != null && i < sg.get("screenshots").getAsInt(); i++) {
				JsonObject s = new JsonObject();
				s.addProperty("imgUrl", base + "/files/shot/" + sg.get("id").getAsInt() + "_" + i + ".png");
				s.addProperty("isV", 0);
				shots.add(s);
			}
			return shots;
		case "601":
			JsonObject zone = catalogue.getAsJsonObject("freeZones").getAsJsonObject(String.valueOf(p.get("freeid")));
			if (inBlocks) {
				// A subject page's header (key=a601): the zone's look as name/value pairs, id the
				// name and qualityName the value, as SubjectGameListFragment reads them.
				List<JsonElement> qualities = new ArrayList<JsonElement>();
				JsonObject look = zone != null && zone.has("subject") ? zone.getAsJsonObject("subject") : new JsonObject();
				for (Map.Entry<String, JsonElement> e : look.entrySet()) {
					String value = e.getValue().getAsString();
					JsonObject q = new JsonObject();
					q.addProperty("orderId", qualities.size());
					q.addProperty("id", e.getKey());
					q.addProperty("qualityName", e.getKey().equals("picture") ? base + "/files/subject/" + value + ".png" : value);
					qualities.add(q);
				}
				return qualities;
			}
			for (int i = 0; zone != null && i < zone.getAsJsonArray("collections").size(); i++) {
				for (JsonObject cg : collection(zone.getAsJsonArray("collections").get(i).getAsString())) {
					if (!games.contains(cg)) {
						games.add(cg);
					}
				}
			}
			break;
		case "107":
			for (JsonElement e : catalogue.getAsJsonArray("betaEvents")) {
				JsonObject ev = e.getAsJsonObject();
				JsonObject item = gameItem(game(ev.get("gameId").getAsString()));
				JsonObject info = new JsonObject();
				long begin = System.currentTimeMillis() + ev.get("beginOffsetDays").getAsLong() * 86400000L;
				info.addProperty("title", ev.get("title").getAsString());
				info.addProperty("beginTime", date(begin));
				info.addProperty("dimBeginTime", "");
				item.add("eventinfo", info);
				games.add(item);
			}
			return new ArrayList<JsonElement>(games);
		case "901":
			List<JsonElement> news = new ArrayList<JsonElement>();
			JsonArray list = catalogue.getAsJsonObject("news").getAsJsonArray(String.valueOf(p.get("gid")));
			for (int i = 0; list != null && i < list.size(); i++) {
				JsonObject n = list.get(i).getAsJsonObject().deepCopy();
				n.addProperty("url", base + "/files/news/" + n.get("newsId").getAsInt() + ".html");
				news.add(n);
			}
			return news;
		default:
			return new ArrayList<JsonElement>();
		}
		List<JsonElement> items = new ArrayList<JsonElement>();
		for (JsonObject g : games) {
			items.add(gameItem(g));
		}
		return items;
	}

	private List<JsonElement> ads(String adPosId) {
		List<JsonElement> out = new ArrayList<JsonElement>();
		JsonArray list = catalogue.getAsJsonObject("ads").getAsJsonArray(String.valueOf(adPosId));
		for (int i = 0; list != null && i < list.size(); i++) {
			JsonObject ad = list.get(i).getAsJsonObject();
			JsonObject o = new JsonObject();
			o.addProperty("id", ad.get("id").getAsInt());
			o.addProperty("alink", ad.get("alink").getAsString());
			o.addProperty("title", ad.get("title").getAsString());
			o.addProperty("logo", base + "/files/ad/" + ad.get("img").getAsString() + ".png");
			o.addProperty("navLogo", base + "/files/ad/" + ad.get("img").getAsString() + "_nav.png");
			o.addProperty("orderId", i);
			out.add(o);
		}
		return out;
	}

	/** The wire form of one game: {"game":{…},"gpkg":{…}}. */
	JsonObject gameItem(JsonObject g) {
		int id = g.get("id").getAsInt();
		String pkg = g.get("packageName").getAsString();
		JsonObject game = new JsonObject();
		game.addProperty("id", id);
		game.addProperty("name", g.get("name").getAsString());
		game.addProperty("shortName", g.get("name").getAsString());
		game.addProperty("category", g.get("category").getAsString());
		game.addProperty("logourl", base + "/files/logo/" + id + ".png");
		game.addProperty("modifyTime", date(g.get("uploadTime").getAsLong()));
		game.addProperty("uploadTime", date(g.get("uploadTime").getAsLong()));
		game.addProperty("downstatTotal", g.get("downloads").getAsInt());
		game.addProperty("downstatMonth", g.get("downloads").getAsInt() / 10);
		game.addProperty("downstatWeek", g.get("downloads").getAsInt() / 40);
		game.addProperty("avrgScore", g.get("score").getAsDouble());
		game.addProperty("version", g.get("versionName").getAsString());
		game.addProperty("langDesc", "English");
		List<String> kept = comments.get(String.valueOf(id));
		game.addProperty("commentTotal", kept == null ? 0 : kept.size());
		game.addProperty("apad", 1);
		game.addProperty("issimple", g.get("netgame").getAsBoolean() ? 0 : 1);
		game.addProperty("gifting", hasGift(id) ? 1 : 0);
		game.addProperty("hasSvr", 0);
		game.addProperty("svrUrl", "");
		game.addProperty("excellent", g.get("excellent").getAsBoolean() ? 1 : 0);
		game.addProperty("operationType", 0);
		game.addProperty("operationStatus", 0);
		game.addProperty("downtype", 0);
		game.addProperty("nameLen", g.get("name").getAsString().length());
		game.addProperty("hotValue", g.get("hotValue").getAsInt());
		JsonObject gpkg = new JsonObject();
		gpkg.addProperty("id", id * 10);
		gpkg.addProperty("gameId", id);
		gpkg.addProperty("downUrl", base + "/files/apk/" + pkg + ".apk");
		gpkg.addProperty("name", g.get("name").getAsString());
		gpkg.addProperty("fileSize", packageBytes(pkg).length);
		gpkg.addProperty("packageName", pkg);
		gpkg.addProperty("versionName", g.get("versionName").getAsString());
		gpkg.addProperty("orgVersionCode", g.get("versionCode").getAsInt());
		gpkg.addProperty("signMD5", "");
		gpkg.addProperty("type", 0);
		gpkg.addProperty("gameType", g.get("netgame").getAsBoolean() ? 2 : 1);
		gpkg.addProperty("versionUpdateDesc", "Version " + g.get("versionName").getAsString());
		JsonArray dataPkgs = new JsonArray();
		if (g.get("hasDataPkg").getAsBoolean()) {
			JsonObject d = new JsonObject();
			d.addProperty("id", id * 10 + 1);
			d.addProperty("gameId", id);
			d.addProperty("name", g.get("name").getAsString() + " data");
			d.addProperty("downUrl", base + "/files/data/" + pkg + ".zip");
			d.addProperty("type", 1);
			d.addProperty("logoImagePath", "");
			d.addProperty("signMD5", "");
			d.addProperty("fileSize", packageBytes(pkg + ".data").length);
			d.addProperty("versionCode", g.get("versionCode").getAsInt());
			d.addProperty("versionName", g.get("versionName").getAsString());
			d.addProperty("versionUpdateDesc", "Data for version " + g.get("versionName").getAsString());
			d.addProperty("datapkgRootEntries", pkg);
			d.addProperty("datapkgInstallPath", "/sdcard/Android/obb");
			dataPkgs.add(d);
		}
		gpkg.addProperty("hasDataPkgs", dataPkgs.size() > 0 ? 1 : 0);
		gpkg.addProperty("datapkgInstallPath", dataPkgs.size() > 0 ? "Android/obb/" + pkg : "");
		gpkg.addProperty("dataPackageIds", dataPkgs.size() > 0 ? String.valueOf(id * 10 + 1) : "");
		gpkg.add("dataPkgsField", dataPkgs);
		JsonObject item = new JsonObject();
		item.add("game", game);
		item.add("gpkg", gpkg);
		return item;
	}

	// ---------------------------------------------------------------- new API (/api/<module>)

	private JsonObject apiReply(String module, JsonObject req) {
		JsonObject data = req.has("data") && req.get("data").isJsonObject() ? req.getAsJsonObject("data") : new JsonObject();
		int page = 1;
		int size = 0;
		if (req.has("page")) {
			page = req.getAsJsonObject("page").get("page").getAsInt();
			size = req.getAsJsonObject("page").get("size").getAsInt();
		}
		JsonElement out;
		int state = STATE_OK;
		String msg = "";
		List<JsonElement> list = null;
		switch (module) {
		case "op.ka.basic.getLatestKaList":
			list = new ArrayList<JsonElement>();
			for (JsonObject gift : gifts()) {
				// Category 0 is the client's "all gifts".
				if (!data.has("categeryId") || data.get("categeryId").getAsString().isEmpty()
						|| data.get("categeryId").getAsString().equals("0")
						|| data.get("categeryId").getAsString().equals(gift.get("categoryId").getAsString())) {
					list.add(kaInfo(gift));
				}
			}
			out = null;
			break;
		case "op.ka.basic.getInfoByGids":
			JsonArray infos = new JsonArray();
			for (String gid : csv(data, "gameIds")) {
				int count = 0;
				for (JsonObject gift : gifts()) {
					count += gift.get("gameId").getAsString().equals(gid) ? 1 : 0;
				}
				JsonObject g = game(gid);
				if (g != null && count > 0) {
					JsonObject info = new JsonObject();
					info.addProperty("gameId", Integer.parseInt(gid));
					info.addProperty("count", count);
					info.addProperty("gameName", g.get("name").getAsString());
					info.addProperty("icon", base + "/files/logo/" + gid + ".png");
					info.addProperty("incrCount", 0);
					infos.add(info);
				}
			}
			JsonObject byGids = new JsonObject();
			byGids.add("list", infos);
			byGids.addProperty("currTime", String.valueOf(System.currentTimeMillis()));
			out = byGids;
			break;
		case "op.ka.basic.listByKaIds":
			JsonObject byIds = new JsonObject();
			for (String id : csv(data, "sceneIds")) {
				JsonObject gift = gift(id);
				if (gift != null) {
					JsonObject k = kaInfo(gift);
					JsonObject o = new JsonObject();
					for (String f : new String[] {"exchangeStarttime", "exchangeEndtime", "gameId"}) {
						o.add(f, k.get(f));
					}
					o.addProperty("exchangeValid", 1);
					o.addProperty("subscribeValid", 1);
					byIds.add(id, o);
				}
			}
			out = byIds;
			break;
		case "op.ka.basic.getDetail":
			JsonObject detail = gift(str(data, "sceneId"));
			out = detail == null ? null : kaInfo(detail);
			if (detail == null) {
				state = 4040000;
				msg = "no such gift";
			}
			break;
		case "op.ka.basic.listByGid":
			list = new ArrayList<JsonElement>();
			for (JsonObject gift : gifts()) {
				if (gift.get("gameId").getAsString().equals(str(data, "gameId"))) {
					JsonObject k = kaInfo(gift);
					JsonObject gameRef = new JsonObject();
					gameRef.addProperty("id", gift.get("gameId").getAsInt());
					k.add("game", gameRef);
					list.add(k);
				}
			}
			out = null;
			break;
		case "op.ka.activity.get":
		case "op.ka.activity.register":
		case "op.ka.activity.dredge":
		case "op.ka.activity.subscribe":
			JsonObject gift = gift(str(data, "sceneId"));
			if (gift == null) {
				state = 4040000;
				msg = "no such gift";
				out = null;
				break;
			}
			JsonObject taken = new JsonObject();
			taken.addProperty("property", property(gift));
			if (module.endsWith("subscribe")) {
				gift.addProperty("booked", gift.has("booked") ? gift.get("booked").getAsInt() + 1 : 1);
				taken.addProperty("code", "");
			} else if (module.endsWith("register")) {
				// A register gift is sent in the game to the account given: the form's values.
				taken.addProperty("code", str(data, "content"));
			} else if (module.endsWith("dredge")) {
				// Dredging hands out again one of the codes given out before.
				JsonArray tao = gift.has("taoCodes") ? gift.getAsJsonArray("taoCodes") : new JsonArray();
				if (tao.size() == 0) {
					state = STATE_NO_CODES;
					msg = "no codes left";
					out = null;
					break;
				}
				gift.addProperty("taoCount", gift.has("taoCount") ? gift.get("taoCount").getAsInt() + 1 : 1);
				taken.addProperty("code", tao.get(0).getAsString());
			} else {
				JsonArray codes = gift.getAsJsonArray("codes");
				if (codes.size() == 0) {
					state = STATE_NO_CODES;
					msg = "no codes left";
					out = null;
					break;
				}
				taken.addProperty("code", codes.remove(0).getAsString());
			}
			out = taken;
			break;
		case "op.ka.activity.cancel":
			for (String id : csv(data, "sceneIds")) {
				JsonObject g = gift(id);
				if (g != null && g.has("booked")) {
					g.addProperty("booked", Math.max(0, g.get("booked").getAsInt() - 1));
				}
			}
			out = null;
			break;
		case "op.ka.msg.listByKaIds":
			JsonObject msgs = new JsonObject();
			JsonArray asked = data.has("list") ? data.getAsJsonArray("list") : new JsonArray();
			for (JsonElement e : asked) {
				String id = str(e.getAsJsonObject(), "sceneId");
				JsonObject g = gift(id);
				if (g != null) {
					JsonObject k = kaInfo(g);
					JsonObject m = new JsonObject();
					m.add("getStarttime", k.get("getStarttime"));
					m.addProperty("timeChanged", !k.get("getStarttime").getAsString().equals(str(e.getAsJsonObject(), "getStarttime")) ? 1 : 0);
					m.add("gameId", k.get("gameId"));
					JsonObject text = new JsonObject();
					text.addProperty("title", g.get("name").getAsString());
					text.addProperty("body", g.get("body").getAsString());
					m.add("msg", text);
					msgs.add(id, m);
				}
			}
			out = msgs;
			break;
		case "game.event.listByType":
			list = new ArrayList<JsonElement>(blockItems("107", new LinkedHashMap<String, String>(), false));
			out = null;
			break;
		case "game.categoryRank.getGameList":
			JsonArray ranked = new JsonArray();
			for (JsonElement e : blockItems("102", Collections.singletonMap("orderid", "1"), false)) {
				ranked.add(e);
			}
			out = page(ranked, page, size);
			break;
		case "game.msg.getNetGameInfoList":
			return netGameInfo(data);
		default:
			out = null;
			state = 4040000;
			msg = "unknown module " + module;
		}
		if (list != null) {
			JsonArray arr = new JsonArray();
			for (JsonElement e : list) {
				arr.add(e);
			}
			JsonObject wrapped = new JsonObject();
			wrapped.add("list", page(arr, page, size));
			out = wrapped;
		}
		return envelope(req, state, msg, out, list == null ? -1 : list.size(), page, size);
	}

	/** /combine: data is an array of {url, data, page}; the reply's data maps each url to its own reply. */
	private JsonObject combine(JsonObject req) {
		JsonObject data = new JsonObject();
		JsonArray reqs = req.has("data") && req.get("data").isJsonArray() ? req.getAsJsonArray("data") : new JsonArray();
		for (JsonElement e : reqs) {
			JsonObject sub = e.getAsJsonObject();
			String url = sub.get("url").getAsString();
			String module = url.substring(url.indexOf("/api/") + "/api/".length());
			data.add(url, apiReply(module, sub));
		}
		return envelope(req, STATE_OK, "", data, -1, 1, 0);
	}

	private JsonObject envelope(JsonObject req, int code, String msg, JsonElement data, int total, int page, int size) {
		JsonObject root = new JsonObject();
		root.addProperty("id", req.has("id") ? req.get("id").getAsLong() : 0L);
		JsonObject state = new JsonObject();
		state.addProperty("code", code);
		state.addProperty("msg", msg);
		root.add("state", state);
		if (data != null) {
			root.add("data", data);
		}
		if (total >= 0 && size > 0) {
			int pages = (total + size - 1) / size;
			JsonObject p = new JsonObject();
			p.addProperty("start", (page - 1) * size);
			p.addProperty("size", size);
			p.addProperty("currPage", page);
			p.addProperty("lastPage", Math.max(1, page - 1));
			p.addProperty("nextPage", Math.min(pages, page + 1));
			p.addProperty("pageCount", pages);
			p.addProperty("total", total);
			p.addProperty("totalPage", pages);
			root.add("page", p);
		}
		return root;
	}

	private JsonObject netGameInfo(JsonObject data) {
		JsonArray scenes = new JsonArray();
		JsonArray events = new JsonArray();
		JsonArray apks = new JsonArray();
		JsonArray asked = data.has("gameList") ? data.getAsJsonArray("gameList") : new JsonArray();
		for (JsonElement e : asked) {
			String gid = e.isJsonObject() ? str(e.getAsJsonObject(), "gameId") : e.getAsString();
			JsonObject g = game(gid);
			if (g == null) {
				continue;
			}
			for (JsonObject gift : gifts()) {
				if (gift.get("gameId").getAsString().equals(gid)) {
					JsonObject scene = kaInfo(gift);
					scene.addProperty("msg1", g.get("name").getAsString() + ": " + gift.get("name").getAsString());
					scene.addProperty("msg2", gift.get("body").getAsString());
					scenes.add(scene);
				}
			}
			for (JsonElement be : catalogue.getAsJsonArray("betaEvents")) {
				JsonObject ev = be.getAsJsonObject();
				if (ev.get("gameId").getAsString().equals(gid)) {
					JsonObject o = new JsonObject();
					o.addProperty("eventId", Integer.parseInt(gid) * 100);
					o.addProperty("gameId", Integer.parseInt(gid));
					long begin = System.currentTimeMillis() + ev.get("beginOffsetDays").getAsLong() * 86400000L;
					o.addProperty("title", ev.get("title").getAsString());
					o.addProperty("beginTime", begin);
					o.addProperty("msg1", g.get("name").getAsString() + ": " + ev.get("title").getAsString());
					o.addProperty("msg2", "Starts " + date(begin));
					events.add(o);
				}
			}
			// A game followed while it had no package hears when one is there.
			if (!e.isJsonObject() || !"0".equals(str(e.getAsJsonObject(), "hasPkg"))) {
				continue;
			}
			JsonObject apk = new JsonObject();
			apk.addProperty("gameId", Integer.parseInt(gid));
			apk.addProperty("gameName", g.get("name").getAsString());
			apk.addProperty("gameLogo", base + "/files/logo/" + gid + ".png");
			apk.addProperty("apkName", g.get("name").getAsString());
			apk.addProperty("packageName", g.get("packageName").getAsString());
			apk.addProperty("hasPkg", 1);
			apk.addProperty("msg1", g.get("name").getAsString() + " can be downloaded now");
			apk.addProperty("msg2", "Version " + g.get("versionName").getAsString());
			apks.add(apk);
		}
		JsonObject d = new JsonObject();
		d.add("sceneList", scenes);
		d.add("eventList", events);
		d.add("apkList", apks);
		JsonObject root = envelope(new JsonObject(), STATE_OK, "", d, -1, 1, 0);
		return root;
	}

	private JsonObject kaInfo(JsonObject gift) {
		long now = giftEpoch;
		JsonObject k = new JsonObject();
		int gameId = gift.get("gameId").getAsInt();
		boolean bookable = gift.has("bookable") && gift.get("bookable").getAsBoolean();
		int left = gift.getAsJsonArray("codes").size();
		k.addProperty("gameId", gameId);
		k.addProperty("name", gift.get("name").getAsString());
		k.addProperty("icon", base + "/files/logo/" + gameId + ".png");
		long moved = gift.has("movedBy") ? gift.get("movedBy").getAsLong() : 0L;
		k.addProperty("getStarttime", (bookable ? now + 3 * 86400000L : now - 86400000L) + moved);
		k.addProperty("getEndtime", now + 30 * 86400000L);
		k.addProperty("ad", gift.get("body").getAsString());
		k.addProperty("exchangeStarttime", now - 86400000L);
		k.addProperty("exchangeEndtime", now + 60 * 86400000L);
		k.addProperty("sceneId", gift.get("sceneId").getAsInt());
		k.addProperty("categoryId", gift.get("categoryId").getAsInt());
		k.addProperty("issueStarttime", now - 86400000L);
		k.addProperty("bookStarttime", now - 86400000L);
		k.addProperty("property", property(gift));
		k.addProperty("issueForm", gift.get("issueForm").getAsInt());
		k.addProperty("issueControl", 0);
		k.addProperty("totalCount", gift.has("total") ? gift.get("total").getAsInt() : left);
		k.addProperty("assignedCount", (gift.has("total") ? gift.get("total").getAsInt() : left) - left);
		k.addProperty("bookCount", gift.has("booked") ? gift.get("booked").getAsInt() : 0);
		k.addProperty("taoCount", gift.has("taoCount") ? gift.get("taoCount").getAsInt() : 0);
		k.addProperty("sole", 1);
		k.addProperty("body", gift.get("body").getAsString());
		k.addProperty("howToUse", gift.get("howToUse").getAsString());
		// Once the codes are all given out, a gift with a dredge pool can be dredged (40).
		k.addProperty("status", bookable ? 10 : left > 0 ? 30 : gift.has("taoCodes") ? 40 : 31);
		return k;
	}

	/** The names of the values a gift's code holds, comma-separated: "code" unless the gift asks for a form. */
	private static String property(JsonObject gift) {
		return gift.has("property") ? gift.get("property").getAsString() : "code";
	}

	// ---------------------------------------------------------------- client calls

	private String upgrade(int versionCode) {
		JsonObject u = catalogue.getAsJsonObject("upgradeClient");
		if (versionCode >= u.get("versionCode").getAsInt()) {
			return "{}";
		}
		JsonObject o = new JsonObject();
		o.addProperty("description", u.get("description").getAsString());
		o.addProperty("appUrl", base + "/files/apk/client.apk");
		// the client reads "force" with getBoolean
		o.addProperty("force", u.get("force").getAsInt() != 0);
		return o.toString();
	}

	/** A statistics upload: "key=count" lines, gzipped and enciphered as the client's stat files are. */
	private void countStats(byte[] body) throws IOException {
		for (String line : new String(gunzip(decrypt(body)), StandardCharsets.UTF_8).split("\n")) {
			int eq = line.lastIndexOf('=');
			if (eq > 0) {
				stats.merge(line.substring(0, eq), Integer.parseInt(line.substring(eq + 1).trim()), Integer::sum);
			}
		}
	}

	private String autocomplete(String kwd) {
		JsonArray out = new JsonArray();
		String kw = kwd == null ? "" : kwd.toLowerCase(Locale.ROOT);
		for (JsonObject g : allGames()) {
			if (!kw.isEmpty() && g.get("name").getAsString().toLowerCase(Locale.ROOT).contains(kw)) {
				JsonObject o = new JsonObject();
				o.addProperty("name", g.get("name").getAsString());
				out.add(o);
			}
		}
		return out.toString();
	}

	private synchronized String comment(String gameId, String text) {
		if (game(gameId) == null || text == null || text.isEmpty()) {
			return "0";
		}
		List<String> list = comments.get(gameId);
		if (list == null) {
			list = new ArrayList<String>();
			comments.put(gameId, list);
		}
		list.add(text);
		return "1";
	}

	private String checkAppIsGame(String body) {
		JsonArray names = new JsonArray();
		if (!body.isEmpty()) {
			for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) {
				if (gameByPackage(e.getAsString()) != null) {
					names.add(e.getAsString());
				}
			}
		}
		JsonObject o = new JsonObject();
		o.add("pkg_names", names);
		// how long (ms) the client keeps the answer before asking again (InstalledGameUpdater.syncPackageList)
		o.addProperty("effective_time", 86400000L);
		return o.toString();
	}

	private String gameIdForPkg(String body) {
		JsonObject out = new JsonObject();
		if (!body.isEmpty()) {
			for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
				JsonObject g = gameByPackage(e.getKey());
				if (g != null) {
					JsonObject o = new JsonObject();
					o.addProperty("game_id", g.get("id").getAsInt());
					o.addProperty("game_name", g.get("name").getAsString());
					out.add(e.getKey(), o);
				}
			}
		}
		// durations (ms): all ids are asked again after a day, unknown ones after an hour
		out.addProperty("max_effective_time", 86400000L);
		out.addProperty("min_effective_time", 3600000L);
		return out.toString();
	}

	private String updatableApps(String body) {
		JsonObject out = new JsonObject();
		if (!body.isEmpty()) {
			for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) {
				JsonObject app = e.getAsJsonObject();
				JsonObject g = gameByPackage(str(app, "pkg_name"));
				if (g != null && g.get("versionCode").getAsInt() > intOf(str(app, "version_code"), 0)) {
					JsonObject o = new JsonObject();
					o.addProperty("versionName", g.get("versionName").getAsString());
					o.addProperty("versionCode", g.get("versionCode").getAsInt());
					o.addProperty("description", "Version " + g.get("versionName").getAsString());
					o.addProperty("size", packageBytes(g.get("packageName").getAsString()).length);
					o.addProperty("gameId", g.get("id").getAsInt());
					o.addProperty("iconUrl", base + "/files/logo/" + g.get("id").getAsInt() + ".png");
					o.addProperty("appUrl", base + "/files/apk/" + g.get("packageName").getAsString() + ".apk");
					o.addProperty("gameType", g.get("netgame").getAsBoolean() ? 2 : 1);
					o.addProperty("category", g.get("category").getAsString());
					out.add(g.get("packageName").getAsString(), o);
				}
			}
		}
		return out.toString();
	}

	private String gameInfos(String body) {
		JsonObject out = new JsonObject();
		if (!body.isEmpty()) {
			for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) {
				JsonObject g = game(e.getAsString());
				if (g != null) {
					JsonObject o = new JsonObject();
					// the My Games menu's bits: 1 forum (net games), 2 strategy (games with news), 4 detail
					o.addProperty("flag", (g.get("netgame").getAsBoolean() ? 1 : 0)
							| (catalogue.getAsJsonObject("news").has(g.get("id").getAsString()) ? 2 : 0) | 4);
					o.addProperty("name", g.get("name").getAsString());
					out.add(e.getAsString(), o);
				}
			}
		}
		return out.toString();
	}

	private String noticeList() {
		JsonArray list = new JsonArray();
		long now = System.currentTimeMillis();
		for (JsonElement e : catalogue.getAsJsonArray("notices")) {
			JsonObject n = e.getAsJsonObject().deepCopy();
			n.addProperty("validStartTime", now - 3600000L);
			n.addProperty("validEndTime", now + 7 * 86400000L);
			// the client reads the day's show window as HH:mm:ss (PushNoticeManager.parseTimeRange);
			// none unless the notice names its own, so the client shows it at once at any hour
			if (!n.has("showStartTime")) {
				n.addProperty("showStartTime", "");
				n.addProperty("showEndTime", "");
			}
			if (n.get("summary").getAsString().startsWith("/files/")) {
				// an ad notice (type 10) carries its picture's address
				n.addProperty("summary", base + n.get("summary").getAsString());
			}
			list.add(n);
		}
		JsonObject o = new JsonObject();
		o.addProperty("total", list.size());
		o.add("noticelist", list);
		return o.toString();
	}

	// ---------------------------------------------------------------- files

	private void sendFile(HttpExchange ex, String name) throws IOException {
		byte[] out;
		String type;
		if (name.endsWith(".png")) {
			out = placeholderPng(name);
			type = "image/png";
		} else if (name.endsWith(".apk") || name.endsWith(".zip")) {
			if (missingPackages.contains(name.substring(name.lastIndexOf('/') + 1))) {
				send(ex, 404, "text/plain", new byte[0], null);
				return;
			}
			out = packageBytes(name.substring(name.lastIndexOf('/') + 1, name.length() - 4) + (name.endsWith(".zip") ? ".data" : ""));
			CountDownLatch gate = packageGate;
			if (gate != null) {
				sendHeld(ex, out, gate);
				return;
			}
			type = "application/octet-stream";
		} else if (name.endsWith(".html")) {
			out = ("<html><body><h1>" + name + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
			type = "text/html";
		} else {
			send(ex, 404, "text/plain", new byte[0], null);
			return;
		}
		send(ex, 200, type, out, null);
	}

	/** See packageGate; the gate is waited for at most 30 s. */
	private static void sendHeld(HttpExchange ex, byte[] body, CountDownLatch gate) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, body.length);
		OutputStream os = ex.getResponseBody();
		int half = body.length / 2;
		os.write(body, 0, half);
		os.flush();
		try {
			Thread.sleep(1100);
			os.write(body, half, 1);
			os.flush();
			gate.await(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		os.write(body, half + 1, body.length - half - 1);
		os.close();
	}

	/** A solid 96x96 square whose colour follows the file name, so different pictures look different. */
	static byte[] placeholderPng(String name) throws IOException {
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		Color c = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.55f, 0.85f);
		for (int y = 0; y < 96; y++) {
			for (int x = 0; x < 96; x++) {
				img.setRGB(x, y, c.getRGB());
			}
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	/** A small zip standing for a game package (or its data package). */
	static byte[] packageBytes(String name) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bos);
			ZipEntry entry = new ZipEntry(name.endsWith(".data") ? name.replace(".data", "") + "/main.obb" : "AndroidManifest.xml");
			entry.setTime(0L);
			zip.putNextEntry(entry);
			zip.write(("package " + name + "\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.close();
			return bos.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- data

	private List<JsonObject> allGames() {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonElement e : catalogue.getAsJsonArray("games")) {
			out.add(e.getAsJsonObject());
		}
		return out;
	}

	private List<JsonObject> gamesWhere(String field, String value) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject g : allGames()) {
			if (g.get(field).getAsString().equals(value)) {
				out.add(g);
			}
		}
		return out;
	}

	JsonObject game(String id) {
		List<JsonObject> found = id == null ? Collections.<JsonObject>emptyList() : gamesWhere("id", id);
		return found.isEmpty() ? null : found.get(0);
	}

	private JsonObject gameByPackage(String pkg) {
		List<JsonObject> found = pkg == null ? Collections.<JsonObject>emptyList() : gamesWhere("packageName", pkg);
		return found.isEmpty() ? null : found.get(0);
	}

	private List<JsonObject> collection(String colId) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		JsonArray ids = catalogue.getAsJsonObject("collections").getAsJsonArray(String.valueOf(colId));
		for (int i = 0; ids != null && i < ids.size(); i++) {
			out.add(game(ids.get(i).getAsString()));
		}
		return out;
	}

	private List<JsonObject> gifts() {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonElement e : catalogue.getAsJsonArray("gifts")) {
			JsonObject gift = e.getAsJsonObject();
			if (!gift.has("total")) {
				gift.addProperty("total", gift.getAsJsonArray("codes").size());
			}
			out.add(gift);
		}
		return out;
	}

	private JsonObject gift(String sceneId) {
		for (JsonObject gift : gifts()) {
			if (gift.get("sceneId").getAsString().equals(sceneId)) {
				return gift;
			}
		}
		return null;
	}

	private boolean hasGift(int gameId) {
		for (JsonObject gift : gifts()) {
			if (gift.get("gameId").getAsInt() == gameId) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- helpers

	private static JsonArray page(JsonArray all, int page, int size) {
		if (size <= 0) {
			return all;
		}
		JsonArray out = new JsonArray();
		for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
			out.add(all.get(i));
		}
		return out;
	}

	/** Times in the lists' "yyyy-MM-dd HH:mm:ss" form. */
	private static String date(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(millis));
	}

	private static List<String> csv(JsonObject data, String field) {
		List<String> out = new ArrayList<String>();
		if (data.has(field)) {
			JsonElement v = data.get(field);
			if (v.isJsonArray()) {
				for (JsonElement e : v.getAsJsonArray()) {
					out.add(e.getAsString());
				}
			} else {
				for (String s : v.getAsString().split(",")) {
					if (!s.trim().isEmpty()) {
						out.add(s.trim());
					}
				}
			}
		}
		return out;
	}

	private static String str(JsonObject o, String field) {
		return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : null;
	}

	private static int intOf(String s, int def) {
		try {
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static Map<String, String> parseQuery(String raw, String pairSep, String kvSep) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		if (raw == null) {
			return out;
		}
		for (String pair : raw.split(java.util.regex.Pattern.quote(pairSep))) {
			int i = pair.indexOf(kvSep);
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			try {
				out.put(URLDecoder.decode(k, "utf-8"), URLDecoder.decode(v, "utf-8"));
			} catch (IOException | IllegalArgumentException e) {
				out.put(k, v);
			}
		}
		return out;
	}

	private static byte[] decrypt(byte[] body) {
		DataCipher.decrypt(body, CIPHER_KEY);
		byte[] plain = new byte[body.length - 10];
		System.arraycopy(body, 8, plain, 0, plain.length);
		return plain;
	}

	static byte[] gzip(byte[] in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bos);
		gz.write(in);
		gz.close();
		return bos.toByteArray();
	}

	private static byte[] gunzip(byte[] in) throws IOException {
		return in.length == 0 ? in : readAll(new GZIPInputStream(new ByteArrayInputStream(in)));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body, String encoding) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (encoding != null) {
			ex.getResponseHeaders().set("Content-Encoding", encoding);
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
