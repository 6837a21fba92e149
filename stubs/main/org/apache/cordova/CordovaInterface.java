package org.apache.cordova;

import android.app.Activity;

import java.util.concurrent.ExecutorService;

/**
 * Stand-in for Cordova's view of its host: the activity and a thread pool for work that must not
 * run on the WebView thread. The host that loads the plug-ins implements it.
 */
public interface CordovaInterface {

    /** The activity hosting the WebView. */
    Activity getActivity();

    /** Runs plug-in background work. */
    ExecutorService getThreadPool();
}
