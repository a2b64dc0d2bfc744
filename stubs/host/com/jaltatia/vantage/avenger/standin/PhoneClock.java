/*
 * Stand-in for the phone's clock as background threads see it: Robolectric's SystemClock.sleep
 * only moves the simulated clock on, so a thread that sleeps in a loop (the app's lock detection)
 * would race it forward. Here a sleep off the main thread waits until the simulated clock, which
 * the run moves on, has passed the sleep's end.
 */
package com.jaltatia.vantage.avenger.standin;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class PhoneClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        long end = uptimeMillis() + millis;
        while (uptimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
