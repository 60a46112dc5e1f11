// Stand-in web server for the services the app pulls (weather, Songkick, Google log-in/Reader, Facebook Graph, Google+), answering from its own data files.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONWriter;

/**
 * Usage: java WebStandIn.java DATADIR KEYSTORE.p12 STOREPASS [--watch-stdin]
 * Binds 127.0.0.1:80 and 127.0.0.1:443 and picks the service by the Host header. Everything
 * posted (likes, comments, statuses, edit-tags, log-outs) is kept in memory and listed at GET /_recorded.
 * With --watch-stdin it exits when its standard input closes (the starting process ended).
 */
public class WebStandIn {

	static Map<String, Object> weather, songkick, reader, facebook, plus;
	static final List<Object> recorded = new ArrayList<>();
	/** Issued Reader log-ins (auth -> e-mail) and edit tokens (token -> auth). */
	static final Map<String, String> auths = new HashMap<>(), editTokens = new HashMap<>();
	/** Facebook state changed by posts: item id -> likes / comments, and posted statuses. */
	static final Map<String, List<Object>> fbLikes = new HashMap<>(), fbComments = new HashMap<>();
	static final List<Map<String, Object>> fbStatuses = new ArrayList<>();
	/** Facebook tokens whose session was ended by a log-out, until the user signs in again. */
	static final Set<String> fbEnded = new HashSet<>();
	static final SecureRandom random = new SecureRandom();
	static final long MIN = 60000L;

	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);
		weather = load(dir, "weather.json");
		songkick = load(dir, "songkick.json");
		reader = load(dir, "reader.json");
		facebook = load(dir, "facebook.json");
		plus = load(dir, "plus.json");

		char[] pass = args[2].toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[1])) { ks.load(in, pass); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", WebStandIn::handle);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		System.out.println("ready");
		System.out.flush();
		if (args.length > 3 && args[3].equals("--watch-stdin")) {
			while (System.in.read() != -1) { }
			System.exit(0);
		}
	}

	static Map<String, Object> load(File dir, String name) throws IOException {
		return new JSONObject(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8)).toMap();
	}

	// ------------------------------------------------------------------ plumbing

	static class Reply {
		int code; String type; String body;
		Reply(int code, String type, String body) { this.code = code; this.type = type; this.body = body; }
	}

	static Reply json(int code, Object o) { return new Reply(code, "application/json; charset=UTF-8", write(o)); }
	static Reply text(int code, String s) { return new Reply(code, "text/plain; charset=UTF-8", s); }

	static void handle(HttpExchange x) throws IOException {
		Reply r;
		try {
			String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase(Locale.US);
			String path = x.getRequestURI().getRawPath().replaceAll("/+", "/");
			Map<String, String> q = params(x.getRequestURI().getRawQuery());
			boolean post = x.getRequestMethod().equals("POST");
			if (post) q.putAll(params(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String auth = x.getRequestHeaders().getFirst("Authorization");
			synchronized (WebStandIn.class) {
				if (path.equals("/_recorded")) r = json(200, recorded);
				else if (host.equals("api.openweathermap.org")) r = weather(path, q);
				else if (host.equals("api.songkick.com")) r = songkick(path, q);
				else if (host.equals("www.google.com")) r = google(path, q, post, auth, x instanceof HttpsExchange);
				else if (host.equals("graph.facebook.com")) r = graph(path, q, post, x.getRequestMethod());
				else if (host.equals("www.googleapis.com") || host.equals("plus.google.com")) r = plus(host, path, q);
				else r = text(404, "unknown host " + host);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = text(500, String.valueOf(e));
		}
		byte[] body = r.body.getBytes(StandardCharsets.UTF_8);
		String enc = x.getRequestHeaders().getFirst("Accept-Encoding");
		if (enc != null && enc.contains("gzip")) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bo)) { gz.write(body); }
			body = bo.toByteArray();
			x.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		x.getResponseHeaders().set("Content-Type", r.type);
		x.sendResponseHeaders(r.code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = x.getResponseBody()) { out.write(body); }
	}

	static Map<String, String> params(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) return m;
		for (String part : raw.split("&")) {
			int eq = part.indexOf('=');
			String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	static void record(String service, String action, Map<String, Object> what) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("service", service);
		m.put("action", action);
		m.put("time", System.currentTimeMillis());
		m.putAll(what);
		recorded.add(m);
	}

	@SuppressWarnings("unchecked") static Map<String, Object> obj(Object o) { return (Map<String, Object>) o; }
	@SuppressWarnings("unchecked") static List<Object> list(Object o) { return (List<Object>) o; }
	static String str(Map<String, Object> m, String k) { return m.get(k) == null ? null : String.valueOf(m.get(k)); }
	static double num(Map<String, Object> m, String k) { return ((Number) m.get(k)).doubleValue(); }
	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
		return m;
	}
	static Map<String, Object> find(Map<String, Object> data, String listKey, String field, String value) {
		for (Object o : list(data.get(listKey))) {
			Object v = obj(o).get(field);
			if (v != null && String.valueOf(v).equals(value)) return obj(o);
		}
		return null;
	}
	static String format(String pattern, long time, TimeZone zone) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(zone);
		return f.format(new Date(time));
	}
	static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	static long ago(Map<String, Object> m) { return System.currentTimeMillis() - (long) num(m, "ageMinutes") * MIN; }
	static String randomId(int n) {
		String abc = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append(abc.charAt(random.nextInt(abc.length())));
		return sb.toString();
	}

	// ------------------------------------------------------------------ api.openweathermap.org

	static Reply weather(String path, Map<String, String> q) {
		String[] p = path.split("/");	// "", data, 2.1, find|weather|forecast, city, [id]
		if (p.length >= 5 && p[3].equals("find") && p[4].equals("city")) {
			double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
			List<Object> near = new ArrayList<>(list(weather.get("cities")));
			near.sort((a, b) -> Double.compare(dist(obj(a), lat, lon), dist(obj(b), lat, lon)));
			int cnt = q.containsKey("cnt") ? Integer.parseInt(q.get("cnt")) : 10;
			List<Object> out = new ArrayList<>();
			for (Object c : near.subList(0, Math.min(cnt, near.size()))) out.add(current(obj(c)));
			return json(200, map("message", "", "cod", "200", "calctime", "", "cnt", out.size(), "list", out));
		}
		Map<String, Object> city = p.length >= 6 ? find(weather, "cities", "id", p[5]) : null;
		if (city == null) return json(404, map("message", "not found city", "cod", "404"));
		if (p[3].equals("weather")) return json(200, current(city));
		if (p[3].equals("forecast")) return json(200, map("message", "", "cod", "200", "city", map("id", city.get("id"), "name", city.get("name")), "list", forecast(city)));
		return json(404, map("message", "unknown call", "cod", "404"));
	}

	static double dist(Map<String, Object> c, double lat, double lon) {
		double dl = num(c, "lat") - lat, dn = (num(c, "lon") - lon) * Math.cos(Math.toRadians(lat));
		return dl * dl + dn * dn;
	}

	/** Day d (0 = today) of the city's weather pattern, repeating. */
	static Map<String, Object> day(Map<String, Object> city, int d) {
		List<Object> days = list(city.get("days"));
		return obj(days.get(Math.floorMod(d, days.size())));
	}

	/** Kelvin temperature at a time: the day's mean plus a swing peaking at 15:00. */
	static double kelvin(Map<String, Object> city, int d, int hour) {
		Map<String, Object> dy = day(city, d);
		return 273.15 + num(dy, "mean") + num(dy, "swing") * Math.cos((hour - 15) * Math.PI / 12);
	}

	static Map<String, Object> current(Map<String, Object> city) {
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		Map<String, Object> dy = day(city, 0);
		// The day or night icon goes by fixed hours, d from 06:00 to 20:59 and n otherwise, where
		// the service goes by the city's sunrise and sunset.
		String icon = str(dy, "icon") + (hour >= 6 && hour < 21 ? "d" : "n");
		// temp_min and temp_max are the pattern's 03:00 and 15:00 values, where the cosine is -1
		// and 1: for mean 10 and swing 5 they are 278.15 and 288.15, not figures observed around
		// the city as the service reports them.
		return map("id", city.get("id"), "name", city.get("name"), "coord", map("lat", city.get("lat"), "lon", city.get("lon")),
				"dt", now.getTimeInMillis() / 1000,
				"main", map("temp", round(kelvin(city, 0, hour)), "pressure", dy.get("pressure"), "humidity", dy.get("humidity"),
						"temp_min", round(kelvin(city, 0, 3)), "temp_max", round(kelvin(city, 0, 15))),
				"wind", map("speed", dy.get("wind"), "deg", dy.get("deg")),
				"weather", List.of(map("main", dy.get("description"), "description", dy.get("description"), "icon", icon)));
	}

	/** Three-hour steps from today's local midnight over six days, like the service's list. */
	static List<Object> forecast(Map<String, Object> city) {
		Calendar c = Calendar.getInstance();
		// Steps fall on local 3-hour marks while dt_txt is written in UTC, so in a zone at UTC+1
		// the first step reads 23:00:00 of the day before; the service's steps sit on UTC 3-hour
		// marks.
		c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
		List<Object> out = new ArrayList<>();
		for (int d = 0; d < 6; d++) {
			Map<String, Object> dy = day(city, d);
			for (int h = 0; h < 24; h += 3) {
				Calendar t = (Calendar) c.clone();
				t.add(Calendar.DAY_OF_MONTH, d);
				t.set(Calendar.HOUR_OF_DAY, h);
				double k = kelvin(city, d, h);
				Map<String, Object> e = map("dt", t.getTimeInMillis() / 1000,
						"dt_txt", format("yyyy-MM-dd HH:mm:ss", t.getTimeInMillis(), UTC),
						"main", map("temp", round(k), "temp_min", round(k - 0.5), "temp_max", round(k + 0.5),
								"pressure", dy.get("pressure"), "humidity", dy.get("humidity")),
						"weather", List.of(map("main", dy.get("description"), "description", dy.get("description"),
								"icon", str(dy, "icon") + (h >= 6 && h < 21 ? "d" : "n"))),
						"clouds", map("low", dy.get("clouds"), "middle", 0, "high", 0),
						"wind", map("speed", dy.get("wind"), "deg", dy.get("deg"), "gust", num(dy, "wind") * 1.5));
				if (dy.get("rain") != null) e.put("rain", map("3h", dy.get("rain")));
				if (dy.get("snow") != null) e.put("snow", map("3h", dy.get("snow")));
				out.add(e);
			}
		}
		return out;
	}

	static double round(double v) { return Math.round(v * 100) / 100.0; }

	// ------------------------------------------------------------------ api.songkick.com

	static Reply songkick(String path, Map<String, String> q) {
		String[] p = path.split("/");	// "", api, 3.0, users|events, ...
		if (p.length == 6 && p[3].equals("users") && p[5].equals("calendar.json")) {
			Map<String, Object> user = find(songkick, "users", "username", p[4]);
			if (user == null)
				return json(404, map("resultsPage", map("status", "error", "error", map("message", "User not found: " + p[4]))));
			List<Object> entries = new ArrayList<>();
			for (Object o : list(songkick.get("events"))) {
				List<Object> tracked = new ArrayList<>();
				// Artist ids come from the name's hash, so one name always gets one id here,
				// unlike the service's own ids; a user tracks an artist by its name.
				for (Object a : list(obj(o).get("artists")))
					if (list(user.get("tracked")).contains(a)) tracked.add(map("displayName", a, "id", Math.abs(a.hashCode())));
				if (!tracked.isEmpty())
					entries.add(map("reason", map("trackedArtist", tracked, "attendance", "i_might_go"), "event", event(obj(o))));
			}
			entries.sort((a, b) -> str(obj(obj(obj(a).get("event")).get("start")), "date").compareTo(str(obj(obj(obj(b).get("event")).get("start")), "date")));
			// All entries go on page 1 whatever page or per_page the request asks for, where the
			// service splits a long calendar over pages.
			return json(200, map("resultsPage", map("status", "ok", "results", map("calendarEntry", entries),
					"perPage", 50, "page", 1, "totalEntries", entries.size())));
		}
		if (p.length == 5 && p[3].equals("events") && p[4].endsWith(".json")) {
			Map<String, Object> e = find(songkick, "events", "id", p[4].replace(".json", ""));
			if (e == null) return json(404, map("resultsPage", map("status", "error", "error", map("message", "Event not found"))));
			return json(200, map("resultsPage", map("status", "ok", "results", map("event", event(e)))));
		}
		return json(404, map("resultsPage", map("status", "error", "error", map("message", "Unknown call"))));
	}

	/** An event dated inDays from today, with its start time when it has one. */
	static Map<String, Object> event(Map<String, Object> e) {
		long when = System.currentTimeMillis() + (long) num(e, "inDays") * 24 * 60 * MIN;
		String date = format("yyyy-MM-dd", when, TimeZone.getDefault());
		String time = str(e, "time");
		List<Object> perf = new ArrayList<>();
		int n = 0;
		for (Object a : list(e.get("artists")))
			perf.add(map("displayName", a, "billing", n == 0 ? "headline" : "support", "billingIndex", ++n,
					"artist", map("displayName", a, "id", Math.abs(a.hashCode()))));
		Map<String, Object> venue = obj(e.get("venue"));
		String name = list(e.get("artists")).get(0) + " at " + venue.get("displayName") + " (" + date + ")";
		Map<String, Object> start = map("date", date);
		start.put("time", time);	// null for an event without a start time, as the service sends it
		// The offset is always +0000 though the date and time are local, while the service gives
		// the venue's own offset; 20:00 in a zone at UTC-5 still reads 20:00:00+0000.
		start.put("datetime", time == null ? null : date + "T" + time + ":00+0000");
		return map("id", e.get("id"), "type", "Concert", "status", "ok", "displayName", name,
				"uri", "http://www.songkick.com/concerts/" + e.get("id"),
				"start", start,
				"performance", perf, "venue", venue, "location", map("city", e.get("city")));
	}

	// ------------------------------------------------------------------ www.google.com (log-in, Reader)

	static Reply google(String path, Map<String, String> q, boolean post, String authHeader, boolean tls) {
		if (path.equals("/accounts/ClientLogin")) {
			if (!post) return text(405, "Error=BadRequest\n");
			Map<String, Object> acc = find(reader, "accounts", "email", q.get("Email"));
			if (acc == null || !String.valueOf(acc.get("password")).equals(q.get("Passwd")))
				return text(403, "Error=BadAuthentication\n");
			String auth = randomId(40);
			auths.put(auth, str(acc, "email"));
			return text(200, "SID=" + randomId(20) + "\nLSID=" + randomId(20) + "\nAuth=" + auth + "\n");
		}
		String auth = authHeader != null && authHeader.startsWith("GoogleLogin auth=") ? authHeader.substring(17).trim() : "";
		String email = auths.get(auth);
		if (!path.startsWith("/reader/api/0/")) return text(404, "Not Found");
		// The log-in token is taken over TLS only.
		if (!tls) return text(403, "SSL is required to perform this operation.");
		if (email == null) return new Reply(401, "text/html", "<html><head><title>Unauthorized</title></head><body><h1>Unauthorized</h1></body></html>");
		Map<String, Object> acc = find(reader, "accounts", "email", email);
		String call = path.substring("/reader/api/0/".length());
		if (call.equals("token")) {
			String token = "//" + randomId(30);
			editTokens.put(token, auth);
			return text(200, token);
		}
		if (call.equals("subscription/list")) {
			List<Object> subs = new ArrayList<>();
			for (Object id : list(acc.get("subscriptions"))) {
				Map<String, Object> f = find(reader, "feeds", "id", String.valueOf(id));
				// Every subscription has no folder categories and a firstitemmsec 30 days back,
				// fixed values rather than the account's folders and each feed's own start.
				subs.add(map("id", f.get("id"), "title", f.get("title"), "categories", List.of(), "sortid", Integer.toHexString(subs.size()),
						"firstitemmsec", String.valueOf(System.currentTimeMillis() - 30L * 24 * 60 * MIN), "htmlUrl", f.get("htmlUrl")));
			}
			return json(200, map("subscriptions", subs));
		}
		if (call.startsWith("stream/contents/")) {
			String id = URLDecoder.decode(call.substring("stream/contents/".length()), StandardCharsets.UTF_8).replaceAll("/+", "/");
			Map<String, Object> feed = null;
			for (Object o : list(acc.get("subscriptions")))
				if (String.valueOf(o).replaceAll("/+", "/").equals(id)) feed = find(reader, "feeds", "id", String.valueOf(o));
			if (feed == null) return json(404, map("error", "stream not found"));
			// Only ot narrows the stream, sent in seconds and compared in milliseconds, so ot=5
			// keeps items crawled after 5000; n and the continuation c are ignored, so every newer
			// item comes at once with no continuation, unlike Reader.
			long ot = q.containsKey("ot") ? Long.parseLong(q.get("ot")) * 1000 : 0;
			List<Object> items = new ArrayList<>();
			for (Object o : list(feed.get("items"))) {
				Map<String, Object> it = obj(o);
				long crawl = ago(it);
				if (crawl <= ot) continue;
				String itemId = "tag:google.com,2005:reader/item/" + it.get("key");
				List<Object> cats = new ArrayList<>(List.of("user/" + acc.get("userId") + "/state/com.google/reading-list"));
				for (Object r : recorded) {
					Map<String, Object> rm = obj(r);
					if (itemId.equals(rm.get("item")) && email.equals(rm.get("user"))) cats.add(rm.get("tag"));
				}
				items.add(map("crawlTimeMsec", String.valueOf(crawl), "timestampUsec", String.valueOf(crawl * 1000), "id", itemId,
						"categories", cats, "title", it.get("title"), "published", crawl / 1000, "updated", crawl / 1000,
						"alternate", List.of(map("href", it.get("link"), "type", "text/html")),
						"summary", map("direction", "ltr", "content", it.get("summary")), "author", it.get("author"),
						"origin", map("streamId", feed.get("id"), "title", feed.get("title"), "htmlUrl", feed.get("htmlUrl"))));
			}
			items.sort((a, b) -> Long.compare(Long.parseLong(str(obj(b), "crawlTimeMsec")), Long.parseLong(str(obj(a), "crawlTimeMsec"))));
			return json(200, map("direction", "ltr", "id", feed.get("id"), "title", feed.get("title"), "self", List.of(map("href", "http://www.google.com/reader/api/0/stream/contents/" + feed.get("id"))),
					"updated", System.currentTimeMillis() / 1000, "items", items));
		}
		if (call.equals("edit-tag")) {
			if (!post) return text(405, "Method Not Allowed");
			String t = q.getOrDefault("T", "").trim();
			// Edit tokens never expire here and stay tied to the log-in that fetched them, while
			// Reader's tokens expire.
			if (!auth.equals(editTokens.get(t))) return text(401, "Unauthorized");
			String item = q.getOrDefault("i", "");
			boolean known = false;
			for (Object o : list(reader.get("feeds")))
				for (Object it : list(obj(o).get("items")))
					if (item.equals("tag:google.com,2005:reader/item/" + obj(it).get("key"))) known = true;
			if (!known) return text(400, "Error: unknown item");
			// Only the added tag a is kept; a removal r is ignored, so a tag once added stays in
			// the item's categories.
			record("reader", "edit-tag", map("user", email, "item", item, "stream", q.get("s"), "tag", q.get("a")));
			return text(200, "OK");
		}
		return text(404, "Not Found");
	}

	// ------------------------------------------------------------------ graph.facebook.com

	static Reply fbError(String message) {
		return json(400, map("error", map("message", message, "type", "OAuthException", "code", 190)));
	}

	static Reply graph(String path, Map<String, String> q, boolean post, String method) {
		if (path.equals("/oauth/access_token")) {
			// A sign-in: the code is the token of a known user, whose session starts anew.
			String code = q.getOrDefault("code", "");
			if (find(facebook, "users", "token", code) == null) return fbError("Invalid verification code format.");
			fbEnded.remove(code);
			return text(200, "access_token=" + code + "&expires=5183999");
		}
		// Only the access_token parameter is read; a token sent in an Authorization header counts
		// as none here, though the Graph accepts it there.
		String token = q.getOrDefault("access_token", "");
		if (fbEnded.contains(token)) return fbError("Error validating access token: The session is invalid because the user logged out.");
		Map<String, Object> user = find(facebook, "users", "token", token);
		if (user == null) return fbError("Invalid OAuth access token.");
		String[] p = path.split("/");	// "", id|me, edge
		if (p.length != 3) return fbError("Unknown path components: " + path);
		if (method.equals("DELETE") && p[1].equals("me") && p[2].equals("permissions")) {
			fbEnded.add(token);
			record("facebook", "logout", map("user", user.get("id")));
			return text(200, "true");
		}
		String id = p[1].equals("me") ? str(user, "id") : p[1];
		Map<String, Object> who = map("name", user.get("name"), "id", user.get("id"));
		if (!post && p[1].equals("me") && p[2].equals("home")) {
			// Every post comes in one reply, newest first; limit, since and until are ignored and
			// only a previous link is given, where the Graph pages with next as well.
			List<Object> data = new ArrayList<>();
			for (Object o : list(facebook.get("posts"))) data.add(fbPost(obj(o)));
			for (Map<String, Object> s : fbStatuses) data.add(fbPost(s));
			data.sort((a, b) -> str(obj(b), "created_time").compareTo(str(obj(a), "created_time")));
			return json(200, map("data", data, "paging", map("previous", "https://graph.facebook.com/me/home?since=" + System.currentTimeMillis() / 1000)));
		}
		if (post && p[1].equals("me") && p[2].equals("feed")) {
			String msg = q.get("message");
			if (msg == null || msg.isEmpty()) return json(400, map("error", map("message", "(#100) Missing message or attachment", "type", "OAuthException", "code", 100)));
			String postId = id + "_" + (900000 + fbStatuses.size());
			fbStatuses.add(map("id", postId, "from", user.get("id"), "message", msg, "type", "status", "time", System.currentTimeMillis()));
			record("facebook", "status", map("user", user.get("id"), "id", postId, "message", msg));
			return json(200, map("id", postId));
		}
		if (post && (p[2].equals("likes") || p[2].equals("comments"))) {
			if (fbPostById(id) == null) return json(400, map("error", map("message", "(#803) Some of the aliases you requested do not exist: " + id, "type", "OAuthException", "code", 803)));
			if (p[2].equals("likes")) {
				List<Object> likes = fbLikes.computeIfAbsent(id, k -> new ArrayList<>());
				if (!likes.contains(who)) likes.add(who);
				record("facebook", "like", map("user", user.get("id"), "id", id));
				return text(200, "true");
			}
			String msg = q.get("message");
			if (msg == null || msg.isEmpty()) return json(400, map("error", map("message", "(#100) Missing message", "type", "OAuthException", "code", 100)));
			List<Object> comments = fbComments.computeIfAbsent(id, k -> new ArrayList<>());
			String cid = id + "_" + (comments.size() + 1);
			comments.add(map("id", cid, "from", who, "message", msg, "created_time", format("yyyy-MM-dd'T'HH:mm:ss+0000", System.currentTimeMillis(), UTC)));
			record("facebook", "comment", map("user", user.get("id"), "id", id, "message", msg));
			return json(200, map("id", cid));
		}
		return fbError("Unsupported " + (post ? "post" : "get") + " request.");
	}

	static Map<String, Object> fbPostById(String id) {
		Map<String, Object> p = find(facebook, "posts", "id", id);
		if (p != null) return p;
		for (Map<String, Object> s : fbStatuses) if (id.equals(s.get("id"))) return s;
		return null;
	}

	static Map<String, Object> fbUser(Object id) {
		Map<String, Object> u = find(facebook, "users", "id", String.valueOf(id));
		return map("name", u.get("name"), "id", u.get("id"));
	}

	/** A feed entry as the Graph gives it, with the likes and comments posted so far. */
	static Map<String, Object> fbPost(Map<String, Object> p) {
		long time = p.containsKey("time") ? ((Number) p.get("time")).longValue() : ago(p);
		String id = str(p, "id");
		Map<String, Object> m = map("id", id, "from", fbUser(p.get("from")));
		if (p.get("to") != null) {
			List<Object> to = new ArrayList<>();
			for (Object t : list(p.get("to"))) to.add(fbUser(t));
			m.put("to", map("data", to));
		}
		for (String k : new String[] { "message", "story", "name", "description", "caption", "link", "picture" })
			if (p.get(k) != null) m.put(k, p.get(k));
		m.put("type", p.get("type"));
		String link = "https://www.facebook.com/" + id.replace("_", "/posts/");
		m.put("actions", List.of(map("name", "Comment", "link", link), map("name", "Like", "link", link)));
		List<Object> likes = new ArrayList<>(list(p.getOrDefault("likes", List.of())).stream().map(WebStandIn::fbUser).toList());
		for (Object l : fbLikes.getOrDefault(id, List.of())) if (!likes.contains(l)) likes.add(l);
		if (!likes.isEmpty()) m.put("likes", map("data", likes, "count", likes.size()));
		List<Object> comments = new ArrayList<>();
		for (Object c : list(p.getOrDefault("comments", List.of()))) {
			Map<String, Object> cm = obj(c);
			// Seeded comments are all dated one minute after their post and numbered in order,
			// e.g. the first on post 1_2 is 1_2_c0; comments posted here follow with their own ids
			// and times.
			comments.add(map("id", id + "_c" + comments.size(), "from", fbUser(cm.get("from")), "message", cm.get("message"),
					"created_time", format("yyyy-MM-dd'T'HH:mm:ss+0000", time + MIN, UTC)));
		}
		comments.addAll(fbComments.getOrDefault(id, List.of()));
		if (!comments.isEmpty()) m.put("comments", map("data", comments, "count", comments.size()));
		m.put("created_time", format("yyyy-MM-dd'T'HH:mm:ss+0000", time, UTC));
		m.put("updated_time", m.get("created_time"));
		return m;
	}

	// ------------------------------------------------------------------ www.googleapis.com, plus.google.com

	static Reply plus(String host, String path, Map<String, String> q) {
		// Both hosts find the user only from the access_token parameter; the API also takes a
		// bearer token in the Authorization header, which counts as no user here.
		Map<String, Object> user = find(plus, "users", "token", q.getOrDefault("access_token", ""));
		if (host.equals("plus.google.com")) {
			// The web stream call answers in its guarded array form: ")]}'" then the activity ids.
			if (user == null) return text(401, ")]}'\n[[\"er\",null,null,null,null,401,null,\"Invalid Credentials\"]]");
			List<Object> ids = new ArrayList<>();
			for (Object o : list(plus.get("activities"))) ids.add(obj(o).get("id"));
			return text(200, ")]}'\n[[\"os.nu\"," + write(ids) + "]]");
		}
		if (user == null)
			return json(401, map("error", map("errors", List.of(map("domain", "global", "reason", "authError", "message", "Invalid Credentials",
					"locationType", "header", "location", "Authorization")), "code", 401, "message", "Invalid Credentials")));
		if (!path.equals("/plus/v1/people/me/activities/public")) return json(404, map("error", map("code", 404, "message", "Not Found")));
		List<Object> all = new ArrayList<>();
		for (Object o : list(plus.get("activities"))) all.add(obj(o));
		all.sort((a, b) -> Double.compare(num(obj(a), "ageMinutes"), num(obj(b), "ageMinutes")));
		// The page token is a plain offset into the list sorted newest first, so with maxResults
		// 20 the second page is pageToken=20, where the API's tokens are opaque strings.
		int from = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
		int max = q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 20;
		int end = Math.min(from + max, all.size());
		List<Object> items = new ArrayList<>();
		for (Object o : all.subList(Math.min(from, end), end)) {
			Map<String, Object> a = obj(o);
			String when = format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", ago(a), UTC);
			Map<String, Object> actor = find(plus, "users", "id", str(a, "actor"));
			items.add(map("kind", "plus#activity", "id", a.get("id"), "title", a.get("title"), "published", when, "updated", when,
					"url", "https://plus.google.com/" + a.get("actor") + "/posts/" + a.get("id"), "verb", "post",
					"actor", map("id", actor.get("id"), "displayName", actor.get("displayName")),
					"object", map("objectType", "note", "content", a.get("content"), "replies", map("totalItems", 0),
							"plusoners", map("totalItems", 0), "resharers", map("totalItems", 0)),
					"access", map("kind", "plus#acl", "description", "Public")));
		}
		Map<String, Object> res = map("kind", "plus#activityFeed", "title", "Google+ List of Activities for Collection PUBLIC",
				"updated", format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", System.currentTimeMillis(), UTC), "items", items);
		// Every page's token resumes after the activities handed out so far.
		res.put("nextPageToken", String.valueOf(Math.max(from, end)));
		// The token is set even on the last page, where it points at the end and yields an empty
		// page, while the API leaves nextPageToken out once nothing follows.
		return json(200, res);
	}

	// ------------------------------------------------------------------ JSON

	/** Writes maps and lists with org.json's writer, keeping the maps' key order and their null values. */
	static String write(Object o) { return put(new JSONStringer(), o).toString(); }

	static JSONWriter put(JSONWriter w, Object o) {
		if (o instanceof Map) {
			w.object();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) put(w.key(String.valueOf(e.getKey())), e.getValue());
			return w.endObject();
		}
		if (o instanceof List) {
			w.array();
			for (Object e : (List<?>) o) put(w, e);
			return w.endArray();
		}
		return w.value(o);
	}
}
