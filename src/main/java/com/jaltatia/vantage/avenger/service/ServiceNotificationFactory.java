/*
 * Builds and posts the app's status notifications: the service notification, microphone, wake
 * word, pending-notification indicator and alarm status. Each method first makes sure its channel
 * exists, then builds a notification and posts or cancels it under a fixed id, so a new post
 * replaces the previous one with that id. Status notifications use the silent default-importance
 * channel, while the indicator and the alarm use the high-importance one. Channels and the service
 * notification are cached in static fields, so each is created at most once per process.
 */
package com.jaltatia.vantage.avenger.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.jaltatia.vantage.avenger.BootCompletedReceiver;
import com.jaltatia.vantage.avenger.R;
import com.jaltatia.vantage.avenger.utils.Utils;

public class ServiceNotificationFactory {

    public final static String ALEXA_CHANNEL_ID = "alexa";
    public final static String ALEXA_HIGH_CHANNEL_ID = "alexa_high";

    /**
     * SERVICE_NOTIFICATION_ID and WAKE_WORD_STATUS_NOTIFICATION_ID share the value 10, so
     * notifying with either one replaces whatever is shown under 10.
     */
    public final static int SERVICE_NOTIFICATION_ID = 10;
    public final static int WAKE_WORD_STATUS_NOTIFICATION_ID = 10;
    public final static int MIC_STATUS_NOTIFICATION_ID = 20;
    public final static int INDICATOR_NOTIFICATION_ID = 30;
    public final static int AUTO_UPDATE_FILE_DOWNLOAD_NOTIFICATION_ID = 40;
    public final static int ALARM_STATUS_NOTIFICATION_ID = 50;

    /**
     * Request code of the Dismiss broadcast; with FLAG_UPDATE_CURRENT, each alarm update reuses
     * and updates the same PendingIntent instead of creating another.
     */
    public final static int CANCEL_ALERT_PENDING_INTENT_ID = 100;

    private static Notification serviceNotification;
    /**
     * A non-null value means the channel has already been created in this process, so the check
     * methods skip creating it again.
     */
    public static NotificationChannel channel;
    public static NotificationChannel channelHigh;

    public static Notification createServiceNotification(Context context) {
        // Built only on the first call; later calls return the same object, whose icons and title
        // follow the wake word setting read at that first call.
        if (serviceNotification == null) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            checkDefaultNotificationChannel(context, notificationManager);
            Notification.Builder builder = new Notification.Builder(context, ALEXA_CHANNEL_ID);
            // setOngoing keeps the user from dismissing the notification.
            builder.setOngoing(true)
                    .setSmallIcon(Utils.isWakeWordEnabled(context) ? R.drawable.ic_alexa_light24 : R.drawable.ic_alexa_wake_word_off_dark24)
                    .setLargeIcon(Icon.createWithResource(context, Utils.isWakeWordEnabled(context) ? R.drawable.ic_alexa_wake_word_on_dark24 :
                            R.drawable.ic_alexa_wake_word_off_dark24))
                    .setContentTitle(context.getString(Utils.isWakeWordEnabled(context) ? R.string.wake_word_on : R.string.wake_word_off));
            serviceNotification = builder.build();
        }
        return serviceNotification;
    }

    /**
     * Posts the alarm notification when active is true and otherwise cancels it; the notification
     * is built in both cases.
     */
    public static void updateAlarmStatusNotification(Context context, boolean active) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

        // The channel must exist before notifying on it, since a notification posted to an unknown
        // channel is not shown.
        checkHighNotificationChannel(context, notificationManager);

        Intent cancelAlertIntent = new Intent(context, BootCompletedReceiver.class);
        // Tapping Dismiss sends this explicit broadcast to BootCompletedReceiver with the
        // STOP_ALERT action.
        cancelAlertIntent.setAction("com.jaltatia.vantage.avenger.action.STOP_ALERT");

        PendingIntent cancelAlertPendingIntent = PendingIntent.getBroadcast
                (context, CANCEL_ALERT_PENDING_INTENT_ID, cancelAlertIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Action action = new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
                context.getString(R.string.dismiss), cancelAlertPendingIntent).build();

        Notification.Builder builder = new Notification.Builder(context, ALEXA_HIGH_CHANNEL_ID);
        builder.setOngoing(true).setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setLargeIcon(Icon.createWithResource(context,android.R.drawable.ic_lock_idle_alarm))
            .setContentTitle(context.getString(R.string.alarm_on)).addAction(action);

        Notification notification = builder.build();
        if (active) {
            notificationManager.notify(ALARM_STATUS_NOTIFICATION_ID, notification);
            AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // Announces the alarm text to enabled accessibility services, such as a screen reader,
            // in addition to posting the notification.
            if (accessibilityManager.isEnabled()) {
                // Announce the alarm to the accessibility services
                AccessibilityEvent event = AccessibilityEvent.obtain();
                event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                event.setClassName(context.getClass().getName());
                event.setPackageName(context.getPackageName());
                event.getText().add(context.getString(R.string.alarm_on));
                accessibilityManager.sendAccessibilityEvent(event);
            }
        } else {
            notificationManager.cancel(ALARM_STATUS_NOTIFICATION_ID);
        }
    }

    public static void updateMicStatusNotification(Context context, boolean micOn) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        checkDefaultNotificationChannel(context, notificationManager);
        Notification.Builder builder = new Notification.Builder(context, ALEXA_CHANNEL_ID);
        builder.setOngoing(true).setSmallIcon(micOn ? R.drawable.ic_mic_dark24 : R.drawable.ic_alexa_mic_off_dark24)
                .setLargeIcon(Icon.createWithResource(context, micOn ? R.drawable.ic_mic_dark24 : R.drawable.ic_alexa_mic_off_dark24))
                .setContentTitle(context.getString(micOn? R.string.mic_on : R.string.mic_off));

        // Id 20 keeps a single mic notification, which each call overwrites.
        notificationManager.notify(MIC_STATUS_NOTIFICATION_ID, builder.build());
    }

    public static void updateWakeWordStatusNotification(Context context, boolean wakeWordOn) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        checkDefaultNotificationChannel(context,notificationManager);
        Notification.Builder builder = new Notification.Builder(context, ALEXA_CHANNEL_ID);
        // The icons follow Utils.isWakeWordEnabled, while the title follows the wakeWordOn
        // argument.
        builder.setOngoing(true)
        .setSmallIcon(Utils.isWakeWordEnabled(context) ? R.drawable.ic_alexa_wake_word_on_light24 : R.drawable.ic_alexa_wake_word_off_dark24)
                .setLargeIcon(Icon.createWithResource(context, Utils.isWakeWordEnabled(context) ? R.drawable.ic_alexa_wake_word_on_dark24 :
                        R.drawable.ic_alexa_wake_word_off_dark24))
                .setContentTitle(context.getString(wakeWordOn ? R.string.wake_word_on : R.string.wake_word_off));
        notificationManager.notify(WAKE_WORD_STATUS_NOTIFICATION_ID, builder.build());
    }

    private static void checkDefaultNotificationChannel(Context context, NotificationManager notificationManager) {
        // Created once per process; setSound(null, null) makes the default channel silent.
        if (channel == null) {
            channel = new NotificationChannel(ALEXA_CHANNEL_ID,
                context.getString(R.string.alexa_service), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Called by NotificationIndicatorCallback with the flag it stores, both when that object is
     * built and on each change.
     */
    public static void updateNotificationIndicator(Context context, boolean notificationPending) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        checkHighNotificationChannel(context,notificationManager);
        Notification.Builder builder = new Notification.Builder(context, ALEXA_HIGH_CHANNEL_ID);
        builder.setOngoing(true).setSmallIcon(R.drawable.ic_alexa_light24)
                .setLargeIcon(Icon.createWithResource(context, R.drawable.ic_alexa_blue64))
                .setContentTitle(context.getString(R.string.notification_pending_title))
                .setContentText(context.getString(R.string.notification_pending_text));
        Notification notification = builder.build();
        // Posting on true and cancelling on false keeps at most one indicator shown under id 30.
        if (notificationPending) {
            notificationManager.notify(INDICATOR_NOTIFICATION_ID, notification);
        }
        else {
            notificationManager.cancel(INDICATOR_NOTIFICATION_ID);
        }

    }

    /**
     * Unlike the default channel, no sound is cleared here, so this channel keeps its default
     * sound.
     */
    public static void checkHighNotificationChannel(Context context, NotificationManager notificationManager) {
        if (channelHigh == null) {
            channelHigh =  new NotificationChannel(ALEXA_HIGH_CHANNEL_ID,
                    context.getString(R.string.alexa_service), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channelHigh);
        }
    }
}
