/*
 * Runs a voice dialog from tap to idle through the service binder from service(). A tap opens the
 * overlay and holds a wake lock and transient audio focus. Dialog states from VoiceCloud update
 * the overlay's label, and idle removes the overlay and releases the lock. The mic stays open
 * after idle only while the wake word is on. A touch on the overlay or back stops the dialog.
 * Without the overlay permission, a tap opens MainActivity instead. An ACTION_ASSIST intent taps
 * once per delivered intent, not once per resume.
 */
package com.jaltatia.vantage.avenger.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jaltatia.vantage.avenger.MainActivity;
import com.jaltatia.vantage.avenger.OnPhone;
import com.jaltatia.vantage.avenger.R;
import com.jaltatia.vantage.avenger.standin.VoiceCloud;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;

public class VoiceInteractionTest extends OnPhone {

    /**
     * Reads the overlay's state label; it fails when overlay() is null, so it is called only while
     * a dialog is showing.
     */
    private String overlayState() {
        return ((TextView) overlay().findViewById(R.id.state)).getText().toString();
    }

    @Test
    public void dialogStatesDriveTheOverlay() throws Exception {
        grantAll();
        startMain();

        // A successful tap returns 0, and idle() lets the posted work draw the overlay.
        assertEquals(0, service().tap());
        idle();
        assertEquals("Listening", overlayState());
        // The same latest wake lock is expected to be released once the dialog reaches idle.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The may-duck hint asks other audio to lower its volume rather than stop.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().durationHint);

        VoiceCloud.dialogState("thinking");
        idle();
        assertEquals("Thinking", overlayState());
        VoiceCloud.dialogState("speaking");
        idle();
        assertEquals("Speaking", overlayState());

        VoiceCloud.dialogState("idle");
        idle();
        assertNull(overlay());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aTapWithTheWakeWordOffOpensTheMicAndIdleClosesIt() throws Exception {
        grantAll();
        startMain();
        assertFalse(VoiceCloud.isMicrophoneOn());

        service().tap();
        idle();
        assertTrue(VoiceCloud.isMicrophoneOn());
        VoiceCloud.dialogState("idle");
        idle();
        assertFalse(VoiceCloud.isMicrophoneOn());

        // The wake word is switched on before the second tap, so the mic is expected to stay open
        // after idle.
        service().wakeWordOn();
        service().tap();
        idle();
        VoiceCloud.dialogState("idle");
        idle();
        assertTrue("the wake word keeps the mic open", VoiceCloud.isMicrophoneOn());
    }

    @Test
    public void touchingTheOverlayOrBackStopsTheDialog() throws Exception {
        grantAll();
        MainActivity activity = startMain();
        service().tap();
        idle();

        View overlay = overlay();
        // The arguments are down time 0, event time now, ACTION_DOWN at x=1, y=1, meta state 0: a
        // single touch-down anywhere on the overlay is enough.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
        assertNull(overlay());
        assertFalse(VoiceCloud.isDialogActive());

        service().tap();
        idle();
        // Back pressed during a dialog stops the dialog and is consumed, so the activity does not
        // finish.
        activity.onBackPressed();
        idle();
        assertNull(overlay());
        assertFalse(VoiceCloud.isDialogActive());
        assertFalse("back was taken by the stop", activity.isFinishing());
    }

    @Test
    public void withoutTheOverlayPermissionTheAppOpensInstead() throws Exception {
        grantAll();
        ShadowSettings.setCanDrawOverlays(false);
        startMain();
        // Clears the intents started during start-up, so the next one read comes from the tap.
        shadowOf(app).clearNextStartedActivities();

        service().tap();
        idle();

        assertNull(overlay());
        assertFalse(VoiceCloud.isDialogActive());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void theAssistActionTapsOnceEachTime() {
        grantAll();
        startMain();
        // setup() takes the second activity through create, start and resume with the assist
        // intent.
        ActivityController<MainActivity> assist = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_ASSIST)).setup();
        idle();
        assertTrue(VoiceCloud.isDialogActive());

        VoiceCloud.dialogState("idle");
        idle();
        // Resuming with the same intent must not count as a new assist.
        assist.pause().resume();
        idle();
        assertFalse("coming back to the app does not tap again", VoiceCloud.isDialogActive());

        // A fresh ACTION_ASSIST delivered to the running activity through newIntent taps again.
        assist.pause().newIntent(new Intent(Intent.ACTION_ASSIST)).resume();
        idle();
        assertTrue("the assist action reaches the open app", VoiceCloud.isDialogActive());
    }
}
