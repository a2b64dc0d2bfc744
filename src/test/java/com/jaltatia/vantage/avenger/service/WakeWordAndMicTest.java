/*
 * Checks how the wake-word setting and outside events decide whether the engine's mic is open. The
 * setting is stored under WAKEWORD_ENABLED_KEY as ON, OFF or DEACTIVATED. Service calls change the
 * stored value and the mic together. The value is restored when the engine starts, and a missing
 * one becomes OFF. Locking the keyguard deactivates the wake word and keeps the previous value
 * under WAKEWORD_ENABLED_RESTORE_KEY, and unlocking restores it. Platform mic-state broadcasts,
 * phone-state broadcasts and call-state broadcasts also switch the mic or track calls; idle()
 * delivers broadcasts, and lock changes are awaited.
 */
package com.jaltatia.vantage.avenger.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.jaltatia.vantage.avenger.OnPhone;
import com.jaltatia.vantage.avenger.standin.Phone;
import com.jaltatia.vantage.avenger.standin.VoiceCloud;

import org.junit.Test;


public class WakeWordAndMicTest extends OnPhone {

    /**
     * The empty default tells an absent value apart from any stored state.
     */
    private String wakeWord() {
        return commonPrefs.getString("WAKEWORD_ENABLED_KEY", "");
    }

    @Test
    public void wakeWordOnOffAndDeactivatedAreStoredAndSwitchTheMic() throws RemoteException {
        grantAll();
        connect();

        service().wakeWordOn();
        assertEquals("ON", wakeWord());
        assertTrue(VoiceCloud.isMicrophoneOn());
        service().wakeWordOff();
        assertEquals("OFF", wakeWord());
        assertFalse(VoiceCloud.isMicrophoneOn());
        service().wakeWordOn();
        // DEACTIVATED differs from OFF as a stored value, but the mic is closed in both.
        service().wakeWordDeactivated();
        assertEquals("DEACTIVATED", wakeWord());
        assertFalse(VoiceCloud.isMicrophoneOn());
    }

    @Test
    public void theStoredWakeWordIsRestoredWhenTheEngineStarts() {
        grantAll();
        commonPrefs.setString("WAKEWORD_ENABLED_KEY", "ON");
        connect();
        assertTrue(VoiceCloud.isMicrophoneOn());
    }

    @Test
    public void aMissingWakeWordIsRestoredAsOff() {
        grantAll();
        connect();
        assertEquals("OFF", wakeWord());
        assertFalse(VoiceCloud.isMicrophoneOn());
    }

    @Test
    public void lockDeactivatesTheWakeWordAndUnlockRestoresIt() throws Exception {
        grantAll();
        connect();
        service().wakeWordOn();
        // The service is started as well as bound before the keyguard is locked; startCommand
        // passes flags 0 and start id 1.
        Phone.service(new Intent(app, JniService.class)).startCommand(0, 1);
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);

        shadowOf(keyguard).setIsDeviceLocked(true);
        await(() -> "DEACTIVATED".equals(wakeWord()) && !VoiceCloud.isMicrophoneOn());
        // The value before locking is kept so that unlocking can bring it back.
        assertEquals("ON", commonPrefs.getString("WAKEWORD_ENABLED_RESTORE_KEY", ""));
        // While locked, the binder call fails with RemoteException, and the empty catch is the
        // expected path.
        try {
            service().tap();
            fail("a locked phone takes no tap");
        } catch (RemoteException expected) {
        }

        shadowOf(keyguard).setIsDeviceLocked(false);
        await(() -> "ON".equals(wakeWord()) && VoiceCloud.isMicrophoneOn());
    }

    @Test
    public void thePlatformMicStateReleasesOrTakesTheMic() throws RemoteException {
        grantAll();
        connect();
        service().wakeWordOn();

        // EXTRA_MIC_STATE 1 means the platform holds the mic: the engine releases it and refuses
        // microphoneOn until state 0 hands the mic back, and with the wake word on the mic
        // reopens.
        app.sendBroadcast(new Intent("android.media.MIC_STATE_UPDATE").putExtra("android.media.EXTRA_MIC_STATE", 1));
        idle();
        assertFalse(VoiceCloud.isMicrophoneOn());
        service().microphoneOn();
        assertFalse("the platform holds the mic", VoiceCloud.isMicrophoneOn());

        app.sendBroadcast(new Intent("android.media.MIC_STATE_UPDATE").putExtra("android.media.EXTRA_MIC_STATE", 0));
        idle();
        assertTrue(VoiceCloud.isMicrophoneOn());
    }

    @Test
    public void phoneCallsMuteTheMicUnlessItIsMutedAnyway() {
        grantAll();
        connect();
        // Off-hook closes the mic and idle reopens it, unless the mute parameter was set during
        // the call.
        Intent offHook = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK);
        Intent idleState = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE);

        app.sendBroadcast(offHook);
        idle();
        assertFalse(VoiceCloud.isMicrophoneOn());
        app.sendBroadcast(idleState);
        idle();
        assertTrue(VoiceCloud.isMicrophoneOn());

        app.sendBroadcast(offHook);
        idle();
        // This sets the same audio parameter the microphone tile writes when muting.
        app.getSystemService(android.media.AudioManager.class).setParameters("avenger_mute=1");
        app.sendBroadcast(idleState);
        idle();
        assertFalse(VoiceCloud.isMicrophoneOn());
    }

    @Test
    public void callStatesAreTrackedAndPassedToTheEngine() {
        connect();
        // Call 3 becomes active, and the engine receives its id and the ordinal of the ACTIVE
        // state.
        Intent active = new Intent("com.jaltatia.android.deskphoneservices.action.CALL_STATE").putExtra("callId", 3).putExtra("callState", "ACTIVE");
        app.sendBroadcast(active);
        idle();
        assertTrue(VantageCallStateReceiver.hasActiveCall());
        assertEquals(3, VoiceCloud.lastCallId());
        assertEquals(VantageCallStateReceiver.ExportedCallState.ACTIVE.ordinal(), VoiceCloud.lastCallState());

        // Copies keep the action and call id 3 unless overridden, so the ENDED state here belongs
        // to call 4 and must not clear call 3.
        app.sendBroadcast(new Intent(active).putExtra("callId", 4).putExtra("callState", "ENDED"));
        idle();
        assertTrue("another call's end keeps call 3", VantageCallStateReceiver.hasActiveCall());
        app.sendBroadcast(new Intent(active).putExtra("callState", "MUTED"));
        idle();
        assertTrue("a muted call is still going on", VantageCallStateReceiver.hasActiveCall());
        // HELD counts as no active call, while MUTED still counted as active.
        app.sendBroadcast(new Intent(active).putExtra("callState", "HELD"));
        idle();
        assertFalse(VantageCallStateReceiver.hasActiveCall());
        assertEquals(VantageCallStateReceiver.ExportedCallState.HELD.ordinal(), VoiceCloud.lastCallState());
    }
}
