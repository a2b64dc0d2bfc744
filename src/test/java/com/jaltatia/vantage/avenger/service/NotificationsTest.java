/*
 * Checks the notifications that JniService and ServiceNotificationFactory post: the foreground
 * service notification, the mic and wake-word status, the alarm with its Dismiss action, and the
 * pending-notification indicator, which is also stored. It also checks how engine volume maps onto
 * the music stream. Events are driven through VoiceCloud and read back from
 * ShadowNotificationManager by the factory's id constants.
 */
package com.jaltatia.vantage.avenger.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;

import com.jaltatia.vantage.avenger.OnPhone;
import com.jaltatia.vantage.avenger.standin.Phone;
import com.jaltatia.vantage.avenger.standin.VoiceCloud;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationsTest extends OnPhone {

    /**
     * getNotification on this shadow gives null when no notification with that id is posted, which
     * the removal checks rely on.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Reads the title from the notification's extras; it throws if no notification with this id is
     * posted.
     */
    private String title(int id) {
        return notifications().getNotification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void theServiceAndTheStatusNotificationsAreShown() {
        grantAll();
        startMain();

        // The foreground notification id shows that the running service was put in the foreground
        // with the service notification.
        JniService service = (JniService) Phone.service(new Intent(app, JniService.class)).get();
        assertEquals(ServiceNotificationFactory.SERVICE_NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Microphone is on", title(ServiceNotificationFactory.MIC_STATUS_NOTIFICATION_ID));
        assertEquals("Wake word is off", title(ServiceNotificationFactory.WAKE_WORD_STATUS_NOTIFICATION_ID));
    }

    @Test
    public void theAlarmIsShownWithADismissThatStopsIt() throws Exception {
        grantAll();
        startMain();
        connect();

        VoiceCloud.alarm(true);
        Notification alarm = notifications().getNotification(ServiceNotificationFactory.ALARM_STATUS_NOTIFICATION_ID);
        assertEquals("Dismiss", alarm.actions[0].title.toString());
        // Sends the action's PendingIntent, as the system does when the button is tapped.
        alarm.actions[0].actionIntent.send();
        idle();
        assertTrue("Dismiss taps Alexa", VoiceCloud.isDialogActive());

        VoiceCloud.alarm(false);
        assertNull(notifications().getNotification(ServiceNotificationFactory.ALARM_STATUS_NOTIFICATION_ID));
    }

    @Test
    public void thePendingIndicatorFollowsTheEngineAndIsStored() {
        startMain();
        connect();

        // Both the engine callback's boolean result and the stored pending flag must be true.
        assertTrue(VoiceCloud.notificationIndicator(true));
        assertTrue(commonPrefs.getBoolean("KEY_NOTIFICATION_PENDING", false));
        assertEquals("Alexa notification", title(ServiceNotificationFactory.INDICATOR_NOTIFICATION_ID));

        VoiceCloud.notificationIndicator(false);
        assertNull(notifications().getNotification(ServiceNotificationFactory.INDICATOR_NOTIFICATION_ID));
    }

    @Test
    public void theEngineVolumeSetsTheStreamVolumeAsAShareOfItsMaximum() {
        connect();
        AudioManager audio = app.getSystemService(AudioManager.class);

        assertTrue(VoiceCloud.volumeChange(AudioManager.STREAM_MUSIC, 50));

        // Integer division truncates; for example, a maximum of 15 at 50 percent gives 750 / 100 =
        // 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 50 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
