// Stand-in for the app's prayer service (every /cpapp/... URL in the app, whatever its host name),
// which can't be had here. It answers from its own data file, prayers.json, beside this file:
// pages of 25 prayers filtered by subject, category or search text, favourites per device and push
// tokens per device (both kept in memory), and the images that its data names. Reach it by
// pointing the JVM's http.proxyHost / http.proxyPort at it (see useAsProxy).
package prayerservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A loopback HttpServer on a free port sends every request to handle, which serves paths under
 * /img/ as resources beside the class and otherwise decodes the form body and passes path and
 * fields to answer. answer picks the reply by exact path, builds it from the loaded data or from
 * the favourites and tokens maps, and returns null for unknown paths, which becomes a 404. A
 * missing data key raises a JSONException, which becomes a 500. Pages in prayers are 1-based: Page
 * 2 gives matches 25 to 49, and a page past the end is empty.
 */
public class PrayerService {

	static final int PAGE_SIZE = 25;

	final JSONObject data;
	final HttpServer server;
	final Map<String, Set<String>> favorites = new ConcurrentHashMap<>();
	final Map<String, String> tokens = new ConcurrentHashMap<>();

	public PrayerService() throws IOException, JSONException {
		data = new JSONObject(new String(read(PrayerService.class.getResourceAsStream("prayers.json")),
				StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Sends this JVM's plain HTTP to the stand-in, as the app's URLs name other hosts. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
	}

	public void stop() {
		server.stop(0);
	}

	public String tokenOf(String deviceId) {
		return tokens.get(deviceId);
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/img/")) {
				InputStream image = PrayerService.class.getResourceAsStream(path.substring(1));
				if (image == null) {
					send(exchange, 404, "text/plain", new byte[0]);
				} else {
					send(exchange, 200, "image/png", read(image));
				}
				return;
			}
			Map<String, String> form = parseForm(new String(read(exchange.getRequestBody()),
					StandardCharsets.UTF_8));
			JSONObject answer = answer(path, form);
			if (answer == null) {
				send(exchange, 404, "text/plain", new byte[0]);
			} else {
				send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	JSONObject answer(String path, Map<String, String> form) throws JSONException {
		String device = form.getOrDefault("device_id", "");
		switch (path) {
		case "/cpapp/splash":
			return data.getJSONObject("splash");
		case "/cpapp/all":
			return prayers(form, device, false);
		case "/cpapp/subject":
			return new JSONObject().put("subjects", data.getJSONArray("subjects"));
		case "/cpapp/category":
			return new JSONObject().put("categories", data.getJSONArray("categories"));
		case "/cpapp/favorite":
			if ("1".equals(form.get("view"))) {
				return prayers(form, device, true);
			}
			Set<String> mine = favorites.computeIfAbsent(device, k -> ConcurrentHashMap.newKeySet());
			if ("1".equals(form.get("favorite"))) {
				mine.add(form.get("id"));
			} else {
				mine.remove(form.get("id"));
			}
			return new JSONObject().put("id", form.get("id")).put("favorite", form.get("favorite"));
		case "/cpapp/settings":
			return new JSONObject().put("about", data.getString("about"))
					.put("app_content", data.getString("app_content"))
					.put("about_image", data.getString("about_image"))
					.put("color", data.getJSONArray("color"))
					.put("reciters", data.getJSONArray("reciters"));
		case "/cpapp/register":
			tokens.put(device, form.get("device_token"));
			return new JSONObject().put("response",
					new JSONObject().put("device_id", device).put("device_token", form.get("device_token")));
		case "/cpapp/notification":
			return new JSONObject().put("message", data.getString("notification"));
		default:
			return null;
		}
	}

	/** The /cpapp/all shape: one page of the filtered prayers, or all of a device's favourites. */
	JSONObject prayers(Map<String, String> form, String device, boolean favoritesOnly) throws JSONException {
		Set<String> mine = favorites.getOrDefault(device, new HashSet<>());
		String search = form.getOrDefault("search", "").toLowerCase();
		JSONArray matching = new JSONArray();
		JSONArray all = data.getJSONArray("prayers");
		for (int i = 0; i < all.length(); i++) {
			JSONObject prayer = all.getJSONObject(i);
			if ((favoritesOnly && !mine.contains(prayer.getString("id")))
					|| (form.containsKey("subject") && !contains(prayer.getJSONArray("subjects"), form.get("subject")))
					|| (form.containsKey("category") && !contains(prayer.getJSONArray("categories"), form.get("category")))
					|| !(prayer.getString("name") + " " + prayer.getString("English") + " " + prayer.getString("French"))
							.toLowerCase().contains(search)) {
				continue;
			}
			JSONObject copy = new JSONObject(prayer.toString());
			copy.remove("subjects");
			copy.remove("categories");
			copy.put("favorite", mine.contains(prayer.getString("id")) ? "1" : "0");
			matching.put(copy);
		}
		JSONArray page = matching;
		if (!favoritesOnly) {
			int first = (Integer.parseInt(form.getOrDefault("Page", "1")) - 1) * PAGE_SIZE;
			page = new JSONArray();
			for (int i = Math.max(first, 0); i < Math.min(first + PAGE_SIZE, matching.length()); i++) {
				page.put(matching.get(i));
			}
		}
		return new JSONObject().put("language", data.getJSONArray("language"))
				.put("reciter", data.getJSONArray("reciters"))
				.put("store_limit", data.getString("store_limit"))
				.put("prayer_content", data.getString("prayer_content"))
				.put("prayers", page);
	}

	static boolean contains(JSONArray ids, String id) throws JSONException {
		for (int i = 0; i < ids.length(); i++) {
			if (ids.getString(i).equals(id)) {
				return true;
			}
		}
		return false;
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		in.close();
		return out.toByteArray();
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
