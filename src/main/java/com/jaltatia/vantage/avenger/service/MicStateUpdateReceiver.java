/*
 * Turns a microphone state broadcast into a muted flag for one weakly held callback: state 0 calls
 * it with true, and any other value calls it with false.
 */
package com.jaltatia.vantage.avenger.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class MicStateUpdateReceiver extends BroadcastReceiver {

    public static final String ACTION_MIC_STATE_UPDATE = "android.media.MIC_STATE_UPDATE";
    public static final String EXTRA_MIC_STATE = "android.media.EXTRA_MIC_STATE";
    public static final String TAG = MicStateUpdateReceiver.class.getSimpleName();

    private WeakReference<Callback> callback;

    public void setCallback(final Callback callback) {
        this.callback = new WeakReference<Callback> (callback);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 marks a missing extra; an extra that actually holds -1 is treated the same way and
        // only logged as an error.
        int state = -1;
        if (intent.hasExtra(EXTRA_MIC_STATE)) {
            state = intent.getIntExtra(EXTRA_MIC_STATE, 0);
        }
        Log.d(TAG, "received microphone state update from platform. state=" + state);
        if (state != -1) {
            // Throws NullPointerException if setCallback was never called or the callback has been
            // garbage collected.
            Objects.requireNonNull(Objects.requireNonNull(callback).get()).run(state == 0);
        }
        else {
            Log.e(TAG, "no EXTRA_MIC_STATE in intent");
        }
    }

    interface Callback {
        void run(boolean isMutedByPlatform);
    }
}
