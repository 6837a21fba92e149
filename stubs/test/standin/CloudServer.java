/*
 * Stand-in for the ICE cloud (ICEManager's DEV_SERVER and CVR_SERVER), which can't be had here: an
 * in-memory HTTP server on loopback (JDK com.sun.net.httpserver) that speaks the account, service-info,
 * camera, camera-settings and message calls of ICEManager and the device calls of the Huzza web API. Every
 * answer is computed from the requests and the state they built (users, nonces, tokens, cameras and their
 * settings, the cameras shared with each user, recorded mails, queued messages and relayed P2P messages),
 * and from what the camera stand-in reports when it joins a network.
 * Like the cloud, it tells the app of changes over MQTT: it publishes to the user's topic on the broker that
 * get_service_info names (type 5: fetch the queued messages; type 6: a camera's status or event).
 * It also plays Google's device sign-in and YouTube's live service plainly: device codes approved by a test,
 * tokens and the account they belong to, per-camera live state that steps through YouTube's broadcast states,
 * and video thumbnails (JPEG images it draws). A camera's cloud events and recordings are those a test
 * uploads for it, kept for a week while its cloud-recording plan is on; an event's clips are JPEGs it draws.
 * The RTSP links it hands out lead to the camera's stream that a test attaches (RtspCamera): live, and, over
 * TLS, the recordings.
 */
package standin;

import com.eltera.ice.util.ICEManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Start it before the code under test sends its first request. The base URL is the Java system property
 * ice.server, which ICEManager reads once, when its class loads (see start()).
 */
public class CloudServer {
	private static final String CVR_PATH = "/cvr/v1/user/";
	private static final String REALM = "ICE";
	/** The web API's key and secret, as ICEManager signs its forms with them. */
	static final String API_KEY = "YOUR_API_KEY";
	static final String API_SECRET = "YOUR_API_SECRET";
	private static final long SESSION_SECONDS = 30L * 24 * 60 * 60;
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	/** The firmware the cloud offers; the camera list reads "ready" for a camera with an older one. */
	private static final String NEWEST_FW = "1.0.24";
	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	/** The SD card's size and what one recorded event takes on it, in KB. */
	private static final long SD_CARD_KB = 16L * 1024 * 1024;
	private static final long SD_CLIP_KB = 10 * 1024;
	private static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

	static final class User {
		final String username;
		final String email;
		String password;
		final String uid;
		/** The password of the user's MQTT and cloud-recording accounts. */
		final String servicePassword;
		boolean emailVerified;
		final List<Camera> cameras = new ArrayList<>();
		/** Other users' cameras this user added by id and PIN. */
		final List<Shared> shared = new ArrayList<>();
		/** The YouTube account linked to this user; empty until one is. */
		final JsonObject youtube = json("name", "", "mail", "", "token", "");
		/** Messages waiting for get_message, oldest first. */
		final List<Queued> messages = new ArrayList<>();
		/** The camera that registered for this user since the app last asked; null when none did. */
		String registeredCamId;

		User(String username, String email, String password, String uid, String servicePassword) {
			this.username = username;
			this.email = email;
			this.password = password;
			this.uid = uid;
			this.servicePassword = servicePassword;
		}
	}

	/**
	 * A camera bound to a user: what the camera list shows, and the settings, alerts and profile that
	 * get_camera_settings answers and update_camera_settings changes.
	 */
	static final class Camera {
		final String camId;
		final String devType;
		String status = "camOn";
		/** latest, ready (an update waits) or upgrading. */
		String fw = "latest";
		String fwVer = "1.0.24";
		/** When fw last changed, in Unix seconds. */
		long fwStatusUpd;
		boolean sdcard = true;
		/** The events recorded on the SD card: {time (yyyyMMddHHmmss), type}. */
		final List<JsonObject> sdEvents = new ArrayList<>();
		final List<Upload> uploads = new ArrayList<>();
		/** The camera's stream, which the cloud relays live and keeps as its recordings; none until attached. */
		RtspCamera stream;
		int reboots;
		/** The PIN other users add the camera with; none (null) keeps it unshared. */
		String pin;
		final long bound = now();
		/** The P2P library's messages relayed to the camera, oldest first. */
		final List<String> relayed = new ArrayList<>();
		final JsonObject youtube = json("status", "disabled", "videoId", "");
		int youtubePrivacy;
		/** The camera's stream never reaches YouTube: going live stalls at "testing". */
		boolean youtubeStalls;
		final JsonObject settings = json("camera", true, "statusLight", true, "hdVideo", true, "nightVision", 0,
				"audio", true, "micSensitivity", 3, "schedule", false, "motionDetect", true, "motionSensitivity", 3,
				"soundDetect", false, "soundSensitivity", 3, "rotate", false, "speaker", true, "speakerVolume", 3,
				"loopRecording", false, "zoom", 0, "brightness", 50, "cr", false);
		final JsonObject alerts = json("on", true, "motion", true, "sound", false, "offline", true, "email", false,
				"schedule", false);
		final JsonObject profile;

		Camera(String camId, String name, String devType, String mac) {
			this.camId = camId;
			this.devType = devType;
			profile = json("name", URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"), "description", "",
					"city", "0", "timezone", "0", "sn", "SN" + camId, "ssid", "HomeNetwork", "fwVer", fwVer,
					"ipAddr", "127.0.0.1", "mac", mac, "type", devType);
		}

		JsonObject listEntry() {
			JsonObject entry = json("camId", camId, "name", profile.get("name").getAsString(),
					"timezone", Integer.parseInt(profile.get("timezone").getAsString()), "type", "personal",
					"devType", devType, "status", status, "city", profile.get("city").getAsString(), "fw", fw,
					"isPublic", false, "fwStatusUpd", fwStatusUpd);
			entry.add("youtube", youtube.deepCopy());
			entry.add("alerts", json("on", alerts.get("on").getAsBoolean()));
			return entry;
		}

		/** The entry of get_device_list, as the Huzza web API's DeviceList. */
		JsonObject device(String name, long time, boolean owner) {
			return json("gid", camId, "mac", profile.get("mac").getAsString(), "name", name, "type", "ipcam",
					"time", String.valueOf(time), "rtsp_uri", "", "isOwner", owner);
		}

		String name() {
			return URLDecoder.decode(profile.get("name").getAsString(), StandardCharsets.UTF_8);
		}

		JsonObject settingsAnswer() {
			profile.addProperty("fwVer", fwVer);
			return json("settings", settings.deepCopy(), "profile", profile.deepCopy(), "alerts", alerts.deepCopy());
		}
	}

	private record Queued(long serial, String content) {
	}

	/** What a camera uploaded to the cloud, in Unix ms: an event (start = end, its type) or a recording (no type). */
	private record Upload(long start, long end, String type) {
	}

	record Reply(int status, JsonElement body, String challenge, byte[] jpeg) {
		Reply(int status, JsonElement body, String challenge) {
			this(status, body, challenge, null);
		}
	}

	/** A device code's user code, and the Google account (displayName, emails) that approved it, if one has. */
	private static final class DeviceCode {
		final String userCode;
		JsonObject account;

		DeviceCode(String userCode) {
			this.userCode = userCode;
		}
	}

	/** YouTube's broadcast states, in the order a camera going live passes them. */
	private static final String[] LIVE_STEPS = {"enabling", "teststarting", "testing", "livestarting", "live"};
	/** A camera a user added by its id and PIN, under the name given then, at that time. */
	record Shared(Camera camera, String name, long time) {
	}

	/** The server started last and not stopped: the P2P library's stand-in reaches the cameras through it. */
	private static volatile CloudServer running;

	private final SecureRandom random = new SecureRandom();
	final List<User> users = new ArrayList<>();
	final Map<String, User> tokens = new HashMap<>();
	private final Set<String> nonces = new HashSet<>();
	private final List<String> passwordResets = new ArrayList<>();
	private final List<String> emailValidations = new ArrayList<>();
	private int mqttPort = 1883;
	private long nextSerial = 1;
	private MqttClient publisher;
	/** Publishes in order, outside the server's lock. */
	private final ExecutorService publishing = Executors.newSingleThreadExecutor();
	private final ScheduledExecutorService liveSteps = Executors.newSingleThreadScheduledExecutor();
	private final Map<String, DeviceCode> deviceCodes = new HashMap<>();
	/** Google access tokens and the account each belongs to. */
	private final Map<String, JsonObject> googleTokens = new HashMap<>();
	private HttpServer server;
	/** The Huzza web API calls this server's switch doesn't know. */
	final HuzzaApi huzzaApi = new HuzzaApi(this);

	/**
	 * Serves on 127.0.0.1 and returns the base URL, which it also puts in ice.server. The port is the one
	 * ice.server already names, else a free one. ICEManager copies ice.server into static fields when its
	 * class loads, once per Robolectric sandbox (class loader), and sandboxes are shared by test classes;
	 * so the first start in a JVM fixes the port for all later ones. If ICEManager was loaded before that
	 * (with its default address), the server moves to the port ICEManager uses.
	 */
	public synchronized String start() throws IOException {
		bind(portOf(System.getProperty("ice.server")));
		String appServer = ICEManager.DEV_SERVER;
		if (!appServer.equals(getUrl())) {
			server.stop(0);
			bind(portOf(appServer));
		}
		running = this;
		return getUrl();
	}

	public static CloudServer running() {
		return running;
	}

	/** The Huzza web API's own state: recordings, dispatches, Google Play orders, feedback, client data. */
	public HuzzaApi getHuzzaApi() {
		return huzzaApi;
	}

	/**
	 * Stops serving. The HTTP server is stopped outside the lock: a request being answered waits for the lock,
	 * and stopping waits for that request.
	 */
	public void stop() {
		HttpServer stopping;
		synchronized (this) {
			publishing.execute(() -> {
				try {
					if (publisher != null && publisher.isConnected()) {
						publisher.disconnect();
					}
				} catch (MqttException e) {
					// the broker is gone already
				}
			});
			if (running == this) {
				running = null;
			}
			stopping = server;
			server = null;
		}
		if (stopping != null) {
			stopping.stop(0);
		}
	}

	public synchronized String getUrl() {
		InetSocketAddress address = server.getAddress();
		return "http://" + address.getHostString() + ":" + address.getPort();
	}

	/**
	 * The broker port that get_service_info hands out (1883 until set); the broker host is this server's.
	 */
	public synchronized void setMqttPort(int port) {
		mqttPort = port;
	}

	/**
	 * Adds an account as registration would, with its e-mail not yet verified.
	 */
	public synchronized void addUser(String username, String email, String password) {
		users.add(new User(username, email, password, randomHex(6), randomHex(8)));
	}

	/**
	 * Marks the e-mail verified, as following the validation mail's link would. False when unknown.
	 */
	public synchronized boolean verifyEmail(String email) {
		User user = byEmail(email);
		if (user != null) {
			user.emailVerified = true;
		}
		return user != null;
	}

	/**
	 * Binds a camera to the user's account, with the settings a newly added camera has.
	 */
	public synchronized void addCamera(String username, String camId, String name, String devType) {
		byUsername(username).cameras.add(new Camera(camId, name, devType, randomMac()));
	}

	/**
	 * What the camera itself reports: its state (camOn, camOff, disconn...) and its firmware version. A
	 * version whose third number is below the newest's makes an update ready.
	 */
	public synchronized void setCameraState(String camId, String status, String fwVer) {
		Camera camera = camera(camId);
		if (!status.equals(camera.status)) {
			push(camera, "status", status);
		}
		camera.status = status;
		camera.fwVer = fwVer;
		camera.fw = thirdNumber(fwVer) < thirdNumber(NEWEST_FW) ? "ready" : "latest";
		camera.fwStatusUpd = now();
	}

	/** The camera reports an event (motion, sound, disconn) or an SD card change (sdcard, with status or threshold). */
	public synchronized void cameraEvent(String camId, String type, String value) {
		push(camera(camId), type, value);
	}

	/** The camera ends its upgrade: on success it runs the newest firmware, else the update stays ready. */
	public synchronized void endUpgrade(String camId, boolean success) {
		Camera camera = camera(camId);
		camera.fw = success ? "latest" : "ready";
		camera.fwVer = success ? NEWEST_FW : camera.fwVer;
		camera.fwStatusUpd = now();
		for (String info : success ? new String[] {"ota_success", "ota_latest"} : new String[] {"ota_failure"}) {
			queue(owner(camera), json("info", info, "dev_id", camId));
		}
	}

	/**
	 * Approves a device code at the verification page, as the person signing in to Google does there. False
	 * when no such code is waiting.
	 */
	public synchronized boolean approveDeviceCode(String userCode, String name, String email) {
		for (DeviceCode code : deviceCodes.values()) {
			if (code.userCode.equals(userCode)) {
				JsonArray emails = new JsonArray();
				emails.add(json("value", email));
				code.account = json("displayName", name, "emails", emails);
				return true;
			}
		}
		return false;
	}

	/** The YouTube account (name, mail, token) linked to the user. */
	public synchronized JsonObject getYoutubeAccount(String username) {
		return byUsername(username).youtube.deepCopy();
	}

	/** The camera's YouTube settings, as get_youtube_settings answers them. */
	public synchronized JsonObject getYoutubeSettings(String camId) {
		return youtubeSettings(camera(camId));
	}

	/** Makes the camera's stream never reach YouTube (it stalls at "testing"), or reach it again. */
	public synchronized void setYoutubeStalls(String camId, boolean stalls) {
		camera(camId).youtubeStalls = stalls;
	}

	/** Moves the camera's firmware-status time back, as if its upgrade had started that long ago. */
	public synchronized void ageFirmwareStatus(String camId, long seconds) {
		camera(camId).fwStatusUpd -= seconds;
	}

	/** Whether an SD card is in the camera. */
	public synchronized void setSdCard(String camId, boolean present) {
		camera(camId).sdcard = present;
	}

	/**
	 * Buys the cloud-recording plan for the camera (on) or ends it: only a test's own call does this;
	 * the app's launch_cvr doesn't.
	 */
	public synchronized void setCloudRecording(String camId, boolean on) {
		camera(camId).settings.addProperty("cr", on);
	}

	/** Lets other users add the camera with this PIN (add_device). */
	public synchronized void setPin(String camId, String pin) {
		camera(camId).pin = pin;
	}

	/** An event the camera recorded on its SD card, at a time yyyyMMddHHmmss. */
	public synchronized void addSdEvent(String camId, String time, String type) {
		camera(camId).sdEvents.add(json("time", time, "type", type));
	}

	/**
	 * The camera's answer to the SD-card list: at most num events older than the time, newest first; none
	 * without a card.
	 */
	public synchronized JsonArray getSdEvents(String camId, int num, String before) {
		Camera camera = camera(camId);
		JsonArray events = new JsonArray();
		camera.sdEvents.stream().filter(e -> camera.sdcard && e.get("time").getAsString().compareTo(before) < 0)
				.sorted((a, b) -> b.get("time").getAsString().compareTo(a.get("time").getAsString())).limit(num)
				.forEach(events::add);
		return events;
	}

	/** An event (MD: motion, AD: sound) that the camera uploaded to the cloud, at a time in Unix ms. */
	public synchronized void addCloudEvent(String camId, long time, String type) {
		camera(camId).uploads.add(new Upload(time, time, type));
	}

	/** A recording that the camera uploaded to the cloud, from start to end in Unix ms. */
	public synchronized void addRecording(String camId, long start, long end) {
		camera(camId).uploads.add(new Upload(start, end, null));
	}

	/** The camera's stream (an RtspCamera serving TLS too, for the recordings) that get_rtsp_link leads to. */
	public synchronized void attachStream(String camId, RtspCamera stream) {
		camera(camId).stream = stream;
	}

	/** The P2P library's messages relayed to the camera through send_message, oldest first. */
	public synchronized List<String> getRelayedMessages(String camId) {
		return new ArrayList<>(camera(camId).relayed);
	}

	/**
	 * What a paired camera does once it has joined the home network: it binds itself to the user whose token
	 * the app gave it (leaving any earlier owner), named by its id until the user names it, with that network
	 * in its profile. The cloud keeps it as the user's newly registered camera until get_registered_camera
	 * hands it out, and tells the app with the "add" message. Nothing happens for an unknown token.
	 */
	public synchronized void registerCamera(String token, String camId, String devType, String ssid) {
		User user = tokens.get(token);
		if (user != null) {
			users.forEach(u -> u.cameras.removeIf(c -> c.camId.equals(camId)));
			Camera camera = new Camera(camId, camId, devType, randomMac());
			camera.profile.addProperty("ssid", ssid);
			user.cameras.add(camera);
			user.registeredCamId = camId;
			queue(user, json("cmd", "add", "val", camId, "name", camId));
		}
	}

	/** The network a camera reports after it has moved to another one. */
	public synchronized void reportWifi(String camId, String ssid) {
		camera(camId).profile.addProperty("ssid", ssid);
	}

	/** The camera list entry, as get_camera_list answers it; null once the camera is removed. */
	public synchronized JsonObject getCamera(String camId) {
		Camera camera = findCamera(camId);
		return camera == null ? null : camera.listEntry();
	}

	/** The camera's settings, profile and alerts, as get_camera_settings answers them. */
	public synchronized JsonObject getCameraSettings(String camId) {
		return camera(camId).settingsAnswer();
	}

	/** How many reboots the camera was told to do. */
	public synchronized int getReboots(String camId) {
		return camera(camId).reboots;
	}

	/** The e-mails a password reset was sent to, oldest first. */
	public synchronized List<String> getPasswordResets() {
		return new ArrayList<>(passwordResets);
	}

	/** The e-mails a validation mail was sent to (on registration or request), oldest first. */
	public synchronized List<String> getEmailValidations() {
		return new ArrayList<>(emailValidations);
	}

	private void bind(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("ice.server", getUrl());
	}

	private static int portOf(String url) {
		return url == null ? 0 : Math.max(URI.create(url).getPort(), 0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			synchronized (this) {
				reply = answer(exchange);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = error(500, "500", e.toString());
		}
		if (reply.challenge() != null) {
			exchange.getResponseHeaders().set("WWW-Authenticate", reply.challenge());
		}
		if (reply.jpeg() != null) {
			exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
			exchange.sendResponseHeaders(reply.status(), reply.jpeg().length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply.jpeg());
			}
		} else if (reply.body() == null) {
			exchange.sendResponseHeaders(reply.status(), -1);
		} else {
			byte[] bytes = reply.body().toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(reply.status(), bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}

	private Reply answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
		User user = null;
		if (path.startsWith(CVR_PATH)) {
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			user = authorization != null && authorization.startsWith("GCVR ") ? tokens.get(authorization.substring(5)) : null;
			if (user == null) {
				return huzzaApi.answer(exchange, path, error(401, "401", "invalid token"));
			}
		}
		return switch (exchange.getRequestMethod() + " " + path) {
			case "POST /v1/user/check_identifier" -> checkIdentifier(signedForm(exchange));
			case "GET /v1/user/login" -> login(exchange);
			case "POST /v1/user/registration" -> register(form(exchange));
			case "POST /v1/user/request_pwd_reset" -> sendMail(form(exchange), passwordResets);
			case "POST /v1/user/request_email_validation" -> sendMail(form(exchange), emailValidations);
			case "GET /cvr/v1/user/get_service_info" -> serviceInfo(user, query.get("service"));
			case "GET /cvr/v1/user/get_camera_list" -> cameraList(user);
			case "GET /cvr/v1/user/get_registered_camera" -> registeredCamera(user);
			case "GET /cvr/v1/user/get_camera_settings" -> cameraCall(user, query.get("device_id"), c -> new Reply(200, c.settingsAnswer(), null));
			case "GET /cvr/v1/user/get_camera_status" -> cameraCall(user, query.get("device_id"),
					c -> ok("sdcard", json("status", c.sdcard, "remain", c.sdcard ? SD_CARD_KB - c.sdEvents.size() * SD_CLIP_KB : 0)));
			case "PUT /cvr/v1/user/update_camera_settings" -> updateSettings(user, body(exchange));
			case "POST /cvr/v1/user/send_message" -> sendMessage(user, body(exchange));
			case "POST /cvr/v1/user/launch_cvr" -> cameraCall(user, query.get("device_id"),
					c -> error(402, "402", "the cloud-recording plan is not bought"));
			case "POST /cvr/v1/user/update_statistics" -> ok("value", body(exchange));
			case "POST /v1/user/add_device" -> userCall(signedForm(exchange), this::addDevice);
			case "POST /v1/user/get_device_list" -> userCall(signedForm(exchange), (u, form) -> {
				JsonArray devices = new JsonArray();
				u.cameras.forEach(c -> devices.add(c.device(c.name(), c.bound, true)));
				u.shared.forEach(s -> devices.add(s.camera().device(s.name(), s.time(), false)));
				JsonObject body = status("1232", "OK");
				body.add("device_list", devices);
				return new Reply(200, body, null);
			});
			case "POST /v1/user/edit_device" -> deviceCall(signedForm(exchange), this::editDevice);
			case "POST /v1/user/rm_device" -> userCall(signedForm(exchange), this::removeDevice);
			case "GET /cvr/v1/user/get_youtube_account" -> new Reply(200, user.youtube, null);
			case "PUT /cvr/v1/user/update_youtube_account" -> linkYoutube(user, body(exchange));
			case "DELETE /cvr/v1/user/remove_youtube_token" -> {
				merge(user.youtube, json("name", "", "mail", "", "token", ""));
				yield ok("value", json("username", user.username));
			}
			case "GET /cvr/v1/user/get_youtube_settings" -> cameraCall(user, query.get("device_id"),
					c -> new Reply(200, youtubeSettings(c), null));
			case "PUT /cvr/v1/user/update_youtube_settings" -> updateYoutube(user, body(exchange));
			case "POST /o/oauth2/device/code" -> deviceCode();
			case "POST /o/oauth2/token" -> googleToken(form(exchange).get("code"));
			// Only the access_token query parameter is read here; Google's APIs also take the
			// token in an Authorization: Bearer header, which this answers with 401.
			case "GET /plus/v1/people/me" -> googleTokens.containsKey(query.get("access_token"))
					? new Reply(200, googleTokens.get(query.get("access_token")), null) : error(401, "401", "invalid token");
			case "GET /youtube/v3/videos" -> videos(query.get("id"));
			case "GET /cvr/v1/user/get_message" -> messages(user, query.get("serial"));
			case "POST /cvr/v1/user/get_event_list" -> uploads(user, body(exchange), true);
			case "POST /cvr/v1/user/get_video_list" -> uploads(user, body(exchange), false);
			case "GET /cvr/v1/user/get_rtsp_link" -> cameraCall(user, query.get("device_id"), c -> rtspLink(c, query.get("time")));
			default -> path.matches("/vi/\\w+/hqdefault\\.jpg|/snap/\\w+/\\d+/\\d\\.jpg") ? thumbnail(path)
					: huzzaApi.answer(exchange, path, error(404, "404", "no such call"));
		};
	}

	private Reply checkIdentifier(Map<String, String> form) {
		if (form == null) {
			return error(401, "1400", "bad signature");
		}
		User user = find(form.get("identifier"));
		if (user == null) {
			return error(400, "1415", "identifier not found");
		}
		return ok("value", json("username", user.username, "email_vd", user.emailVerified));
	}

	/**
	 * Digest login (RFC 2617, MD5): without Authorization a 401 with a fresh nonce; with it, the response
	 * hash is checked against the stored password of the user the name or e-mail belongs to. A nonce
	 * answers one login.
	 */
	private Reply login(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("Digest ")) {
			String nonce = randomHex(16);
			nonces.add(nonce);
			return new Reply(401, status("401", "authentication required"),
					"Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\"");
		}
		Map<String, String> digest = new HashMap<>();
		Matcher matcher = DIGEST_PARAM.matcher(authorization.substring(7));
		while (matcher.find()) {
			digest.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
		}
		User user = find(digest.get("username"));
		boolean issued = nonces.remove(digest.get("nonce"));
		if (user == null || !issued || !REALM.equals(digest.get("realm"))
				|| !exchange.getRequestURI().getRawPath().equals(digest.get("uri"))
				|| !expectedDigest(exchange.getRequestMethod(), digest, user.password).equals(digest.get("response"))) {
			return error(401, "1411", "login failed");
		}
		String token = randomHex(16);
		tokens.put(token, user);
		String expiration = String.valueOf(System.currentTimeMillis() / 1000 + SESSION_SECONDS);
		JsonObject reply = status("1200", "OK");
		reply.add("global_session", json("token", token, "expiration", expiration));
		reply.add("info", json("account", json("username", user.username, "uid", user.uid, "email", user.email)));
		return new Reply(200, reply, null);
	}

	private static String expectedDigest(String method, Map<String, String> digest, String password) {
		String ha1 = md5(digest.get("username") + ":" + REALM + ":" + password);
		String ha2 = md5(method + ":" + digest.get("uri"));
		String qop = digest.get("qop");
		return qop == null ? md5(ha1 + ":" + digest.get("nonce") + ":" + ha2)
				: md5(String.join(":", ha1, digest.get("nonce"), digest.get("nc"), digest.get("cnonce"), qop, ha2));
	}

	private Reply register(Map<String, String> form) {
		String username = form.getOrDefault("username", "");
		String email = form.getOrDefault("email", "");
		String password = form.getOrDefault("pw", "");
		if (username.isEmpty() || email.isEmpty() || password.isEmpty()) {
			return error(400, "1400", "missing parameters");
		}
		if (!EMAIL.matcher(email).matches()) {
			return error(400, "1429", "invalid e-mail");
		}
		if (byUsername(username) != null) {
			return error(400, "1218", "username exists");
		}
		if (byEmail(email) != null) {
			return error(400, "1217", "e-mail exists");
		}
		addUser(username, email, password);
		if ("true".equals(form.get("send_mail"))) {
			emailValidations.add(email);
		}
		return ok("value", json("username", username, "email", email));
	}

	/**
	 * Password reset and e-mail validation: the mail "goes" (is recorded) only to a known e-mail.
	 */
	private Reply sendMail(Map<String, String> form, List<String> sent) {
		User user = byEmail(form.get("email"));
		if (user == null) {
			return error(400, "1416", "e-mail not found");
		}
		sent.add(user.email);
		return ok("value", json("email", user.email));
	}

	private Reply serviceInfo(User user, String service) {
		JsonObject account = json("id", user.uid, "pwd", user.servicePassword);
		if ("CVR".equals(service)) {
			return ok("info", json("account", account));
		}
		if (!"MSG".equals(service)) {
			return error(400, "1400", "unknown service");
		}
		JsonObject profile = json("mqtt_server", server.getAddress().getHostString(),
				"mqtt_server_port", String.valueOf(mqttPort), "topic", topic(user), "client_id", "ice-" + user.uid);
		return ok("info", json("account", account, "profile", profile));
	}

	private Reply cameraList(User user) {
		if (user.cameras.isEmpty()) {
			return new Reply(204, null, null);
		}
		JsonArray cameras = new JsonArray();
		user.cameras.forEach(camera -> cameras.add(camera.listEntry()));
		return new Reply(200, cameras, null);
	}

	private Reply linkYoutube(User user, JsonObject account) {
		if (!account.has("token") || account.get("token").getAsString().isEmpty()) {
			return error(400, "1400", "no refresh token");
		}
		merge(user.youtube, json("name", account.get("name").getAsString(), "mail", account.get("mail").getAsString(),
				"token", account.get("token").getAsString()));
		return ok("value", json("name", account.get("name").getAsString()));
	}

	private static JsonObject youtubeSettings(Camera camera) {
		String status = camera.youtube.get("status").getAsString();
		return json("status", status, "videoId", camera.youtube.get("videoId").getAsString(), "youtube", !"disabled".equals(status),
				"privacy", camera.youtubePrivacy);
	}

	/**
	 * Privacy is kept. Going live needs a linked account; the camera then steps through YouTube's broadcast
	 * states, each told over MQTT; stopping disables it at once.
	 */
	private Reply updateYoutube(User user, JsonObject body) {
		return cameraCall(user, body.get("device_id").getAsString(), camera -> {
			if (body.has("privacy")) {
				camera.youtubePrivacy = body.get("privacy").getAsInt();
			}
			if (body.has("youtube") && body.get("youtube").getAsBoolean()) {
				if (user.youtube.get("token").getAsString().isEmpty()) {
					return error(400, "1400", "no YouTube account");
				}
				String videoId = randomHex(6);
				camera.youtube.addProperty("videoId", videoId);
				stepLive(camera, videoId, 0);
			} else if (body.has("youtube")) {
				camera.youtube.addProperty("status", "disabled");
				camera.youtube.addProperty("videoId", "");
				push(camera, "youtube", "disabled");
			}
			return ok("value", json("device_id", camera.camId));
		});
	}

	/** Enters LIVE_STEPS[step] and schedules the next, while this broadcast (videoId) is still the camera's. */
	private void stepLive(Camera camera, String videoId, int step) {
		if (!videoId.equals(camera.youtube.get("videoId").getAsString())) {
			return;
		}
		camera.youtube.addProperty("status", LIVE_STEPS[step]);
		push(camera, "youtube", LIVE_STEPS[step]);
		if (step + 1 < LIVE_STEPS.length && !(camera.youtubeStalls && LIVE_STEPS[step].equals("testing"))) {
			liveSteps.schedule(() -> {
				synchronized (this) {
					stepLive(camera, videoId, step + 1);
				}
			}, 400, TimeUnit.MILLISECONDS);
		}
	}

	private Reply deviceCode() {
		String deviceCode = randomHex(16);
		String userCode = randomHex(4).toUpperCase();
		deviceCodes.put(deviceCode, new DeviceCode(userCode));
		// The account is set only by approveDeviceCode. Google's codes stop working after
		// expires_in and a poll faster than interval gets slow_down; neither happens here.
		return new Reply(200, json("device_code", deviceCode, "user_code", userCode, "verification_url", getUrl() + "/device",
				"expires_in", 1800, "interval", 5), null);
	}

	/** Tokens for an approved device code (once), "authorization_pending" before that. */
	private Reply googleToken(String code) {
		// Only the device-code exchange is handled. client_id, client_secret and grant_type are
		// not read, and a refresh request (no code) gets invalid_grant. Google checks the client
		// and trades a refresh token for a new access token.
		DeviceCode deviceCode = deviceCodes.get(code);
		if (deviceCode == null) {
			return new Reply(400, json("error", "invalid_grant"), null);
		}
		if (deviceCode.account == null) {
			return new Reply(428, json("error", "authorization_pending"), null);
		}
		deviceCodes.remove(code);
		String accessToken = randomHex(16);
		// The access token never expires here despite expires_in 3600; Google's stops working
		// after that time.
		googleTokens.put(accessToken, deviceCode.account);
		return new Reply(200, json("access_token", accessToken, "refresh_token", randomHex(16), "expires_in", 3600,
				"token_type", "Bearer"), null);
	}

	/** The snippet of a camera's live video, with its thumbnail's address. */
	private Reply videos(String videoId) {
		// part, key and authorization are not read; YouTube requires part and answers with only
		// the parts asked for, while this always answers with the snippet's thumbnail.
		JsonArray items = new JsonArray();
		if (videoId != null && !videoId.isEmpty() && users.stream().flatMap(u -> u.cameras.stream())
				.anyMatch(c -> videoId.equals(c.youtube.get("videoId").getAsString()))) {
			JsonObject high = json("url", getUrl() + "/vi/" + videoId + "/hqdefault.jpg", "width", 480, "height", 360);
			items.add(json("id", videoId, "snippet", json("thumbnails", json("high", high))));
		}
		return new Reply(200, json("items", items), null);
	}

	/**
	 * A camera's events (with their clips) or recordings, newest first: those in (start_time, end_time], in
	 * the range (DAY or WEEK) before end_time, or the latest number of them. The cloud keeps them for a week,
	 * and only while the camera's cloud-recording plan is on.
	 */
	private Reply uploads(User user, JsonObject body, boolean events) {
		return cameraCall(user, body.get("device_id").getAsString(), camera -> {
			if (!camera.settings.get("cr").getAsBoolean()) {
				return error(402, "402", "the cloud-recording plan is not bought");
			}
			long now = System.currentTimeMillis();
			long to = body.has("end_time") ? body.get("end_time").getAsLong() : now;
			long from = Math.max(now - 7 * DAY_MS, body.has("start_time") ? body.get("start_time").getAsLong()
					: body.has("range") ? to - ("DAY".equals(body.get("range").getAsString()) ? DAY_MS : 7 * DAY_MS) : 0);
			JsonArray list = new JsonArray();
			camera.uploads.stream().filter(u -> (u.type() != null) == events && u.end() > from && u.start() <= to)
					.sorted((a, b) -> Long.compare(b.start(), a.start())).limit(body.has("number") ? body.get("number").getAsLong() : Long.MAX_VALUE)
					.forEach(u -> list.add(events ? json("time", String.valueOf(u.start()), "type", u.type(), "clips", clips(camera, u.start()))
							: json("start_time", String.valueOf(u.start()), "end_time", String.valueOf(u.end()))));
			JsonObject answer = status("1200", "OK");
			answer.add(events ? "event_list" : "device_list", list);
			return new Reply(200, answer, null);
		});
	}

	/**
	 * Without a time (Unix ms), the camera's live stream; with one, the recording that covers it, played over
	 * TLS from that time: /camId/recording start/time. Nothing to play (no stream, no plan, no recording then)
	 * is 204, no content.
	 */
	private Reply rtspLink(Camera camera, String time) {
		String uri = null;
		if (camera.stream != null && time == null) {
			uri = camera.stream.getUrl();
		} else if (camera.stream != null && camera.settings.get("cr").getAsBoolean()) {
			long at = Long.parseLong(time);
			uri = camera.uploads.stream().filter(u -> u.type() == null && u.start() <= at && at <= u.end()
					&& u.end() > System.currentTimeMillis() - 7 * DAY_MS).findFirst()
					.map(u -> "rtsp://127.0.0.1:" + camera.stream.getTlsPort() + "/" + camera.camId + "/" + u.start() + "/" + at).orElse(null);
		}
		if (uri == null) {
			return new Reply(204, null, null);
		}
		JsonObject answer = status("1200", "OK");
		answer.addProperty("uri", uri);
		return new Reply(200, answer, null);
	}

	/** The addresses of an event's three clip images. */
	private JsonArray clips(Camera camera, long time) {
		JsonArray clips = new JsonArray();
		for (int i = 0; i < 3; i++) {
			clips.add(getUrl() + "/snap/" + camera.camId + "/" + time + "/" + i + ".jpg");
		}
		return clips;
	}

	/** A video's thumbnail or an event's clip image: a JPEG drawn in a colour that its path gives. */
	private Reply thumbnail(String path) {
		BufferedImage image = new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(path.hashCode() & 0xffffff));
		graphics.fillRect(0, 0, 480, 360);
		graphics.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", jpeg);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return new Reply(200, null, null, jpeg.toByteArray());
	}

	/** Without a serial, the waiting messages; with one, those up to it are acknowledged (dropped) first. */
	private Reply messages(User user, String serial) {
		if (serial != null) {
			user.messages.removeIf(message -> message.serial() <= Long.parseLong(serial));
		}
		JsonArray messages = new JsonArray();
		user.messages.forEach(message -> messages.add(json("content", message.content(), "serial", String.valueOf(message.serial()))));
		return new Reply(200, json("ret_msg", json("messages", messages)), null);
	}

	/** Queues a message for get_message and tells the app (type 5) to fetch it. */
	private void queue(User user, JsonObject message) {
		user.messages.add(new Queued(nextSerial++, encode(message)));
		publish(user, json("type", 5));
	}

	/** A camera's status or event, sent to its owner at once (type 6). */
	private void push(Camera camera, String type, String value) {
		JsonObject content = json("id", camera.camId, "name", name(camera), "time", String.valueOf(now()), "type", type,
				"value", value);
		publish(owner(camera), json("type", 6, "content", encode(content), "src", camera.camId));
	}

	private void publish(User user, JsonObject payload) {
		String broker = "tcp://" + server.getAddress().getHostString() + ":" + mqttPort;
		String topic = topic(user);
		publishing.execute(() -> {
			try {
				if (publisher == null || !publisher.isConnected() || !publisher.getServerURI().equals(broker)) {
					publisher = new MqttClient(broker, "cloud-" + randomHex(4), new MemoryPersistence());
					publisher.connect();
				}
				publisher.publish(topic, payload.toString().getBytes(StandardCharsets.UTF_8), 1, false);
			} catch (MqttException e) {
				System.err.println("CloudServer: no broker at " + broker + ", the message stays queued: " + e);
			}
		});
	}

	private static String topic(User user) {
		return "ice/user/" + user.uid;
	}

	/**
	 * A message's content: an 8-byte header (title 0005, the length in bytes 4 to 7) before the URL-encoded
	 * JSON, in base64.
	 */
	private static String encode(JsonObject message) {
		byte[] text = URLEncoder.encode(message.toString(), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(8 + text.length).putShort((short) 5).putShort((short) 0)
				.putInt(text.length).put(text).array());
	}

	private static String name(Camera camera) {
		return URLDecoder.decode(camera.profile.get("name").getAsString(), StandardCharsets.UTF_8);
	}

	private User owner(Camera camera) {
		return users.stream().filter(u -> u.cameras.contains(camera)).findFirst().orElseThrow();
	}

	/** The camera that registered for the user since the last ask (handed out once), else 204. */
	private Reply registeredCamera(User user) {
		String camId = user.registeredCamId;
		user.registeredCamId = null;
		return camId == null ? new Reply(204, null, null) : ok("value", json("device_id", camId));
	}

	/** Removes one of the user's cameras; one the user added by id and PIN leaves only that user's list. */
	private Reply removeDevice(User user, Map<String, String> form) {
		String camId = form.get("device_id");
		if (user.shared.removeIf(s -> s.camera().camId.equals(camId))) {
			return ok("value", json("device_id", camId));
		}
		return cameraCall(user, camId, c -> {
			user.cameras.remove(c);
			huzzaApi.unbound(user, c);
			queue(user, json("cmd", "del", "val", c.camId, "name", name(c)));
			return ok("value", json("device_id", c.camId));
		});
	}

	/** A call for one of the user's own cameras; one the user only added by id and PIN is refused. */
	Reply cameraCall(User user, String camId, Function<Camera, Reply> call) {
		Camera camera = user.cameras.stream().filter(c -> c.camId.equals(camId)).findFirst().orElse(null);
		if (camera == null && user.shared.stream().anyMatch(s -> s.camera().camId.equals(camId))) {
			return error(400, "1403", "not the owner of the camera");
		}
		return camera == null ? error(404, "1404", "no such camera") : call.apply(camera);
	}

	interface DeviceCall {
		Reply apply(User user, Camera camera, Map<String, String> form);
	}

	/** A signed form call of the web API for one of the token's user's cameras. */
	Reply deviceCall(Map<String, String> form, DeviceCall call) {
		return userCall(form, (user, f) -> cameraCall(user, f.get("device_id"), c -> call.apply(user, c, f)));
	}

	/** A signed form call of the web API for the token's user. */
	Reply userCall(Map<String, String> form, BiFunction<User, Map<String, String>, Reply> call) {
		if (form == null) {
			return error(401, "1400", "bad signature");
		}
		User user = tokens.get(form.get("token"));
		return user == null ? error(401, "401", "invalid token") : call.apply(user, form);
	}

	/**
	 * Adds another user's camera that has a PIN (setPin) by its id and that PIN, under the name in
	 * device_info or else the camera's own.
	 */
	private Reply addDevice(User user, Map<String, String> form) {
		Camera camera = findCamera(form.get("device_id"));
		if (camera == null || camera.pin == null || !camera.pin.equalsIgnoreCase(form.get("pin"))) {
			return error(400, "1404", "wrong device id or PIN");
		}
		if (user.cameras.contains(camera) || user.shared.stream().anyMatch(s -> s.camera() == camera)) {
			return error(400, "1409", "device already added");
		}
		JsonObject info = JsonParser.parseString(form.getOrDefault("device_info", "{}")).getAsJsonObject();
		String name = info.has("name") && !info.get("name").getAsString().isBlank() ? info.get("name").getAsString() : camera.name();
		user.shared.add(new Shared(camera, name, now()));
		return ok("value", json("device_id", camera.camId));
	}

	/** device_info holds the new name (URL-encoded), timezone and city; absent ones stay. */
	private Reply editDevice(User user, Camera camera, Map<String, String> form) {
		JsonObject info = JsonParser.parseString(form.getOrDefault("device_info", "{}")).getAsJsonObject();
		String name = info.has("name") ? URLDecoder.decode(info.get("name").getAsString(), StandardCharsets.UTF_8) : "";
		if (name.isBlank()) {
			return error(400, "1400", "empty name");
		}
		merge(camera.profile, info);
		return ok("value", json("device_id", camera.camId));
	}

	/**
	 * Settings, alerts and profile are merged into the camera's. The camera switch turns it on or off;
	 * a reboot is counted, not kept; the alert flags for motion and sound also switch the detection.
	 */
	private Reply updateSettings(User user, JsonObject body) {
		return cameraCall(user, body.get("device_id").getAsString(), camera -> {
			JsonObject settings = body.has("settings") ? body.getAsJsonObject("settings") : new JsonObject();
			if (settings.has("reboot")) {
				camera.reboots += settings.remove("reboot").getAsBoolean() ? 1 : 0;
			}
			merge(camera.settings, settings);
			String status = settings.has("camera") && !"disconn".equals(camera.status)
					? settings.get("camera").getAsBoolean() ? "camOn" : "camOff" : camera.status;
			if (!status.equals(camera.status)) {
				camera.status = status;
				push(camera, "status", status);
			}
			if (body.has("alerts")) {
				JsonObject alerts = body.getAsJsonObject("alerts");
				merge(camera.alerts, alerts);
				for (String[] pair : new String[][] {{"motion", "motionDetect"}, {"sound", "soundDetect"}}) {
					if (alerts.has(pair[0])) {
						camera.settings.add(pair[1], alerts.get(pair[0]));
					}
				}
			}
			if (body.has("profile")) {
				merge(camera.profile, body.getAsJsonObject("profile"));
			}
			return ok("value", json("device_id", camera.camId));
		});
	}

	/**
	 * A message to a camera. A message of the P2P library (type 0003) is relayed to a camera of the user's
	 * or shared with the user. The OTA request (a TLV message whose value is {"ota":"upgrade"}) starts the
	 * upgrade of a camera that has one ready.
	 */
	private Reply sendMessage(User user, JsonObject body) {
		String dst = body.get("dst").getAsString();
		String content = body.get("content").getAsString();
		if (isP2pMessage(content)) {
			Camera camera = Stream.concat(user.cameras.stream(), user.shared.stream().map(Shared::camera))
					.filter(c -> c.camId.equals(dst)).findFirst().orElse(null);
			if (camera == null) {
				return error(404, "1404", "no such camera");
			}
			camera.relayed.add(content);
			return ok("value", json("dst", dst));
		}
		return cameraCall(user, dst, camera -> {
			JsonObject value = tlvValue(content);
			if (value == null || !value.has("ota")) {
				return error(400, "1400", "unknown message");
			}
			if (!"upgrade".equals(value.get("ota").getAsString()) || !"ready".equals(camera.fw)) {
				return error(400, "1400", "no update ready");
			}
			camera.fw = "upgrading";
			camera.fwStatusUpd = now();
			queue(user, json("info", "ota_upgrading", "dev_id", camera.camId));
			return ok("value", json("dst", camera.camId));
		});
	}

	/** A base64 message whose first two bytes, its type, are 0003: the P2P library's. */
	private static boolean isP2pMessage(String base64) {
		try {
			byte[] message = Base64.getMimeDecoder().decode(base64);
			return message.length > 2 && message[0] == 0 && message[1] == 3;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * The JSON in the value entry (title 0003) of a base64 TLV message: an 8-byte outer header, a 6-byte
	 * ff ff block header, then entries of a 2-byte title, a 4-byte big-endian length and the value.
	 */
	private static JsonObject tlvValue(String base64) {
		try {
			ByteBuffer tlv = ByteBuffer.wrap(Base64.getDecoder().decode(base64));
			tlv.position(14);
			while (tlv.remaining() >= 6) {
				short title = tlv.getShort();
				byte[] value = new byte[tlv.getInt()];
				tlv.get(value);
				if (title == 3) {
					return JsonParser.parseString(new String(value, StandardCharsets.UTF_8)).getAsJsonObject();
				}
			}
		} catch (RuntimeException e) {
			// not a TLV message
		}
		return null;
	}

	private static void merge(JsonObject into, JsonObject from) {
		from.entrySet().forEach(entry -> into.add(entry.getKey(), entry.getValue()));
	}

	Camera findCamera(String camId) {
		return users.stream().flatMap(u -> u.cameras.stream()).filter(c -> c.camId.equals(camId)).findFirst().orElse(null);
	}

	private Camera camera(String camId) {
		Camera camera = findCamera(camId);
		if (camera == null) {
			throw new IllegalArgumentException("no camera " + camId);
		}
		return camera;
	}

	private static int thirdNumber(String version) {
		return Integer.parseInt(version.split("\\.")[2]);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private String randomMac() {
		return randomHex(6).replaceAll("(..)(?!$)", "$1:");
	}

	/** By username, else by e-mail; both ignore case. */
	User find(String identifier) {
		User user = byUsername(identifier);
		return user != null ? user : byEmail(identifier);
	}

	private User byUsername(String username) {
		return users.stream().filter(u -> u.username.equalsIgnoreCase(username)).findFirst().orElse(null);
	}

	User byEmail(String email) {
		return users.stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
	}

	static Map<String, String> form(HttpExchange exchange) throws IOException {
		return decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	static JsonObject body(HttpExchange exchange) throws IOException {
		return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
				.getAsJsonObject();
	}

	/**
	 * The form when its api_key is ours and api_token = sha1hex(secret + time), else null.
	 */
	static Map<String, String> signedForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		boolean signed = API_KEY.equals(form.get("api_key"))
				&& hex("SHA-1", API_SECRET + form.get("time")).equals(form.get("api_token"));
		return signed ? form : null;
	}

	static Map<String, String> decode(String encoded) {
		Map<String, String> values = new HashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	static Reply ok(String name, JsonObject value) {
		JsonObject body = status("1200", "OK");
		body.add(name, value);
		return new Reply(200, body, null);
	}

	static Reply error(int httpStatus, String code, String message) {
		return new Reply(httpStatus, status(code, message), null);
	}

	static JsonObject status(String code, String message) {
		return json("status", json("code", code, "message", message));
	}

	/** A JSON object from name/value pairs (JsonElement, String, Number or Boolean values). */
	static JsonObject json(Object... pairs) {
		JsonObject object = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) {
			String name = (String) pairs[i];
			Object value = pairs[i + 1];
			if (value instanceof JsonElement element) {
				object.add(name, element);
			} else if (value instanceof Number number) {
				object.addProperty(name, number);
			} else if (value instanceof Boolean bool) {
				object.addProperty(name, bool);
			} else {
				object.addProperty(name, (String) value);
			}
		}
		return object;
	}

	String randomHex(int bytes) {
		byte[] value = new byte[bytes];
		random.nextBytes(value);
		return HexFormat.of().formatHex(value);
	}

	private static String md5(String text) {
		return hex("MD5", text);
	}

	static String hex(String algorithm, String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
