/*
 * Keeps a shared list of HuzzaDevice entries with their P2P and CVR states, forwards calls to
 * HuzzaManager, and reports events first to one main listener and then to each listener in a list.
 * Engine events arrive through the HuzzaManagerListener registered at class load, which updates
 * device states before notifying listeners. Incoming data goes to a CloudAgent, whose callback
 * either hands a reply to the pending sendCommand callback or parses it into a typed message.
 * start(Context) must run first: it builds the relogin alarm intent and the broadcast receiver,
 * and it supplies the Context that login needs to save credentials for later relogins. Connect
 * attempts made while MQTT is down are marked WAIT_MQTT, and a failed attempt in that state is
 * retried once.
 */
package com.elvefen.huzza.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;

import com.elvefen.huzza.Huzza;
import com.elvefen.huzza.data.Connectivity;
import com.elvefen.huzza.data.HuzzaDevice;
import com.elvefen.huzza.plugin.CloudAgent;
import com.elvefen.huzza.plugin.CloudAgentCommand;
import com.elvefen.huzza.plugin.CloudAgentCommandHelper;
import com.elvefen.huzza.plugin.CloudAgentRequestManager;
import com.elvefen.huzza.plugin.callback.SendCommandCallback;
import com.elvefen.huzza.utility.Log;
import com.elvefen.huzza.webapi.CipherUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EasyHuzzaManager {

    /**
     * Set as a device's error message when it is disconnected locally, or when the engine reports
     * a remote or plain disconnect, so listeners can tell these apart from connect failures.
     */
    public static final String P2P_ERROR_MESSAGE_DISCONNECTED = "Disconnected";

    public static final String PEER_ID_SYSTEM = "system";

    /**
     * Every event reaches the main listener first and then each added listener in order, on the
     * thread that raised it, which can be the CVR check's Timer thread.
     */
    public interface Listener {
        /**
         * For login events peer_id holds the uid that the engine passes back, not a device id.
         */
        void onLogin(String peer_id, boolean success, String error_message);

        void onConnectivityChanged(String peer_id, Connectivity.Type type, Connectivity.Status status);

        /**
         * type is a HuzzaMessage.Type value, and object depends on it: the parsed object, a String
         * for UNKNOWN_STRING, the raw bytes for UNKNOWN and PARSE_ERROR, or the CloudAgentCommand
         * for UNKNOWN_TLV.
         */
        void onMessageReceived(String peer_id, int type, Object object);

        void onSSDPNeighborChanged();
    }

    private static final String TAG = "EasyHuzzaManager";
    /**
     * Used when saving and when reading back the login entries, so both paths must use this same
     * value.
     */
    private static final String ENCRYPT_KEY = "elvefen_huzza";
    /**
     * 5 h = 5*60*60*1000 = 18,000,000 ms, the delay after a successful login before the relogin
     * alarm fires. The product is computed in int before it widens to long, so a much larger hour
     * count would overflow.
     */
    private static final long RELOGIN_TIMER = 5 * 60 * 60 * 1000;
    /**
     * 60,000 ms wait before a failed relogin is tried again.
     */
    private static final long RELOGIN_RETRY_TIMER = 60 * 1000;

    /**
     * Null until start() runs. While it is null, saving credentials and relogin do nothing.
     */
    private static Context sContext = null;
    private static AlarmManager sAlarmManager;
    /**
     * Fallback uid set through setUid. getUid returns it only while the engine reports no uid.
     */
    private static String user_id;
    /**
     * Optional, and notified before the listeners in sListenerList. Null means no main listener.
     */
    private static Listener sMainListner;
    private static HuzzaMessageParser sMessageParse;

    /**
     * Starts true, so a relogin requested before any connectivity broadcast arrives still goes
     * ahead.
     */
    private static boolean sNetworkIsAlive = true;
    /**
     * True from the relogin broadcast until resetRelogin. While it is set, a network-up event or a
     * failed login triggers another relogin.
     */
    private static boolean sIsRelogin = false;
    /**
     * Decides whether a new connect attempt starts as CONNECTING or as WAIT_MQTT. Only
     * onMQTTConnected and logout change it.
     */
    private static boolean sMQTTConnected = false;


    /**
     * The wrappers make single calls atomic but not iteration, so every loop over these lists
     * locks the list object explicitly.
     */
    private static final List<Listener> sListenerList = Collections.synchronizedList(new ArrayList<Listener>());
    private static final List<HuzzaDevice> sDeviceList = Collections.synchronizedList(new ArrayList<HuzzaDevice>());
    /**
     * Peer ids for which a CVR_ON message has arrived. checkCVRState clears them before asking and
     * its timer consumes them, and the list can hold duplicates.
     */
    private static final List<String> sReceiveCVROnlineList = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Created during class initialization, so incoming data can be dispatched before start() is
     * called.
     */
    private static final CloudAgent sCloudAgent = new CloudAgent(new HuzzaCouldCMDListener());


    /**
     * Appended to the app's package name, so the relogin action differs for each application
     * package.
     */
    public static final String RELOGIN_INTENT_ACTION_TAIL = ".huzza.action.RELOGIN";
    private static String sReloginIntentAction;

    private static PendingIntent sReloginPendingIntent;

    /**
     * The no-argument Handler binds to the Looper of the thread that first initializes this class,
     * so that thread must have one, and retry tasks run on it.
     */
    private static final Handler sHandler = new Handler();
    private static final Runnable sReloginRetryTask = new ReloginRunnable();

    static {
        // Registering at class load means engine callbacks reach this class before any public
        // method is used. Installing the default parser ensures sMessageParse is set before any SM
        // or command message is parsed.
        HuzzaManager.addCallback(new HuzzaManagerListener());
        setFormatParser(new HuzzaDefaultParser());
    }

    /**
     * Only the first call has any effect, and later contexts are ignored. It creates the
     * PendingIntent that the login-success alarm fires, and registers one receiver for
     * connectivity changes and for that relogin action.
     */
    public static void start(Context context) {
        if (sContext == null) {
            sContext = context;
            sAlarmManager = (AlarmManager) sContext
                    .getSystemService(Context.ALARM_SERVICE);
            sReloginIntentAction = context.getPackageName()
                    + RELOGIN_INTENT_ACTION_TAIL;
            Intent reloginIntent = new Intent(sReloginIntentAction);
            // resetRelogin cancels the alarm through this same PendingIntent object, and a later
            // alarm set with it replaces the earlier one.
            sReloginPendingIntent = PendingIntent
                    .getBroadcast(sContext, 0, reloginIntent, 0);

            IntentFilter generalIntentFilter = new IntentFilter();
            generalIntentFilter
                    .addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            generalIntentFilter.addAction(sReloginIntentAction);
            sContext.registerReceiver(new GeneralBroadcastReceiver(),
                    generalIntentFilter);
        }
    }

    /**
     * A null parser is ignored and the current parser stays in place.
     */
    private static void setFormatParser(HuzzaMessageParser syntax) {
        if (syntax != null) {
            sMessageParse = syntax;
        }
    }

    /**
     * Replaces any earlier main listener. Passing null stops main-listener notifications.
     */
    public static void setMainCallback(Listener listener) {
        sMainListner = listener;
        Log.i(TAG, "set main listener");
    }

    /**
     * Duplicates are not checked, so a listener added twice gets every event twice.
     */
    public static void addCallback(Listener listener) {
        sListenerList.add(listener);
        Log.i(TAG, "add callback, number of listener = " + sListenerList.size());
    }

    public static void removeCallback(Listener listener) {
        sListenerList.remove(listener);
        Log.i(TAG, "remove callback, number of listener = " + sListenerList.size());
    }

    public static void removeCallbacks() {
        sListenerList.clear();
        Log.i(TAG, "remove callbacks, number of listener = " + sListenerList.size());
    }

    /**
     * Matches on peerId only. If the id is already listed it returns false and leaves the existing
     * entry unchanged.
     */
    public static boolean addDevice(HuzzaDevice device) {
        synchronized (sDeviceList) {
            for (int i = 0; i < sDeviceList.size(); ++i) {
                if (sDeviceList.get(i).peerId.equals(device.peerId)) {
                    Log.w(TAG, "add device, but device already eixsts: "
                            + device.peerId);
                    return false;
                }
            }
        }

        sDeviceList.add(device);
        Log.i(TAG, "add device: " + device.peerId);
        return true;
    }

    /**
     * Disconnects the matched device first, which reports CVR and P2P DISCONNECTED to listeners,
     * and then removes it while still holding the list lock. Returns false when no device has that
     * id.
     */
    public static boolean removeDevice(String peer_id) {
        synchronized (sDeviceList) {
            for (int i = 0; i < sDeviceList.size(); ++i) {
                if (sDeviceList.get(i).peerId.equals(peer_id)) {
                    checkAndDisconnectToDevice(sDeviceList.get(i));
                    sDeviceList.remove(i);
                    Log.i(TAG, "remove device: " + peer_id);
                    return true;
                }
            }
        }
        Log.w(TAG, "remove device, but device doesn't eixsts:" + peer_id);
        return false;
    }

    /**
     * Disconnecting before clearing lets listeners receive DISCONNECTED events for devices that
     * are still in the list.
     */
    public static void removeAllDevices() {
        disconnectToAllDevices();
        sDeviceList.clear();
        Log.i(TAG, "remove all devices");
    }

    /**
     * Returns the live synchronized list itself, so a caller iterating it must synchronize on it
     * as the code here does.
     */
    public static List<HuzzaDevice> getDeviceList() {
        return sDeviceList;
    }

    public static int getDeviceSize() {
        return sDeviceList.size();
    }

    public static HuzzaDevice getDevice(String peer_id) {
        return findDevice(peer_id);
    }

    /**
     * Returns null when the index is at or beyond the current size.
     */
    public static HuzzaDevice getDevice(int index) {
        return findDevice(index);
    }

    public static void connectToDevice(String peer_id) {
        connectToDevice(peer_id, false);
    }

    /**
     * With check_stream_state true, a device that is already connected is asked for its CVR state
     * instead of being left alone.
     */
    public static void connectToDevice(String peer_id, boolean check_stream_state) {
        HuzzaDevice device = findDevice(peer_id);
        if (device != null) {
            checkAndConnectToDevice(device, check_stream_state);
        }
    }

    public static void connectToAllDevices() {
        connectToAllDevices(false);
    }

    /**
     * The list lock is held for the whole loop, so listener callbacks raised by each connect run
     * while it is held.
     */
    public static void connectToAllDevices(boolean check_stream_state) {
        synchronized (sDeviceList) {
            for (int i = 0; i < sDeviceList.size(); ++i) {
                checkAndConnectToDevice(sDeviceList.get(i), check_stream_state);
            }
        }
    }

    public static void disconnectToDevice(String peer_id) {
        HuzzaDevice device = findDevice(peer_id);
        if (device != null) {
            checkAndDisconnectToDevice(device);
        }
    }

    public static void disconnectToAllDevices() {
        synchronized (sDeviceList) {
            for (int i = 0; i < sDeviceList.size(); ++i) {
                checkAndDisconnectToDevice(sDeviceList.get(i));
            }
        }
    }

    /**
     * ************************************** FUNCTION *************************************
     */

    public static void P2PSysRestart(int new_token_flag, int force_new_thread_flag) {
        HuzzaManager.P2PSysRestart(new_token_flag, force_new_thread_flag);
    }

    public static void P2PSysSuspend() {
        HuzzaManager.P2PSysSuspend();
    }

    /**
     * The id is lowercased both for storage and for the engine. resetRelogin runs first, so a
     * user-started login cancels any pending alarm or retry, and a failure is not retried.
     */
    public static void login(String user_id, String pass) {
        resetRelogin();
        saveLoginId(user_id.toLowerCase());
        saveLoginPW(pass);
        HuzzaManager.login(user_id.toLowerCase(), pass);
    }

    /**
     * Clearing the MQTT flag first means later connect attempts start in WAIT_MQTT until
     * onMQTTConnected(true) arrives.
     */
    public static void logout() {
        sMQTTConnected = false;

        disconnectToAllDevices();
        resetRelogin();
        HuzzaManager.logout();
    }

    /**
     * Sends the whole array, since the size is taken from data.length.
     */
    public static void sendData(String peer_id, byte[] data) {
        sendData(peer_id, data, data.length);
    }

    /**
     * BEE devices go through sendBeeData and other devices through the plain send. An id not in
     * the device list is dropped without notice.
     */
    public static void sendData(String peer_id, byte[] data, int size) {
        HuzzaDevice device = findDevice(peer_id);
        if (device != null) {
            if (device.library_type.equals(Connectivity.Library_Type.BEE)) {
                sendBeeData(peer_id, data, size);
            } else {
                HuzzaManager.sendData(peer_id, data, size);
            }
        }
    }

    public static void sendRData(String peer_id, byte[] data) {
        sendRData(peer_id, data, data.length);
    }

    /**
     * Unlike sendData, this does not check the device list, so it forwards for any peer id.
     */
    public static void sendRData(String peer_id, byte[] data, int size) {
        HuzzaManager.sendRData(peer_id, data, size);
    }

    public static void sendBeeData(String peer_id, byte[] data) {
        sendBeeData(peer_id, data, data.length);
    }

    public static void sendBeeData(String peer_id, byte[] data, int size) {
        HuzzaManager.sendBeeData(peer_id, data, size);
    }

    /**
     * The device's library type selects the transport used by the cloud agent. For an unknown peer
     * nothing is sent and the callback is not used.
     */
    public static void sendCommand(String peer_id, CloudAgentCommand command, SendCommandCallback callback) {
        HuzzaDevice device = findDevice(peer_id);
        if (device != null) {
            if (device.library_type.equals(Connectivity.Library_Type.BEE)) {
                sCloudAgent.sendCommand(peer_id, command, callback, Connectivity.Library_Type.BEE);
            } else {
                sCloudAgent.sendCommand(peer_id, command, callback, Connectivity.Library_Type.HUZZA);
            }
        }
    }

    public static void pushMessage(String peer_id, byte[] data) {
        HuzzaManager.pushMessage(peer_id, data);
    }

    public static int getSelfMecMessage() {
        return HuzzaManager.getSelfMecMessage();
    }

    public static void setMobileInfo(Context context) {
        HuzzaManager.setMobileInfo(context);
    }

    public static void setForwardLayerParas(String peer_id, int type) {
        HuzzaManager.setForwardLayerParas(peer_id, type);
    }

    public static void setAPIKeySecret(String apiKey, String apiSecret) {
        HuzzaManager.setApiKeySecret(apiKey, apiSecret);
    }

    public static void setTimeZone(int vTzMinute) {
        HuzzaManager.setTimeZone(vTzMinute);
    }

    public static void setSSDPMulticastPeriod(int period_sec) {
        HuzzaManager.setSSDPMulticastPeriod(period_sec);
    }

    public static void setSSDPPort(int port) {
        HuzzaManager.setSSDPPort(port);
    }

    public static void setSSDPProfile(String description) {
        HuzzaManager.setSSDPProfile(description);
    }

    public static void setSSDPSearchTarget(String search_target){
        HuzzaManager.setSSDPSearchTarget(search_target);
    }
    
    public static void setSMServerURL(String url) {
        HuzzaManager.setSMServerURL(url);
    }

    public static int setLogLevel(Huzza.LogLevel log_level) {
        return HuzzaManager.setLogLevel(log_level);
    }

    public static void setUpperLogLevel(Log.LogLevel log_level) {
        Log.setLogLevel(log_level);
    }

    public static void ssdpEnable(int is_enable) {
        HuzzaManager.ssdpEnable(is_enable);
    }

    public static void ssdpDebug(boolean on_sniff) {
        HuzzaManager.ssdpDebug(on_sniff);
    }
    
    public static int getFakeRTSPServerPort() {
    	return HuzzaManager.getFakeRTSPServerPort();
    }
    
    public static List<Huzza.Peer> getPeerList() {
        return HuzzaManager.getPeerList();
    }

    /**
     * ************************************** GETTER & SETTER *************************************
     */

    public static String getUid() {
        // The engine's uid takes precedence, and the value from setUid is only a fallback.
        return HuzzaManager.getUid() == null ? user_id : HuzzaManager.getUid();
    }

    public static void setUid(String user_id) {
        EasyHuzzaManager.user_id = user_id;
    }

    public static String getToken() {
        return HuzzaManager.getToken();
    }

    public static String getConnectionType(String peer_id) {
        return HuzzaManager.getConnectionType(peer_id);
    }

    public static int getConnectedCount(String peer_id) {
        return HuzzaManager.getConnectedCount(peer_id);
    }

    public static Huzza.CVR_INFO getCVRInfo() {
        return HuzzaManager.getCVRInfo();
    }

    public static Huzza.MobileInfo GetMobileInfo() {
        return HuzzaManager.GetMobileInfo();
    }

    /**
     * ************************************** PRIVATE METHOD *************************************
     */

    private static void connectToDeviceInternal(HuzzaDevice device) {
        // BEE devices use connectBee. Others use connectIPCam with the device's own
        // p2p_connection_type.
        if (device.library_type.equals(Connectivity.Library_Type.BEE)) {
            Log.d(TAG, "connect to Bee " + device.peerId + ", P2P status = " + device.p2pStatus);

            HuzzaManager.connectBee(device.peerId);
        } else {
            Log.d(TAG, "connect to " + device.peerId + ", P2P status = " + device.p2pStatus);

            HuzzaManager.connectIPCam(device.peerId, device.p2p_connection_type);
        }
    }

    /**
     * Linear search that returns the first entry whose peerId equals the argument, or null.
     */
    private static HuzzaDevice findDevice(String peer_id) {
        synchronized (sDeviceList) {
            for (int i = 0; i < sDeviceList.size(); ++i) {
                if (sDeviceList.get(i).peerId.equals(peer_id)) {
                    return sDeviceList.get(i);
                }
            }
        }

        return null;
    }

    private static HuzzaDevice findDevice(int list_index) {
        if (list_index < sDeviceList.size()) {
            return sDeviceList.get(list_index);
        } else {
            return null;
        }
    }

    /**
     * Only DISCONNECTED or WAIT_MQTT starts a new attempt, and CONNECTING is left alone so no
     * second attempt is issued. Example: with MQTT down, a DISCONNECTED device becomes WAIT_MQTT,
     * the connect is still issued, and listeners receive P2P WAIT_MQTT.
     */
    private static void checkAndConnectToDevice(HuzzaDevice device, boolean check_stream_state) {
        switch (device.p2pStatus) {
            case DISCONNECTED:
            case WAIT_MQTT:
                if (sMQTTConnected) {
                    device.p2pStatus = Connectivity.Status.CONNECTING;
                } else {
                    device.p2pStatus = Connectivity.Status.WAIT_MQTT;
                }
                // A count of -1 and an empty type mark that there is no live link.
                // setDeviceP2PConnectivity fills in real values from the engine on success.
                device.p2pConnectedCount = -1;
                device.p2pConnectionType = "";
                device.p2pErrorMessage = "";

                connectToDeviceInternal(device);
                callbackConnectivityChanged(device.peerId, Connectivity.Type.P2P, device.p2pStatus);
                break;
            case CONNECTED:
                // For a connected device, the CVR probe runs only when the caller asked for it,
                // CVR is DISCONNECTED, and the engine's connected count is above 1.
                if (check_stream_state && device.cvrStatus.equals(Connectivity.Status.DISCONNECTED)
                        && device.p2pConnectedCount > 1) {
                    checkCVRState(device.peerId);
                }
                break;
        }
    }

    /**
     * CVR is reported closed before P2P, so listeners see CVR DISCONNECTED first. A device already
     * DISCONNECTED on P2P causes no engine call and no P2P event.
     */
    private static void checkAndDisconnectToDevice(HuzzaDevice device) {
        switch (device.cvrStatus) {
            case CONNECTED:
                device.cvrStatus = Connectivity.Status.DISCONNECTED;
                Log.d(TAG, "disconnect to " + device.peerId + ", CVR status = " + device.cvrStatus);

                callbackConnectivityChanged(device.peerId, Connectivity.Type.CVR, device.cvrStatus);
                break;
        }

        switch (device.p2pStatus) {
            case WAIT_MQTT:
            case CONNECTING:
            case CONNECTED:
                device.p2pStatus = Connectivity.Status.DISCONNECTED;
                device.p2pConnectedCount = -1;
                device.p2pConnectionType = "";
                device.p2pErrorMessage = P2P_ERROR_MESSAGE_DISCONNECTED;

                Log.d(TAG, "disconnect to " + device.peerId + ", P2P status = " + device.p2pStatus);

                // disconnectIPCam is used here for every library type, BEE included.
                HuzzaManager.disconnectIPCam(device.peerId);
                callbackConnectivityChanged(device.peerId, Connectivity.Type.P2P, device.p2pStatus);
                break;
        }
    }

    /**
     * Success sets CONNECTED and copies the count and type from the engine. A connect failure
     * while the device is WAIT_MQTT reissues the connect once as CONNECTING. Example: the first
     * onConnectFailure moves WAIT_MQTT to CONNECTING, and a second failure sets DISCONNECTED with
     * the error text. Ids not in the list are ignored.
     */
    private static void setDeviceP2PConnectivity(String peer_id, boolean ready,
                                                 boolean is_disconnect_callback, String error_message) {
        HuzzaDevice device = findDevice(peer_id);
        if (device != null) {
            if (ready) {
                device.p2pStatus = Connectivity.Status.CONNECTED;
                device.p2pConnectedCount = EasyHuzzaManager.getConnectedCount(peer_id);
                device.p2pConnectionType = EasyHuzzaManager.getConnectionType(peer_id);
                device.p2pErrorMessage = error_message;
            } else {
                // Disconnect callbacks pass is_disconnect_callback true, so they always end in
                // DISCONNECTED and never start a new attempt.
                if (device.p2pStatus.equals(Connectivity.Status.WAIT_MQTT) && !is_disconnect_callback) {
                    connectToDeviceInternal(device);

                    device.p2pStatus = Connectivity.Status.CONNECTING;
                    device.p2pConnectedCount = -1;
                    device.p2pConnectionType = "";
                    device.p2pErrorMessage = "";
                } else {
                    device.p2pStatus = Connectivity.Status.DISCONNECTED;
                    device.p2pConnectedCount = -1;
                    device.p2pConnectionType = "";
                    device.p2pErrorMessage = error_message;
                }
            }

            Log.d(TAG, peer_id + " : P2P " + device.p2pStatus + ", P2P connected count = " +
                    device.p2pConnectedCount + ", P2P connection type = " + device.p2pConnectionType +
                    ", P2P error message = " + device.p2pErrorMessage);

            callbackConnectivityChanged(peer_id, Connectivity.Type.P2P, device.p2pStatus);
        }
    }

    /**
     * The status is set and announced even when it has not changed, so listeners can get repeated
     * identical CVR events. Ids not in the list are ignored.
     */
    private static void setDeviceCVRConnectivity(String peer_id, boolean ready) {
        HuzzaDevice device = findDevice(peer_id);
        if (device != null) {
            if (ready) {
                device.cvrStatus = Connectivity.Status.CONNECTED;
            } else {
                device.cvrStatus = Connectivity.Status.DISCONNECTED;
            }

            Log.d(TAG, peer_id + " : CVR " + device.cvrStatus);

            callbackConnectivityChanged(peer_id, Connectivity.Type.CVR, device.cvrStatus);
        }
    }

    /**
     * Notifies the main listener, then each listed one under the list lock. The lock is reentrant,
     * so a listener that changes the list from inside the callback changes the list being
     * iterated.
     */
    private static void callbackLogin(String peer_id, boolean success, String error_message) {
        if (sMainListner != null) {
            sMainListner.onLogin(peer_id, success, error_message);
        }

        synchronized (sListenerList) {
            for (int i = 0; i < sListenerList.size(); ++i) {
                sListenerList.get(i).onLogin(peer_id, success, error_message);
            }
        }
    }

    private static void callbackConnectivityChanged(String peer_id,
                                                    Connectivity.Type type, Connectivity.Status status) {
        if (sMainListner != null) {
            sMainListner.onConnectivityChanged(peer_id, type, status);
        }

        synchronized (sListenerList) {
            for (int i = 0; i < sListenerList.size(); ++i) {
                sListenerList.get(i).onConnectivityChanged(peer_id, type, status);
            }
        }
    }

    private static void callbackMessageReceived(String peer_id, int type, Object object) {
        if (sMainListner != null) {
            sMainListner.onMessageReceived(peer_id, type, object);
        }

        synchronized (sListenerList) {
            for (int i = 0; i < sListenerList.size(); ++i) {
                sListenerList.get(i).onMessageReceived(peer_id, type, object);
            }
        }
    }

    private static void callbackSSDPNeighborChanged() {
        if (sMainListner != null) {
            sMainListner.onSSDPNeighborChanged();
        }

        synchronized (sListenerList) {
            for (int i = 0; i < sListenerList.size(); ++i) {
                sListenerList.get(i).onSSDPNeighborChanged();
            }
        }
    }

    // Returns true if the message was consumed here and needs no further callback.
    private static boolean handleMessageReceived(String peer_id, int type, Object object) {
        boolean handled = true;

        switch (type) {
            // CVR_ON is recorded for a pending checkCVRState timer and consumed here. CVR_OFF is
            // consumed with no other effect.
            case HuzzaMessage.Type.CVR_ON:
                // This also records entries when no check is pending. They stay until the next
                // checkCVRState for that peer clears them.
                sReceiveCVROnlineList.add(peer_id);
                break;
            case HuzzaMessage.Type.CVR_OFF:
                break;
            // For a non-BEE device whose CVR is CONNECTED, an offline notice starts a new CVR
            // probe, and the message is still passed on to listeners.
            case HuzzaMessage.Type.DEVICE_OFFLINE:
                HuzzaDevice device = findDevice(peer_id);
                if (device != null && device.library_type != Connectivity.Library_Type.BEE
                        && device.cvrStatus.equals(Connectivity.Status.CONNECTED)) {
                    checkCVRState(peer_id);
                }
                handled = false;
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * ************************************** RELOGIN *************************************
     */

    private static void relogin() {
        // Before start() this does nothing. It replays the id and password saved by login, and
        // skips the login with an error log if either reads back as null.
        if (sContext != null) {
            Log.i(TAG, "relogin");

            SharedPreferences settings = sContext.getSharedPreferences("login",
                    Context.MODE_PRIVATE);
            String id = decrypt(settings.getString(encrypt("id"), null));
            String pwd = decrypt(settings.getString(encrypt("pw"), null));
            if (id != null && pwd != null) {
                HuzzaManager.login(id, pwd);
            } else {
                Log.e(TAG, "ID or pwd is null, so didn't relogin, id = +" +
                        id + ", pwd = " + (pwd == null ? "null" : "***"));
            }
        }
    }

    /**
     * Posted 60 s after a failed relogin. The flags are checked again when it runs, because a
     * login or a network loss may have happened during the wait.
     */
    private static class ReloginRunnable implements Runnable {

        @Override
        public void run() {
            Log.i(TAG, "request relogin again");
            if (sIsRelogin && sNetworkIsAlive) {
                relogin();
            }
        }
    }

    /**
     * Clears stale CVR_ON entries for the peer, arms a 6000 ms timer, and then sends
     * GET_CVR_STATE. When the timer fires, CVR counts as online only if a CVR_ON for this peer
     * arrived in the meantime. Each call creates its own Timer thread.
     */
    private static void checkCVRState(final String peer_id) {
        Log.d(TAG, "check CVR state : " + peer_id);

        synchronized (sReceiveCVROnlineList) {
            // Iterating backwards keeps indexes valid while entries are removed.
            for (int i = sReceiveCVROnlineList.size() - 1; i >= 0; --i) {
                if (sReceiveCVROnlineList.get(i).equals(peer_id)) {
                    sReceiveCVROnlineList.remove(i);
                }
            }
        }

        Timer check_cvr_state_timer = new Timer("CheckCVRStateTimer");
        check_cvr_state_timer.schedule(new TimerTask() {

            private boolean cvrOnline = false;

            @Override
            public void run() {
                synchronized (sReceiveCVROnlineList) {
                    // Only one entry is consumed, and the break right after the removal keeps the
                    // index loop valid.
                    for (int i = 0; i < sReceiveCVROnlineList.size(); ++i) {
                        if (sReceiveCVROnlineList.get(i).equals(peer_id)) {
                            sReceiveCVROnlineList.remove(i);
                            cvrOnline = true;
                            break;
                        }
                    }
                }

                if (!cvrOnline) {
                    Log.d(TAG, peer_id + " : CVR offline");
                    setDeviceCVRConnectivity(peer_id, false);
                } else {
                    Log.d(TAG, peer_id + " : CVR online");
                    setDeviceCVRConnectivity(peer_id, true);
                }

                // Cancelling from inside the task ends this Timer's background thread after its
                // single run.
                check_cvr_state_timer.cancel();
                check_cvr_state_timer.purge();
            }

        }, 6000);

        // The request is sent only after the stale entries are cleared, so a CVR_ON reply to it is
        // not wiped out.
        pushMessage(peer_id, CloudAgentCommandHelper.build(CloudAgentCommandHelper.Command.GET_CVR_STATE));
    }

    private static class GeneralBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null NetworkInfo counts as no network.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo info = (NetworkInfo) intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                if (info != null && info.isConnected()) {
                    Log.i(TAG, "network alive");
                    sNetworkIsAlive = true;
                    // Relogin if it was requested while the network was down.
                    if (sIsRelogin) {
                        relogin();
                    }
                } else {
                    Log.i(TAG, "network not alive");
                    sNetworkIsAlive = false;
                }
            } else if (action.equals(sReloginIntentAction)) {
                Log.i(TAG, "request relogin");
                sIsRelogin = true;
                if (sNetworkIsAlive) {
                    relogin();
                }
            }
        }
    }

    /**
     * The preference key and the value both pass through encrypt. commit() writes synchronously,
     * so the entry is stored before login continues.
     */
    private static void saveLoginId(String id) {
        if (sContext != null) {
            SharedPreferences settings = sContext.getSharedPreferences("login",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(encrypt("id"), encrypt(id));
            editor.commit();
        }
    }

    private static void saveLoginPW(String pw) {
        if (sContext != null) {
            SharedPreferences settings = sContext.getSharedPreferences("login",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(encrypt("pw"), encrypt(pw));
            editor.commit();
        }
    }

    /**
     * Clears the relogin flag, the pending alarm and any queued retry. It is called on login,
     * logout and login success.
     */
    private static void resetRelogin() {
        sIsRelogin = false;
        if (sAlarmManager != null) {
            sAlarmManager.cancel(sReloginPendingIntent);
        }
        sHandler.removeCallbacks(sReloginRetryTask);
    }

    private static String encrypt(String seed) {
        return CipherUtil.encrypt(ENCRYPT_KEY, seed);
    }

    private static String decrypt(String ori) {
        return CipherUtil.decrypt(ENCRYPT_KEY, ori);
    }

    private static class HuzzaManagerListener implements HuzzaManager.Listener {

        /**
         * Listeners are told first, then any old alarm or retry is cleared, and a new alarm is
         * armed 18,000,000 ms ahead. ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes
         * the device.
         */
        @Override
        public void onLoginSuccess(String uid, String token) {
            callbackLogin(uid, true, null);
            resetRelogin();
            if (sAlarmManager != null) {
                long time_ms = SystemClock.elapsedRealtime() + RELOGIN_TIMER;
                sAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time_ms,
                        sReloginPendingIntent);
            }
        }

        @Override
        public void onLoginFailure(String uid, String error_message) {
            // do not retry to login if max login connection reached.
            if (sIsRelogin && sNetworkIsAlive && !error_message.equals("Maximum number of users")) {
                sHandler.postDelayed(sReloginRetryTask, RELOGIN_RETRY_TIMER);
            }
            callbackLogin(uid, false, error_message);
        }

        @Override
        public void onConnectSuccess(String peer_id) {
            setDeviceP2PConnectivity(peer_id, true, false, "");
        }

        @Override
        public void onConnectFailure(String peer_id, String error_message) {
            setDeviceP2PConnectivity(peer_id, false, false, error_message);
        }

        /**
         * Local disconnect results are ignored, because checkAndDisconnectToDevice already set the
         * device to DISCONNECTED and notified listeners.
         */
        @Override
        public void onDisconnectSuccess(String peer_id) {
        }

        @Override
        public void onDisconnectFailure(String peer_id, String error_message) {
        }

        @Override
        public void onRemoteDisconnected(String peer_id) {
            // Passing true keeps a WAIT_MQTT device from reissuing a connect.
            setDeviceP2PConnectivity(peer_id, false, true, P2P_ERROR_MESSAGE_DISCONNECTED);
        }

        @Override
        public void onDisconnected(String peer_id) {
            setDeviceP2PConnectivity(peer_id, false, true, P2P_ERROR_MESSAGE_DISCONNECTED);
        }

        @Override
        public void onDataReceived(String peer_id, int component_id, byte[] data, int data_size) {
            // component_id and data_size are not used, so the whole array is handed to the cloud
            // agent.
            sCloudAgent.huzzaDataHandler(peer_id, 1, data);
        }

        @Override
        public void onMessageReceived(String peer_id, byte[] data, int data_size) {
            sCloudAgent.huzzaDataHandler(peer_id, 1, data);
        }

        @Override
        public void onSendMessageOut(String peer_id, byte[] all_data, int all_data_size) {
        }

        @Override
        public void onCVRReady(String peer_id) {
            setDeviceCVRConnectivity(peer_id, true);
        }

        @Override
        public void onCVRClose(String peer_id) {
            setDeviceCVRConnectivity(peer_id, false);
        }

        @Override
        public void onSSDPNeighborChanged() {
            Log.d(TAG, "SSDP neighbor changed");
            callbackSSDPNeighborChanged();
        }

        @Override
        public void onMQTTConnected(boolean connected) {
            // Only records the flag. Devices already in WAIT_MQTT are not reconnected here.
            sMQTTConnected = connected;

            Log.i(TAG, "MQTT connect: " + connected);
        }

        @Override
        public void onSMMessageReceived(String pid, byte[] data, int data_size) {
            // A parsed message goes to listeners only when handleMessageReceived does not consume
            // it, so CVR_ON and CVR_OFF stop here. Unparsed data is passed on as a UTF-8 string.
            HuzzaMessageParser.SMMessageResult result = sMessageParse.parseSMMessage(pid, data);

            if (result != null) {
                Log.d(TAG, "receive SM message, type = " + result.type);

                if (!handleMessageReceived(result.peerId, result.type, result.object)) {
                    callbackMessageReceived(result.peerId, result.type, result.object);
                }
            } else {
                Log.w(TAG, "receive unknown SM message");

                String json_str = null;
                try {
                    json_str = new String(data, "UTF-8");
                    Log.i(TAG, "Receive unknown Json message");
                    callbackMessageReceived(pid, HuzzaMessage.Type.UNKNOWN_STRING, json_str);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Log.w(TAG, "Transfer to UTF-8 String error");
                    callbackMessageReceived(pid, HuzzaMessage.Type.UNKNOWN, data);
                }
            }
        }
    }

    private static class HuzzaCouldCMDListener implements CloudAgent.Callback {

        @Override
        public void onParseCloudAgentCommandSuccess(String peer_id, int component_id,
                                                    CloudAgentCommand cmd) {
            // check it is response or not
            CloudAgentRequestManager.Request req = sCloudAgent.mRequestManager.popRequsetBySerial(cmd.serial);
            HuzzaMessageParser.MessageResult result = null;
            if (req == null) {
                try {
                    // A parser exception is logged and leaves result null, so the command is
                    // reported as UNKNOWN_TLV.
                    result = sMessageParse.parseMessage(cmd);
                } catch (Exception e) {
                    Log.e(TAG, "parsing cloud agent command failure");
                }

                if (result != null) {
                    Log.d(TAG, "receive message, type = " + result.type);

                    // Unlike the SM path, listeners are notified even when handleMessageReceived
                    // consumed the message, so CVR_ON reaches them here.
                    handleMessageReceived(peer_id, result.type, result.object);
                    callbackMessageReceived(peer_id, result.type, result.object);
                } else {
                    Log.w(TAG, "receive unknown message");
                    callbackMessageReceived(peer_id, HuzzaMessage.Type.UNKNOWN_TLV, cmd);
                }
            } else {
                // The reply's serial is added to the agent's response set before the caller's
                // callback runs.
                sCloudAgent.mResponseSerialSet.add(cmd.serial);

                try {
                    // Exceptions thrown by the caller's callback are caught and logged, so they do
                    // not propagate into the cloud agent.
                    req.callback.onResponse(req.peerId, cmd);
                } catch (Exception e) {
                    Log.d(TAG, "SendCommandCallback.onResponse " + e.toString());
                }
            }
        }

        @Override
        public void onParseCloudAgentCommandFailure(String peer_id, int component_id, byte[] data) {
            Log.e(TAG, "parsing cloud agent command failure");
            // The raw bytes that failed to parse are passed to listeners as PARSE_ERROR.
            callbackMessageReceived(peer_id, HuzzaMessage.Type.PARSE_ERROR, data);
        }
    }
}
