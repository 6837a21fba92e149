/*
 * Stand-in for the Huzza web API (HuzzaDefine.DATABASE_SERVER_IP), the cloud calls of com.elvefen.huzza beyond
 * those CloudServer answers itself (registration, check_identifier, request_pwd_reset, add_device,
 * get_device_list, edit_device, rm_device): password change and logout, avatars, the unbind history and
 * binding, sharing (invitations, subscribing, enabling, cancelling, vice accounts), events a camera uploads
 * and the cloud-recording event and video lists, card info, feedback, employee verification, client data
 * and billing. CloudServer hands it the calls its own switch doesn't know; it keeps its state beside
 * CloudServer's users, tokens and cameras and answers under CloudServer's lock. Billing: nothing is bought
 * until a test records a Google Play order (recordPlayOrder) that the app then uploads.
 */
package standin;

import static standin.CloudServer.API_KEY;
import static standin.CloudServer.API_SECRET;
import static standin.CloudServer.body;
import static standin.CloudServer.decode;
import static standin.CloudServer.error;
import static standin.CloudServer.form;
import static standin.CloudServer.hex;
import static standin.CloudServer.json;
import static standin.CloudServer.now;
import static standin.CloudServer.ok;
import static standin.CloudServer.signedForm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import standin.CloudServer.Camera;
import standin.CloudServer.Reply;
import standin.CloudServer.Shared;
import standin.CloudServer.User;

public class HuzzaApi {
	private static final Pattern BOUNDARY = Pattern.compile("boundary=([^;\\s]+)");
	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");
	/** The plans the store sells; a user can buy each once. */
	private static final List<String> PLANS = List.of("cvr_30days", "cvr_365days");

	/** A camera a user removed, which binding gives back. */
	private record Unbound(User user, Camera camera, long time) {
	}

	/** An invitation to watch a camera, sent by its owner to an e-mail; a user once the invitee subscribes. */
	private static final class Share {
		final String id;
		final Camera camera;
		final String email;
		final String name;
		final long shared = System.currentTimeMillis();
		String status = "pending";
		User user;
		long updated = shared;

		Share(String id, Camera camera, String email, String name) {
			this.id = id;
			this.camera = camera;
			this.email = email;
			this.name = name;
		}
	}

	/** A code mailed to an e-mail, with which it gets the main account's camera as a vice account. */
	private record Invite(User main, Camera camera, String email, String code) {
	}

	/** An event a camera uploaded: its file is served at path; time in ms. */
	private record Event(String id, Camera camera, String type, String file, long time, String path) {
	}

	private final CloudServer cloud;
	/** Served files (avatars, event files) by path. */
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<User, String> avatars = new HashMap<>();
	private final List<Unbound> unbound = new ArrayList<>();
	private final List<Share> shares = new ArrayList<>();
	private final List<Invite> invites = new ArrayList<>();
	private final List<Event> events = new ArrayList<>();
	/** Cloud recordings by camera id: {start, end} in ms. */
	private final Map<String, List<long[]>> recordings = new HashMap<>();
	/** Card info by device MAC. */
	private final Map<String, List<JsonObject>> cards = new HashMap<>();
	/** Dispatches by employee id: {status, mac, expire_time}. */
	private final Map<String, List<JsonObject>> dispatches = new HashMap<>();
	/** Google Play orders (order id to product) not yet uploaded, and the purchases uploaded, by user id. */
	private final Map<String, String> playOrders = new HashMap<>();
	private final Map<String, JsonArray> purchases = new HashMap<>();
	private final Map<String, List<String>> feedback = new HashMap<>();
	private final Map<String, List<JsonObject>> clientData = new HashMap<>();

	HuzzaApi(CloudServer cloud) {
		this.cloud = cloud;
	}

	/** A recording the camera uploaded to the cloud, from start to end (ms). */
	public void addRecording(String camId, long start, long end) {
		synchronized (cloud) {
			recordings.computeIfAbsent(camId, id -> new ArrayList<>()).add(new long[] {start, end});
		}
	}

	/** An installer sent to the device with this MAC until expireTime (Unix seconds). */
	public void addDispatch(String employeeId, String mac, long expireTime) {
		synchronized (cloud) {
			dispatches.computeIfAbsent(employeeId, id -> new ArrayList<>()).add(json("mac", mac, "expire_time", expireTime));
		}
	}

	/** Google Play's record of an order the user paid for: only a test's own call makes one. */
	public void recordPlayOrder(String orderId, String productId) {
		synchronized (cloud) {
			playOrders.put(orderId, productId);
		}
	}

	/** The code last mailed to the e-mail for a vice account, or null. */
	public String getViceCode(String email) {
		synchronized (cloud) {
			return invites.stream().filter(i -> i.email().equalsIgnoreCase(email)).map(Invite::code).reduce((a, b) -> b).orElse(null);
		}
	}

	/** The feedback the user sent, oldest first. */
	public List<String> getFeedback(String username) {
		synchronized (cloud) {
			return new ArrayList<>(feedback.getOrDefault(username, List.of()));
		}
	}

	/** The client data reported for the user id: {type, start_time, end_time, use_upload_traffic, use_download_traffic}. */
	public List<JsonObject> getClientData(String uid) {
		synchronized (cloud) {
			return new ArrayList<>(clientData.getOrDefault(uid, List.of()));
		}
	}

	/** Called when a user removes a camera: it goes into the user's unbind history. */
	void unbound(User user, Camera camera) {
		unbound.add(new Unbound(user, camera, now()));
	}

	/** The answer to a call of the web API this class serves (or a file it serves), else otherwise. */
	Reply answer(HttpExchange exchange, String path, Reply otherwise) throws IOException {
		String call = exchange.getRequestMethod() + " " + path;
		if (call.startsWith("GET ") && files.containsKey(path)) {
			return new Reply(200, null, null, files.get(path));
		}
		return switch (call) {
			case "POST /v1/user/pwd_change" -> changePassword(exchange);
			case "POST /v1/user/android/logout" -> cloud.userCall(signedForm(exchange), (u, f) -> {
				if ("true".equals(f.get("clean"))) {
					cloud.tokens.remove(f.get("token"));
				}
				// No call here registers a push id, so the phone's is never known.
				return error(400, "1400", "gmid not exist");
			});
			case "POST /v1/user/upload_avatar" -> uploadAvatar(parts(exchange));
			case "POST /v1/user/get_avatar_download_url" -> cloud.userCall(signedForm(exchange), (u, f) -> avatars.containsKey(u)
					? reply("URL", cloud.getUrl() + avatars.get(u)) : error(400, "1404", "no avatar"));
			case "POST /cvr/v1/user/get_unbind_device" -> unbindHistory(signedForm(exchange));
			case "POST /sigmu/v1/binding" -> cloud.userCall(signedForm(exchange), this::bind);
			case "POST /cvr/v1/cam_share_setting" -> cloud.deviceCall(keyed(form(exchange)), this::invite);
			case "GET /cvr/v1/cam_subscribe" -> subscribe(keyed(decode(exchange.getRequestURI().getRawQuery())));
			case "POST /cvr/v1/cam_share_enable" -> cloud.deviceCall(keyed(form(exchange)), (u, c, f) -> enable(c, f, true));
			case "POST /cvr/v1/cam_share_disable" -> cloud.deviceCall(keyed(form(exchange)), (u, c, f) -> enable(c, f, false));
			case "POST /cvr/v1/cam_share_cancel" -> cloud.deviceCall(keyed(form(exchange)), this::cancelShare);
			case "POST /cvr/v1/get_share_info" -> cloud.userCall(form(exchange), (u, f) -> reply("share_info",
					json("doc_type", "share_info", "update_time", String.valueOf(shares(u, null).mapToLong(s -> s.updated).max()
							.orElse(0)), "share_list", shareList(shares(u, null)))));
			case "POST /v1/user/get_share_device" -> shareDevice(body(exchange));
			case "POST /v1/user/edit_share_device" -> cloud.userCall(signedForm(exchange), this::renameShared);
			case "POST /sigmu/v1/share_vice_account" -> cloud.userCall(signedForm(exchange), this::inviteVice);
			case "POST /sigmu/v1/create_vice_account" -> createVice(signedForm(exchange));
			case "POST /sigmu/v1/accept_share" -> cloud.userCall(signedForm(exchange), (u, f) -> {
				Invite invite = invite(f.get("main_email"), u.email, f.get("code"));
				return invite == null ? error(400, "1404", "no such invitation") : share(invite, u);
			});
			case "POST /cam/v1/event" -> uploadEvent(parts(exchange));
			case "GET /cam/v1/event_list" -> eventCall(exchange, (c, q) -> reply("data", events(c, 0, Long.MAX_VALUE, e -> json("device",
					c.camId, "file", e.file(), "time", String.valueOf(e.time()), "type", e.type()))));
			case "GET /cam/v1/event_download" -> eventCall(exchange, (c, q) -> events.stream().filter(e -> e.camera() == c
					&& e.file().equals(q.get("file"))).findFirst().map(e -> reply("temporary_url", cloud.getUrl() + e.path()))
					.orElse(error(400, "1404", "no such file")));
			case "POST /cvr/v1/user/get_event_list" -> cvrCall(form(exchange), (c, f) -> {
				long end = Long.parseLong(f.get("end_time"));
				long start = f.getOrDefault("start_time", "").isEmpty() ? end - Long.parseLong(f.get("range")) : Long.parseLong(f.get("start_time"));
				boolean detail = "true".equals(f.get("detail"));
				return reply("event_list", events(c, start, end, e -> json("id", e.id(), "time", String.valueOf(e.time()), "type", e.type(),
						"snapshot", cloud.getUrl() + e.path(), "clip", "", "description", detail ? description(e) : "")));
			});
			case "POST /cvr/v2/user/get_event_list" -> cvrCall(form(exchange), (c, f) -> reply("event_list", events(c,
					Long.parseLong(f.get("start_time")), Long.parseLong(f.get("end_time")), e -> json("id", e.id(), "time",
							String.valueOf(e.time()), "type", e.type(), "description", description(e), "clips", clips(e)))));
			case "POST /cvr/v1/user/get_event_detail" -> cloud.userCall(form(exchange), (u, f) -> events.stream()
					.filter(e -> e.id().equals(f.get("id")) && visible(u, e.camera().camId) != null).findFirst()
					.map(e -> reply("event", json("id", e.id(), "time", String.valueOf(e.time()), "type", e.type(),
							"snapshot", cloud.getUrl() + e.path(), "description", description(e)))).orElse(error(400, "1404", "no such event")));
			case "POST /cvr/v1/user/get_video_list" -> cvrCall(form(exchange), this::videoList);
			case "GET /sigmu/v1/device_cardinfo" -> cardCall(decode(exchange.getRequestURI().getRawQuery()), (mac, f) -> ok("value",
					json("doc_type", "device_cardinfo", "card_list", array(cards.getOrDefault(mac, List.of()).stream()))));
			case "PUT /sigmu/v1/device_cardinfo" -> cardCall(form(exchange), this::editCard);
			case "DELETE /sigmu/v1/device_cardinfo" -> cardCall(form(exchange), (mac, f) -> {
				List<JsonObject> list = cards.getOrDefault(mac, new ArrayList<>());
				JsonObject card = list.stream().filter(c -> c.get("card_id").getAsString().equals(f.get("card_id"))).findFirst().orElse(null);
				return card == null || !list.remove(card) ? error(400, "1404", "no such card") : ok("value", card);
			});
			case "POST /v1/user/feedback" -> cloud.userCall(keyed(form(exchange)), (u, f) -> {
				if (f.getOrDefault("content", "").isBlank()) {
					return error(400, "1400", "empty feedback");
				}
				feedback.computeIfAbsent(u.username, n -> new ArrayList<>()).add(f.get("content"));
				return ok("value", json("username", u.username));
			});
			case "POST /sigmu/v1/employee_verification" -> employee(signedForm(exchange));
			case "POST /mgr/v1/client_data" -> signedUserCall(body(exchange), "cloudId", (u, b) -> {
				clientData.computeIfAbsent(u.uid, id -> new ArrayList<>()).add(b.getAsJsonObject("data"));
				return ok("value", json("cloudId", u.uid));
			});
			case "POST /v1/user/get_purchase_info" -> signedUserCall(body(exchange), "cloudId",
					(u, b) -> reply("purchase_list", purchases.getOrDefault(u.uid, new JsonArray())));
			case "POST /v1/user/get_available_purchase_list" -> signedUserCall(body(exchange), "cloudId", (u, b) -> {
				List<String> bought = new ArrayList<>();
				purchases.getOrDefault(u.uid, new JsonArray()).forEach(p -> bought.add(p.getAsJsonObject().get("product_id").getAsString()));
				return reply("purchase_list", array(PLANS.stream().filter(p -> !bought.contains(p)).map(p -> json("product_id", p))));
			});
			case "POST /billing/v1/android/upload_purchase_info" -> signedUserCall(body(exchange), "user_id", this::uploadPurchase);
			default -> otherwise;
		};
	}

	/**
	 * Basic auth with the account (name or e-mail) and its old password; without credentials a Basic
	 * challenge, as HttpClient sends them only when asked.
	 */
	private Reply changePassword(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return new Reply(401, CloudServer.status("401", "authentication required"), "Basic realm=\"ICE\"");
		}
		String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		User user = cloud.find(credentials[0]);
		if (user == null || credentials.length < 2 || !user.password.equals(credentials[1])) {
			return error(401, "1411", "wrong password");
		}
		String password = form(exchange).getOrDefault("new_pwd", "");
		if (password.isEmpty()) {
			return error(400, "1400", "empty password");
		}
		user.password = password;
		return ok("value", json("username", user.username));
	}

	/** A new avatar replaces the user's old one, under a new address. */
	private Reply uploadAvatar(Map<String, String> parts) {
		return cloud.userCall(signed(parts), (u, p) -> {
			if (!p.containsKey("file")) {
				return error(400, "1400", "no file");
			}
			files.remove(avatars.get(u));
			String path = "/avatar/" + cloud.randomHex(8) + ".jpg";
			files.put(path, p.get("file").getBytes(StandardCharsets.ISO_8859_1));
			avatars.put(u, path);
			return ok("value", json("username", u.username));
		});
	}

	private Reply unbindHistory(Map<String, String> form) {
		if (form == null) {
			return error(401, "1400", "bad signature");
		}
		JsonArray list = array(unbound.stream().filter(e -> e.user().uid.equals(form.get("uid"))).map(e -> json("uid", e.user().uid,
				"gid", e.camera().camId, "api_key", API_KEY, "mac", mac(e.camera()), "timestamp", String.valueOf(e.time()))));
		return list.isEmpty() ? error(400, "1404", "no unbind history") : reply("total_unbind_device_list", list);
	}

	/** Binds back a camera of the user's unbind history that no one else has bound since. */
	private Reply bind(User user, Map<String, String> form) {
		Unbound entry = unbound.stream().filter(e -> e.user() == user && e.camera().camId.equals(form.get("device_id"))).findFirst()
				.orElse(null);
		if (entry == null) {
			return error(400, "1404", "not in the unbind history");
		}
		unbound.removeIf(e -> e.camera() == entry.camera());
		if (cloud.findCamera(entry.camera().camId) != null) {
			return error(400, "1409", "bound to another account");
		}
		user.cameras.add(entry.camera());
		return ok("value", json("device_id", entry.camera().camId, "service_id", form.getOrDefault("service_id", "")));
	}

	/** The owner invites an e-mail to watch the camera (again: the earlier invitation goes). */
	private Reply invite(User owner, Camera camera, Map<String, String> form) {
		String email = form.getOrDefault("email", "");
		if (!email.contains("@")) {
			return error(400, "1429", "invalid e-mail");
		}
		shares.removeIf(s -> s.camera == camera && s.email.equalsIgnoreCase(email) && s.user == null);
		Share share = new Share(cloud.randomHex(4), camera, email, form.getOrDefault("name", camera.name()));
		shares.add(share);
		return reply("desc", "invitation " + share.id + " sent to " + email);
	}

	/** The invitee takes up a pending invitation: the camera is shared with the account of that e-mail. */
	private Reply subscribe(Map<String, String> query) {
		if (query == null) {
			return error(401, "1400", "bad api key");
		}
		Share share = shares.stream().filter(s -> s.id.equals(query.get("share_id")) && s.email.equalsIgnoreCase(query.get("email"))
				&& s.user == null).findFirst().orElse(null);
		User user = cloud.byEmail(query.get("email"));
		if (share == null || user == null) {
			return error(400, "1404", share == null ? "no such invitation" : "e-mail not found");
		}
		share.user = user;
		share.status = "accepted";
		share.updated = System.currentTimeMillis();
		user.shared.add(new Shared(share.camera, share.name, now()));
		return ok("value", json("share_id", share.id));
	}

	/** Stops or resumes the camera's shares with its users (user_id, else all): the camera leaves or rejoins their lists. */
	private Reply enable(Camera camera, Map<String, String> form, boolean on) {
		JsonArray changed = new JsonArray();
		shares.stream().filter(s -> s.camera == camera && s.user != null && "accepted".equals(s.status) != on
				&& (form.get("user_id") == null || s.user.uid.equals(form.get("user_id")))).forEach(s -> {
					s.status = on ? "accepted" : "disabled";
					s.updated = System.currentTimeMillis();
					s.user.shared.removeIf(m -> m.camera() == camera);
					if (on) {
						s.user.shared.add(new Shared(camera, s.name, now()));
					}
					changed.add(s.user.uid);
				});
		return reply(on ? "enable_list" : "disable_list", changed);
	}

	/** Ends the share with a user (user_id) or withdraws a pending invitation (share_id). */
	private Reply cancelShare(User owner, Camera camera, Map<String, String> form) {
		Share share = shares.stream().filter(s -> s.camera == camera && (form.containsKey("user_id")
				? s.user != null && s.user.uid.equals(form.get("user_id")) : s.user == null && s.id.equals(form.get("share_id"))))
				.findFirst().orElse(null);
		if (share == null) {
			return error(400, "1404", "no such share");
		}
		shares.remove(share);
		if (share.user != null) {
			share.user.shared.removeIf(m -> m.camera() == camera);
		}
		return ok("value", json("device_id", camera.camId));
	}

	private Reply shareDevice(JsonObject body) {
		return signedUserCall(body, "token", (u, b) -> cloud.cameraCall(u, b.get("device_id").getAsString(),
				c -> reply("share_list", shareList(shares(u, c)))));
	}

	/** A user names a camera shared with them, for themselves. */
	private Reply renameShared(User user, Map<String, String> form) {
		JsonObject info = JsonParser.parseString(form.getOrDefault("device_info", "{}")).getAsJsonObject();
		String name = info.has("name") ? URLDecoder.decode(info.get("name").getAsString(), StandardCharsets.UTF_8) : "";
		for (int i = 0; i < user.shared.size(); i++) {
			Shared shared = user.shared.get(i);
			if (shared.camera().camId.equals(form.get("device_id")) && !name.isBlank()) {
				user.shared.set(i, new Shared(shared.camera(), name, shared.time()));
				return ok("value", json("device_id", shared.camera().camId));
			}
		}
		return error(400, name.isBlank() ? "1400" : "1404", name.isBlank() ? "empty name" : "no such shared camera");
	}

	/** The owner of the camera with this MAC has a code mailed to an e-mail that is to watch it. */
	private Reply inviteVice(User owner, Map<String, String> form) {
		Camera camera = owner.cameras.stream().filter(c -> mac(c).equalsIgnoreCase(form.get("mac"))).findFirst().orElse(null);
		if (camera == null || !form.getOrDefault("email", "").contains("@")) {
			return error(400, camera == null ? "1404" : "1429", camera == null ? "no such device" : "invalid e-mail");
		}
		invites.add(new Invite(owner, camera, form.get("email"), cloud.randomHex(3)));
		return ok("value", json("email", form.get("email")));
	}

	/** An account for the invited e-mail (its name is the e-mail), made with the mailed code; it watches the camera. */
	private Reply createVice(Map<String, String> form) {
		if (form == null) {
			return error(401, "1400", "bad signature");
		}
		Invite invite = invite(form.get("main_email"), form.get("email"), form.get("code"));
		if (invite == null) {
			return error(400, "1404", "no such invitation");
		}
		if (cloud.byEmail(invite.email()) != null || form.getOrDefault("password", "").isEmpty()) {
			return error(400, "1217", "e-mail exists or no password");
		}
		cloud.addUser(invite.email(), invite.email(), form.get("password"));
		User user = cloud.byEmail(invite.email());
		user.emailVerified = true;
		return share(invite, user);
	}

	private Invite invite(String mainEmail, String email, String code) {
		return invites.stream().filter(i -> i.main().email.equalsIgnoreCase(mainEmail) && i.email().equalsIgnoreCase(email)
				&& i.code().equals(code)).findFirst().orElse(null);
	}

	private Reply share(Invite invite, User user) {
		invites.remove(invite);
		user.shared.add(new Shared(invite.camera(), invite.camera().name(), now()));
		return ok("value", json("username", user.username, "device_id", invite.camera().camId));
	}

	/** A camera of the token's user uploads an event with its file. */
	private Reply uploadEvent(Map<String, String> parts) {
		return cloud.userCall(parts, (u, p) -> cloud.cameraCall(u, p.get("dev"), camera -> {
			if (!p.containsKey("file") || p.getOrDefault("type", "").isEmpty()) {
				return error(400, "1400", "no file or type");
			}
			String id = cloud.randomHex(6);
			Event event = new Event(id, camera, p.get("type"), p.get("file.name"), System.currentTimeMillis(),
					"/cam/v1/files/" + id + "/" + p.get("file.name"));
			files.put(event.path(), p.get("file").getBytes(StandardCharsets.ISO_8859_1));
			events.add(event);
			return reply("info", json("device", camera.camId, "time", String.valueOf(event.time()), "type", event.type(),
					"file", event.file()));
		}));
	}

	/** A GET of the event service (token, dev) for a camera the user owns or watches. */
	private Reply eventCall(HttpExchange exchange, BiFunction<Camera, Map<String, String>, Reply> call) {
		Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
		return cloud.userCall(query, (u, q) -> {
			Camera camera = visible(u, q.get("dev"));
			return camera == null ? error(400, "1404", "no such camera") : call.apply(camera, q);
		});
	}

	/** A form call of the cloud-recording service (token, device_id) for a camera the user owns or watches. */
	private Reply cvrCall(Map<String, String> form, BiFunction<Camera, Map<String, String>, Reply> call) {
		return cloud.userCall(form, (u, f) -> {
			Camera camera = visible(u, f.get("device_id"));
			return camera == null ? error(400, "1404", "no such camera") : call.apply(camera, f);
		});
	}

	/** Recordings in the range before end_time (ms), cut to it; a camera without the paid plan has none. */
	private Reply videoList(Camera camera, Map<String, String> form) {
		if (!camera.settings.get("cr").getAsBoolean()) {
			return error(400, "1402", "no cloud-recording plan");
		}
		long end = Long.parseLong(form.get("end_time"));
		long start = end - Long.parseLong(form.get("range"));
		return reply("start_time", String.valueOf(start), "end_time", String.valueOf(end), "device_list", array(recordings
				.getOrDefault(camera.camId, List.of()).stream().filter(r -> r[1] > start && r[0] < end)
				.map(r -> new long[] {Math.max(r[0], start), Math.min(r[1], end)}).map(r -> json("start_time", String.valueOf(r[0]),
						"end_time", String.valueOf(r[1]), "length", String.valueOf((r[1] - r[0]) / 1000)))));
	}

	/** A signed call about the cards of a known device (mac). */
	private Reply cardCall(Map<String, String> form, BiFunction<String, Map<String, String>, Reply> call) {
		Map<String, String> signed = signed(form);
		if (signed == null) {
			return error(401, "1400", "bad signature");
		}
		boolean known = cloud.users.stream().flatMap(u -> u.cameras.stream()).anyMatch(c -> mac(c).equalsIgnoreCase(form.get("mac")));
		return known ? call.apply(form.get("mac").toLowerCase(), form) : error(400, "1404", "no such device");
	}

	/** Adds the card or changes its slot, owner and nickname; time is when it was last set. */
	private Reply editCard(String mac, Map<String, String> form) {
		if (form.getOrDefault("card_id", "").isEmpty()) {
			return error(400, "1400", "no card id");
		}
		List<JsonObject> list = cards.computeIfAbsent(mac, m -> new ArrayList<>());
		list.removeIf(c -> c.get("card_id").getAsString().equals(form.get("card_id")));
		JsonObject card = json("index", form.get("index"), "card_id", form.get("card_id"), "cloud_id", form.get("cloud_id"),
				"level", "user", "nickname", form.get("nickname"), "time", (int) now());
		list.add(card);
		return ok("value", card);
	}

	/** The devices the employee is sent to; a dispatch past its expiry time reads "expired". */
	private Reply employee(Map<String, String> form) {
		if (form == null) {
			return error(401, "1400", "bad signature");
		}
		List<JsonObject> list = dispatches.get(form.get("employee_id"));
		if (list == null) {
			return error(400, "1404", "unknown employee");
		}
		return ok("value", json("employee_id", form.get("employee_id"), "doc_type", "employee", "dispatch_list", array(list.stream()
				.map(d -> json("status", d.get("expire_time").getAsLong() > now() ? "valid" : "expired", "mac", d.get("mac").getAsString(),
						"expire_time", d.get("expire_time").getAsLong())))));
	}

	/** A purchase counts only when Google Play recorded its order (recordPlayOrder), once. */
	private Reply uploadPurchase(User user, JsonObject body) {
		JsonObject data = body.has("purchase_data") ? body.getAsJsonObject("purchase_data") : new JsonObject();
		String orderId = data.has("orderId") ? data.get("orderId").getAsString() : "";
		String product = playOrders.get(orderId);
		if (product == null || data.has("productId") && !product.equals(data.get("productId").getAsString())) {
			return error(400, "1402", "purchase not verified");
		}
		playOrders.remove(orderId);
		purchases.computeIfAbsent(user.uid, id -> new JsonArray()).add(json("order_id", orderId, "product_id", product,
				"device_id", body.has("device_id") ? body.get("device_id").getAsString() : "", "time", now()));
		return ok("value", json("order_id", orderId));
	}

	/** A signed JSON call for the user whose id (uid) or token the field holds. */
	private Reply signedUserCall(JsonObject body, String field, BiFunction<User, JsonObject, Reply> call) {
		Map<String, String> signing = new HashMap<>();
		for (String key : new String[] {"api_key", "api_token", "time"}) {
			signing.put(key, body.has(key) ? body.get(key).getAsString() : null);
		}
		if (signed(signing) == null) {
			return error(401, "1400", "bad signature");
		}
		String id = body.has(field) ? body.get(field).getAsString() : "";
		User user = field.equals("token") ? cloud.tokens.get(id) : cloud.users.stream().filter(u -> u.uid.equals(id)).findFirst().orElse(null);
		return user == null ? error(400, "1404", "no such user") : call.apply(user, body);
	}

	/** The fields when api_key is ours and api_token = sha1hex(secret + time), else null. */
	private static Map<String, String> signed(Map<String, String> fields) {
		boolean ok = API_KEY.equals(fields.get("api_key")) && hex("SHA-1", API_SECRET + fields.get("time")).equals(fields.get("api_token"));
		return ok ? fields : null;
	}

	/** The fields when api_key is ours (calls that send no api_token), else null. */
	private static Map<String, String> keyed(Map<String, String> fields) {
		return API_KEY.equals(fields.get("api_key")) ? fields : null;
	}

	/**
	 * The parts of a multipart/form-data body by name: text parts as text, a file part as ISO-8859-1 text
	 * (its bytes one to one), with its file name under "<name>.name".
	 */
	private static Map<String, String> parts(HttpExchange exchange) throws IOException {
		Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> parts = new HashMap<>();
		if (!boundary.find()) {
			return parts;
		}
		for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
			int start = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(part);
			if (start > 0 && name.find() && name.start() < start) {
				String value = part.substring(start + 4, part.length() - 2);
				if (name.group(2) != null) {
					parts.put(name.group(1) + ".name", name.group(2));
				} else {
					value = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				}
				parts.put(name.group(1), value);
			}
		}
		return parts;
	}

	/** The camera with this id that the user owns or watches, else null. */
	private static Camera visible(User user, String camId) {
		return Stream.concat(user.cameras.stream(), user.shared.stream().map(Shared::camera)).filter(c -> c.camId.equals(camId))
				.findFirst().orElse(null);
	}

	/** The shares of the user's cameras (or of one), oldest first. */
	private Stream<Share> shares(User owner, Camera camera) {
		return shares.stream().filter(s -> camera == null ? owner.cameras.contains(s.camera) : s.camera == camera);
	}

	private static JsonArray shareList(Stream<Share> shares) {
		return array(shares.map(s -> json("share_id", s.id, "uid", s.user == null ? "" : s.user.uid, "gid", s.camera.camId,
				"status", s.status, "username", s.user == null ? s.email : s.user.username, "shared_time", String.valueOf(s.shared),
				"update_time", String.valueOf(s.updated))));
	}

	/** The camera's events from start to end (ms), newest first. */
	private JsonArray events(Camera camera, long start, long end, Function<Event, JsonObject> entry) {
		return array(events.stream().filter(e -> e.camera() == camera && e.time() >= start && e.time() <= end)
				.sorted((a, b) -> Long.compare(b.time(), a.time())).map(entry));
	}

	private static String description(Event event) {
		return event.type() + " at " + event.camera().name();
	}

	private JsonArray clips(Event event) {
		JsonArray clips = new JsonArray();
		clips.add(cloud.getUrl() + event.path());
		return clips;
	}

	private static String mac(Camera camera) {
		return camera.profile.get("mac").getAsString();
	}

	private static JsonArray array(Stream<JsonObject> items) {
		JsonArray array = new JsonArray();
		items.forEach(array::add);
		return array;
	}

	/** Status 1200 with more top-level fields (name/value pairs as for json). */
	private static Reply reply(Object... pairs) {
		JsonObject body = json(pairs);
		body.add("status", json("code", "1200", "message", "OK"));
		return new Reply(200, body, null);
	}
}
