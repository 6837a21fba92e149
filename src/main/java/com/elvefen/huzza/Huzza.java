/*
 * Wraps a native peer-to-peer library, loaded as "p2p", behind a Java API for logging in,
 * connecting to peers, sending data and receiving events. Queries and settings call native
 * functions directly on the caller's thread. Login, connect, disconnect, send, push, logout and
 * destroy instead pack their arguments into a Message and post it to one background HandlerThread,
 * whose handler makes the native calls one at a time in posting order. Results come back two ways:
 * the handler reports some native return codes itself, and native code calls private methods such
 * as nativeStatusCallback, which turn status numbers into Callback methods. Both paths report
 * through the shared mCallback, which setCallback keeps non-null.
 */
package com.elvefen.huzza;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.elvefen.huzza.data.Connectivity;
import com.elvefen.huzza.plugin.callback.PushMessageCallback;
import com.elvefen.huzza.plugin.callback.SendDataCallback;
import com.elvefen.huzza.utility.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This class can be used to do some actions such as login, connect, send data,
 * etc.
 *
 * Step 1: Login to the service Step 2: Connect to peers Step 3: Send data
 */
public class Huzza {
    private static final String TAG = "Huzza";
    private static final String THREAD_NAME = "HuzzaThread";
    /**
     * Gates the extra warning in setCallback and the extra info logs in setMobileInfo(Context);
     * error logs are written either way.
     */
    private static final boolean DEBUG = true;
    /**
     * Component id used by the sendData, sendBeeData and sendRData overloads that take none.
     */
    private static final int DEFAULT_COMPONENT_ID = 1;
    /**
     * Component count that connect(String) passes to nativeConnect through the message's arg1.
     */
    public static final int DEFAULT_COMPONENT_COUNT = 1;

    /**
     * Passed as nativeInit's type argument; the no-argument constructor uses HUZZA_INIT_TYPE_USER.
     */
    public static final int HUZZA_INIT_TYPE_USER = 0;
    public static final int HUZZA_INIT_TYPE_DEVICE = 1;

    /**
     * Passed as nativeInit's func argument; the no-argument constructor uses HUZZA_FUNC_FULL.
     */
    public static final int HUZZA_FUNC_FULL = 0;
    public static final int HUZZA_FUNC_ONLY_P2P = 1;

    /**
     * HUZZA API result codes
     */
    private static final int HUZZA_API_SUCCESS = 0;
    /**
     * The push handler compares nativePushMessage's result with HUZZA_API_SUCCESS (0). Any other
     * value is passed unchanged to PushMessageCallback.onFailure as the error code.
     */
    private static final int HUZZA_API_FAILURE = 1;
    private static final int HUZZA_API_PARAMETER = 2;

    //----------for send data ---------------
    public static final int HUZZA_CARM_FAILURE = -1;
    /**
     * The MSG_SEND_COMMAND and MSG_SEND_COMMAND_BEE handlers compare the native send result with
     * HUZZA_CARM_SUCCESS. Any other result, -1 or not, goes to SendDataCallback.onFailure with the
     * raw value.
     */
    public static final int HUZZA_CARM_SUCCESS = 0;

    /**
     * Peer connection type definitions
     */
    private static final int HUZZA_CON_TYPE_NONE = 0;
    /**
     * Values returned by nativeGetConnectionType, which getConnectionType maps to strings. For
     * example, 3 becomes "RELAY".
     */
    private static final int HUZZA_CON_TYPE_LOCAL = 1;
    private static final int HUZZA_CON_TYPE_P2P = 2;
    private static final int HUZZA_CON_TYPE_RELAY = 3;
    private static final int HUZZA_CON_TYPE_BEE = 4;

    /**
     * Status numbers that native code passes to nativeStatusCallback. Codes 14 through 18 and 28
     * through 31 have no case there and fall to its default branch, so no Callback method is
     * called for them.
     */
    private static final int HUZZA_LOCAL_CON_SUCCESS = 3;
    private static final int HUZZA_LOCAL_CON_FAILURE = 4;
    private static final int HUZZA_LOCAL_CON_DISCONNECT = 5;
    private static final int HUZZA_P2P_CON_SUCCESS = 6;
    private static final int HUZZA_P2P_CON_FAILURE = 7;
    private static final int HUZZA_P2P_CON_DISCONNECT = 8;
    private static final int HUZZA_SM_LOGIN_SUCCESS = 9;
    private static final int HUZZA_SM_LOGIN_FAILURE = 10;
    private static final int HUZZA_SM_ID_PW_FAILURE = 11;
    private static final int HUZZA_SM_DB_FAILURE = 12;
    private static final int HUZZA_SM_INTERNAL_FAILURE = 13;
    private static final int HUZZA_SM_SESSION_TIMEOUT = 14;
    private static final int HUZZA_SM_SEND_FAILURE = 15;
    private static final int HUZZA_SM_GET_FAILURE = 16;
    private static final int HUZZA_SYS_THREAD_EXITS = 17;
    private static final int HUZZA_ICE_THREAD_EXITS = 18;
    private static final int HUZZA_MQTT_CONNECT = 19;
    private static final int HUZZA_MQTT_DISCONNECT = 20;
    private static final int HUZZA_P2P_CALLEE_VERSION_MISMATCH = 21;
    private static final int HUZZA_CVR_READY = 22;
    private static final int HUZZA_CVR_CLOSE = 23;
    private static final int HUZZA_P2P_CALLER_VERSION_MISMATCH = 24;
    private static final int HUZZA_BEE_CON_SUCCESS = 25;
    private static final int HUZZA_BEE_CON_FAILURE = 26;
    private static final int HUZZA_BEE_CON_DISCONNECT = 27;
    private static final int HUZZA_P2P_CON_P2P_SUCCESS = 28;
    private static final int HUZZA_P2P_CON_RELAY_SUCCESS = 29;
    private static final int HUZZA_CON_SDP_TIMEOUT_FAILURE = 30;
    private static final int HUZZA_P2P_CON_P2P_CHECKLISTS_FAILURE = 31;
    private static final int HUZZA_SM_LOGIN_FAILURE_MAX_USERS = 32;

    /**
     * Error definitions
     */
    private static final String ERR_MSG_HUZZA_LOCAL_CON_FAILURE = "Local Connection Failure";
    /**
     * Messages given to onConnectFailure and onDisconnectFailure. They are private, unlike the
     * login messages below.
     */
    private static final String ERR_MSG_HUZZA_P2P_CON_FAILURE = "P2P Connection Failure";
    private static final String ERR_MSG_HUZZA_DISCONNECT_FAILURE = "Disconnection Failure";
    private static final String ERR_MSG_HUZZA_P2P_CALLEE_VERSION_MISMATCH = "P2P Callee Version Mismatch";
    private static final String ERR_MSG_HUZZA_P2P_CALLER_VERSION_MISMATCH = "P2P Caller Version Mismatch";
    private static final String ERR_MSG_HUZZA_BEE_CON_FAILURE = "Bee Connection Failure";

    /**
     * Public so callers can compare the errorMessage from onLoginFailure against them.
     * ERR_MSG_HUZZA_SM_INPUT_ERROR is used when a native login call returns -1, and
     * ERR_MSG_HUZZA_SM_LOGIN2_FAILURE when nativeLogin2 does.
     */
    public static final String ERR_MSG_HUZZA_SM_ID_PW_FAILURE = "Authenticaion Failure";
    public static final String ERR_MSG_HUZZA_SM_INPUT_ERROR = "ID or Password should not be null";
    public static final String ERR_MSG_HUZZA_SM_DB_FAILURE = "DB Error";
    public static final String ERR_MSG_HUZZA_SM_INTERNAL_FAILURE = "Internal Error";
    public static final String ERR_MSG_HUZZA_SM_LOGIN_FAILURE = "Login Failure";
    public static final String ERR_MSG_HUZZA_SM_LOGIN2_FAILURE = "Get service info error";
    public static final String ERR_MSG_HUZZA_SM_LOGIN_FAILURE_MAX_USERS = "Maximum number of users";

    /**
     * Message.what codes. Each asynchronous public method posts one of these, and handleMessage
     * switches on it to pick the native call; unknown codes fall to the default branch and are
     * ignored.
     */
    private static final int MSG_LOGIN = 0;
    private static final int MSG_CONNECT = 1;
    private static final int MSG_CONNECT_IPCAM = 2;
    private static final int MSG_DISCONNECT = 3;
    private static final int MSG_SEND_DATA = 4;
    private static final int MSG_PUSH_MESSAGE = 5;
    private static final int MSG_LOGOUT = 6;
    private static final int MSG_DESTROY = 7;
    private static final int MSG_SEND_R_DATA = 8;
    private static final int MSG_DEVICE_LOGIN = 9;
    private static final int MSG_LOGIN2 = 10;
    private static final int MSG_SEND_TO_P2P = 11;
    private static final int MSG_LITE_LOGIN = 12;
    private static final int MSG_SEND_BEE_DATA = 13;
    private static final int MSG_CONNECT_BEE = 14;
    private static final int MSG_SEND_COMMAND = 15;
    private static final int MSG_SEND_COMMAND_BEE = 16;
    /**
     * Keys used by SendMessageToP2P to store its arguments in the message Bundle, and by the
     * MSG_SEND_TO_P2P case to read them back.
     */
    private static final String BUNDLE_KEY_PEER_ID = "bundle_key_peer_id";
    private static final String BUNDLE_KEY_DATA = "bundle_key_data";

    /**
     * Started in the constructor. All posted work runs on this one thread, so native login,
     * connect and send calls made through the handler never overlap each other.
     */
    private HandlerThread mThread;
    private Handler mHandler;
    private Callback mCallback;
    /**
     * Created lazily by either setMobileInfo variant and null until one of them passes validation.
     * GetMobileInfo returns this same object.
     */
    private MobileInfo mMobileInfo;
    /**
     * native return values
     */
    private static final int nativeSuccess = 0;
    private static final int nativeFail = 1;
    /**
     * Static, so every Huzza instance shares it. nativeStatusCallback sets it on the MQTT connect
     * status, and logout() clears it.
     */
    private static boolean mqttConnected = false;
    // Load native library: libp2p.so
    static {
        // Runs once when the class is first initialized, before any constructor can call a native
        // method. If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the
        // class cannot be used.
        System.loadLibrary("p2p");
    }

    // initial huzza object with default values
    public Huzza() {
        // Uses no callback, so DEFAULT_CALLBACK receives the events, with the user init type and
        // full function set.
        this(null, HUZZA_INIT_TYPE_USER, HUZZA_FUNC_FULL);
    }

    /**
     * Same as the no-argument constructor, but the caller picks the init type and function set
     * passed to nativeInit.
     */
    public Huzza(int type, int func) {
        this(null, type, func);
    }

    /**
     * this constructor gives Client ability who wants to handle the callback
     * data from this class
     *
     * @param callback
     */
    @SuppressLint("HandlerLeak")
    public Huzza(Callback callback, int type, int func) {
        // initial log level before native init
        setLogLevel(LogLevel.INFO);

        // ready to initialize about native P2P
        nativeInit(new Peer(null, null, null, null, null), type, func);

        // default API key/secret
        setApiKeySecret("API_KEY_PLACEHOLDER", "API_SECRET_PLACEHOLDER");

        // set customize callback or default callback here
        setCallback(callback);

        // The thread must be started before getLooper is called: HandlerThread.getLooper returns
        // null for a thread that has not started, and waits until the looper is ready for one that
        // has.
        mThread = new HandlerThread(THREAD_NAME);
        mThread.start();
        // handleMessage runs on HuzzaThread, so callback methods invoked from it run there too,
        // not on the thread that called the public method.
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // obj is the {id, password} array built by login(). Only a -1 return is
                    // reported here, as an input error. Login success and the other failures are
                    // reported when native code passes login status codes to nativeStatusCallback.
                    case MSG_LOGIN: {
                        String[] obj = (String[]) msg.obj;
                        String id = obj[0];
                        String password = obj[1];
                        if (nativeLoginIdPw(id, password) == -1)
                            mCallback.onLoginFailure(id, ERR_MSG_HUZZA_SM_INPUT_ERROR);
                    }
                    break;
                    // arg1 carries the component count and arg2 the ordinal of a
                    // P2P_Connection_Type, both set by connect(). The return value is dropped;
                    // success or failure reaches the callback only through the connection status
                    // codes in nativeStatusCallback.
                    case MSG_CONNECT: {
                        String peerId = (String) msg.obj;
                        nativeConnect(peerId, msg.arg1, msg.arg2);
                    }
                    break;
                    // The return value is dropped, and no Callback method is called from here.
                    case MSG_CONNECT_IPCAM: {
                        String ipcamId = (String) msg.obj;
                        nativeConnectIPCam(ipcamId);
                    }
                    break;
                    // Disconnect is the one connection call whose result is reported straight from
                    // the handler. Only nativeSuccess (0) counts as success; any other value gives
                    // onDisconnectFailure with the fixed message.
                    case MSG_DISCONNECT: {
                        String peerId = (String) msg.obj;
                        int result = nativeDisconnect(peerId);
                        if (result == nativeSuccess) {
                            mCallback.onDisconnectSuccess(peerId);
                        } else {
                            mCallback.onDisconnectFailure(peerId, ERR_MSG_HUZZA_DISCONNECT_FAILURE);
                        }
                    }
                    break;
                    // Plain send with no per-call callback: the native return code is dropped.
                    case MSG_SEND_DATA: {
                        SendDataTask task = (SendDataTask) msg.obj;
                        nativeSendData(task.getPeerId(), task.getComponentId(), task.getData(), task.getDataLength());

                    }
                    break;
                    case MSG_LOGOUT:
                        nativeLogout();
                        break;
                    // The native call reads data.length here, so data must be non-null. The
                    // callback is optional. Exceptions thrown by the callback are caught and
                    // logged so they do not escape handleMessage on the handler thread.
                    case MSG_PUSH_MESSAGE: {
                        PushMessageTask task = (PushMessageTask) msg.obj;
                        String peerId = task.getPeerId();
                        byte[] data = task.getData();
                        PushMessageCallback pushMessageCallback = task.getPushMessageCallback();
                        int result = nativePushMessage(peerId, data, data.length);
                        if (pushMessageCallback != null) {
                            try {
                                if (result != HUZZA_API_SUCCESS) {
                                    Log.e(TAG, "Pushing message failure with error code");
                                    pushMessageCallback.onFailure(peerId, data, result);
                                } else {
                                    pushMessageCallback.onSuccess(peerId, data);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Pushing message with exception " + e.toString());
                            }
                        }
                    }
                    break;
                    case MSG_DESTROY:
                        nativeDestroy();
                        break;
                    // Same task shape as MSG_SEND_DATA but calls nativeSendRData. The return code
                    // is dropped.
                    case MSG_SEND_R_DATA: {
                        SendDataTask task = (SendDataTask) msg.obj;
                        nativeSendRData(task.getPeerId(), task.getComponentId(),
                                task.getData(), task.getDataLength());
                    }
                    break;
                    // Same flow as MSG_LOGIN, but calls the device login entry point.
                    case MSG_DEVICE_LOGIN: {
                        String[] obj = (String[]) msg.obj;
                        String id = obj[0];
                        String password = obj[1];
                        if (nativeDeviceLoginIdPw(id, password) == -1)
                            mCallback.onLoginFailure(id, ERR_MSG_HUZZA_SM_INPUT_ERROR);
                    }
                    break;

                    // obj is {id, token, uid} from login2(). On a -1 return, failure is reported
                    // under the third element, the uid, not the account name.
                    case MSG_LOGIN2: {
                        String[] obj = (String[]) msg.obj;
                        String name = obj[0];
                        String token = obj[1];
                        String cid = obj[2];
                        if (nativeLogin2(name, token, cid) == -1)
                            mCallback.onLoginFailure(cid, ERR_MSG_HUZZA_SM_LOGIN2_FAILURE);
                    }
                    break;

                    // This case reads its arguments from the message Bundle rather than obj. The
                    // byte array must be non-null because its length is read before the native
                    // call.
                    case MSG_SEND_TO_P2P: {
                        Bundle data = msg.getData();
                        String peerId = data.getString(BUNDLE_KEY_PEER_ID);
                        byte[] byteData = data.getByteArray(BUNDLE_KEY_DATA);
                        nativeSendMessageToP2P(peerId, byteData, byteData.length);
                    }
                    break;
                    // Same flow as MSG_LOGIN, but calls the lite login entry point.
                    case MSG_LITE_LOGIN: {
                        String[] obj = (String[]) msg.obj;
                        String id = obj[0];
                        String password = obj[1];
                        if (nativeLiteLogin(id, password) == -1)
                            mCallback.onLoginFailure(id, ERR_MSG_HUZZA_SM_INPUT_ERROR);
                    }
                    break;

                    // The task's component id is not passed on here, because nativeSendBeeData
                    // takes none. The return code is dropped.
                    case MSG_SEND_BEE_DATA: {
                        SendDataTask task = (SendDataTask) msg.obj;
                        nativeSendBeeData(task.getPeerId(), task.getData(), task.getDataLength());

                    }
                    break;
                    // The return code is dropped. Outcomes arrive as the Bee status codes handled
                    // in nativeStatusCallback.
                    case MSG_CONNECT_BEE: {
                        String peerId = (String) msg.obj;
                        nativeConnectBee(peerId);
                    }

                    break;

                    // Makes the same native call as MSG_SEND_DATA, but reports its return code
                    // through the task's SendDataCallback and passes the component id and data
                    // array back. Exceptions from the callback are caught and logged.
                    case MSG_SEND_COMMAND: {
                        SendDataTask task = (SendDataTask) msg.obj;
                        String peerId = task.getPeerId();
                        int componentId = task.getComponentId();
                        byte[] data = task.getData();
                        int length = task.getDataLength();
                        SendDataCallback sendDataCallback = task.getSendDataCallback();
                        int result = nativeSendData(peerId, componentId, data, length);
                        try {
                            if (result != HUZZA_CARM_SUCCESS) {
                                Log.e(TAG, "Sending data failure with error code");
                                sendDataCallback.onFailure(peerId, componentId, data, result);
                            } else {
                                sendDataCallback.onSuccess(peerId, componentId, data);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Sending data with exception " + e.toString());
                        }
                    }

                    break;
                    // Like MSG_SEND_COMMAND, but uses the Bee send. The component id is only
                    // passed back to the callback, not sent.
                    case MSG_SEND_COMMAND_BEE: {
                        SendDataTask task = (SendDataTask) msg.obj;
                        String peerId = task.getPeerId();
                        int componentId = task.getComponentId();
                        byte[] data = task.getData();
                        int length = task.getDataLength();
                        SendDataCallback sendDataCallback = task.getSendDataCallback();
                        int result = nativeSendBeeData(peerId, data, length);
                        try {
                            if (result != HUZZA_CARM_SUCCESS) {
                                Log.e(TAG, "Sending data failure with error code");
                                sendDataCallback.onFailure(peerId, componentId, data, result);
                            } else {
                                sendDataCallback.onSuccess(peerId, componentId, data);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Sending data with exception " + e.toString());
                        }
                    }

                    break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Interface definition of callback. You can use callbacks to get the result
     * of Huzza API's.
     *
     */
    public interface Callback {
        /**
         * called when Login success
         */
        public void onLoginSuccess(String gid, String token);

        /**
         * called when Login failed
         */
        public void onLoginFailure(String peerId, String errorMessage);

        /**
         * called when Connect success
         */
        public void onConnectSuccess(String remotePeerId);

        /**
         * called when Connect failed
         */
        public void onConnectFailure(String remotePeerId, String errorMessage);

        /**
         * called when Disconnect success
         */
        public void onDisconnectSuccess(String remotePeerId);

        /**
         * called when Disconnect failed
         */
        public void onDisconnectFailure(String remotePeerId, String errorMessage);

        /**
         * called when disconnected
         */
        public void onDisconnected(String remotePeerId);

        /**
         * called when remote disconnected
         */
        public void onRemoteDisconnected(String remotePeerId);

        /**
         * called when receive data from remote peer
         */
        public void onDataReceived(String remotePeerId, int componentId, byte[] data, int length);

        /**
         * called when receive Push Message from remote peer
         */
        public void onMessageReceived(String remotePeerId, byte[] data, int length);

        /**
         * called when mqtt connected
         */
        public void onMQTTConnected(boolean connected);

        /**
         * called when put data into tunnel
         */
        public void onSendMessageOut(String remotePeerId, byte[] data, int length);

        /**
         * called when receive message from SM
         */
        public void onSMMessageReceived(String remotePeerId, byte[] data, int length);

        /**
         * called when SSDP Neighbor changed
         */
        public void onSSDPNeighborChanged();

        /**
         * called when remote CVR ready
         */
        public void onCVRReady(String remoteServer);

        /**
         * called when remote CVR closed
         */
        public void onCVRClose(String remoteServer);

    }

    /**
     * Empty implementation of {@link Callback Callback}, used when no
     * customize callback is set. It does nothing.
     */
    private static Callback DEFAULT_CALLBACK = new Callback() {

        // Every method here is empty, so events reported while no custom callback is set are
        // dropped without effect.
        @Override
        public void onLoginSuccess(String gid, String token) {
        }

        @Override
        public void onLoginFailure(String peerId, String errorMessage) {
        }

        @Override
        public void onConnectSuccess(String remotePeerId) {
        }

        @Override
        public void onConnectFailure(String remotePeerId, String errorMessage) {
        }

        @Override
        public void onDisconnectSuccess(String remotePeerId) {
        }

        @Override
        public void onDisconnectFailure(String remotePeerId, String errorMessage) {
        }

        @Override
        public void onDisconnected(String remotePeerId) {
        }

        @Override
        public void onRemoteDisconnected(String remotePeerId) {
        }

        @Override
        public void onDataReceived(String remotePeerId, int componentId, byte[] data, int length) {
        }

        @Override
        public void onMessageReceived(String remotePeerId, byte[] data, int length) {
        }

        @Override
        public void onMQTTConnected(boolean connected) {
        }

        @Override
        public void onSendMessageOut(String remotePeerId, byte[] data, int length) {
        }

        @Override
        public void onSMMessageReceived(String remotePeerId, byte[] data, int length) {
        }

        @Override
        public void onSSDPNeighborChanged() {
        }

        @Override
        public void onCVRReady(String remoteServer) {
        }

        @Override
        public void onCVRClose(String remoteServer) {
        }

    };

    /**
     * Holds a peer's id, address, name, type and profile; the fields are set once and never
     * changed. The constructor hands nativeInit a Peer with all fields null. Because this is a
     * non-static inner class, creating one needs an enclosing Huzza instance.
     */
    public class Peer {
        private String mId;
        private String mIp;
        private String mName;
        private String mType;
        private String mProfile;

        public Peer(String id, String ip, String name, String type, String profile) {
            mId = id;
            mIp = ip;
            mName = name;
            mType = type;
            mProfile = profile;
        }

        public String getId() {
            return mId;
        }

        public String getIp() {
            return mIp;
        }

        public String getName() {
            return mName;
        }

        public String getType() {
            return mType;
        }

        public String getProfile() {
            return mProfile;
        }

    }

    /**
     * Public mutable fields. The setMobileInfo variants fill them and GetMobileInfo returns this
     * object. Assigning the fields directly changes what GetMobileInfo returns, but nothing is
     * sent to the native side.
     */
    public class MobileInfo {
        public String device_id;
        public String app_id;
        public String os_type;
        public String os_version;
        public String device_model;

    }

    /**
     * A fresh instance is built on each getCVRInfo call. Ports are stored as decimal strings, not
     * ints.
     */
    public class CVR_INFO {
        public String media_server_loc;
        public String password;
        public String cid;
        public String playback_port;
        public String live_port;

    }

    /**
     * A null callback selects DEFAULT_CALLBACK, so mCallback is never null and the handler and
     * native callbacks can call it without checks. It can be called again later to swap callbacks
     * for later events.
     */
    public void setCallback(Callback callback) {
        if (callback == null) {
            if (DEBUG) {
                Log.w(TAG, "Huzza have not set with customize callback yet.");
            }
            mCallback = DEFAULT_CALLBACK;
        } else {
            mCallback = callback;
        }
    }

    /**
     * getVersion and getHuzzaVersion call different native functions: nativeGetVersion here and
     * nativeGetP2PVersion below.
     */
    public String getVersion() {
        return nativeGetVersion();
    }

    public String getHuzzaVersion() {
        return nativeGetP2PVersion();
    }

    /**
     * Never returns null: any number outside 0 to 4 is logged as an error and reported as "NONE".
     * For example, native 4 becomes "BEE_REMOTE" and 9 becomes "NONE".
     */
    public String getConnectionType(String remotePeerId) {
        String conType = null;
        int num = nativeGetConnectionType(remotePeerId);
        switch (num) {
            case HUZZA_CON_TYPE_NONE:
                conType = "NONE";
                break;
            case HUZZA_CON_TYPE_LOCAL:
                conType = "LOCAL";
                break;
            case HUZZA_CON_TYPE_P2P:
                conType = "P2P";
                break;
            case HUZZA_CON_TYPE_RELAY:
                conType = "RELAY";
                break;
            case HUZZA_CON_TYPE_BEE:
                conType = "BEE_REMOTE";
                break;
            default:
                Log.e(TAG, "undefined connection type " + num + ", this should not be happened");
                conType = "NONE";
                break;
        }
        return conType;
    }

    /**
     * get connecting peer number
     *
     * @param gid
     * @return number
     */
    public int getConnectedCount(String gid) {
        // Calls native directly on the caller's thread, not through the handler, so it does not
        // wait for queued connects or disconnects.
        return nativeGetConnectedCount(gid);
    }

    /**
     * get token
     *
     * @return token
     */
    public String getToken() {
        // An empty native string is turned into null, so callers check for null rather than "".
        // nativeStatusCallback also calls this to get the token it passes to onLoginSuccess.
        String token = nativeGetToken();
        if (token.equals("")) {
            token = null;
        }
        return token;
    }

    /**
     * get user ID
     *
     * @return user ID
     */
    public String getUid() {
        // Same empty-to-null rule as getToken.
        String uid = nativeGetUid();
        if (uid.equals("")) {
            uid = null;
        }
        return uid;
    }

    /**
     * get cvr server ip
     *
     * @return mediaserver ip
     */
    public String getCVRServer() {
        // Same empty-to-null rule as getToken. getCVRInfo reads the same native value but keeps an
        // empty string as it is.
        String cvrip = nativeGetCVRServer();
        if (cvrip.equals("")) {
            cvrip = null;
        }
        return cvrip;
    }

    /**
     * get cvr information
     *
     * @return CVR_INFO
     */
    public CVR_INFO getCVRInfo() {
        // Each field is read with its own native call. The port fields fall back to fixed defaults
        // when native reports 0. For example, a playback port of 0 gives "554" while 8554 stays
        // "8554", and a live port of 0 gives "80".
        CVR_INFO cvr_info = new CVR_INFO();
        cvr_info.media_server_loc = nativeGetCVRServer();
        cvr_info.password = nativeGetCVRPassword();
        cvr_info.cid = nativeGetCVRID();
        cvr_info.playback_port = Integer.toString(nativeGetCVRPlaybackPort());
        if (cvr_info.playback_port.equals("0")) {
            cvr_info.playback_port = "554";
        }
        cvr_info.live_port = Integer.toString(nativeGetCVRLivePort());
        if (cvr_info.live_port.equals("0")) {
            cvr_info.live_port = "80";
        }

        return cvr_info;
    }

    /**
     * This function will set the native log level
     * logLevel from DEBUG to FATAL
     */
    public int setLogLevel(LogLevel logLevel) {
        // Sends the enum's integer, from 0 for DEBUG to 4 for FATAL. The constructor calls this
        // with INFO before nativeInit.
        return nativeSetLogLevel(logLevel.getValue());
    }

    /**
     * Builds both mobile info calls from the Context. The device id comes from TelephonyManager,
     * with the Wi-Fi MAC address as a fallback. The OS version becomes "android_" plus the release
     * string, for example "android_13". A SecurityException from either system service is caught
     * and logged with a hint about the manifest permissions; other exceptions propagate to the
     * caller.
     */
    public void setMobileInfo(Context context) {
        if (context == null) {
            Log.e(TAG, "setMobileInfo: context should not be null");
            return;
        }

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            String deviceId = tm.getDeviceId();

            if (deviceId == null) {
                WifiManager wifiManager = (WifiManager)
                        context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wInfo = wifiManager.getConnectionInfo();
                // Colons are stripped, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
                deviceId = wInfo.getMacAddress().replaceAll(":", "");
            }

            String appId = context.getPackageName();

            if (DEBUG) {
                Log.i(TAG, "DEVICE ID: " + deviceId + " (IMEI)");
                Log.i(TAG, "APP ID: " + appId + " (App Package Name)");
            }

            // If this call rejects its arguments it only logs, and the code below still goes on to
            // set the OS and model info.
            setMobileInfo(deviceId, appId);

            String sdk_version = Build.VERSION.RELEASE;
            String model_name = Build.BRAND + " " + Build.MODEL;
            if (DEBUG) {
                Log.i(TAG, "Model name: " + model_name);
            }
            // Spaces are encoded, so brand "B" and model "M 2" become "B%20M%202".
            model_name = model_name.replaceAll(" ", "%20");
            setMobileInfo2("android", "android_" + sdk_version, model_name);

        } catch (SecurityException e) {
            Log.e(TAG, "setMobileInfo throw Security Exception:");
            Log.e(TAG, "-------------------------------------------------------------------");
            Log.e(TAG, "Please ensure to add Permission " +
                    "'READ_PHONE_STATE' and 'ACCESS_WIFI_STATE' to AndroidManifest.xml");
            Log.w(TAG, e.getMessage());
            Log.e(TAG, "-------------------------------------------------------------------");
        }
    }

    /**
     * Set Android device's Information to Huzza
     *
     * @param device_id Effective IMEI number
     * @param app_id    Managed APP package name
     */
    public void setMobileInfo(String device_id, String app_id) {
        // A null or empty argument makes this log and return before anything is stored or sent to
        // native, so either both fields are updated or neither is.
        if (device_id == null || device_id.length() == 0) {
            Log.e(TAG, "setMobileInfo: deviceId should not be null or empty");
            return;
        }

        if (app_id == null || app_id.length() == 0) {
            Log.e(TAG, "setMobileInfo: appId should not be null or empty");
            return;
        }

        if (mMobileInfo == null)
            mMobileInfo = new MobileInfo();
        mMobileInfo.device_id = device_id;
        mMobileInfo.app_id = app_id;

        nativeSetMobileInfo(device_id, app_id);
    }

    /**
     * Set Android device's Information2 to Huzza
     *
     * @param os_type      Android os type
     * @param os_version   android os + system version
     * @param device_model device model
     */
    public void setMobileInfo2(String os_type, String os_version, String device_model) {
        // All three values are checked before any is stored, so a rejected call leaves the earlier
        // OS info and the native side unchanged.
        if (os_type == null || os_type.length() == 0) {
            Log.e(TAG, "setMobileInfo2: os_type should not be null or empty");
            return;
        }

        if (os_version == null || os_version.length() == 0) {
            Log.e(TAG, "setMobileInfo2: os_version should not be null or empty");
            return;
        }

        if (device_model == null || device_model.length() == 0) {
            Log.e(TAG, "setMobileInfo2: device_model should not be null or empty");
            return;
        }

        if (mMobileInfo == null)
            mMobileInfo = new MobileInfo();
        mMobileInfo.os_type = os_type;
        mMobileInfo.os_version = os_version;
        mMobileInfo.device_model = device_model;

        nativeSetMobileInfo2(os_type, os_version, device_model);
    }

    /**
     * Retrieve Android device's Information from Huzza
     *
     * @return mobile infomation
     */
    public MobileInfo GetMobileInfo() {
        // Null until a setMobileInfo variant succeeds. The returned object is the live one held by
        // this instance.
        return mMobileInfo;
    }

    /**
     * Set new API key/secret to Huzza
     *
     * @param apiKey    your private key
     * @param apiSecret your paired secret key
     */
    public void setApiKeySecret(String apiKey, String apiSecret) {
        // for API key mechanism
        HuzzaDefine.API_KEY = apiKey;
        // The key pair is kept in static HuzzaDefine fields, shared by the whole process, and is
        // also passed to native. Every constructor call overwrites it with its default pair, so a
        // custom pair must be set after construction.
        HuzzaDefine.API_SECRET = apiSecret;
        nativeSetApiKeySecret(apiKey, apiSecret);
    }

    /**
     * Set TimeZone to Huzza
     *
     * @param vTzMinute time zone offset in minutes.
     *                  for example: UTC+8 == 480;
     */
    public void setTimeZone(int vTzMinute) {
        // The offset is passed as is, so west-of-UTC zones are negative, for example -300 for
        // UTC-5.
        nativeSetTimeZone(vTzMinute);
    }

    /**
     * This function will turn on SSDP
     */
    public void ssdpEnable(int option) {
        // This SSDP setter and the ones below log their argument and call native directly on the
        // caller's thread, bypassing the handler queue.
        Log.i(TAG, "ssdpEnable option = " + option);
        nativeSSDPEnable(option);
    }

    /**
     * for debug SSDP
     */
    public void ssdpDebug(boolean option) {
        Log.i(TAG, "ssdpDebug option = " + option);
        nativeSSDPDebug(option);
    }

    /**
     * set SSDP multicast period
     *
     * @param periodSec is in seconds
     */
    public void setSSDPMulticastPeriod(int periodSec) {
        Log.i(TAG, "setSSDPMulticastPeriod periodSec = " + periodSec);
        // The period is in seconds and is passed through unchecked.
        nativeSetSSDPMulticastPeriod(periodSec);
    }

    /**
     * set SSDP multicast port
     *
     * @param port
     */
    public void setSSDPPort(int port) {
        Log.i(TAG, "setSSDPPort port = " + port);
        // The port is passed through unchecked; no range check is done here.
        nativeSetSSDPPort(port);
    }

    /**
     * set SSDP profile setting
     *
     * @param profile
     */
    public void setSSDPProfile(String profile) {
        Log.i(TAG, "setSSDPProfile profile = " + profile);
        nativeSetSSDPProfile(profile);
    }

    /**
     * set SSDP search target
     */
    public void setSSDPSearchTarget(String searchTarget) {
        Log.i(TAG, "setSSDPSearchTarget searchTarget = " + searchTarget);
        nativeSetSSDPSearchTarget(searchTarget);
    }

    /**
     * set forwardLayer parameters
     *
     * @param pid
     * @param jitter
     */
    public void setForwardLayerParas(String pid, int jitter) {
        Log.i(TAG, "setForwardLayerParas pid = " + pid + ", jitter = " + jitter);
        // Logs and forwards both values directly to native.
        nativeSetForwardLayerPara(pid, jitter);
    }

    /**
     * set SM Server URL
     *
     * @param URL is the SM server URL
     */
    public void setSMServerURL(String URL) {
        Log.i(TAG, "setSMServerURL url = " + URL);
        // The URL is stored in the static HuzzaDefine.DATABASE_SERVER_IP and also passed to
        // native.
        HuzzaDefine.DATABASE_SERVER_IP = URL;
        nativeSetSMServerURL(URL);
    }

    /**
     * get FakeRTSPServer port
     *
     * @return fakeRTSPServer port
     */
    public int getFakeRTSPServerPort() {
        Log.i(TAG, "getFakeRTSPServerPort");
        // Direct native query on the caller's thread; the value is returned without checks.
        return nativeGetFakeRTSPServerPort();
    }

    public List<Peer> getPeerList() {
        // The list is passed to native to be filled in. Only a nativeFail (1) return turns the
        // result into null; any other return gives the list, which may be empty.
        List<Peer> peerList = new ArrayList<Huzza.Peer>();
        if (nativeGetPeerList(peerList) == nativeFail)
            peerList = null;
        return peerList;
    }

    /**
     * Login to SM for remote connection.
     *
     * @param id       login account name or MAC address.
     * @param password login password or token
     */
    public void login(String id, String password) {
        // Returns at once; the login runs later on the handler thread. The array order {id,
        // password} must match how MSG_LOGIN reads obj.
        Message msg = Message.obtain();
        msg.what = MSG_LOGIN;
        msg.obj = new String[]{id, password};
        mHandler.sendMessage(msg);
    }

    /**
     * Get service info from SM
     *
     * @param id    account name
     * @param token user token
     * @param uid   account id, reported back on failure
     */
    public void login2(String id, String token, String uid) {
        // The three strings are packed in the order MSG_LOGIN2 reads them: name, token, then the
        // id reported on failure.
        Message msg = Message.obtain();
        msg.what = MSG_LOGIN2;
        msg.obj = new String[]{id, token, uid};
        mHandler.sendMessage(msg);
    }

    /**
     * Lite Login to SM for remote connection.
     *
     * @param id       account id
     * @param password login password
     */
    public void LiteLogin(String id, String password) {
        // Same packing as login(), but handled by the MSG_LITE_LOGIN case.
        Message msg = Message.obtain();
        msg.what = MSG_LITE_LOGIN;
        msg.obj = new String[]{id, password};
        mHandler.sendMessage(msg);
    }

    /**
     * Device Login to SM for remote connection.
     *
     * @param id       login id
     * @param password login password or token
     */
    public void DeviceLogin(String id, String password) {
        // Same packing as login(), but handled by the MSG_DEVICE_LOGIN case.
        Message msg = Message.obtain();
        msg.what = MSG_DEVICE_LOGIN;
        msg.obj = new String[]{id, password};
        mHandler.sendMessage(msg);
    }

    /**
     * Restart P2P System function
     *
     * @param vNewTokenFlag token use ?  (1: new token,  0: previous token)
     */
    public void P2PSysRestart(int vNewTokenFlag, int vForceNewThreadFlag) {
        // Runs at once on the caller's thread, not after messages already queued on the handler.
        nativeP2PSysRestart(vNewTokenFlag, vForceNewThreadFlag);
    }

    /**
     * Direct native call, not queued; the native return value is dropped.
     */
    public void P2PSysSuspend() {
        nativeP2PSysSuspend();
    }

    public void connect(String remotePeerId) {
        // Defaults to one component and the NORMAL connection type.
        connect(remotePeerId, DEFAULT_COMPONENT_COUNT, Connectivity.P2P_Connection_Type.HUZZA_CON_NORMAL);
    }

    public void connect(String remotePeerId, int compNum, Connectivity.P2P_Connection_Type conType) {
        Message msg = Message.obtain();
        msg.what = MSG_CONNECT;
        msg.obj = remotePeerId;
        msg.arg1 = compNum;
        // A null type selects RELAY_TO_P2P, not NORMAL. The enum's ordinal is what native code
        // receives, so reordering P2P_Connection_Type's constants changes the number sent.
        if (conType == null)
            msg.arg2 = Connectivity.P2P_Connection_Type.HUZZA_CON_RELAY_TO_P2P.ordinal();
        else
            msg.arg2 = conType.ordinal();
        mHandler.sendMessage(msg);
    }

    /**
     * connect to IPCam
     *
     * @param peerId
     */
    public void connectIPCam(String peerId) {
        // Queued like connect(); native is later called with the id alone.
        Message msg = Message.obtain();
        msg.what = MSG_CONNECT_IPCAM;
        msg.obj = peerId;
        mHandler.sendMessage(msg);
    }

    /**
     * Queued; native receives only the peer id, and outcomes arrive as Bee status codes.
     */
    public void connectBee(String peerId) {
        Message msg = Message.obtain();
        msg.what = MSG_CONNECT_BEE;
        msg.obj = peerId;
        mHandler.sendMessage(msg);
    }

    /**
     * Queued, so it runs after any connect or send posted earlier from any thread.
     */
    public void disconnect(String remotePeerId) {
        Message msg = Message.obtain();
        msg.what = MSG_DISCONNECT;
        msg.obj = remotePeerId;
        mHandler.sendMessage(msg);
    }

    public void sendData(String remotePeerId, byte[] data) {
        // data.length is read here on the caller's thread, so a null array throws before anything
        // is queued.
        sendData(remotePeerId, DEFAULT_COMPONENT_ID, data, data.length);
    }

    public void sendData(String remotePeerId, byte[] data, int length) {
        sendData(remotePeerId, DEFAULT_COMPONENT_ID, data, length);
    }

    /**
     * The length is supplied by the caller and may be shorter than the array. SendDataTask keeps a
     * reference to the array, not a copy, so changing it before the handler runs changes what is
     * sent.
     */
    public void sendData(String remotePeerId, int componentId, byte[] data, int length) {
        Message msg = Message.obtain();
        msg.what = MSG_SEND_DATA;
        msg.obj = new SendDataTask(remotePeerId, componentId, data, length);
        mHandler.sendMessage(msg);
    }

    public void sendData(String remotePeerId, byte[] data, SendDataCallback sendDataCallback) {
        sendData(remotePeerId, DEFAULT_COMPONENT_ID, data, sendDataCallback);
    }

    /**
     * Queued as MSG_SEND_COMMAND, whose handler reports the result to the callback. The length is
     * always the full data.length.
     */
    public void sendData(String remotePeerId, int componentId, byte[] data, SendDataCallback sendDataCallback) {
        Message msg = Message.obtain();
        msg.what = MSG_SEND_COMMAND;
        msg.obj = new SendDataTask(remotePeerId, componentId, data, sendDataCallback);
        mHandler.sendMessage(msg);
    }

    public void sendBeeData(String remotePeerId, byte[] data) {
        sendBeeData(remotePeerId, DEFAULT_COMPONENT_ID, data, data.length);
    }

    public void sendBeeData(String remotePeerId, byte[] data, int length) {
        sendBeeData(remotePeerId, DEFAULT_COMPONENT_ID, data, length);
    }

    /**
     * The component id is stored in the task, but the Bee handler drops it.
     */
    public void sendBeeData(String remotePeerId, int componentId, byte[] data, int length) {
        Message msg = Message.obtain();
        msg.what = MSG_SEND_BEE_DATA;
        msg.obj = new SendDataTask(remotePeerId, componentId, data, length);
        mHandler.sendMessage(msg);
    }

    /**
     * Uses the default component id; it only comes back in the callback.
     */
    public void sendBeeData(String remotePeerId, byte[] data, SendDataCallback sendDataCallback) {
        sendBeeData(remotePeerId, DEFAULT_COMPONENT_ID, data, sendDataCallback);
    }

    /**
     * Queued as MSG_SEND_COMMAND_BEE, so the callback gets the Bee send's return code.
     */
    public void sendBeeData(String remotePeerId, int componentId, byte[] data, SendDataCallback sendDataCallback) {
        Message msg = Message.obtain();
        msg.what = MSG_SEND_COMMAND_BEE;
        msg.obj = new SendDataTask(remotePeerId, componentId, data, sendDataCallback);
        mHandler.sendMessage(msg);
    }

    public void sendRData(String remotePeerId, byte[] data) {
        sendRData(remotePeerId, DEFAULT_COMPONENT_ID, data, data.length);
    }

    public void sendRData(String remotePeerId, byte[] data, int length) {
        sendRData(remotePeerId, DEFAULT_COMPONENT_ID, data, length);
    }

    /**
     * Unlike the other send paths, this one rejects a null or empty peer id on the caller's
     * thread: it logs and returns without queuing anything.
     */
    public void sendRData(String remotePeerId, int componentId, byte[] data, int length) {
        if (remotePeerId == null || remotePeerId.equals("")) {
            Log.e(TAG, "peerId should not be null or empty");
            return;
        }
        Message msg = Message.obtain();
        msg.what = MSG_SEND_R_DATA;
        msg.obj = new SendDataTask(remotePeerId, componentId, data, length);
        mHandler.sendMessage(msg);
    }


    public void pushMessage(String remotePeerId, byte[] data) {
        // With no callback, the handler drops the push result without logging it.
        pushMessage(remotePeerId, data, null);
    }

    /**
     * The task keeps a reference to the data array. The handler reads its length, so a null array
     * fails on the handler thread.
     */
    public void pushMessage(String remotePeerId, byte[] data, PushMessageCallback pushMessageCallback) {
        Message msg = Message.obtain();
        msg.what = MSG_PUSH_MESSAGE;
        msg.obj = new PushMessageTask(remotePeerId, data, pushMessageCallback);
        mHandler.sendMessage(msg);
    }

    /**
     * get self MEC message
     */
    public int getSelfMecMessage() {
        // Direct native query returning an int code.
        return nativeGetSelfMecMessage();
    }


    /**
     * Passes its arguments in the message Bundle under the two BUNDLE_KEY constants rather than in
     * msg.obj.
     */
    public void SendMessageToP2P(String remotePeerId, byte[] data)
    {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_PEER_ID, remotePeerId);
        bundle.putByteArray(BUNDLE_KEY_DATA, data);

        Message msg = Message.obtain();
        msg.what = MSG_SEND_TO_P2P;
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * logout account from SM.
     */
    public void logout() {
        // The shared flag is cleared at once on the caller's thread, before the queued native
        // logout runs.
        mqttConnected = false;
        Message msg = Message.obtain();
        msg.what = MSG_LOGOUT;
        mHandler.sendMessage(msg);
    }

    /**
     * Queued behind earlier messages, so sends, connects and logouts posted before it reach native
     * first.
     */
    public void destroy() {
        Message msg = Message.obtain();
        msg.what = MSG_DESTROY;
        mHandler.sendMessage(msg);
    }

    /**
     * called from native code, forwards to onDataReceived()
     */
    private int nativeDataCallback(String gid, int component_id, byte[] data, int length) {
        // Forwards every payload unchanged to the callback and always reports success back to
        // native.
        mCallback.onDataReceived(gid, component_id, data, length);
        return nativeSuccess;
    }

    /**
     * Turns a native status number into one Callback call. For example, 6 gives
     * onConnectSuccess(gid) and 7 gives onConnectFailure(gid, "P2P Connection Failure"). Local,
     * P2P and Bee connections share the same success, failure and disconnect methods. Every
     * status, handled or not, gets nativeSuccess back.
     */
    private int nativeStatusCallback(String gid, int component_id, int status) {
        Log.i(TAG, "Status from: " + gid + ", status:" + status + ", cid:" + component_id);
        switch (status) {
            case HUZZA_LOCAL_CON_SUCCESS://3
                mCallback.onConnectSuccess(gid);
                break;
            case HUZZA_LOCAL_CON_FAILURE://4
                mCallback.onConnectFailure(gid, ERR_MSG_HUZZA_LOCAL_CON_FAILURE);
                break;
            case HUZZA_LOCAL_CON_DISCONNECT://5
                mCallback.onDisconnected(gid);
                break;
            case HUZZA_P2P_CON_SUCCESS://6
                mCallback.onConnectSuccess(gid);
                break;
            case HUZZA_P2P_CON_FAILURE://7
                mCallback.onConnectFailure(gid, ERR_MSG_HUZZA_P2P_CON_FAILURE);
                break;
            case HUZZA_P2P_CON_DISCONNECT://8
                mCallback.onDisconnected(gid);
                break;
            case HUZZA_SM_LOGIN_SUCCESS://9
                //gid = Cid/Uid here
                mCallback.onLoginSuccess(gid, getToken());
                break;
            case HUZZA_SM_LOGIN_FAILURE://10
                mCallback.onLoginFailure(gid, ERR_MSG_HUZZA_SM_LOGIN_FAILURE);
                break;
            case HUZZA_SM_LOGIN_FAILURE_MAX_USERS://32
                mCallback.onLoginFailure(gid, ERR_MSG_HUZZA_SM_LOGIN_FAILURE_MAX_USERS);
                break;
            case HUZZA_SM_ID_PW_FAILURE://11
                mCallback.onLoginFailure(gid, ERR_MSG_HUZZA_SM_ID_PW_FAILURE);
                break;
            case HUZZA_SM_DB_FAILURE://12
                mCallback.onLoginFailure(gid, ERR_MSG_HUZZA_SM_DB_FAILURE);
                break;
            case HUZZA_SM_INTERNAL_FAILURE://13
                mCallback.onLoginFailure(gid, ERR_MSG_HUZZA_SM_INTERNAL_FAILURE);
                break;
            case HUZZA_MQTT_CONNECT://19
                // The callback runs before the shared flag is set, so code inside
                // onMQTTConnected(true) still sees the old flag value.
                mCallback.onMQTTConnected(true);
                mqttConnected = true;
                break;
            case HUZZA_MQTT_DISCONNECT://20
                mCallback.onMQTTConnected(false);
                break;
            case HUZZA_P2P_CALLEE_VERSION_MISMATCH://21
                mCallback.onConnectFailure(gid, ERR_MSG_HUZZA_P2P_CALLEE_VERSION_MISMATCH);
                break;
            case HUZZA_CVR_READY:
                mCallback.onCVRReady(gid);
                break;
            case HUZZA_CVR_CLOSE:
                mCallback.onCVRClose(gid);
                break;
            case HUZZA_P2P_CALLER_VERSION_MISMATCH://24
                mCallback.onConnectFailure(gid, ERR_MSG_HUZZA_P2P_CALLER_VERSION_MISMATCH);
                break;
            case HUZZA_BEE_CON_SUCCESS://25
                mCallback.onConnectSuccess(gid);  //same as P2P ok.
                break;
            case HUZZA_BEE_CON_FAILURE://26
                mCallback.onConnectFailure(gid, ERR_MSG_HUZZA_BEE_CON_FAILURE);
                break;
            case HUZZA_BEE_CON_DISCONNECT://27
                mCallback.onDisconnected(gid);  //same as P2P disconnect.
                break;
            default:
                break;
        }
        return nativeSuccess;
    }

    /**
     * called from native code, forwards to onMessageReceived()
     */
    private int nativeMessageCallback(String gid, byte[] data, int length) {
        // Forwards pushed messages received from a remote peer and always reports success.
        mCallback.onMessageReceived(gid, data, length);
        return nativeSuccess;
    }

    /**
     * called from native code, forwards to onSendMessageOut()
     */
    private int nativeSendMesgOutCallback(String gid, byte[] data, int length) {
        // Called by native when data is put out; forwarded unchanged to onSendMessageOut.
        mCallback.onSendMessageOut(gid, data, length);
        return nativeSuccess;
    }

    /**
     * Forwards messages from the SM side to onSMMessageReceived; always returns nativeSuccess.
     */
    private int nativeSMCallback(String gid, byte[] data, int length) {
        mCallback.onSMMessageReceived(gid, data, length);
        return nativeSuccess;
    }

    /**
     * Has no arguments and returns nothing; the callback must query native itself for the new
     * neighbor state.
     */
    private void nativeSSDPCallback() {
        mCallback.onSSDPNeighborChanged();
    }

    /**
     * Carries one queued send to the handler thread. The callback constructor takes the length
     * from data.length, so it throws on a null array on the caller's thread; the other constructor
     * keeps whatever length the caller gives and leaves the callback null.
     */
    private class SendDataTask {
        private String mPeerId = null;
        private int mComponentId = -1;
        private byte[] mData = null;
        private int mLength = -1;
        private SendDataCallback mSendDataCallback = null;

        public SendDataTask(String peerId, int componentId, byte[] data, int len) {
            mPeerId = peerId;
            mComponentId = componentId;
            mData = data;
            mLength = len;
        }

        public SendDataTask(String peerId, int componentId, byte[] data, SendDataCallback sendDataCallback) {
            mPeerId = peerId;
            mComponentId = componentId;
            mData = data;
            mLength = data.length;
            mSendDataCallback = sendDataCallback;
        }

        public String getPeerId() {
            return mPeerId;
        }

        public int getComponentId() {
            return mComponentId;
        }

        public byte[] getData() {
            return mData;
        }

        public int getDataLength() {
            return mLength;
        }

        public SendDataCallback getSendDataCallback() {
            return mSendDataCallback;
        }
    }

    /**
     * Carries one queued push. The callback may be null, which the MSG_PUSH_MESSAGE case checks
     * before using it.
     */
    private class PushMessageTask {
        private String mPeerId = null;
        private byte[] mData = null;
        private PushMessageCallback mPushMessageCallback = null;

        public PushMessageTask(String peerId, byte[] data, PushMessageCallback pushMessageCallback) {
            mPeerId = peerId;
            mData = data;
            mPushMessageCallback = pushMessageCallback;
        }

        public String getPeerId() {
            return mPeerId;
        }

        public byte[] getData() {
            return mData;
        }

        public PushMessageCallback getPushMessageCallback() {
            return mPushMessageCallback;
        }
    }

    /**
     * Each constant's number is what setLogLevel sends to native. Values rise with severity, from
     * DEBUG at 0 to FATAL at 4.
     */
    public enum LogLevel {
        DEBUG(0),
        INFO(1),
        WARN(2),
        ERROR(3),
        FATAL(4);

        private int mValue;

        LogLevel(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Called once by each constructor, after the log level is set and before the API key pair is
     * set.
     */
    private native int nativeInit(Peer DID, int type, int func);

    /**
     * login SM
     *
     * @param id       user id or MAC address
     * @param password login password or token string
     */
    private native int nativeLoginIdPw(String id, String password);

    /**
     * get service info from SM
     *
     * @param id    account name
     * @param token user token
     * @param uid   account id
     */
    private native int nativeLogin2(String id, String token, String uid);

    /**
     * get self MEC message
     */
    private native int nativeGetSelfMecMessage();

    /**
     * Lite Login to SM
     *
     * @param id       user id
     * @param password login password
     */
    private native int nativeLiteLogin(String id, String password);

    /**
     * device login SM
     *
     * @param id       user id or MAC address
     * @param password login password or token string
     */
    private native int nativeDeviceLoginIdPw(String id, String password);

    private native void nativeSendMessageToP2P(String remotePeerId, byte[] data, int length);

    /**
     * Fills the given list in place. nativeFail tells getPeerList to return null.
     */
    private native int nativeGetPeerList(List<Peer> peerList);

    /**
     * start connect
     *
     * @param remotePeerId
     * @param componentCount
     * @param connectionType normal or RELAY_to_P2P
     */
    private native int nativeConnect(String remotePeerId, int componentCount, int connectionType);

    /**
     * open and connect to IPCam
     *
     * @param remotePeerId
     */
    private native int nativeConnectIPCam(String remotePeerId);

    /**
     * connect to Bee Remote Server
     *
     * @param remoteUid
     */
    private native int nativeConnectBee(String remoteUid);

    private native int nativeDisconnect(String remotePeerId);

    private native int nativeSendBeeData(String remotePeerId, byte[] data, int length);

    /**
     * Used by both MSG_SEND_DATA, which drops the result, and MSG_SEND_COMMAND, which compares it
     * with HUZZA_CARM_SUCCESS.
     */
    private native int nativeSendData(String remotePeerId, int componentId, byte[] data, int length);

    private native int nativeSendRData(String remotePeerId, int componentId, byte[] data, int length);

    private native int nativePushMessage(String remotePeerId, byte[] data, int length);

    private native void nativeLogout();

    private native void nativeDestroy();

    /**
     * Its number is mapped to a string by getConnectionType; values outside 0 to 4 become "NONE".
     */
    private native int nativeGetConnectionType(String remotePeerId);

    private native int nativeGetConnectedCount(String gid);

    private final native String nativeGetP2PVersion();

    private final native String nativeGetVersion();

    /**
     * get user token
     */
    private final native String nativeGetToken();

    /**
     * get user ID
     */
    private final native String nativeGetUid();

    /**
     * get cvr domain
     */
    private final native String nativeGetCVRServer();

    /**
     * get cvr id
     */
    private final native String nativeGetCVRID();

    /**
     * get cvr password
     */
    private final native String nativeGetCVRPassword();

    /**
     * get playback port
     */
    private final native int nativeGetCVRPlaybackPort();

    /**
     * get live port
     */
    private final native int nativeGetCVRLivePort();

    /**
     * Takes the LogLevel integer from 0 to 4; setLogLevel returns its result unchanged.
     */
    private final native int nativeSetLogLevel(int logLevel);

    /**
     * Set Android device's Information to native Huzza
     *
     * @param device_id Effective IMEI number
     * @param app_id    Managed APP package name
     */
    private final native int nativeSetMobileInfo(String device_id, String app_id);

    /**
     * Set Android device's Information2 to native Huzza
     *
     * @param os_type      Android os type
     * @param os_version   android os + system version
     * @param device_model device model
     */
    private final native int nativeSetMobileInfo2(String os_type, String os_version, String device_model);

    /**
     * Called from setApiKeySecret after the HuzzaDefine fields are updated.
     */
    private final native int nativeSetApiKeySecret(String apiKey, String apiSecret);

    private final native int nativeSetTimeZone(int vTzMinute);

    private final native void nativeSSDPEnable(int option);

    private final native void nativeSSDPDebug(boolean option);

    private final native int nativeSetSSDPMulticastPeriod(int multicastSeconds);

    private final native void nativeSetSSDPPort(int port);

    private final native int nativeSetSSDPProfile(String profile);

    private final native int nativeSetSSDPSearchTarget(String searchTarget);

    private native void nativeSetForwardLayerPara(String pid, int jitter);

    /**
     * Called from setSMServerURL after the URL is copied into HuzzaDefine.
     */
    private native void nativeSetSMServerURL(String url);

    /**
     * get FakeRtspServer Port
     *
     * @return fakeRTSPServer port
     */
    private native int nativeGetFakeRTSPServerPort();

    /**
     * Stop P2P System function
     */
    private native int nativeP2PSysSuspend();

    /**
     * Restart P2P System function
     */
    private native int nativeP2PSysRestart(int newTokenFlag, int forceNewThreadFlag);
}
