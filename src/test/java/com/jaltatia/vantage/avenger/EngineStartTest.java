/*
 * Tests the path from an app start to a configured engine, checking VoiceCloud's recorded settings
 * and the client_config.json and trustcerts.pem files written under getFilesDir(). It also checks
 * that calls made before the service binds are queued and replayed, and that time zone and volume
 * changes are forwarded only while the service runs.
 */
package com.jaltatia.vantage.avenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.RemoteException;

import com.jaltatia.vantage.avenger.service.JniService;
import com.jaltatia.vantage.avenger.standin.Phone;
import com.jaltatia.vantage.avenger.standin.VoiceCloud;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

public class EngineStartTest extends OnPhone {

    @Test
    public void startingTheAppConfiguresAndStartsTheEngine() throws Exception {
        // signIn stores a token that is valid for half an hour, so the start needs no network;
        // OnPhone turns the network off.
        signIn();
        startMain();

        assertTrue(VoiceCloud.isInitialized());
        assertTrue(VoiceCloud.speechConfirmation());
        assertTrue(VoiceCloud.wakewordConfirmation());
        assertEquals("access-1", VoiceCloud.accessToken());
        assertEquals(TimeZone.getDefault().getID(), VoiceCloud.timeZone());
        // The same firmware number has to appear both in the engine's settings and in the written
        // config.
        assertEquals(17512420, VoiceCloud.firmwareVersion());
        String config = new String(Files.readAllBytes(new File(app.getFilesDir(), "client_config.json").toPath()));
        // Passing the config as the message prints the whole file when an assertion fails.
        assertTrue(config, config.contains("\"deviceSerialNumber\": \"" + Phone.SERIAL + "\""));
        assertTrue(config, config.contains("\"productId\": \"K175NW_V3\""));
        assertTrue(config, config.contains("\"firmwareVersion\": 17512420"));
        assertTrue(config, config.contains(app.getFilesDir().getAbsolutePath() + "/trustcerts.pem"));
        assertTrue(new File(app.getFilesDir(), "trustcerts.pem").length() > 0);
    }

    @Test
    public void callsMadeBeforeTheServiceConnectsAreReplayedInOrder() throws RemoteException {
        AvengerServiceSingleton.setContext(app);
        AvengerServiceSingleton.getInstance().getService().setAccessToken("first");
        AvengerServiceSingleton.getInstance().getService().setAccessToken("second");
        // The binding has not completed yet, so neither call has reached the engine, whose access
        // token is still empty.
        assertEquals("", VoiceCloud.accessToken());

        idle();

        // After the looper runs, both calls are replayed; "second" being the final value shows
        // they ran in the order they were made.
        assertEquals("second", VoiceCloud.accessToken());
    }

    @Test
    public void timeZoneAndVolumeChangesReachTheEngine() {
        connect();

        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra(JniService.TIME_ZONE_EXTRA, "Europe/Paris"));
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 4, 0);
        // The volume reaches the app through a content observer on the settings URI, not through a
        // broadcast, so the test sends the change notification itself.
        app.getContentResolver().notifyChange(Uri.parse("content://settings/system/volume_alarm_speaker"), null);
        idle();

        assertEquals("Europe/Paris", VoiceCloud.timeZone());
        assertEquals(4, VoiceCloud.volume(AudioManager.STREAM_ALARM));

        // Once the service is torn down, a later volume change must leave the engine's value at 4,
        // not 6.
        Phone.tearDown();
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);
        app.getContentResolver().notifyChange(Uri.parse("content://settings/system/volume_alarm_speaker"), null);
        idle();
        assertEquals("a stopped service no longer follows the volume", 4, VoiceCloud.volume(AudioManager.STREAM_ALARM));
    }
}
