/*
 * Stand-in for the camera's own CGI (ICEManager's LOCAL_SERVER, or HTTP + the camera's ip + PORT), which
 * can't be had here: a JDK HTTP server on loopback that answers the login, site survey, pairing
 * (dev_register.cgi) and change_wifi.cgi calls of ICEManager as a camera would. It sees the access points it
 * is given; a network it joins makes it register with, or report to, the cloud stand-in.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start it before the app talks to the camera: it puts its address in the Java system property ice.camera
 * (host:port), which ICEManager reads for every camera call.
 */
public class CameraServer {
	private static final Pattern ESCAPED = Pattern.compile("%([0-9A-F]{2})");
	private static final Pattern SESSION = Pattern.compile("(?:^|;\\s*)session=(\\w+)");

	/** An access point in the camera's range; a hidden one shows in the survey without its SSID. */
	private record AccessPoint(String ssid, String security, String encryption, String password, int channel, int rssi,
			boolean hidden, String bssid) {
	}

	private final SecureRandom random = new SecureRandom();
	private final CloudServer cloud;
	private final String camId;
	private final String devType;
	private final String adminPassword;
	private final List<AccessPoint> accessPoints = new ArrayList<>();
	private final Set<String> sessions = new HashSet<>();
	/** The home network the camera was last told to use; null until then. */
	private String ssid;
	private HttpServer server;

	/**
	 * A camera with this id and model (ice-360, ice-mini) whose admin account has this password; the
	 * cloud is where it registers once it has joined a home network.
	 */
	public CameraServer(CloudServer cloud, String camId, String devType, String adminPassword) {
		this.cloud = cloud;
		this.camId = camId;
		this.devType = devType;
		this.adminPassword = adminPassword;
	}

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("ice.camera", server.getAddress().getHostString() + ":" + server.getAddress().getPort());
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
			System.clearProperty("ice.camera");
		}
	}

	/**
	 * An access point the camera can see and join with this password (security NONE, WEP, WPAPSK or
	 * WPA2PSK; encryption OPEN, SHAREDKET, AES or TKIP; rssi 0-100).
	 */
	public synchronized void addAccessPoint(String ssid, String security, String encryption, String password, int channel,
			int rssi, boolean hidden) {
		String bssid = randomHex(6).replaceAll("(..)(?!$)", "$1:");
		accessPoints.add(new AccessPoint(ssid, security, encryption, password, channel, rssi, hidden, bssid));
	}

	/** The home network the camera was last told to use (pairing or change Wi-Fi); null until then. */
	public synchronized String getSsid() {
		return ssid;
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status;
		JsonObject body;
		String cookie = null;
		synchronized (this) {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/index.html")) {
				Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
				boolean admin = "admin".equals(query.get("user")) && adminPassword.equals(query.get("pwd"));
				if (admin) {
					cookie = randomHex(16);
					sessions.add(cookie);
				}
				status = admin ? 200 : 401;
				body = result(admin, admin ? "logged in" : "wrong user or password");
			} else if (!hasSession(exchange.getRequestHeaders().getFirst("Cookie"))) {
				status = 401;
				body = result(false, "not logged in");
			} else if (exchange.getRequestMethod().equals("GET") && path.equals("/wlan_site_survey.cgi")) {
				status = 200;
				body = survey();
			} else if (exchange.getRequestMethod().equals("POST") && (path.equals("/dev_register.cgi") || path.equals("/change_wifi.cgi"))) {
				JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
						.getAsJsonObject();
				boolean joined = join(request, path.equals("/dev_register.cgi"));
				status = joined ? 200 : 400;
				body = result(joined, joined ? "joined " + ssid : "cannot join the network");
			} else {
				status = 404;
				body = result(false, "no such call");
			}
		}
		if (cookie != null) {
			exchange.getResponseHeaders().set("Set-Cookie", "session=" + cookie + "; path=/");
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		exchange.close();
	}

	private boolean hasSession(String cookieHeader) {
		Matcher matcher = SESSION.matcher(cookieHeader == null ? "" : cookieHeader);
		return matcher.find() && sessions.contains(matcher.group(1));
	}

	/** Every value as text, as the camera's firmware sends it. */
	private JsonObject survey() {
		JsonArray table = new JsonArray();
		for (AccessPoint ap : accessPoints) {
			JsonObject row = new JsonObject();
			row.addProperty("channel", String.valueOf(ap.channel()));
			row.addProperty("rssi", String.valueOf(ap.rssi()));
			row.addProperty("ssid", ap.hidden() ? "" : ap.ssid());
			row.addProperty("bssid", ap.bssid());
			row.addProperty("security", ap.security());
			row.addProperty("encryption", ap.encryption());
			table.add(row);
		}
		JsonObject survey = new JsonObject();
		survey.addProperty("apCount", String.valueOf(accessPoints.size()));
		survey.add("wtable", table);
		return survey;
	}

	/**
	 * Joins the network when it is one of the access points, with its security and encryption (the app may
	 * send "WPA2PSK AES" as the security of a network typed in by hand) and its password. Joined after
	 * pairing, the camera registers with the cloud for the user whose token came with the request; joined
	 * on change Wi-Fi, it reports its new network to the cloud.
	 */
	private boolean join(JsonObject request, boolean pairing) {
		String wanted = unescape(request.get("ssid").getAsString());
		String password = unescape(request.get("password").getAsString());
		String security = request.get("security").getAsString().split(" ")[0];
		String encryption = request.get("encryption").getAsString();
		for (AccessPoint ap : accessPoints) {
			if (ap.ssid().equals(wanted) && ap.security().equalsIgnoreCase(security) && ap.encryption().equalsIgnoreCase(encryption)
					&& ap.password().equals(password)) {
				ssid = wanted;
				if (pairing) {
					cloud.registerCamera(request.get("token").getAsString(), camId, devType, ssid);
				} else {
					cloud.reportWifi(camId, ssid);
				}
				return true;
			}
		}
		return false;
	}

	/** Undoes Utility.replaceWifiSSID: each %XX (upper-case hex) is one character. */
	private static String unescape(String text) {
		Matcher matcher = ESCAPED.matcher(text);
		StringBuilder plain = new StringBuilder();
		while (matcher.find()) {
			matcher.appendReplacement(plain, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(matcher.group(1), 16))));
		}
		return matcher.appendTail(plain).toString();
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> values = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static JsonObject result(boolean ok, String message) {
		JsonObject result = new JsonObject();
		result.addProperty("result", ok ? "ok" : "fail");
		result.addProperty("message", message);
		return result;
	}

	private String randomHex(int bytes) {
		byte[] value = new byte[bytes];
		random.nextBytes(value);
		return HexFormat.of().formatHex(value);
	}
}
