/*
 * Bridges JavaScript calls from a Cordova web view to one Huzza instance and routes Huzza's events
 * back to the page. execute picks a branch by action name, ignoring case. Queries and sends answer
 * at once. Login, connect, connectIpcam and disconnect instead store their CallbackContext in
 * CallbackManager under a type and peer id and return without a reply. The Huzza.Callback methods
 * later pop the oldest matching context and resolve it, while the clearTimeoutCallback action
 * fails entries that waited too long. Received data and messages belong to no call and are pushed
 * to the page as DOM events built as JavaScript source.
 */
package com.elvefen.huzza.plugin.cordova;

import com.elvefen.huzza.Huzza;
import com.elvefen.huzza.utility.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class HuzzaCordovaPlugin extends CordovaPlugin implements Huzza.Callback {
	private static final String TAG = "HuzzaPlugin";
	private static final boolean DEBUG = true;

	// JavaScript Call
	private static final String HUZZA_GET_VERSION = "getVersion";
	private static final String HUZZA_GET_TOKEN = "getToken";
	private static final String HUZZA_LOGIN = "login";
	private static final String HUZZA_LOGOUT = "logout";
	private static final String HUZZA_CONNECT = "connect";
	private static final String HUZZA_DISCONNECT = "disconnect";
	private static final String HUZZA_SEND_DATA = "sendData";
	private static final String HUZZA_CONNECT_IPCAM = "connectIpcam";
	private static final String HUZZA_CLEAR_CALLBACK = "clearTimeoutCallback";
	private static final String HUZZA_SET_LOG_LEVEL = "setLogLevel";
	private static final String HUZZA_GET_CONNECTION_TYPE = "getConnectionType";
	private static final String HUZZA_SET_TARGET_IPCAM_ID = "setTargetIpcamId";
	private static final String HUZZA_GET_PEER_LIST = "getPeerList";
	private static final String HUZZA_PUSH_MESSAGE = "pushMessage";

	// JavaScript Event - return to webview
	private static final String HUZZA_EVENT_DISCONNECTED = "huzzaDisconnected";
	private static final String HUZZA_EVENT_DATA_RECEIVED = "huzzaDataReceived";
	private static final String HUZZA_EVENT_MESSAGE_RECEIVED = "huzzaMessageReceived";

	// Huzza Instance
	private Huzza mHuzza;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		// The plugin itself is passed as Huzza's callback, so the events below arrive on this
		// object; the null check keeps one Huzza per plugin instance if initialize runs again.
		if (mHuzza == null) {
			mHuzza = new Huzza(this, Huzza.HUZZA_INIT_TYPE_USER, Huzza.HUZZA_FUNC_FULL);
		}

		mHuzza.setMobileInfo(cordova.getActivity());
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (DEBUG) {
			// Calls to clearTimeoutCallback are left out of the debug log.
			if (!action.equalsIgnoreCase(HUZZA_CLEAR_CALLBACK)) {
				Log.d(TAG, "execute " + action);
			}
		}

		boolean ret = true;

		if (action.equalsIgnoreCase(HUZZA_GET_VERSION)) {
			callbackContext.success(mHuzza.getVersion());
		} else if (action.equalsIgnoreCase(HUZZA_GET_TOKEN)) {
			callbackContext.success(mHuzza.getToken());
		} else if (action.equalsIgnoreCase(HUZZA_LOGIN)) {
			String token1 = args.getString(0);
			String token2 = args.getString(1);

			// The pending login is keyed by the first token, so onLoginSuccess and onLoginFailure
			// resolve it only when their peerId equals that token, ignoring case. It is added
			// before login is called so that a result delivered during the call can still find it.
			CallbackManager.addCallback(HUZZA_LOGIN, token1, callbackContext);
			mHuzza.login(token1, token2);
		} else if (action.equalsIgnoreCase(HUZZA_LOGOUT)) {
			// Every pending context is dropped without a reply before logging out.
			CallbackManager.clearCallbackList();
			mHuzza.logout();
			callbackContext.success();
		} else if (action.equalsIgnoreCase(HUZZA_CONNECT)) {
			String peerId = args.getString(0);

			CallbackManager.addCallback(HUZZA_CONNECT, peerId, callbackContext);
			mHuzza.connect(peerId);
		} else if (action.equalsIgnoreCase(HUZZA_CONNECT_IPCAM)) {
			String peerId = args.getString(0);

			// Stored under the connect type, so onConnectSuccess and onConnectFailure also resolve
			// IP camera connections, and the fixed 40000 ms connect timeout applies to them too.
			CallbackManager.addCallback(HUZZA_CONNECT, peerId, callbackContext);
			mHuzza.connectIPCam(peerId);
		} else if (action.equalsIgnoreCase(HUZZA_DISCONNECT)) {
			String peerId = args.getString(0);

			CallbackManager.addCallback(HUZZA_DISCONNECT, peerId, callbackContext);
			mHuzza.disconnect(peerId);
		} else if (action.equalsIgnoreCase(HUZZA_SEND_DATA)) {
			String peerId = args.getString(0);

			JSONArray jsonArray = args.getJSONArray(1);
			byte[] byteArrayData = new byte[jsonArray.length()];
			// Each JavaScript number keeps only its low 8 bits: 200 becomes -56 and 256 becomes 0.
			for (int i = 0; i < byteArrayData.length; i++) {
				byteArrayData[i] = (byte) jsonArray.getInt(i);
			}

			mHuzza.sendData(peerId, byteArrayData);

			// Success here means only that sendData returned; no delivery result is awaited.
			callbackContext.success();
		} else if (action.equalsIgnoreCase(HUZZA_PUSH_MESSAGE)) {
			String peerId = args.getString(0);

			JSONArray jsonArray = args.getJSONArray(1);
			byte[] byteArrayData = new byte[jsonArray.length()];
			for (int i = 0; i < byteArrayData.length; i++) {
				byteArrayData[i] = (byte) jsonArray.getInt(i);
			}

			mHuzza.pushMessage(peerId, byteArrayData);

			callbackContext.success();
		} else if (action.equalsIgnoreCase(HUZZA_CLEAR_CALLBACK)) {
			int timeout = args.getInt(0);

			// Timeouts are in milliseconds because isTimeout compares them with a
			// System.currentTimeMillis difference. Login uses the value passed from JavaScript,
			// and connect uses a fixed 40000. For example, with 5000, a login registered 5000 ms
			// ago has timed out and gets the error "timeout".
			CallbackManager.clearTimeoutCallback(HUZZA_LOGIN, timeout);
			CallbackManager.clearTimeoutCallback(HUZZA_CONNECT, 40000);
		} else if (action.equalsIgnoreCase(HUZZA_SET_LOG_LEVEL)) {
			String logLevelStr = args.getString(0);
			Huzza.LogLevel logLevel = null;

			if (logLevelStr.equalsIgnoreCase("DEBUG")) {
				logLevel = Huzza.LogLevel.DEBUG;
			} else if (logLevelStr.equalsIgnoreCase("INFO")) {
				logLevel = Huzza.LogLevel.INFO;
			} else if (logLevelStr.equalsIgnoreCase("WARN")) {
				logLevel = Huzza.LogLevel.WARN;
			} else if (logLevelStr.equalsIgnoreCase("ERROR")) {
				logLevel = Huzza.LogLevel.ERROR;
			} else if (logLevelStr.equalsIgnoreCase("FATAL")) {
				logLevel = Huzza.LogLevel.FATAL;
			} else {
				Log.e(TAG, "illegal log level type from huzza.js: " + logLevelStr);
				callbackContext.error("logLevel cloud be DEBUG, INFO, WARN, ERROR, FATAL");
				// The bad level gets an error reply and true is returned, so Cordova treats the
				// action as handled rather than unknown.
				return true;
			}

			mHuzza.setLogLevel(logLevel);
			callbackContext.success();
		} else if (action.equalsIgnoreCase(HUZZA_GET_CONNECTION_TYPE)) {
			String peerId = args.getString(0);

			String result = mHuzza.getConnectionType(peerId);

			if (result == null) {
				callbackContext.error("undefined connection type");
			} else {
				callbackContext.success(result);
			}
		} else if (action.equalsIgnoreCase(HUZZA_SET_TARGET_IPCAM_ID)) {
			String peerId = args.getString(0);

			mHuzza.setForwardLayerParas(peerId, 0);
			callbackContext.success();
		} else if (action.equalsIgnoreCase(HUZZA_GET_PEER_LIST)) {
			List<Huzza.Peer> peerList = mHuzza.getPeerList();

			// A null list and an empty list both produce an empty JSON array.
			if (peerList == null || peerList.size() == 0) {
				JSONArray jArr = new JSONArray();
				callbackContext.success(jArr);
			} else {
				StringBuffer buffer = new StringBuffer();
				buffer.append("[");

				Huzza.Peer peer;
				for (int i = 0; i < peerList.size(); i++) {
					peer = peerList.get(i);

					// Single-quoted strings from toJsonString are accepted by org.json, and a null
					// field becomes JSON null.
					buffer.append(String.format("{'name':%s,'id':%s,'ip':%s,'type':%s,'profile':%s},", toJsonString(peer.getName()),
							toJsonString(peer.getId()), toJsonString(peer.getIp()), toJsonString(peer.getType()), toJsonString(peer.getProfile())));
				}

				// Every object was followed by a comma; the last comma is swapped for the closing
				// bracket, so two peers give [{...},{...}].
				buffer.setCharAt(buffer.length() - 1, ']');

				callbackContext.success(new JSONArray(buffer.toString()));
			}
		} else {
			ret = false;
		}

		return ret;
	}

	@Override
	public void onLoginSuccess(String peerId, String token) {
		// Null means no matching entry remains, for example after clearTimeoutCallback removed it
		// or logout cleared the list; the result is then only logged.
		CallbackContext callbackContext = CallbackManager.popFirstCallback(HUZZA_LOGIN, peerId);
		if (callbackContext == null) {
			Log.w(TAG, "onLoginSuccess callback can't return to webView; might be already timeout.");
		} else {
			callbackContext.success(token);
		}
	}

	@Override
	public void onLoginFailure(String peerId, String errMsg) {
		CallbackContext callbackContext = CallbackManager.popFirstCallback(HUZZA_LOGIN, peerId);
		if (callbackContext == null) {
			Log.w(TAG, "onLoginFailure callback can't return to webView; might be already timeout.");
		} else {
			callbackContext.error(errMsg);
		}
	}

	@Override
	public void onConnectSuccess(String peerId) {
		CallbackContext callbackContext = CallbackManager.popFirstCallback(HUZZA_CONNECT, peerId);
		if (callbackContext == null) {
			Log.w(TAG, "onConnectSuccess callback can't return to webView; might be already timeout.");
		} else {
			callbackContext.success();
		}
	}

	@Override
	public void onConnectFailure(String peerId, String errMsg) {
		CallbackContext callbackContext = CallbackManager.popFirstCallback(HUZZA_CONNECT, peerId);
		if (callbackContext == null) {
			Log.w(TAG, "onConnectFailure callback can't return to webView; might be already timeout.");
		} else {
			callbackContext.error(errMsg);
		}
	}

	@Override
	public void onDisconnectSuccess(String peerId) {
		CallbackContext callbackContext = CallbackManager.popFirstCallback(HUZZA_DISCONNECT, peerId);
		if (callbackContext == null) {
			Log.w(TAG, "onDisconnectSuccess callback can't return to webView; might be already timeout.");
		} else {
			callbackContext.success();
		}
	}

	@Override
	public void onDisconnectFailure(String peerId, String errMsg) {
		CallbackContext callbackContext = CallbackManager.popFirstCallback(HUZZA_DISCONNECT, peerId);
		if (callbackContext == null) {
			Log.w(TAG, "onDisconnectFailure callback can't return to webView; might be already timeout.");
		} else {
			callbackContext.error(errMsg);
		}
	}

	@Override
	public void onDisconnected(String peerId) {
		// The event name and peer id go through toJsonString, so they become JavaScript string
		// literals, and a null peer id becomes null.
		String js = String.format("var e = document.createEvent('Events');e.initEvent(%s);e.peerId = %s;document.dispatchEvent(e);",
				toJsonString(HUZZA_EVENT_DISCONNECTED), toJsonString(peerId));

		this.webView.sendJavascript(js);
	}

	@Override
	public void onRemoteDisconnected(String peerId) {
		// Do nothing
	}

	@Override
	public void onDataReceived(String peerId, int streamId, byte[] byteArrayData, int size) {
		StringBuffer dataStr = new StringBuffer();

		dataStr.append("[");
		// Only the first size bytes are written, so size must not exceed the array length. Bytes
		// appear signed, so 0xFF is -1, and a size of 0 gives [].
		for (int i = 0; i < size; i++) {
			dataStr.append(byteArrayData[i]);

			if (i != size - 1) {
				dataStr.append(",");
			}
		}
		dataStr.append("]");

		// The number list is inserted unquoted, so e.byteArrayData is a JavaScript array of
		// numbers; streamId is not passed to the page.
		String js = String.format("var e = document.createEvent('Events');e.initEvent(%s);e.peerId = %s;e.byteArrayData = %s;document.dispatchEvent(e);",
				toJsonString(HUZZA_EVENT_DATA_RECEIVED), toJsonString(peerId), dataStr.toString());

		this.webView.sendJavascript(js);
	}

	@Override
	public void onMessageReceived(String peerId, byte[] byteArrayData, int size) {
		StringBuffer dataStr = new StringBuffer();

		dataStr.append("[");
		for (int i = 0; i < size; i++) {
			dataStr.append(byteArrayData[i]);

			if (i != size - 1) {
				dataStr.append(",");
			}
		}
		dataStr.append("]");

		String js = String.format("var e = document.createEvent('Events');e.initEvent(%s);e.peerId = %s;e.byteArrayData = %s;document.dispatchEvent(e);",
				toJsonString(HUZZA_EVENT_MESSAGE_RECEIVED), toJsonString(peerId), dataStr.toString());

		this.webView.sendJavascript(js);
	}

	@Override
	public void onMQTTConnected(boolean isFirstTimeConnected) {
		// do nothing
	}

	// The default function onSendMessageOut is a function which do nothing.
	@Override
	public void onSendMessageOut(String pid, byte[] message, int cid) {
		// do nothing
	}

	// The default function onSMMessageReceived is a function which do nothing.
	@Override
	public void onSMMessageReceived(String pid, byte[] byteArrayData, int size) {
		// do nothing
	}

	@Override
	public void onSSDPNeighborChanged() {
		// do nothing
	}

	private String toJsonString(String str) {
		// Escape backslashes and quotes so the value stays inside its single-quoted literal
		return (str == null) ? "null" : "'" + str.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	@Override
	public void onCVRReady(String peerId) {
		// do nothing
	}

	@Override
	public void onCVRClose(String peerId) {
		// do nothing
	}

	/**
	 * The list is static, so pending entries are shared by every plugin instance. Entries keep
	 * insertion order, which gives popFirstCallback its first-in-first-out matching.
	 */
	private static class CallbackManager {
		private static List<Callback> mCallbackList = new ArrayList<Callback>();

		private static class Callback {
			private String type;
			private String peerId;
			private CallbackContext callbackContext;
			/**
			 * Creation time in milliseconds, the base that isTimeout measures from.
			 */
			private long createTime;

			public Callback(String type, String peerId, CallbackContext callbackContext) {
				this.type = type;
				this.peerId = peerId;
				this.callbackContext = callbackContext;
				this.createTime = System.currentTimeMillis();
			}

			public String getType() {
				return this.type;
			}

			public String getPeerId() {
				return this.peerId;
			}

			public CallbackContext getCallbackContext() {
				return this.callbackContext;
			}

			public boolean isTimeout(long timeout) {
				// The comparison is inclusive: an entry aged exactly the timeout counts as timed
				// out.
				return (System.currentTimeMillis() - this.createTime) >= timeout;
			}

			@Override
			public String toString() {
				return String.format("%s %s %s", type, peerId, callbackContext.getCallbackId());
			}
		}

		public static void addCallback(String type, String peerId, CallbackContext callbackContext) {
			mCallbackList.add(new Callback(type, peerId, callbackContext));
		}

		/**
		 * find and pop out first correct callback on the list.<br>
		 * This is a FIFO structure.<br>
		 * if you add 3 callbacks, and they're are A, B, A, then you find A,
		 * A<br>
		 * you will find first A first, and second A next.<br>
		 * 
		 * @param type
		 *            - the callback type
		 * @param peerId
		 *            - the callback belongs to
		 * 
		 * @return popFirstCallback
		 *         if found, return the top of first correct callback of list else,
		 *         return null
		 */
		public static CallbackContext popFirstCallback(String type, String peerId) {
			boolean isFound = false;
			int location = 0;

			// location counts the entries passed, so on a match it is the index of the first
			// match. When nothing matches it ends at the list size, but isFound stays false.
			for (Callback callback : mCallbackList) {
				// Type and peer id are both matched ignoring case, unlike clearTimeoutCallback,
				// which compares the type exactly.
				if (callback.getType().equalsIgnoreCase(type) && callback.getPeerId().equalsIgnoreCase(peerId)) {
					isFound = true;
					break;
				}

				location++;
			}

			CallbackContext result = null;

			if (isFound) {
				result = mCallbackList.get(location).getCallbackContext();
				// Removal is by index, so only this first match leaves the list; later duplicates
				// wait for the next call.
				mCallbackList.remove(location);
			}

			return result;
		}

		public static void showCallbackList() {
			Log.i(TAG + ".CallbackManager", "================ Callback List ================");

			int i = 0;
			for (Callback callback : mCallbackList) {
				// Entries are numbered from 1 in list order.
				Log.i(TAG + ".CallbackManager", (i + 1) + ". " + callback);
				i++;
			}
		}

		public static void clearCallbackList() {
			mCallbackList.clear();
		}

		public static void clearTimeoutCallback(String type, int timeout) {
			// The list is changed during the loop, which is why it is walked by index rather than
			// with an iterator.
			for (int i = 0; i < mCallbackList.size(); i++) {
				Callback callback = mCallbackList.get(i);

				if (!callback.getType().equals(type)) {
					continue;
				}

				if (callback.isTimeout(timeout)) {
					String msg = String.format("%s %s %s is timeout", callback.getType(), callback.getPeerId(), callback.getCallbackContext()
							.getCallbackId());

					Log.w(TAG + ".CallbackManager", msg);

					CallbackContext context = callback.getCallbackContext();
					if (context != null) {
						context.error("timeout");
					}

					// Decrementing i makes the next pass look at the entry that shifted into this
					// slot. With [A, B] and A timed out at i = 0, i becomes -1 and the loop moves
					// on to 0, which now holds B.
					mCallbackList.remove(i--);
				}
			}
		}
	}
}
