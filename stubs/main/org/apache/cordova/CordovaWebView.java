package org.apache.cordova;

/**
 * Stand-in for Cordova's WebView: the only thing plug-ins ask of it here is to run JavaScript in
 * the page. The host implements it.
 */
public interface CordovaWebView {

    /** Queues a statement of JavaScript to run in the page. */
    void sendJavascript(String statement);
}
