/*
 * Checks how MainActivity routes at start-up and gates use of the app: which fragment shows first,
 * the unsupported-device alert, and the permission steps taken one at a time (runtime permissions,
 * then drawing over other apps, then installing unknown apps). Each test calls startMain several
 * times, and state from earlier steps (accepted EULA, sign-in, granted permissions, settings
 * flags) carries into the next start. Dialogs are read back through Robolectric's ShadowDialog.
 * The answer helper delivers permission results to onRequestPermissionsResult the way the platform
 * would.
 */
package com.jaltatia.vantage.avenger.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

public class SplashScreenTest extends OnPhone {

    /**
     * Returns the most recent dialog Robolectric recorded, so it must be called right after the
     * step that should show the expected dialog.
     */
    private static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads a text view inside the dialog by id; the cast fails if the id names a view that is not
     * a TextView.
     */
    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void routesToEulaThenHomeWhenSignedInElseGetStarted() {
        // Each startMain builds a fresh activity, so the three checks show routing as state builds
        // up: nothing accepted gives the EULA, an accepted EULA while signed out gives
        // get-started, and an accepted EULA with sign-in gives home.
        assertTrue(shown(startMain()) instanceof EulaFragment);
        acceptEula();
        assertTrue(shown(startMain()) instanceof GetStartedFragment);
        signIn();
        assertTrue(shown(startMain()) instanceof HomeScreenFragment);
    }

    @Test
    public void anUnsupportedModelGetsTheAlert() {
        // The model is set before the activity starts so that the start-up check sees it.
        ShadowBuild.setModel("Pixel 9");
        startMain();
        assertEquals("This device is not supported.", text(alert(), android.R.id.message));
    }

    @Test
    public void permissionsAreAskedOneStepAtATime() {
        acceptEula();
        signIn();
        MainActivity activity = startMain();
        // Only containment is checked, so the request may carry more permissions than these two.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)));

        // With the runtime permissions granted, the next start reaches the overlay step, and
        // disabling overlays makes that step show its dialog.
        grantAll();
        ShadowSettings.setCanDrawOverlays(false);
        startMain();
        assertEquals("Display over other apps", text(alert(), androidx.appcompat.R.id.alertTitle));
        // idle() lets posted work run before the started intent is read.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());

        // Once overlays are allowed, the following start moves on to the install-updates step.
        ShadowSettings.setCanDrawOverlays(true);
        startMain();
        assertEquals("Install updates", text(alert(), androidx.appcompat.R.id.alertTitle));
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
    }

    /** Answers the activity's last permission request as the phone does: these denied, the others granted. */
    private void answer(MainActivity activity, String... denied) {
        // Example: requested {RECORD_AUDIO, READ_PHONE_STATE} with RECORD_AUDIO denied gives
        // granted [READ_PHONE_STATE] and results [DENIED, GRANTED], while passing no denied
        // permissions grants all of them. Granting on the shadow app before delivering the results
        // keeps permission checks in line with the results array.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] granted = Arrays.stream(request.requestedPermissions).filter(permission -> !Arrays.asList(denied).contains(permission)).toArray(String[]::new);
        shadowOf(app).grantPermissions(granted);
        int[] results = Arrays.stream(request.requestedPermissions).mapToInt(permission -> Arrays.asList(granted).contains(permission)
                ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED).toArray();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void permissionResultsEndTheAppExplainOrSyncTheMic() {
        acceptEula();
        signIn();
        MainActivity activity = startMain();
        // Kept so the test can later show that no new request was made, because the last request
        // stays this same object.
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();

        answer(activity, Manifest.permission.RECORD_AUDIO);
        // The explanation dialog is not the latest one shown, so it is picked from all shown
        // dialogs by its title; get() throws if no dialog matches.
        AlertDialog explained = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(dialog ->
                "Permission Really Needed".equals(text((AlertDialog) dialog, androidx.appcompat.R.id.alertTitle))).findFirst().get();
        assertEquals("Microphone permission is needed in order to stream your queries to alexa service.", text(explained, android.R.id.message));
        // The activity's own dialog, shown on top, is answered first; then OK opens the app's
        // settings instead of asking again, which the phone would refuse at once.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clears earlier started intents so that getNextStartedActivity returns the one this click
        // starts.
        shadowOf(app).clearNextStartedActivities();
        explained.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertSame(first, shadowOf(activity).getLastRequestedPermission());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // The wake word is stored as ON before everything is granted, so the mic sync that follows
        // has a reason to open the mic.
        commonPrefs.setString("WAKEWORD_ENABLED_KEY", "ON");
        // Nothing denied: every requested permission is granted.
        answer(activity);
        idle();
        assertTrue(VoiceCloud.isMicrophoneOn());

        // The microphone taken back in the phone's settings: the next start asks again.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        activity = startMain();
        // Empty arrays are delivered, as when a request is cut short; with the mic taken back, the
        // activity explains and then finishes.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals("Permission Really Needed", text(alert(), androidx.appcompat.R.id.alertTitle));
        assertTrue(activity.isFinishing());
    }
}
