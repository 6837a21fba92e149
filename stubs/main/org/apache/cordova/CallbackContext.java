package org.apache.cordova;

import android.util.Log;

import org.json.JSONArray;

/**
 * Stand-in for the answer channel of one Cordova call. As in Cordova, the first result finishes
 * the call and any later one is dropped with a warning. The result is kept so the host can read
 * what the plug-in answered: {@link #isFinished()}, {@link #isSuccess()} and {@link #getMessage()}.
 * Plug-ins may answer from a thread of {@link CordovaInterface#getThreadPool()}, so access is
 * synchronized; a host that supplied the pool can wait for it before reading.
 */
public class CallbackContext {

    private static final String TAG = "CordovaCallbackContext";

    private final String callbackId;

    private boolean finished;
    private boolean success;
    private Object message;

    /**
     * Same signature as Cordova's; the WebView is not used, since the result is kept here for the
     * host to read rather than sent to the page.
     */
    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
    }

    public String getCallbackId() {
        return callbackId;
    }

    /** True once success or error was called. */
    public synchronized boolean isFinished() {
        return finished;
    }

    /** True if the call was answered with success, false if with error or not answered yet. */
    public synchronized boolean isSuccess() {
        return success;
    }

    /**
     * The answer's payload: the String or JSONArray given to success or error, or null for a bare
     * success() or while not answered.
     */
    public synchronized Object getMessage() {
        return message;
    }

    /** Answers OK with no payload. */
    public void success() {
        deliver(true, null);
    }

    /** Answers OK with a string. */
    public void success(String message) {
        deliver(true, message);
    }

    /** Answers OK with an array. */
    public void success(JSONArray message) {
        deliver(true, message);
    }

    /** Answers with an error message. */
    public void error(String message) {
        deliver(false, message);
    }

    private synchronized void deliver(boolean ok, Object payload) {
        if (finished) {
            Log.w(TAG, "Attempted to send a second callback for ID: " + callbackId + "\nResult was: " + payload);
            return;
        }
        finished = true;
        success = ok;
        message = payload;
    }
}
