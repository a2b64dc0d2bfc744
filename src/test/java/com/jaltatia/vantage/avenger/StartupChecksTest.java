/*
 * Covers the checks MainActivity runs when it starts. With nothing stored it schedules the
 * location and constraints unique work. A stored country, a recent worker run time, a firmware
 * minimum, an app minimum version or a TLS setting each make it show an alert, and for some of
 * these OK closes the app. alert reads Robolectric's latest dialog and treats one that is no
 * longer showing as absent, so dismissing a dialog resets it for the next start. The last test
 * sends a card intent and dialog-proxy extras to a running activity.
 */
package com.jaltatia.vantage.avenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkManager;

import com.jaltatia.vantage.avenger.app_updater.DownloadAndInstallIntentService;
import com.jaltatia.vantage.avenger.standin.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

public class StartupChecksTest extends OnPhone {

    /**
     * Returns null both when no dialog was ever shown and when the latest one was dismissed, which
     * lets assertNull follow dismiss().
     */
    private static AlertDialog alert() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Meant only where an alert is expected, since it reads the standard message view of the
     * showing dialog.
     */
    private static String alertText() {
        return ((TextView) alert().findViewById(android.R.id.message)).getText().toString();
    }

    private void okClosesTheApp(MainActivity activity) {
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // The default of true means this fails unless SERVICE_ENABLED was explicitly stored as
        // false.
        assertFalse(commonPrefs.getBoolean("SERVICE_ENABLED", true));
    }

    @Test
    public void withNothingStoredTheAppStartsAndSchedulesItsChecks() throws Exception {
        startMain();

        assertNull(alert());
        WorkManager workManager = WorkManager.getInstance(app);
        // Each unique name holds exactly one WorkInfo after one start.
        assertEquals(1, workManager.getWorkInfosForUniqueWork("AvenverLocationFetcherWorkerUniqueName").get().size());
        assertEquals(1, workManager.getWorkInfosForUniqueWork("AvenverCheckConstraintsWorkerUniqueName").get().size());
    }

    @Test
    public void anUnsupportedCountryIsRefused() {
        commonPrefs.setString("KEY_STORED_LOCATION", "FR");
        MainActivity activity = startMain();

        assertEquals("Alexa is not available in your country (FR).", alertText());
        okClosesTheApp(activity);
    }

    @Test
    public void aStaleLocationConfigurationIsRefused() {
        // With the current time stored as the run time, startup shows the location alert and
        // resets the stored time to 0.
        commonPrefs.setLong("LOCATION_CONFIG_WORKER_RUN_TIME_KEY", new Date().getTime());
        startMain();

        assertEquals("Cannot reach the location service. Try again later.", alertText());
        assertEquals(0L, commonPrefs.getLong("LOCATION_CONFIG_WORKER_RUN_TIME_KEY", -1));
    }

    @Test
    public void aStaleConstraintsConfigurationIsRefused() {
        commonPrefs.setLong("KEY_CONFIG_WORKER_RUN_TIME", new Date().getTime());
        startMain();

        assertEquals("Cannot reach the validation service. Try again later.", alertText());
    }

    @Test
    public void anOlderFirmwareThanTheMinimumIsRefused() {
        commonPrefs.setString("KEY_VANTAGE3_FIRMWARE_MINIMAL_VERSION", "K175_SIP-R1_2_5_0_0101.tar");
        MainActivity activity = startMain();

        assertEquals("The phone firmware is too old. Update it to K175_SIP-R1_2_5_0_0101.tar or later to use Alexa.", alertText());
        // The firmware mismatch is also recorded as already told to the user.
        assertTrue(commonPrefs.getBoolean("KEY_USER_NOTIFIED_ON_FIRMWARE_MISMATCH", false));
        okClosesTheApp(activity);
    }

    @Test
    public void anOldAppVersionOffersTheUpdateUnlessADownloadIsRunning() {
        // Setting the firmware minimum to the phone's own firmware passes that check, so only the
        // app minimum of 6 triggers an alert; AppUpdaterTest likewise treats 6 as out of date and
        // 5 as current.
        commonPrefs.setString("KEY_VANTAGE3_FIRMWARE_MINIMAL_VERSION", Phone.FIRMWARE);
        commonPrefs.setString("KEY_APPLICATION_MINIMAL_VERSION_CODE", "6");
        MainActivity activity = startMain();

        assertEquals("This version of Alexa is out of date. Press OK to update it.", alertText());
        okClosesTheApp(activity);
        // Other services may have started first, so they are skipped until the download service's
        // intent is found.
        Intent update = shadowOf(app).getNextStartedService();
        while (!update.getComponent().getClassName().equals(DownloadAndInstallIntentService.class.getName())) {
            update = shadowOf(app).getNextStartedService();
        }
        assertEquals("ACTION_DOWNLOAD_N_INSTALL", update.getAction());

        // A running download, marked by the flag plus a fresh timestamp, must suppress a second
        // download.
        commonPrefs.setBoolean("DOWNLOAD_IN_PROGRESS", true);
        commonPrefs.setLong("DOWNLOAD_IN_PROGRESS_TIMESTAMP_KEY", new Date().getTime());
        startMain();
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent started;
        // Drains every started service and fails if any of them is the download service.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(started.getComponent().getClassName().equals(DownloadAndInstallIntentService.class.getName()));
        }
    }

    @Test
    public void tlsOneIsRefusedAtStartAndWhenTheSettingChanges() {
        // With the setting at "0", the alert shown is the TLS 1.0 one.
        Phone.settings().set("TlsVersion", "0");
        startMain();
        assertEquals("TLS 1.0 is not supported. Set the phone to TLS 1.2 to use Alexa.", alertText());

        // Dismissing it makes alert() return null for the next start.
        alert().dismiss();
        Phone.settings().set("TlsVersion", "1");
        startMain();
        assertNull(alert());
        Phone.settings().set("TlsVersion", "0");
        // The setting changes while the activity runs, so idle() lets the change reach it and
        // raise the alert without a restart.
        idle();
        assertEquals("TLS 1.0 is not supported. Set the phone to TLS 1.2 to use Alexa.", alertText());
    }

    @Test
    public void aCardIntentOpensTheCardAndDialogProxyExtrasShowTheirDialog() {
        Intent card = new Intent(app, MainActivity.class).putExtra("JASON_RENDER_CARD",
                new AlexaCard(app, com.google.gson.JsonParser.parseString("{\"type\":\"BodyTemplate1\",\"textField\":\"Hello\"}").getAsJsonObject()));
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, card).setup();
        idle();
        assertEquals("Hello", ((TextView) controller.get().findViewById(R.id.bodyTv)).getText().toString());

        // newIntent delivers the proxy extras, which hold string resource ids, to the already
        // running activity.
        controller.newIntent(new Intent(app, MainActivity.class)
                .putExtra("com.jaltatia.vantage.avenger.extra.DIALOG_PROXY_TITLE", R.string.dialing_error)
                .putExtra("com.jaltatia.vantage.avenger.extra.DIALOG_PROXY_MESSAGE", R.string.no_meeting_found));
        idle();
        assertEquals("No meeting with a dial-in number was found.", alertText());
    }
}
