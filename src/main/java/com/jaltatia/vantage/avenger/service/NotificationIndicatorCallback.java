/*
 * Keeps the pending-notification flag in shared preferences under KEY_NOTIFICATION_PENDING and
 * mirrors it into the indicator notification through ServiceNotificationFactory.
 */
package com.jaltatia.vantage.avenger.service;

import android.content.Context;
import android.util.Log;

import com.jaltatia.vantage.avenger.utils.multi_preferences.MultiPreferences;

import java.lang.ref.WeakReference;
import java.util.Optional;

class NotificationIndicatorCallback implements INotificationIndicatorCallback {

    private final MultiPreferences commonPreferences;
    private final static String TAG = NotificationIndicatorCallback.class.getSimpleName();
    final WeakReference<Context> contextWeakReference;

    public NotificationIndicatorCallback(Context context) {
        this.commonPreferences = new MultiPreferences("COMMON_PREF", context);
        this.contextWeakReference = new WeakReference<>(context);
        // Restores the stored flag, false when absent, so the indicator matches the saved state as
        // soon as this object is built.
        ServiceNotificationFactory.updateNotificationIndicator(context,
            commonPreferences.getBoolean("KEY_NOTIFICATION_PENDING", false));
    }

    @Override
    public void onNotificationIndicatorChanged(boolean pendingNotifications) {
        Log.d (TAG, "notification state is " + pendingNotifications);
        commonPreferences.setBoolean("KEY_NOTIFICATION_PENDING", pendingNotifications);
        // The flag is saved even when the context is gone; only the notification update is skipped
        // then.
        Optional.ofNullable(contextWeakReference.get()).ifPresent(context ->
            ServiceNotificationFactory.updateNotificationIndicator(context, pendingNotifications)
        );
    }
}
