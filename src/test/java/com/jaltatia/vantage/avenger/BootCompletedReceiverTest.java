/*
 * Tests that the boot, package-replaced and restart broadcasts start the engine service or
 * MainActivity only when a refresh token is stored. awaitEngineStart drains Robolectric's queue of
 * started services, discarding every service that is not JniService, and advances the main looper
 * one second per round for up to 100 rounds. The assertions read the recorded preferences and
 * VoiceCloud's state after the captured intent is delivered.
 */
package com.jaltatia.vantage.avenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jaltatia.vantage.avenger.service.JniService;
import com.jaltatia.vantage.avenger.standin.Phone;
import com.jaltatia.vantage.avenger.standin.VoiceCloud;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class BootCompletedReceiverTest extends OnPhone {

    /** The engine service's next start, waiting a while for it. */
    private Intent awaitEngineStart() throws Exception {
        // 100 rounds of one simulated second each cover the delay, and the real sleep gives other
        // threads time to run.
        for (int i = 0; i < 100; i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent().getClassName().equals(JniService.class.getName())) {
                    return started;
                }
            }
            // The receiver waits a minute before it starts the service.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return null;
    }

    @Test
    public void bootWithAStoredTokenStartsTheEngineInTheForeground() throws Exception {
        commonPrefs.setString("REFRESH_TOKEN", "refresh-1");
        commonPrefs.setString("ACCESS_TOKEN", "access-1");
        // Set to true beforehand so that the final assertion can see the start clear it.
        commonPrefs.setBoolean("REBOOT_REQUIRE_KEY", true);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = awaitEngineStart();

        // Robolectric only records the start, so the test delivers the captured intent to the
        // service itself to run its start command.
        assertTrue(started.getBooleanExtra("auto_config", false));
        Phone.service(started).withIntent(started).startCommand(0, 1);
        assertTrue(VoiceCloud.isInitialized());
        assertEquals("access-1", VoiceCloud.accessToken());
        assertFalse(commonPrefs.getBoolean("REBOOT_REQUIRE_KEY", true));
    }

    @Test
    public void withoutATokenNothingStarts() throws Exception {
        // Neither broadcast may start the service or an activity while no refresh token is stored.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        app.sendBroadcast(new Intent("com.jaltatia.endpoint.action.RESTART"));
        assertNull(awaitEngineStart());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void theWatchdogRestartSyncsTheMicAndCloses() {
        // With a refresh token stored, the restart action opens MainActivity carrying the restart
        // extra rather than the service. Building the activity from that intent checks that it
        // closes and leaves the microphone on.
        grantAll();
        commonPrefs.setString("REFRESH_TOKEN", "refresh-1");
        commonPrefs.setString("WAKEWORD_ENABLED_KEY", "ON");
        app.sendBroadcast(new Intent("com.jaltatia.endpoint.action.RESTART"));
        idle();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertTrue(restart.getBooleanExtra("com.jaltatia.endpoint.action.RESTART", false));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        idle();

        assertTrue(activity.isFinishing());
        assertTrue(VoiceCloud.isMicrophoneOn());
    }
}
