package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in for the base class of Cordova plug-ins. The host calls {@link #initialize} once, then
 * {@link #execute} for each JavaScript call; the plug-in answers through the CallbackContext.
 */
public class CordovaPlugin {

    /** The host, set by {@link #initialize}. */
    public CordovaInterface cordova;

    /** The WebView this plug-in talks to, set by {@link #initialize}. */
    public CordovaWebView webView;

    public CordovaPlugin() {
    }

    /** Keeps the host and WebView in {@link #cordova} and {@link #webView}. */
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    /**
     * Runs a JavaScript call.
     *
     * @return true if the action is known (its result then goes to callbackContext), false if not;
     *         this base class knows none
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }
}
