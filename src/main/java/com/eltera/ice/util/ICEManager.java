package com.eltera.ice.util;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.eltera.ice.did.ui.component.ProgressDialog;
import com.elvefen.huzza.HuzzaDefine;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONObject;

/**
 * The app's client for the ICE cloud, Google's device sign-in and the camera's own CGI, all through
 * NetworkManager.
 * - DEV_SERVER: the account calls and the device calls that the Huzza web API shares (form bodies).
 * - CVR_SERVER, paths under /cvr/v1/user/: cameras, events, recordings, messages and YouTube, with
 *   "Authorization: GCVR <token>" (NetworkManager adds it for these paths).
 * - The camera (LOCAL_SERVER, or HTTP + ip + PORT): login cookie, site survey, pairing, Wi-Fi.
 * Every call blocks, so callers run it off the main thread. A failed call returns null and leaves
 * the reason in getCode().
 */
public class ICEManager {
	private static final String TAG = "ICEManager";

	/**
	 * HTTP and PORT are mutable, but LOCAL_SERVER is built from them once at class load. Later
	 * changes do not reach it; they do reach getLiveStreamingID.
	 */
	public static String HTTP = "http://";
	public static String HTTPS = "https://";
	public static String PORT = ":80";
	/**
	 * The one server setting: base URL of the ICE cloud, from the Java system property ice.server.
	 */
	private static final String SERVER = System.getProperty("ice.server", "http://127.0.0.1:8080");
	/**
	 * cvr() reads CVR_SERVER on every call, so a change applies to the next request.
	 */
	public static String DEV_SERVER = SERVER;
	public static String CVR_SERVER = SERVER;
	/**
	 * The Google device sign-in and YouTube (video lookup, live event pages) go to the same server.
	 */
	public static final String GOOGLE_SERVER = SERVER;
	/**
	 * The camera while the phone is joined to the camera's own Wi-Fi. getCameraUrl replaces the
	 * address with the system property ice.camera when that is set.
	 */
	public static String LOCAL_SERVER = HTTP + "127.0.0.1" + PORT;
	private static final String CVR_PATH = "/cvr/v1/user/";

	private static final String API_KEY = "YOUR_API_KEY";
	private static final String SECRET_KEY = "YOUR_API_SECRET";
	private static final String GOOGLE_CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String GOOGLE_CLIENT_SECRET = "YOUR_CLIENT_SECRET";

	/**
	 * getCode() value when an answer came back but could not be read. ApiMessage holds -997 (no
	 * connection to the server) and -998 (timeout).
	 */
	private static final int ERROR_BAD_RESPONSE = -996;
	/**
	 * With reLoginCount starting at 0, cameraLogin tries up to four times (counts 0 to 3), with
	 * about three seconds of waits between tries.
	 */
	private static final int CAMERA_LOGIN_RETRY = 3;
	private static final int ONE_SEC = 1000;

	private static final int GET = 0;
	private static final int POST = 1;
	private static final int PUT = 2;
	private static final int DELETE = 3;

	/**
	 * Set from the MQTT "add" message (PahoMQTTService) or the cloud's get_registered_camera: the
	 * new camera's id, and 2 once the cloud has bound it. A successful pairing sets the status to 1.
	 */
	public static String mRegisterCameraId;
	/**
	 * These are static, shared by every instance and written from worker threads.
	 */
	public static int mCameraBindingStatus;
	/**
	 * mCode holds the last failure of any instance. A successful call does not clear it.
	 */
	private static String mCode;
	private static String mCookie;

	private Context mContext;
	private NetworkManager mNetworkManager;
	private Dialog mProgressDialog;

	/**
	 * what 0 shows the loading dialog on msg.obj (a Context), or on this manager's context when obj
	 * is null; what 1 dismisses it. It runs on the main looper, so any thread may send to it.
	 */
	public Handler dialogHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Only one dialog exists at a time. A second show while one is up is ignored, and the
			// first dismiss hides it even while another call still runs.
			if (msg.what == 0 && mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(msg.obj != null ? (Context) msg.obj : mContext);
				mProgressDialog.show();
			} else if (msg.what == 1 && mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	};

	public interface RequestEmailValidationCallback {
		void onComplete();
	}

	/**
	 * The camera's answer to youtube.cgi.
	 */
	public static class YoutubeLiveStreamComponent {
		private String result;
		private String message;

		public YoutubeLiveStreamComponent(String result, String message) {
			this.result = result;
			this.message = message;
		}

		public String getResult() {
			return result;
		}

		public String getMessage() {
			return message;
		}
	}

	/**
	 * Only stores the context (many callers build this in field initialisers, before the activity
	 * is attached).
	 */
	public ICEManager(Context context) {
		mContext = context;
		mNetworkManager = new NetworkManager(context);
	}

	public String getToken() {
		return Utility.getClientToken(mContext);
	}

	/**
	 * Why the last call failed: the answer's status.code, else its HTTP status (204 = empty
	 * list), or -996/-997/-998 when no usable answer came back.
	 */
	public static String getCode() {
		return mCode;
	}

	public static String getCookie() {
		return mCookie;
	}

	public static String getRegisterCameraId() {
		return mRegisterCameraId;
	}

	// Account (DEV_SERVER)

	public ElteraJson checkIdentifier(String identifier) {
		// The signed form adds api_key, api_token and time.
		return send(POST, DEV_SERVER + "/v1/user/check_identifier", form(true, "identifier", identifier), null);
	}

	/**
	 * Digest login: the first GET gets the 401 challenge, the second answers it. With
	 * isSaveUserInfo NetworkManager saves the session token and the account.
	 */
	public ElteraJson digestLogin(String id, String password, boolean isSaveUserInfo) {
		String uri = DEV_SERVER + "/v1/user/login";
		// This uses request, not send: the challenge comes with a 401 answer, which send would
		// turn into null before the header could be read.
		ElteraJson json = request(GET, uri, null, null);
		Header challenge = findHeader(json, "WWW-Authenticate");
		if (challenge == null) {
			// With no challenge, a 200 answer is returned as it is; anything else gives null with
			// the code kept.
			return check(json);
		}
		try {
			DigestScheme digest = new DigestScheme();
			digest.processChallenge(challenge);
			// The digest covers only the raw path, matching the request line. The host and any
			// query are not part of it.
			Header authorization = digest.authenticate(new UsernamePasswordCredentials(id, password),
					new HttpGet(URI.create(uri).getRawPath()), new BasicHttpContext());
			return check(mNetworkManager.getJsonDataForLogin(uri, authorization.getValue(), isSaveUserInfo));
		} catch (Exception e) {
			Log.e(TAG, uri, e);
			mCode = String.valueOf(getErrorCode(e));
			return null;
		}
	}

	public ElteraJson registerAccount(String password, String email, String name) {
		return send(POST, DEV_SERVER + "/v1/user/registration", form(false, "type", "email", "cc", "",
				"pw", password, "email", email, "username", name, "genCert", "true",
				"reg_service", "ICE", "send_mail", "true"), null);
	}

	public ElteraJson retestPWD(String email) {
		return send(POST, DEV_SERVER + "/v1/user/request_pwd_reset", form(false, "email", email), null);
	}

	public ElteraJson requestEmailValidation(String email, RequestEmailValidationCallback callback) {
		ElteraJson json = send(POST, DEV_SERVER + "/v1/user/request_email_validation", form(false, "email", email), null);
		if (json != null) {
			// The callback runs only on success, on the calling thread, and must then be non-null.
			callback.onComplete();
		}
		return json;
	}

	// Devices shared with the Huzza web API (DEV_SERVER)

	public ElteraJson updateCameraName(String name, String timezone, String city, String camId, String token) {
		// The name is URL-encoded inside device_info, which travels as JSON text in a single form
		// field.
		String deviceInfo = json("name", Uri.encode(name), "timezone", timezone, "city", city).toString();
		return send(POST, DEV_SERVER + "/v1/user/edit_device",
				form(true, "token", token, "device_id", camId, "device_info", deviceInfo), null);
	}

	public ElteraJson removeDevice(String camId, String token) {
		return send(POST, DEV_SERVER + "/v1/user/rm_device", form(true, "token", token, "device_id", camId), null);
	}

	// Messages (CVR_SERVER)

	public ElteraJson getServiceInfo(String token, String service) {
		return send(GET, cvr("get_service_info?service=" + Uri.encode(service)), null, token);
	}

	/**
	 * Without a serial it fetches the waiting messages; with one it acknowledges up to that serial.
	 */
	public ElteraJson getMessage(String serial, String token) {
		// A serial of "12" gives get_message?serial=12.
		return send(GET, cvr("get_message" + (serial != null ? "?serial=" + Uri.encode(serial) : "")), null, token);
	}

	/**
	 * Relays a message of the P2P library (base64 text) to the peer cid.
	 */
	public ElteraJson sendMessageForP2P(String cid, String token, byte[] message) {
		// new String(bytes) decodes with the default charset, which is UTF-8 on Android.
		return send(POST, cvr("send_message"), json("dst", cid, "content", new String(message)), token);
	}

	/**
	 * Tells the camera, as a TLV message through the cloud, to start the firmware upgrade.
	 */
	public ElteraJson sendMessageForOTA(String camId, String userId, String token) {
		String content = Utility.generateOtaMessageWithTLV(json("ota", "upgrade", "uid", userId).toString());
		return send(POST, cvr("send_message"), json("dst", camId, "content", content), token);
	}

	// Cameras (CVR_SERVER)

	public ElteraJson getCameraList(String token) {
		return send(true, GET, cvr("get_camera_list"), null, token);
	}

	public ElteraJson getCameraSettings(String camId, String token) {
		return getCameraSettings(camId, token, true);
	}

	public ElteraJson getCameraSettings(String camId, String token, boolean isShowDialog) {
		return send(isShowDialog, GET, cvr("get_camera_settings?device_id=" + Uri.encode(camId)), null, token);
	}

	public ElteraJson getCameraStatus(String camId, String token) {
		return send(GET, cvr("get_camera_status?device_id=" + Uri.encode(camId)), null, token);
	}

	/**
	 * Saves the settings screen without waiting for the answer. The objects mirror what
	 * getCameraSettings returns; the name is URL-encoded as the server keeps it.
	 */
	public void updateCameraSettingsNoAck(boolean camera, boolean alert, boolean motion, int motionSensitivity,
			boolean sound, int soundSensitivity, boolean offline, boolean email, boolean hdVideo, boolean view3D,
			String name, boolean speaker, int speakerVolume, boolean mic, int micSensitivity, boolean statusLight,
			boolean rotate, String timezone, String cityIndex, String camId, String token, boolean isShowDialog,
			int nightVision, int brightness, boolean loopRecording) {
		JSONObject settings = json("camera", camera, "hdVideo", hdVideo, "_3dViewer", view3D,
				"motionSensitivity", motionSensitivity, "soundSensitivity", soundSensitivity,
				"speaker", speaker, "speakerVolume", speakerVolume, "audio", mic, "micSensitivity", micSensitivity,
				"statusLight", statusLight, "rotate", rotate, "nightVision", nightVision,
				"brightness", brightness, "loopRecording", loopRecording);
		JSONObject alerts = json("on", alert, "motion", motion, "sound", sound, "offline", offline, "email", email);
		JSONObject profile = json("name", Uri.encode(name), "timezone", timezone, "city", cityIndex);
		// Nothing comes back: a failure is only logged and its code kept for getCode().
		sendNoAck(isShowDialog, json("device_id", camId, "settings", settings, "alerts", alerts, "profile", profile), token);
	}

	public void updateRebootSettingsNoAck(boolean reboot, String camId, String token) {
		// Only settings.reboot is sent, and no dialog is shown.
		sendNoAck(false, json("device_id", camId, "settings", json("reboot", reboot)), token);
	}

	public ElteraJson updateCameraAlert(boolean on, String camId, String token) {
		return send(PUT, cvr("update_camera_settings"), json("device_id", camId, "alerts", json("on", on)), token);
	}

	/**
	 * Starts the cloud-recording free trial.
	 */
	public ElteraJson launchCVR(String camId, String token) {
		return send(POST, cvr("launch_cvr?device_id=" + Uri.encode(camId)), null, token);
	}

	/**
	 * Records how long adding a camera took (start and end in seconds).
	 */
	public void updateStatistics(long startTime, long endTime, String name, String token) {
		// The answer is not used.
		send(POST, cvr("update_statistics"), json("start_time", startTime, "end_time", endTime, "name", name), token);
	}

	/**
	 * Waits for the cloud to bind the camera just paired, sending the progress as msg.what once a
	 * second: either the MQTT "add" message sets mCameraBindingStatus to 2, or the cloud names the
	 * camera that registered for this user. 0 when bound, 1 when the progress reaches 100 first.
	 */
	public int isRegisterSuccessful(int progress, Handler progressHandler) {
		// One poll per second from progress up to 99. Starting at 40 that is at most 60 polls,
		// about a minute, plus the time of each blocking cloud call.
		for (int i = progress; i < 100; i++) {
			if (mCameraBindingStatus == 2 || isCameraRegistered()) {
				// 100 tells the handler the bar is full.
				progressHandler.sendEmptyMessage(100);
				return 0;
			}
			progressHandler.sendEmptyMessage(i);
			try {
				Thread.sleep(ONE_SEC);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure.
				return 1;
			}
		}
		return 1;
	}

	/**
	 * Asks the cloud for the camera that registered for this user since the last ask (204 when
	 * none did); a named one becomes the registered camera, bound.
	 */
	private boolean isCameraRegistered() {
		ElteraJson json = send(GET, cvr("get_registered_camera"), null, getToken());
		JSONObject value = json != null && json.getJsonObj() instanceof JSONObject
				? ((JSONObject) json.getJsonObj()).optJSONObject("value") : null;
		if (value == null) {
			return false;
		}
		// optString gives "" when device_id is missing, and that still counts as bound.
		mRegisterCameraId = value.optString("device_id");
		mCameraBindingStatus = 2;
		return true;
	}

	// Events and recordings (CVR_SERVER)

	/**
	 * The RTSP address of the live stream (timeStamp null) or of the recording at timeStamp.
	 */
	public String getEventRTSPLink(String token, String camId, String timeStamp) {
		ElteraJson json = send(GET, cvr("get_rtsp_link?device_id=" + Uri.encode(camId)
				+ (timeStamp != null ? "&time=" + Uri.encode(timeStamp) : "")), null, token);
		// A missing uri gives null, not "".
		return json != null && json.getJsonObj() instanceof JSONObject
				? ((JSONObject) json.getJsonObj()).optString("uri", null) : null;
	}

	public ElteraJson getEventListByNumber(String token, String camId, int number) {
		return send(true, POST, cvr("get_event_list"),
				json("token", token, "device_id", camId, "number", number, "detail", "true"), token);
	}

	public ElteraJson getEventListByRange(String token, String camId, String range, String endTime, boolean isShowDialog) {
		return send(isShowDialog, POST, cvr("get_event_list"),
				json("token", token, "device_id", camId, "end_time", endTime, "range", range, "detail", "true"), token);
	}

	public ElteraJson getEventListByStart(String token, String camId, String startTime, String endTime, boolean isShowDialog) {
		return send(isShowDialog, POST, cvr("get_event_list"),
				json("token", token, "device_id", camId, "start_time", startTime, "end_time", endTime, "detail", "true"), token);
	}

	public ElteraJson getVideoRecordingListByRange(String token, String camId, String endTime, String range, boolean isShowDialog) {
		return send(isShowDialog, POST, cvr("get_video_list"),
				json("token", token, "device_id", camId, "end_time", endTime, "range", range), token);
	}

	public ElteraJson getVideoRecordingListByStart(String token, String camId, String startTime, String endTime, boolean isShowDialog) {
		return send(isShowDialog, POST, cvr("get_video_list"),
				json("token", token, "device_id", camId, "start_time", startTime, "end_time", endTime), token);
	}

	// YouTube (CVR_SERVER). The update and remove calls never return null: their callers read
	// getStatusCode() straight away.

	public ElteraJson getYoutubeAccount(String token) {
		return send(GET, cvr("get_youtube_account"), null, token);
	}

	public ElteraJson updateYoutubeAccount(String name, String mail, String refreshToken, String token) {
		return sendForStatus(PUT, cvr("update_youtube_account"), json("name", name, "mail", mail, "token", refreshToken), token);
	}

	public ElteraJson removeYoutubeToken(String token) {
		return sendForStatus(DELETE, cvr("remove_youtube_token"), null, token);
	}

	public ElteraJson getYoutubeSettings(String camId, String token) {
		return send(GET, cvr("get_youtube_settings?device_id=" + Uri.encode(camId)), null, token);
	}

	public ElteraJson updateYoutubePrivacy(int privacy, String camId, String token) {
		return sendForStatus(PUT, cvr("update_youtube_settings"), json("device_id", camId, "privacy", privacy), token);
	}

	public ElteraJson updateYoutubeStatus(boolean isEnabled, String camId, String token) {
		return sendForStatus(PUT, cvr("update_youtube_settings"), json("device_id", camId, "youtube", isEnabled), token);
	}

	// Google device sign-in (GOOGLE_SERVER)

	public ElteraJson getGoogleAuthorization() {
		return send(POST, GOOGLE_SERVER + "/o/oauth2/device/code", form(false, "client_id", GOOGLE_CLIENT_ID,
				"scope", "https://www.googleapis.com/auth/youtube email profile"), null);
	}

	public ElteraJson getGoogleToken(String deviceCode) {
		return send(POST, GOOGLE_SERVER + "/o/oauth2/token", form(false, "client_id", GOOGLE_CLIENT_ID,
				"client_secret", GOOGLE_CLIENT_SECRET, "code", deviceCode,
				"grant_type", "http://oauth.net/grant_type/device/1.0"), null);
	}

	public ElteraJson getGoogleAccountInfo(String accessToken) {
		return send(GET, GOOGLE_SERVER + "/plus/v1/people/me?access_token=" + Uri.encode(accessToken), null, null);
	}

	/**
	 * The address of the video's thumbnail, or null when the lookup fails.
	 */
	public String getYoutubeVideoThumbnailPath(String videoId) {
		ElteraJson json = send(GET, GOOGLE_SERVER + "/youtube/v3/videos?part=snippet&id=" + Uri.encode(videoId), null, null);
		if (json == null || !(json.getJsonObj() instanceof JSONObject)) {
			return null;
		}
		try {
			// Any missing level, such as an empty items array, throws a JSONException and gives
			// null.
			return ((JSONObject) json.getJsonObj()).getJSONArray("items").getJSONObject(0)
					.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("high").getString("url");
		} catch (Exception e) {
			return null;
		}
	}

	// The camera's own CGI (LOCAL_SERVER)

	/**
	 * Logs in to the camera and keeps its session cookie for getCookie(). A failed try is repeated
	 * a second later until reLoginCount reaches CAMERA_LOGIN_RETRY.
	 */
	public ElteraJson cameraLogin(String ip, String user, String password, int reLoginCount) {
		// The user and password go URL-encoded in the query string.
		ElteraJson json = send(GET, getCameraUrl(ip, "index.html?user=" + Uri.encode(user) + "&pwd=" + Uri.encode(password)), null, null);
		Header cookie = findHeader(json, "Set-Cookie");
		if (cookie != null) {
			// Only name=value is kept: "sid=ab; path=/" becomes "sid=ab".
			mCookie = cookie.getValue().split(";")[0];
			return json;
		}
		if (reLoginCount < CAMERA_LOGIN_RETRY) {
			try {
				Thread.sleep(ONE_SEC);
			} catch (InterruptedException e) {
				return null;
			}
			// The recursion is at most CAMERA_LOGIN_RETRY levels deep.
			return cameraLogin(ip, user, password, reLoginCount + 1);
		}
		return null;
	}

	public ElteraJson siteSurvey(String ip) {
		return send(GET, getCameraUrl(ip, "wlan_site_survey.cgi"), null, null);
	}

	public ElteraJson changeWifi(String ip, String ssid, String security, String password, String encryption, int channel) {
		return send(POST, getCameraUrl(ip, "change_wifi.cgi"), json("ssid", ssid, "security", security,
				"password", password, "encryption", encryption, "channel", channel), null);
	}

	/**
	 * Gives the camera the home Wi-Fi and the user it is to register with in the cloud.
	 */
	public ElteraJson deviceUserPairing(String ip, String ssid, String security, String password, String encryption, int channel) {
		ElteraJson json = send(POST, getCameraUrl(ip, "dev_register.cgi"), json("ssid", ssid, "security", security,
				"password", password, "encryption", encryption, "channel", channel,
				"token", getToken(), "email", Utility.getUserEmail(mContext)), null);
		if (json != null) {
			// 1 marks the pairing as sent; isRegisterSuccessful waits for 2.
			mCameraBindingStatus = 1;
		}
		return json;
	}

	/**
	 * Starts or stops the camera's YouTube stream. The camera's answer is handed back whatever its
	 * HTTP status, because "Wrong action, double start/stop" comes as a refusal.
	 */
	public YoutubeLiveStreamComponent getLiveStreamingID(String id, String bitrate, String action, String cameraIp) {
		// Here the camera address is built from HTTP + cameraIp + PORT, while the other camera
		// calls take ip as the full base.
		ElteraJson json = request(POST, getCameraUrl(HTTP + cameraIp + PORT, "youtube.cgi"),
				json("id", id, "bitrate", bitrate, "action", action), null);
		if (json == null || !(json.getJsonObj() instanceof JSONObject)) {
			// check is called only to keep the reason for getCode().
			check(json);
			return null;
		}
		JSONObject obj = (JSONObject) json.getJsonObj();
		return new YoutubeLiveStreamComponent(obj.optString("result"), obj.optString("message"));
	}

	/**
	 * The one place a camera URL is built: the camera's address (HTTP + ip + PORT) and the CGI path.
	 * The system property ice.camera (host:port), when set, replaces the address.
	 */
	private static String getCameraUrl(String camera, String path) {
		String standIn = System.getProperty("ice.camera");
		// With ice.camera set to "host:8081", youtube.cgi goes to HTTP + "host:8081/youtube.cgi".
		return (standIn != null ? HTTP + standIn : camera) + "/" + path;
	}

	private static String cvr(String path) {
		// cvr("get_camera_list") gives CVR_SERVER + "/cvr/v1/user/get_camera_list".
		return CVR_SERVER + CVR_PATH + path;
	}

	/**
	 * Sends one request. A request that throws comes back as an ElteraJson without a body whose
	 * status is the local error code; a GET that fails comes back null.
	 */
	@SuppressWarnings("unchecked")
	private ElteraJson request(int method, String url, Object body, String token) {
		try {
			// GET, PUT and DELETE go by method. Any other method is a POST, chosen by body: a form
			// list (no token), no body (token only), JSON without a token, or JSON with one. A PUT
			// body must be a JSONObject or null.
			if (method == GET) {
				return mNetworkManager.getJsonData(url, token);
			} else if (method == PUT) {
				return mNetworkManager.putJsonData(url, (JSONObject) body, token);
			} else if (method == DELETE) {
				return mNetworkManager.delJsonData(url, token);
			} else if (body instanceof ArrayList) {
				return mNetworkManager.postJsonData(url, (ArrayList<NameValuePair>) body);
			} else if (body == null) {
				return mNetworkManager.postJsonData(url, token);
			} else if (token == null) {
				return mNetworkManager.postJsonData(url, (JSONObject) body);
			}
			return mNetworkManager.postJsonData(url, (JSONObject) body, token);
		} catch (Exception e) {
			// Only the part before '?' is logged, so query values such as cameraLogin's pwd stay
			// out of logcat.
			Log.e(TAG, url.split("\\?")[0], e);
			ElteraJson failed = new ElteraJson();
			// There is no body, so check reports this local code as the HTTP status.
			failed.setStatusCode(getErrorCode(e));
			return failed;
		}
	}

	/**
	 * The answer when the server said 200 OK, else null with the reason kept for getCode().
	 */
	private ElteraJson send(int method, String url, Object body, String token) {
		return check(request(method, url, body, token));
	}

	private ElteraJson send(boolean isShowDialog, int method, String url, Object body, String token) {
		if (isShowDialog) {
			// The dismiss is always sent, because send never throws.
			dialogHandler.sendEmptyMessage(0);
		}
		ElteraJson json = send(method, url, body, token);
		if (isShowDialog) {
			dialogHandler.sendEmptyMessage(1);
		}
		return json;
	}

	/**
	 * Like send, but a failure still gives an ElteraJson carrying the HTTP status (or the local
	 * error code), never null.
	 */
	private ElteraJson sendForStatus(int method, String url, JSONObject body, String token) {
		ElteraJson json = request(method, url, body, token);
		// check runs only to record mCode; the answer is returned either way.
		check(json);
		return json;
	}

	private void sendNoAck(boolean isShowDialog, JSONObject body, String token) {
		if (isShowDialog) {
			dialogHandler.sendEmptyMessage(0);
		}
		try {
			// The path is always update_camera_settings, whatever the body holds.
			mNetworkManager.putJsonDataNoAck(cvr("update_camera_settings"), body, token);
		} catch (Exception e) {
			Log.e(TAG, "update_camera_settings", e);
			mCode = String.valueOf(getErrorCode(e));
		}
		if (isShowDialog) {
			dialogHandler.sendEmptyMessage(1);
		}
	}

	private static ElteraJson check(ElteraJson json) {
		// Only 200 counts. 204 (empty list) and other 2xx answers come back null, with mCode set
		// to their status.
		if (json != null && json.getStatusCode() == HttpStatus.SC_OK) {
			return json;
		}
		JSONObject status = json != null && json.getJsonObj() instanceof JSONObject
				? ((JSONObject) json.getJsonObj()).optJSONObject("status") : null;
		// A status.code in the body takes precedence over the HTTP status.
		if (status != null && status.has("code")) {
			mCode = status.optString("code");
		} else {
			// A null answer is reported as ERROR_CONNECT_SERVER_EXCEPTION (-997).
			mCode = String.valueOf(json != null ? json.getStatusCode() : ApiMessage.ERROR_CONNECT_SERVER_EXCEPTION);
		}
		Log.d(TAG, "failed, code " + mCode);
		return null;
	}

	private static int getErrorCode(Exception e) {
		// InterruptedIOException, which covers socket timeouts, is checked first because it is
		// itself an IOException.
		if (e instanceof InterruptedIOException) {
			return ApiMessage.ERROR_CONNECTION_TIME_OUT;
		}
		// Anything else, such as a JSONException or a ClassCastException, gives -996.
		return e instanceof IOException ? ApiMessage.ERROR_CONNECT_SERVER_EXCEPTION : ERROR_BAD_RESPONSE;
	}

	private static Header findHeader(ElteraJson json, String name) {
		if (json != null && json.getHeader() != null) {
			for (Header header : json.getHeader()) {
				// Header names match without regard to case, as in HTTP.
				if (header.getName().equalsIgnoreCase(name)) {
					return header;
				}
			}
		}
		return null;
	}

	/**
	 * A form body from name/value pairs; signed adds the web API's api_key, time (yyyyMMdd) and
	 * api_token = sha1(secret + time).
	 */
	private static ArrayList<NameValuePair> form(boolean signed, String... pairs) {
		ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
		// pairs must hold an even number of strings; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) {
			form.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		if (signed) {
			// The date is eight digits, year, month, day, in the device's default zone, so
			// api_token changes at local midnight.
			String time = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
			form.add(new BasicNameValuePair("api_key", API_KEY));
			form.add(new BasicNameValuePair("api_token", HuzzaDefine.sha1(SECRET_KEY + time)));
			form.add(new BasicNameValuePair("time", time));
		}
		return form;
	}

	/**
	 * A JSON object from name/value pairs; null values are left out.
	 */
	private static JSONObject json(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				// Keys must be Strings, or the cast throws ClassCastException.
				map.put((String) pairs[i], pairs[i + 1]);
			}
		}
		return new JSONObject(map);
	}
}
