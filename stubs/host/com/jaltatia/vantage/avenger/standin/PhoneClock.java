/*
 * Stand-in for the phone's clock as background threads see it: Robolectric's SystemClock.sleep
 * only moves the simulated clock on, so a thread that sleeps in a loop (the app's lock detection)
 * would race it forward. Here a sleep off the main thread waits until the simulated clock, which
 * the run moves on, has passed the sleep's end, or until the run is over.
 */
package com.jaltatia.vantage.avenger.standin;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class PhoneClock extends ShadowPausedSystemClock {
    private static volatile int run;

    /** Ends the sleeps of a run that is over, as the end of its process would. */
    public static void endSleeps() {
        run++;
    }

    @Implementation
    protected static void sleep(long millis) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        long end = uptimeMillis() + millis;
        int started = run;
        while (uptimeMillis() < end && run == started) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
