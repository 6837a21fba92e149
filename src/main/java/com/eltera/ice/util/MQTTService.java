/*
 * Keeps a long-lived MQTT subscription running from a foreground Android service, using a broker
 * host, port and account fetched when the service is created. onCreate loads that broker data,
 * builds the one subscription topic from the account id, registers a receiver for connectivity
 * changes and the start, stop and keep-alive actions, posts a notification and calls
 * startForeground. startMqttClient and stopMqttClient replace or tear down an MQTTClient worker
 * thread. The worker probes the port with a plain socket, connects, subscribes and then loops once
 * a second, re-subscribing every 60 ticks, while a main-looper handler publishes a keep-alive
 * message every three minutes. The static isMQTTConnected flag and the mIsSocketOK field are
 * shared by the service and the worker, and a lost or failed connection feeds back into stop and
 * start or into a bounded retryConnect.
 */
package com.eltera.ice.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.eltera.ice.Login;
import com.eltera.ice.R;
import com.ibm.mqtt.IMqttClient;
import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttSimpleCallback;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MQTTService extends Service {
    /**
     * Process-wide flag set true by a successful socket probe or a connected MQTT session, cleared
     * by disconnect, and read through getMQTTServiceState.
     */
    private static boolean isMQTTConnected = false;
	private static final String TAG = "MQTTService";
	/**
	 * These three action strings serve both as Intent actions handled by onStartCommand and as
	 * broadcast actions handled by mqttReceiver, so one constant must match in both places.
	 */
	public static final String ACTION_STOP = "stop listening";
	public static final String ACTION_START = "start listening notification";
    public static final String ACTION_MQTT_KEEP_ALIVE = "Mqtt Client connection keep alive for publish.";
	/**
	 * Used as the MQTT client id, so the keep-alive topic built in keepAlive comes out as
	 * "MSG/keepalive".
	 */
	private static final String ID = "MSG";

    /**
     * The current worker, or null when stopped; startMqttClient always builds a new MQTTClient
     * instead of restarting an old one, because a Thread can start only once.
     */
    private MQTTClient mMqttClientThread = null;

    // string data in the list object is a mqtt topic for subscribing.
    private final List<String> mMqttTopics = new ArrayList<>();

    /**
     * Filled by getMqttInfo in onCreate; if parsing throws partway, the fields not yet assigned
     * stay null or 0.
     */
    private String mIpAddress, mAccountID, mAccountPWD;
    private int mPort;
    private static final int ID_MQTT_SERVICE = 611;
    /**
     * Guard that makes notifyAlarmMQTTManagerServiceStart broadcast once per connected session;
     * disconnect resets it.
     */
    private boolean isMQTTSeriveStart = false;
    /**
     * Post-incremented for each notification, so successive notifications get ids 0, 1, 2 and do
     * not replace one another.
     */
    private int NOTIFY_ID = 0;
    private Context mContext;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
        mContext = this;
        // Must run before the topic is built, since the topic embeds mAccountID; an account id of
        // "abc" gives "client/abc/abc-CVR".
        getMqttInfo();

        mMqttTopics.add("client/" + mAccountID + "/" + mAccountID + "-CVR");

        for (String s : mMqttTopics) {
            Log.d(TAG, "MqttService is set listening to [" + s + "] topic");
        }

		// Register receiver for connectivity change and MQTT service actions.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(ACTION_MQTT_KEEP_ALIVE);
        filter.addAction(ACTION_START);
        filter.addAction(ACTION_STOP);
        // ACTION_START and ACTION_STOP can therefore arrive two ways: as broadcasts here, or as
        // service intents through onStartCommand.
        registerReceiver(mqttReceiver, filter);

        notifyStatusBar();
        int notifyId = ID_MQTT_SERVICE;
        // startForeground() needs a Notification with a small icon, and from Android 8 on a
        // channel; this one is built separately from the heads-up notification posted just above
        // and uses ID 611.
        Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.notification_1).setContentTitle("MQTTService");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(TAG, "MQTTService", NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId(TAG);
        }
        Notification noti = builder.getNotification();

        // onCreate runs once per service instance, so the service enters the foreground once,
        // before any start action is handled.
        startForeground(notifyId, noti);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Unregistering first means no connectivity broadcast can call startMqttClient while the
        // client is being torn down.
        unregisterReceiver(mqttReceiver);
        try {
            stopMqttClient();
        } catch (MqttException e) {
            Log.e(TAG, "onDestroy(), stopMqttClient() --- exception!");
            e.printStackTrace();
        } finally {
            // The reference is cleared even when stopMqttClient throws.
            mMqttClientThread = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        // The intent is null when the system recreates the service on its own; intents with no
        // action or an unknown action are ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_STOP)) {
                    try {
                        stopMqttClient();
                        stopSelf();
                    } catch (MqttException e) {
                        Log.e(TAG, "onStartCommand, stopMqttClient() & stopSelf() --- exception!");
                        e.printStackTrace();
                    }
                } else if (action.equals(ACTION_START)) {
                    try {
                        startMqttClient();
                    } catch (MqttException e) {
                        Log.e(TAG, "onStartCommand(), startMqttClient() --- exception!");
                        e.printStackTrace();
                    }
                }
            }
        }
        // For current target SDKs the base Service returns START_STICKY, so the system may restart
        // the service later with a null intent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers control the service only through start intents and
        // broadcasts.
        return null;
    }

    /**
     * Synchronized on the service together with stopMqttClient, so the receiver, onStartCommand
     * and the connection-lost callback cannot swap the worker at the same time.
     */
    private synchronized void startMqttClient() throws MqttException {
        Log.d(TAG, "startMqttClient()");
        // destroy
        if (mMqttClientThread != null) {
            Log.d(TAG, "set mMqttClientThread null.");
            // Thread.interrupted() tests and clears the calling thread's flag, not the worker's;
            // the old worker is interrupted only when the caller was not itself interrupted, and
            // it is not cancelled here.
            if (!Thread.interrupted()) {
                mMqttClientThread.interrupt();
            }
            mMqttClientThread = null;
        }

        // The constructor can throw MqttException; the field was already cleared above, so it then
        // stays null.
        mMqttClientThread = new MQTTClient(
                mIpAddress, mPort, ID, mMqttTopics.toArray(new String[mMqttTopics.size()]), new MQTTCallback());

        // When offline, the thread is created but not started; a later CONNECTIVITY_ACTION sees it
        // is not alive and builds a fresh one.
        if (isNetworkConnected(null)) {
            // start() throws IllegalThreadStateException on a thread that already ran, hence the
            // NEW check.
            if (mMqttClientThread.getState() == Thread.State.NEW) {
                Log.d(TAG, "MqttClient thread start.");
                mMqttClientThread.start();
            }
        }
    }

    /**
     * The order matters: disconnect stops the keep-alive timer and the MQTT session, cancel flags
     * the loop, interrupt wakes its one-second sleep, and only then is the reference dropped.
     */
    private synchronized void stopMqttClient() throws MqttException {
        Log.d(TAG, "stopMqttClient()");
        if (mMqttClientThread != null) {
            Log.d(TAG, "mMqttClientThread status: " + mMqttClientThread.getState());
            mMqttClientThread.disconnect();
            mMqttClientThread.cancel();
            mMqttClientThread.interrupt();
            mMqttClientThread = null;
        }
    }

	/**
     * MQTTService connectivity change and action receiver
     */
    private BroadcastReceiver mqttReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "action" + action);

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.d(TAG, "connectivity change.");
                // Passing the broadcast intent lets EXTRA_NO_CONNECTIVITY answer false without
                // querying ConnectivityManager.
                boolean isConnected = isNetworkConnected(intent);
                if (isConnected) {
                    Log.d(TAG, "CONNECTIVITY_ACTION: is Connected...");
                    try {
                        // A reconnect happens unless a worker exists that is alive, connected to
                        // the broker and not cancelled; the keep-alive branch below tests the
                        // exact opposite.
                        if ((mMqttClientThread == null) ||
                                (!mMqttClientThread.isAlive()) ||
                                (!mMqttClientThread.isServerConnected()) ||
                                (mMqttClientThread.isCancelled())) {
                            startMqttClient();
                        } else {
                            Log.d(TAG, "is connecting to Push server, do nothing...");
                        }

                    } catch (MqttException e) {
                        Log.e(TAG, "mqttReceiver, CONNECTIVITY_ACTION --- startMqttClient() exception!");
                        e.printStackTrace();
                    }
                } else {
                    // Clearing this flag makes a running worker loop break on its next one-second
                    // tick, in addition to the stopMqttClient call that follows.
                    mIsSocketOK = false;
                    Log.d(TAG, "CONNECTIVITY_ACTION: is NOT connected...");
                    try {
                        stopMqttClient();
                    } catch (MqttException e) {
                        Log.e(TAG, "mqttReceiver, CONNECTIVITY_ACTION --- stopMqttClient() exception!");
                        e.printStackTrace();
                    }
                }
            } else if (action.equals(ACTION_MQTT_KEEP_ALIVE)) {
                if ((mMqttClientThread != null) &&
                        (mMqttClientThread.isAlive()) &&
                        (mMqttClientThread.isServerConnected()) &&
                        (!mMqttClientThread.isCancelled())) {
                    // This runs on the receiver's thread, the main thread, just like the
                    // handler-driven keep-alive.
                    mMqttClientThread.keepAlive();
                }
            } else if (action.equals(ACTION_START)) {
                Log.d(TAG, "start action is received.");
                try {
                    startMqttClient();
                } catch (MqttException e) {
                    Log.e(TAG, "mqttReceiver, ACTION_START --- exception!");
                    e.printStackTrace();
                }
            } else if (action.equals(ACTION_STOP)) {
                Log.d(TAG, "stop action is received.");
                try {
                    stopMqttClient();
                    stopSelf();
                } catch (MqttException e) {
                    Log.e(TAG, "mqttReceiver, ACTION_STOP --- exception!");
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Check network connection whether is connected.
     * @param intent the intent which is got from onReceive().
     * @return true - connected, false - disconnected.
     */
    private boolean isNetworkConnected(Intent intent) {
        boolean isConnected = false;

		// Don't connect if the intent object isn't null but with 'no connectivity'.
        boolean noConnectivity = intent != null && intent.getBooleanExtra(
                ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        if (!noConnectivity) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no default network, and then the
            // result stays false.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null)
                isConnected = activeNetwork.isConnected();
        } else {
            Log.d(TAG, "isNetworkConnected(), no connectivity");
            isConnected = false;
        }

        Log.d(TAG, "isNetworkConnected(), isConnected = " + isConnected);

        return isConnected;
    }

    /**
     * Getting the connect status of MQTT server.
     */
    public static boolean getMQTTServiceState() {
        // Can read true after only a successful socket probe, before the MQTT connect itself has
        // succeeded.
        return isMQTTConnected;
    }

    /**
     * Reaches onStartCommand, not mqttReceiver, since it goes through startService.
     */
    public static void serviceStart(Context ctx) {
        Intent it = new Intent(ctx, MQTTService.class);
        it.setAction(ACTION_START);
        ctx.startService(it);
    }

    public static void serviceStop(Context ctx) {
        Intent it = new Intent(ctx, MQTTService.class);
        it.setAction(ACTION_STOP);
        ctx.startService(it);
    }

    /**
     * Registered on the MQTT client in MQTTClient.connect after the broker connect call.
     */
    private class MQTTCallback implements MqttSimpleCallback {

        public MQTTCallback() {
        }

        // Create call-back methods for receiving data from the MQTT broker.
        public void connectionLost() throws Exception {
            Log.d(TAG, "connectionLost()");
            // Called from the MQTT library's thread; the stop and start it calls are synchronized
            // on the service, so this replaces the whole worker thread.
            stopMqttClient();
            Log.d(TAG, "re-start mMqttClientThread again.");
            startMqttClient();
        }

        public void publishArrived(String topicName, byte[] payload, int qos, boolean retained) throws Exception {
            // The payload is decoded with the platform default charset and only logged.
            Log.d(TAG, "publishArrived(): " + topicName + ": " + new String(payload));
        }
    }

    /**
     * An inner, non-static class, so it reads and writes service state directly: mIsSocketOK,
     * isMQTTSeriveStart, isMQTTConnected, isNetworkConnected and sendBroadcast.
     */
    public class MQTTClient extends Thread {
        /**
         * subscribe pairs each topic with a QoS entry; this array holds a single QoS 0 entry,
         * matching the one topic added in onCreate.
         */
        private final int[] MQTT_QOS_SET = {
                MQTT_QOS
        };

        private IMqttClient mMQTTClient = null;

        // can be a client id or a device serial number.
        private String mClientId = null;

        private String[] mTopics = null;

        private MqttSimpleCallback mCallback = null;

        /**
         * Set by cancel, disconnect, a failed port probe or a loop exit; cleared by connect and
         * restart.
         */
        private boolean mIsCancelled = false;

        /**
         * Never reset after construction, so one worker makes at most RETRY_CONNECT_MAX (20)
         * reconnect attempts.
         */
        private int mRetryConnectCount = 0;

        private static final int RETRY_CONNECT_MAX = 20;
        private static final int MQTT_QOS = 0;
        private static final String KEEP_ALIVE = "/keepalive";
        /**
         * Passed to the broker connect; the handler timer uses the same period, since MIL_SEC *
         * SEC_IN_1_MIN * 3 = 180000 ms.
         */
        private static final short MQTT_KEEP_ALIVE_SEC = 180; // 3 minutes.
        private static final int SEC_IN_1_DAY = 86400;
        private static final int SEC_IN_1_MIN = 60;
        private static final int MIL_SEC = 1000;

        // Push
        private int mPort;

        private String mHost;

        /**
         * Moves from NONE to INIT in the constructor, then to PREPARE and on to CONNECTED or
         * DISCONNECTED in connect, or to END when the port probe fails; retryConnect acts only in
         * DISCONNECTED or END.
         */
        private PushConnectState mPushConnectState = PushConnectState.PUSH_CONN_NONE;

        /**
         * The handler binds to the main looper, whichever thread calls startMqttClient(), so
         * keep-alive runs there and not on this worker thread.
         */
        private final Handler mKeepAliveHandler = new Handler(Looper.getMainLooper());

        public MQTTClient(String mqttHost, int mqttPort, String clientId, String[] topics, MqttSimpleCallback callback) throws MqttException {

            String mqttServer;

            Log.d(TAG, "host: " + mqttHost + ":" + mqttPort);
            Log.d(TAG, "client id: " + clientId);

            mHost = mqttHost;
            mPort = mqttPort;

            for (String str : topics) {
                Log.d(TAG, "set listening to topic [" + str + "]");
            }

            mqttServer = "tcp://" + mqttHost + ":" + Integer.toString(mqttPort);
            Log.d(TAG, "server: " + mqttServer);

            mPushConnectState = PushConnectState.PUSH_CONN_INIT;
            mMQTTClient = MqttClient.createMqttClient(mqttServer, null);
            mClientId = clientId;
            mTopics = topics;
            mCallback = callback;
            mRetryConnectCount = 0;
        }


        /**
         * Reposts itself after each run, forming a chain every 180000 ms that only
         * stopKeepAliveTimer's removeCallbacks breaks.
         */
        private Runnable keepAliveRunnable = new Runnable() {
            public void run() {
                Log.d(TAG, "keepAliveRunnable() in 3 min...");
                keepAlive();
                mKeepAliveHandler.postDelayed(this, MIL_SEC * SEC_IN_1_MIN * 3);
            }
        };

        /**
         * isPushConnected is read once, after connect, and never refreshed, so the loop ends only
         * through mIsCancelled or mIsSocketOK; if connect returned early because the network was
         * down, it breaks at once.
         */
        public void run() {
            try {
                boolean isPushConnected;
                int count = 0;

                connect();

                isPushConnected = mMQTTClient.isConnected();

                while (!mIsCancelled) {
                    if (!mIsSocketOK) {
                        mIsCancelled = true;
                        break;
                    }
                    if (!isPushConnected) {
                        mIsCancelled = true;
                        break;
                    } else {
                        try {
                            // An interrupt wakes the sleep early; the exception is swallowed so
                            // the loop re-checks the cancel and socket flags.
                            sleep(MIL_SEC);

                            // Re-subscribes at count 0, 60, 120 and so on, roughly once a minute,
                            // with the first re-subscribe after the first one-second sleep.
                            if (count % SEC_IN_1_MIN == 0) {
                                mMQTTClient.subscribe(mTopics, MQTT_QOS_SET);
                                Log.d(TAG, "!isCancelled. Connectivity of Push is " + isPushConnected + ", count - " + count);
                            }
                            count++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Wraps at 86400 ticks, one day; since 86400 is a multiple of 60, the
                        // once-a-minute schedule is kept across the wrap.
                        if (count >= SEC_IN_1_DAY) { count = 0; }
                    }
                }

                // Reached on a normal loop exit, so the worker always closes its own session
                // before it ends.
                disconnect();

            } catch (MqttException e) {
                Log.d(TAG, "MQTTClient, run() --- exception!");
                e.printStackTrace();
                try {
                    retryConnect();
                } catch (MqttException e1) {
                    Log.d(TAG, "MQTTClient, run(), retryConnection() --- exception!");
                    e1.printStackTrace();
                }
            }
        }

        public void cancel() {
            mIsCancelled = true;
        }

        public void restart() {
            mIsCancelled = false;
        }

        public boolean isCancelled() {
            return mIsCancelled;
        }

        private void initKeepAliveTimer() {
            // Armed only after a confirmed connection, so a failed connect never starts the
            // keep-alive chain.
            if ((mPushConnectState == PushConnectState.PUSH_CONN_CONNECTED) && mMQTTClient.isConnected()) {
                mKeepAliveHandler.postDelayed(keepAliveRunnable, MIL_SEC * SEC_IN_1_MIN * 3);
            }
        }

        private void stopKeepAliveTimer() {
            mKeepAliveHandler.removeCallbacks(keepAliveRunnable);
        }

        /**
         * Synchronized on this MQTTClient, a different monitor from the service's start and stop
         * methods; when offline it returns quietly and leaves the state at INIT, which
         * retryConnect ignores.
         */
        private synchronized void connect() throws MqttException {
            if (!isNetworkConnected(null)) {
                Log.d(TAG, "Network is not connected. Terminate connect()");
                return;
            }

            // Cleared here so that a retried connect after disconnect can run the loop again.
            mIsCancelled = false;

            try {
                if (connectionTest(mHost, mPort)) {
                    Log.d(TAG, "Start to connect push server.");
                    mPushConnectState = PushConnectState.PUSH_CONN_PREPARE;
                    // Clean-start session with a 180-second keep-alive; the handler is registered
                    // only after this call.
                    mMQTTClient.connect(mClientId, true, MQTT_KEEP_ALIVE_SEC);
                    mMQTTClient.registerSimpleHandler(mCallback);

                    if (mMQTTClient.isConnected()) {
                        Log.d(TAG, "connect(), [push server]: isConnected...");
                        mPushConnectState = PushConnectState.PUSH_CONN_CONNECTED;
                        isMQTTConnected = true;
                        // Broadcasts once per session thanks to the isMQTTSeriveStart guard.
                        notifyAlarmMQTTManagerServiceStart();
                        mMQTTClient.subscribe(mTopics, MQTT_QOS_SET);
                        initKeepAliveTimer();
                    } else {
                        Log.d(TAG, "connect(), [push server]: !isConnected (no)...");
                        mPushConnectState = PushConnectState.PUSH_CONN_DISCONNECTED;
                    }
                } else {
                    Log.d(TAG, "Port [" + mPort + "] is blocked. Stop to try connecting push server.");
                    // An unreachable port cancels the worker, and connectionTest has already
                    // cleared mIsSocketOK, so run's loop breaks immediately.
                    mIsCancelled = true;
                    mPushConnectState = PushConnectState.PUSH_CONN_END;
                }
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "connect() IllegalArgumentException...");
                e.printStackTrace();
            } catch (MqttException e) {
                Log.d(TAG, "connect() exception!!");
                e.printStackTrace();
                // A failure here marks the link DISCONNECTED, so this retryConnect() tries again.
                mPushConnectState = PushConnectState.PUSH_CONN_DISCONNECTED;
                // connect and retryConnect can call each other recursively, bounded by
                // mRetryConnectCount reaching 20.
                retryConnect();
            }
        }

        /**
         * The timer is stopped before the MQTT disconnect, so no keep-alive publish lands on a
         * closing client; the state becomes DISCONNECTED only if the disconnect call succeeds.
         */
        private synchronized void disconnect() throws MqttException {
            Log.d(TAG, "MQTTClient, disconnect()!");
            isMQTTConnected = false;
            isMQTTSeriveStart = false;
            mIsCancelled = true;
            stopKeepAliveTimer();
            try {
                mMQTTClient.disconnect();
                mPushConnectState = PushConnectState.PUSH_CONN_DISCONNECTED;
            } catch (MqttException e) {
                Log.d(TAG, "disconnect() exception!!");
                e.printStackTrace();
            }
        }

        /**
         * Only a reachability check: it resolves the host, opens a TCP connection with a 5000 ms
         * timeout, then closes it; it also sets isMQTTConnected on success.
         */
        private boolean connectionTest(String host, int port) {
            boolean bConnectSocketOK = false;
            int timeout = 5000;
            Socket socket = new Socket();
            SocketAddress socketAddr;

            try {
                InetAddress serverAddr = InetAddress.getByName(host);
                socketAddr = new InetSocketAddress(serverAddr, port);
                socket.connect(socketAddr, timeout);

                if (socket.isConnected()) {
                    Log.d(TAG, "Socket: Connected!");
                    bConnectSocketOK = true;
                    isMQTTConnected = true;
                } else {
                    Log.d(TAG, "Socket: Not connected!");
                }
            } catch (UnknownHostException e) {
                Log.d(TAG, "Socket: Not connected! [UnknownHostException]: " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                Log.d(TAG, "Socket: Not connected! [SocketTimeoutException]: " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "Socket: Not connected! [" + e.getLocalizedMessage() + "]");
                e.printStackTrace();
            } finally {
                // The probe socket is closed on every path, so it never holds a connection open.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Written on success and on failure alike; run's loop reads this service field every
            // tick.
            mIsSocketOK = bConnectSocketOK;

            return bConnectSocketOK;
        }

        /**
         * Does nothing once 20 attempts are spent or while the state is INIT, PREPARE or
         * CONNECTED; a successful disconnect sets DISCONNECTED, so a later failure can retry
         * again.
         */
        private void retryConnect() throws MqttException {
            Log.d(TAG, "retryConnect()");
            if ((mRetryConnectCount < RETRY_CONNECT_MAX) &&
                    ((mPushConnectState == PushConnectState.PUSH_CONN_DISCONNECTED) ||
                    (mPushConnectState == PushConnectState.PUSH_CONN_END))) {

                Log.d(TAG, "retryConnect(), do disconnect then connect.");
                mRetryConnectCount++;
                disconnect();
                connect();
            }
        }

        private void notifyAlarmMQTTManagerServiceStart() {
            if (!isMQTTSeriveStart) {
                isMQTTSeriveStart = true;
                Intent intent = new Intent();
                intent.setAction("notify_mqttservice_start");
                // Sent with only an action, so any receiver registered for that action string can
                // pick it up.
                sendBroadcast(intent);
            }
        }

        /**
         * Publishes the client id bytes, non-retained at QoS 0, to clientId + "/keepalive"; when
         * cancelled or disconnected it attempts retryConnect instead.
         */
        public void keepAlive() {
            String mqttTopic;
            if (!mIsCancelled && isServerConnected()) {
                try {
                    mqttTopic = mClientId + KEEP_ALIVE;
                    mMQTTClient.publish(mqttTopic, mClientId.getBytes(), MQTT_QOS, false);
                } catch (MqttException e) {
                    Log.d(TAG, "keepAlive() --- exception!");
                    e.printStackTrace();
                }
            } else {
                try {
                    retryConnect();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Reports the underlying client's connection state, and false when the service currently
         * holds no worker.
         */
        public boolean isServerConnected() {
            if (mMqttClientThread != null) {
                return mMQTTClient.isConnected();
            } else {
                return false;
            }
        }

    }

    /**
     * Each state carries a label string, returned by getPushConnectState.
     */
    private enum PushConnectState {
        PUSH_CONN_NONE("push_connect_state_none"),
        PUSH_CONN_INIT("push_connect_state_init"),
        PUSH_CONN_PREPARE("push_connect_state_preparing"),
        PUSH_CONN_CONNECTED("push_connect_state_connected"),
        PUSH_CONN_DISCONNECTED("push_connect_state_disconnected"),
        PUSH_CONN_END("push_connect_state_end");

        private String pushConnectState;

        public String getPushConnectState() { return pushConnectState; }

        private PushConnectState(String pushConnState) {
            pushConnectState = pushConnState;
        }
    }

    /**
     * Shared between the service and the worker: set by connectionTest, cleared on connectivity
     * loss, and polled by run.
     */
    private boolean mIsSocketOK = false;

    private ICEManager mICEManager = new ICEManager(this);

    /**
     * Reads info.account.id and pwd plus info.profile.mqtt_server and mqtt_server_port; the port
     * string is parsed, so "1883" gives 1883, and a missing key or non-numeric port is caught and
     * logged.
     */
    private void getMqttInfo() {
        try {
            ElteraJson mqttInfo = mICEManager.getServiceInfo(mICEManager.getToken(), "MSG");
            JSONObject obj = (JSONObject) mqttInfo.getJsonObj();
            this.mAccountID = obj.getJSONObject("info").getJSONObject("account").getString("id");
            this.mAccountPWD = obj.getJSONObject("info").getJSONObject("account").getString("pwd");
            this.mIpAddress = obj.getJSONObject("info").getJSONObject("profile").getString("mqtt_server");
            this.mPort = Integer.valueOf(obj.getJSONObject("info").getJSONObject("profile").getString("mqtt_server_port"));
            Log.d("Morgan", "mAccountID:" + mAccountID + " mIpAddress:" + mIpAddress + " mPort:" + mPort);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Heads-up notification.
     */
    private void notifyStatusBar() {
        Log.d("Robin", "notifyStatusBar");

        // The content intent opens Login in a new task when the notification is tapped.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notifyIntent = new Intent(this, Login.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and flags 0, so each call reuses any matching PendingIntent for Login.
        PendingIntent appIntent = PendingIntent.getActivity(this, 0,
                notifyIntent, 0);

        String eventString = "line", eventTime = "11:00:11";
        // The two values fill the format arguments of the motionEventNotify string resource.
        String notifyString = String.format(
                mContext.getResources().getString(R.string.motionEventNotify), eventString, eventTime);

        // Lollipop and later use NotificationCompat with a big-text style; older versions fill the
        // legacy Notification fields and call setLatestEventInfo.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "NotificationCompat ");

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.notification_1)
                    .setAutoCancel(true)
                    .setContentTitle("New mail from " + "user@example.com")
                    .setContentIntent(appIntent)
                    .setContentText(notifyString)
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.txt_info_normal))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(notifyString));

            notificationManager.notify(NOTIFY_ID++, notificationBuilder.build());
        }
        else {
            // create notification object
            Notification notification = new Notification();
            notification.icon = R.drawable.ic_launcher;
            notification.tickerText = notifyString;
            notification.defaults = Notification.DEFAULT_ALL;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // set the notification's details and display it on screen
            notification.setLatestEventInfo(this, "title", notifyString, appIntent);
            notificationManager.notify(NOTIFY_ID++, notification);
        }
    }
}
