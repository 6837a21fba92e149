package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Fabric SDK entry point. There is no crash-report service behind it: a Fabric
 * is built from its kits and {@link #with(Fabric)} only records it as the process-wide instance.
 */
public class Fabric {

    private static final String TAG = "Fabric";
    private static volatile Fabric sSingleton;

    private final List<Kit> mKits;
    private final boolean mDebuggable;

    Fabric(List<Kit> kits, boolean debuggable) {
        mKits = kits;
        mDebuggable = debuggable;
    }

    /** Makes the given Fabric the process-wide one (the first call wins) and returns it. */
    public static Fabric with(Fabric fabric) {
        synchronized (Fabric.class) {
            if (sSingleton == null) {
                sSingleton = fabric;
                Log.d(TAG, "initialized with kits " + fabric.mKits + ", debuggable " + fabric.mDebuggable);
            }
        }
        return sSingleton;
    }

    /** Builds a {@link Fabric}. */
    public static class Builder {
        private List<Kit> mKits = Collections.emptyList();
        private boolean mDebuggable;

        /** The context is not needed by this stand-in, but must not be null (as in Fabric). */
        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
        }

        public Builder kits(Kit... kits) {
            mKits = Collections.unmodifiableList(Arrays.asList(kits.clone()));
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            mDebuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(mKits, mDebuggable);
        }
    }
}
