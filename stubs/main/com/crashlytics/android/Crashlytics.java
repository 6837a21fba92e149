package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/** Stand-in for the Crashlytics kit; no crash reports are collected or sent. */
public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
