package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Google Analytics v3 EasyTracker. There is no analytics service behind it: a
 * hit handed to {@link #send(Map)} is only written to the log.
 */
public class EasyTracker {

    private static final String TAG = "EasyTracker";
    private static EasyTracker sInstance;

    private EasyTracker() {
    }

    /** The process-wide tracker; never null. The context is not needed by this stand-in. */
    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    /** Logs the hit's fields (see {@link MapBuilder#build()}). */
    public void send(Map<String, String> params) {
        Log.d(TAG, "send " + params);
    }
}
