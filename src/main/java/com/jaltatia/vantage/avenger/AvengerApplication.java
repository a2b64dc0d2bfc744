/*
 * Stores the application context at startup, so code that has no Context can fetch one through
 * getContext.
 */
package com.jaltatia.vantage.avenger;

import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;

public class AvengerApplication extends Application {

    // Keep a static reference to application context.

    private static WeakReference<Context> sContextRef;
    @Override
    public void onCreate() {
        super.onCreate();
        sContextRef = new WeakReference<>(getApplicationContext());
    }

    /**
     * Returns null if called before onCreate has run, or once the weak reference has been cleared.
     */
    public static Context getContext() {
        if (sContextRef != null && sContextRef.get() != null) {
            return sContextRef.get();
        } else {
            return null;
        }
    }
}
