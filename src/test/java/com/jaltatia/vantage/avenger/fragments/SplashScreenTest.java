package com.jaltatia.vantage.avenger.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jaltatia.vantage.avenger.MainActivity;
import com.jaltatia.vantage.avenger.OnPhone;
import com.jaltatia.vantage.avenger.standin.VoiceCloud;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

public class SplashScreenTest extends OnPhone {

    private static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void routesToEulaThenHomeWhenSignedInElseGetStarted() {
        assertTrue(shown(startMain()) instanceof EulaFragment);
        acceptEula();
        assertTrue(shown(startMain()) instanceof GetStartedFragment);
        signIn();
        assertTrue(shown(startMain()) instanceof HomeScreenFragment);
    }

    @Test
    public void anUnsupportedModelGetsTheAlert() {
        ShadowBuild.setModel("Pixel 9");
        startMain();
        assertEquals("This device is not supported.", text(alert(), android.R.id.message));
    }

    @Test
    public void permissionsAreAskedOneStepAtATime() {
        acceptEula();
        signIn();
        MainActivity activity = startMain();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)));

        grantAll();
        ShadowSettings.setCanDrawOverlays(false);
        startMain();
        assertEquals("Display over other apps", text(alert(), androidx.appcompat.R.id.alertTitle));
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        startMain();
        assertEquals("Install updates", text(alert(), androidx.appcompat.R.id.alertTitle));
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void permissionResultsEndTheAppExplainOrSyncTheMic() {
        grantAll();
        acceptEula();
        signIn();
        MainActivity activity = startMain();
        HomeScreenFragment home = (HomeScreenFragment) shown(activity);
        String[] audio = {Manifest.permission.RECORD_AUDIO};

        home.onRequestPermissionsResult(1, audio, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Microphone permission is needed in order to stream your queries to alexa service.", text(alert(), android.R.id.message));

        commonPrefs.setString("WAKEWORD_ENABLED_KEY", "ON");
        home.onRequestPermissionsResult(1, audio, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(VoiceCloud.isMicrophoneOn());

        home.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("Permission Really Needed", text(alert(), androidx.appcompat.R.id.alertTitle));
        assertTrue(activity.isFinishing());
    }
}
