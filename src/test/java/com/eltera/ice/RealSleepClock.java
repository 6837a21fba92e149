package com.eltera.ice;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's SystemClock.sleep returns at once and moves the clock on, from any thread. The
 * player's worker threads pace themselves with it (a position counter that ticks once a second,
 * waits between retries), and would spin and race the clock ahead by hours. Here a worker thread
 * sleeps for real, as on a device, without moving the clock; the main thread keeps Robolectric's
 * behaviour, and the test driver moves the clock as real time passes.
 */
@Implements(SystemClock.class)
public class RealSleepClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        // On the main thread, Robolectric's sleep still moves the clock forward.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        // like the platform's: interrupts neither end the sleep nor get lost
        long end = System.currentTimeMillis() + millis;
        boolean interrupted = false;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        // Restores the interrupt flag so callers can still see the interrupt once the sleep is
        // over.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
