/*
 * Wraps one shared Huzza instance behind static methods, so every caller in the process drives the
 * same login, connection and send state. Commands flow outward: each static method logs where it
 * does so and hands its arguments unchanged to mHuzza. Events flow back: the static initializer
 * registers a Callback on mHuzza, and that Callback copies the listener list and calls the
 * matching Listener method on each entry. A listener added after an event has been dispatched does
 * not receive that event.
 */
package com.elvefen.huzza.manager;

import android.content.Context;

import com.elvefen.huzza.Huzza;
import com.elvefen.huzza.data.Connectivity;
import com.elvefen.huzza.utility.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Usage:
// 1. addCallback()
// 2. login()
// 3. connectIPCam()
// 4. sendData()
// 5. disconnectIPCam()
// 6. logout()
// 7. removeCallback()

@SuppressWarnings("unused")
public class HuzzaManager {
	private static final String TAG = "HuzzaManager";

    /**
     * Wrapped as a synchronized list so registration on one thread and dispatch on another cannot
     * corrupt it; the same listener may be added more than once.
     */
    private static List<Listener> mListeners = Collections.synchronizedList(new ArrayList<Listener>());

    /**
     * Public, so code elsewhere can call the library directly and skip the logging in these
     * wrappers.
     */
    public static Huzza mHuzza = new Huzza();

    static {
        // Runs once when the class is initialized, so the dispatcher is registered before any of
        // the static methods below can run.
        mHuzza.setCallback(new Callback());
        Log.d(TAG, "P2P library version = " + mHuzza.getVersion());
    }

    /**
     * A listener added twice receives each event twice.
     */
    public static void addCallback(Listener listener) {
        mListeners.add(listener);
        Log.v(TAG, "add callback, number of listener = " + mListeners.size());
    }

    /**
     * Removes one occurrence only, matched by equals; removing a listener that was never
     * registered changes nothing.
     */
    public static void removeCallback(Listener listener) {
        mListeners.remove(listener);
        Log.v(TAG, "remove callback, number of listener = " + mListeners.size());
    }

    /**
     * Clears every registration, including listeners that other components added.
     */
    public static void removeCallbacks() {
        mListeners.clear();
        Log.v(TAG, "remove callbacks, number of listener = " + mListeners.size());
    }

    /**
     * Copies the list while holding its lock, so no add or remove can interleave with the copy.
     * Dispatch then iterates the copy without holding the lock.
     */
    private static List<Listener> snapshot() {
        synchronized (mListeners) {
            return new ArrayList<Listener>(mListeners);
        }
    }
	
	public static void login(String id, String password) {
        Log.v(TAG, "login");

        mHuzza.login(id, password);
	}

	public static void logout() {
        Log.v(TAG, "logout");

        mHuzza.logout();
	}
	
	public static void connectIPCam(String peerId) {
        Log.v(TAG, "connect to " + peerId);

        mHuzza.connectIPCam(peerId);
	}

    public static void connectIPCam(String peerId, Connectivity.P2P_Connection_Type connection_type) {
        Log.v(TAG, "connect to " + peerId);

        // Unlike the single-argument overload, goes through mHuzza.connect with the caller's
        // connection type instead of mHuzza.connectIPCam.
        mHuzza.connect(peerId, 1, connection_type);
    }

	public static void connectBee(String peerId) {
        Log.v(TAG, "connect to Bee " + peerId);

        mHuzza.connectBee(peerId);
	}
	
	public static void disconnectIPCam(String peerId) {
        Log.v(TAG, "disconnect to " + peerId);

        mHuzza.disconnect(peerId);
	}

    public static void P2PSysRestart(int vNewTokenFlag, int vForceNewThreadFlag) {
        Log.v(TAG, "P2P system restart");

        mHuzza.P2PSysRestart(vNewTokenFlag, vForceNewThreadFlag);
    }

    public static void P2PSysSuspend() {
        Log.v(TAG, "P2P system suspend");

        mHuzza.P2PSysSuspend();
    }

	public static void sendData(String peerId, byte[] frameData) {
        Log.v(TAG, "send data to " + peerId);

        mHuzza.sendData(peerId, frameData);
	}
	
	public static void sendData(String peerId, byte[] buffer, int length) {
        Log.v(TAG, "send data to " + peerId);

        mHuzza.sendData(peerId, buffer, length);
	}

    public static void sendRData(String peerId, byte[] frameData) {
        Log.v(TAG, "send data(reliable) to " + peerId);

        mHuzza.sendRData(peerId, frameData);
    }

    public static void sendRData(String peerId, byte[] buffer, int length) {
        Log.v(TAG, "send data(reliable) to " + peerId);

        mHuzza.sendRData(peerId, buffer, length);
    }

	public static void sendBeeData(String peerId, byte[] frameData) {
        Log.v(TAG, "send data to " + peerId);

        mHuzza.sendBeeData(peerId, frameData);
	}
	
	public static void sendBeeData(String peerId, byte[] buffer, int length) {
        Log.v(TAG, "send data to " + peerId);

        mHuzza.sendBeeData(peerId, buffer, length);
	}

    public static void pushMessage(String peer_id, byte[] frameData) {
        Log.v(TAG, "push message to " + peer_id);

        mHuzza.pushMessage(peer_id, frameData);
    }
	
	public static int getSelfMecMessage() {
        Log.v(TAG, "Get Self MEC message");

		return mHuzza.getSelfMecMessage();
	}

    public static void setMobileInfo(Context context)
    {
        mHuzza.setMobileInfo(context);
    }

    public static Huzza.MobileInfo GetMobileInfo()
    {
        return mHuzza.GetMobileInfo();
    }

    public static void setForwardLayerParas(String key, int value)
    {
        mHuzza.setForwardLayerParas(key, value);
    }

    public static void setApiKeySecret(String api_key, String api_secret)
    {
        mHuzza.setApiKeySecret(api_key, api_secret);
    }

    public static void setTimeZone(int vTzMinute)
    {
        mHuzza.setTimeZone(vTzMinute);
    }

    public static void ssdpEnable(int option) {
        mHuzza.ssdpEnable(option);
    }

    public static void ssdpDebug(boolean option) {
        mHuzza.ssdpDebug(option);
    }

    public static void setSSDPMulticastPeriod(int periodSec) {
        mHuzza.setSSDPMulticastPeriod(periodSec);
    }

    public static void setSSDPPort(int port) {
        mHuzza.setSSDPPort(port);
    }

    public static void setSSDPProfile(String profile) {
        mHuzza.setSSDPProfile(profile);
    }

    public static void setSSDPSearchTarget(String searchTarget) {
        mHuzza.setSSDPSearchTarget(searchTarget);
    }

    public static void setSMServerURL(String url)
    {
        mHuzza.setSMServerURL(url);
    }

    public static int getFakeRTSPServerPort()
    {
        return mHuzza.getFakeRTSPServerPort();
    }

    /**
     * Returns the library's list as is; this wrapper makes no copy.
     */
    public static List<Huzza.Peer> getPeerList()
    {
        return mHuzza.getPeerList();
    }

    public static String getUid()
    {
        return mHuzza.getUid();
    }

    public static String getToken()
    {
        return mHuzza.getToken();
    }

    public static String getConnectionType(String peer_id)
    {
        return mHuzza.getConnectionType(peer_id);
    }

    public static int getConnectedCount(String peer_id)
    {
        return mHuzza.getConnectedCount(peer_id);
    }

    public static Huzza.CVR_INFO getCVRInfo() {
        return mHuzza.getCVRInfo();
    }

    public static int setLogLevel(Huzza.LogLevel log_level)
    {
        return mHuzza.setLogLevel(log_level);
    }

    /**
     * Fans each native event out to all registered listeners in the order they were added. Each
     * dispatch iterates over a snapshot of the list, so listeners may be added or removed during
     * dispatch.
     */
    private static class Callback implements Huzza.Callback {

        @Override
        public void onLoginSuccess(final String uid, final String token) {
            // Listeners run one after another on the thread that invoked this callback. An
            // exception from one listener leaves the loop, so later listeners miss that event.
            for (Listener listener : snapshot())
            {
                listener.onLoginSuccess(uid, token);
            }
        }

        @Override
        public void onLoginFailure(final String uid, final String reason) {
            for (Listener listener : snapshot())
            {
                listener.onLoginFailure(uid, reason);
            }
        }

        @Override
        public void onConnectSuccess(final String uid) {
            for (Listener listener : snapshot())
            {
                listener.onConnectSuccess(uid);
            }
        }

        @Override
        public void onConnectFailure(final String peer_id, final String reason) {
            for (Listener listener : snapshot())
            {
                listener.onConnectFailure(peer_id, reason);
            }
        }

        @Override
        public void onDisconnected(final String peer_id) {
            for (Listener listener : snapshot())
            {
                listener.onDisconnected(peer_id);
            }
        }

        @Override
        public void onRemoteDisconnected(final String peer_id) {
            for (Listener listener : snapshot())
            {
                listener.onRemoteDisconnected(peer_id);
            }
        }

        @Override
        public void onDisconnectFailure(final String peer_id, final String reason) {
            for (Listener listener : snapshot())
            {
                listener.onDisconnectFailure(peer_id, reason);
            }
        }

        @Override
        public void onDisconnectSuccess(final String peer_id) {
            for (Listener listener : snapshot())
            {
                listener.onDisconnectSuccess(peer_id);
            }
        }

        @Override
        public void onDataReceived(final String peer_id, final int componentId, final byte[] data, final int length) {
            // Every listener receives the same data array object.
            for (Listener listener : snapshot())
                listener.onDataReceived(peer_id, componentId, data, length);
        }

        @Override
        public void onMessageReceived(final String peer_id, final byte[] data, final int length) {
            // only messages starting with the 0xFF 0xFF marker are forwarded
            if (data.length >= 2 && (data[0] == (byte) 0xff && data[1] == (byte) 0xff)) {
                for (Listener listener : snapshot())
                    listener.onMessageReceived(peer_id, data, length);
            }
        }

        @Override
        public void onSMMessageReceived(final String server_url, final byte[] message, final int length) {
            // Passes the raw bytes on unparsed; HuzzaDefaultParser.parseSMMessage is one way to
            // turn them into a typed result.
            for (Listener listener : snapshot())
            {
                listener.onSMMessageReceived(server_url, message, length);
            }
        }

        @Override
        public void onMQTTConnected(final boolean isMQTTConnected) {
            for (Listener listener : snapshot())
            {
                listener.onMQTTConnected(isMQTTConnected);
            }
        }

        @Override
        public void onSendMessageOut(final String target, final byte[] message, final int length) {
            for (Listener listener : snapshot()) {
                listener.onSendMessageOut(target, message, length);
            }
        }

        @Override
        public void onCVRReady(final String peer_id) {
            for (Listener listener : snapshot())
            {
                listener.onCVRReady(peer_id);
            }
        }

        @Override
        public void onCVRClose(final String peer_id) {
            for (Listener listener : snapshot())
            {
                listener.onCVRClose(peer_id);
            }
        }

        @Override
        public void onSSDPNeighborChanged() {
            for (Listener listener : snapshot())
                listener.onSSDPNeighborChanged();
        }
    }

    /**
     * Implementers must supply all sixteen methods because none has a default. Callback forwards
     * each library event to the method of the same name with the same arguments.
     */
    public interface Listener {
        public void onLoginSuccess(final String uid, final String token);
        public void onLoginFailure(final String uid, final String reason);
        public void onConnectSuccess(final String peer_id);
        public void onConnectFailure(final String peer_id, final String reason);
        public void onDisconnected(final String peer_id);
        public void onRemoteDisconnected(final String peer_id);
        public void onDisconnectFailure(final String peer_id, final String reason);
        public void onDisconnectSuccess(final String peer_id);
        public void onDataReceived(final String peer_id, final int component_id, final byte[] data, final int length);
        public void onMessageReceived(final String peer_id, final byte[] data, final int length);
        public void onSMMessageReceived(final String server_url, final byte[] message, final int length);
        public void onMQTTConnected(final boolean mqttLinkUp);
        public void onSendMessageOut(final String uid, final byte[] message, final int length);
        public void onCVRReady(final String peer_id);
        public void onCVRClose(final String peer_id);
        public void onSSDPNeighborChanged();
    }
}
