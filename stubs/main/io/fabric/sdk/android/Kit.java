package io.fabric.sdk.android;

/** Stand-in for a Fabric kit (such as Crashlytics). */
public abstract class Kit {
}
