/*
 * Exercises the constraints-check worker and the update download service against StandInServers
 * with the network on. Each worker test schedules AppUpdaterUtils.initializeAppUpdaterWorker with
 * zero delay, then polls the initial delay of the next waiting constraints run. That delay is
 * 86,400,000 ms (24 h) after a good download and 3,600,000 ms (1 h) after a failed one, and is
 * checked together with the stored constraint keys, SERVICE_ENABLED and whether MainActivity was
 * opened. The download tests serve a seeded random APK and follow DownloadAndInstallIntentService
 * to the install intent and the DOWNLOAD_IN_PROGRESS flag.
 */
package com.jaltatia.vantage.avenger.app_updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.work.WorkManager;

import com.jaltatia.vantage.avenger.OnPhone;
import com.jaltatia.vantage.avenger.standin.Phone;
import com.jaltatia.vantage.avenger.standin.StandInServers;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

public class AppUpdaterTest extends OnPhone {

    @Before
    public void startServers() throws Exception {
        StandInServers.start();
        Phone.setNetwork(true);
    }

    /** The initial delay of the next constraints check that is waiting, in milliseconds. */
    private long nextCheckDelay() throws Exception {
        return waitingDelay(WorkManager.getInstance(app).getWorkInfosForUniqueWork("AvenverCheckConstraintsWorkerUniqueName").get());
    }

    @Test
    public void currentConstraintsAreStoredAndEnableTheService() throws Exception {
        // Both minimums are met: the firmware equals the phone's and version 5 is current.
        StandInServers.serveConstraints(Phone.FIRMWARE, "5");

        AppUpdaterUtils.initializeAppUpdaterWorker(app, 0);

        // The one-day delay shows the success path rescheduled the check.
        await(() -> nextCheckDelay() == 86_400_000L);
        assertEquals("5", commonPrefs.getString("KEY_APPLICATION_MINIMAL_VERSION_CODE", ""));
        assertEquals(Phone.FIRMWARE, commonPrefs.getString("KEY_VANTAGE3_FIRMWARE_MINIMAL_VERSION", ""));
        assertEquals(StandInServers.APK_URL, commonPrefs.getString("KEY_APPLICATION_MINIMAL_VERSION_URL", ""));
        assertTrue(commonPrefs.getLong("LAST_CONFIG_DOWNLOAD_TIMESTAMP_KEY", 0) > 0);
        assertTrue(commonPrefs.getLong("KEY_CONFIG_WORKER_RUN_TIME", 0) > 0);
        assertFalse(commonPrefs.getBoolean("KEY_CONSTRAINTS_FIRMWARE_OUT_OF_DATE", true));
        assertFalse(commonPrefs.getBoolean("KEY_CONSTRAINTS_APP_OUT_OF_DATE", true));
        assertTrue(commonPrefs.getBoolean("SERVICE_ENABLED", false));
        // When every constraint is met, no activity is opened to warn the user.
        assertFalse(mainActivityOpened());
    }

    @Test
    public void anOldFirmwareOrAppDisablesTheServiceAndTheAppIsToldOnce() throws Exception {
        // A firmware minimum the phone does not meet, as StartupChecksTest also shows.
        StandInServers.serveConstraints("K175_SIP-R1_2_5_0_0101.tar", "5");
        AppUpdaterUtils.initializeAppUpdaterWorker(app, 0);
        await(() -> commonPrefs.getBoolean("KEY_CONSTRAINTS_FIRMWARE_OUT_OF_DATE", false) && nextCheckDelay() > 0 && mainActivityOpened());
        assertFalse(commonPrefs.getBoolean("SERVICE_ENABLED", true));

        // Firmware now passes and the app minimum of 6 fails, so the firmware flag is expected to
        // be cleared.
        StandInServers.serveConstraints(Phone.FIRMWARE, "6");
        AppUpdaterUtils.initializeAppUpdaterWorker(app, 0);
        await(() -> commonPrefs.getBoolean("KEY_CONSTRAINTS_APP_OUT_OF_DATE", false) && nextCheckDelay() > 0 && mainActivityOpened());
        assertFalse(commonPrefs.getBoolean("KEY_CONSTRAINTS_FIRMWARE_OUT_OF_DATE", true));

        // A third run with the same failing constraint must not open MainActivity again.
        AppUpdaterUtils.initializeAppUpdaterWorker(app, 0);
        await(() -> nextCheckDelay() > 0);
        assertFalse("told once", mainActivityOpened());
    }

    @Test
    public void aFailedDownloadRetriesInAnHourAndAStaleConfigurationDisablesTheService() throws Exception {
        // No constraints are served, so the download fails and the one-hour retry and the
        // cloud-unavailable flag are expected.
        AppUpdaterUtils.initializeAppUpdaterWorker(app, 0);

        await(() -> nextCheckDelay() == 3_600_000L && commonPrefs.getBoolean("KEY_CONSTRAINTS_JALTATIA_CLOUD_SERVICE_NOT_AVAILABLE", false)
                && mainActivityOpened());
        assertFalse(commonPrefs.getBoolean("SERVICE_ENABLED", true));
    }

    @Test
    public void aConnectionLostWhileReadingTheConfigurationIsRetriedInAnHour() throws Exception {
        StandInServers.serveConstraints(Phone.FIRMWARE, "5");
        // The vendor connection drops partway through the answer, which counts as a failure:
        // one-hour retry, nothing stored.
        StandInServers.vendorDropsMidAnswer = true;

        AppUpdaterUtils.initializeAppUpdaterWorker(app, 0);

        await(() -> nextCheckDelay() == 3_600_000L);
        assertEquals("", commonPrefs.getString("KEY_APPLICATION_MINIMAL_VERSION_CODE", ""));
    }

    @Test
    public void aMalformedConfigurationIsSkipped() {
        // A non-JSON body must be skipped without storing a minimum version or throwing.
        AppUpdaterUtils.processUpdate(app, "<html>maintenance</html>");
        assertEquals("", commonPrefs.getString("KEY_APPLICATION_MINIMAL_VERSION_CODE", ""));
    }

    @Test
    public void theUpdateIsDownloadedAndItsInstallStarted() throws Exception {
        // The Random seed of 1 makes the 600,000 bytes repeatable, and they are compared byte for
        // byte after the download.
        byte[] apk = new byte[600_000];
        new Random(1).nextBytes(apk);
        StandInServers.vendorFiles.put("/apk/update.apk", apk);
        commonPrefs.setString("KEY_APPLICATION_MINIMAL_VERSION_URL", StandInServers.APK_URL);

        app.startService(new Intent(app, DownloadAndInstallIntentService.class).setAction("ACTION_DOWNLOAD_N_INSTALL"));
        Phone.runStartedServices();

        // A one-element array lets the lambda keep the intent it found, since lambdas cannot
        // assign locals.
        Intent[] install = new Intent[1];
        await(() -> (install[0] = nextStarted(intent -> Intent.ACTION_INSTALL_PACKAGE.equals(intent.getAction()))) != null);
        // The APK is handed out through a content URI with read permission granted, so the
        // installer can read the file from the app's private download folder.
        assertEquals("content://com.jaltatia.vantage.avenger/download/update.apk", install[0].getDataString());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getFilesDir(), "download/update.apk").toPath()));
        assertFalse(commonPrefs.getBoolean("DOWNLOAD_IN_PROGRESS", true));
    }

    @Test
    public void aFailedUpdateDownloadClearsTheInProgressFlag() throws Exception {
        // No file is put in vendorFiles here, so the download fails.
        commonPrefs.setString("KEY_APPLICATION_MINIMAL_VERSION_URL", StandInServers.APK_URL);

        app.startService(new Intent(app, DownloadAndInstallIntentService.class).setAction("ACTION_DOWNLOAD_N_INSTALL"));
        Phone.runStartedServices();

        // A nonzero timestamp shows the download started; the false flag shows the failure cleared
        // it.
        await(() -> commonPrefs.getLong("DOWNLOAD_IN_PROGRESS_TIMESTAMP_KEY", 0) > 0 && !commonPrefs.getBoolean("DOWNLOAD_IN_PROGRESS", true));
        assertNull(nextStarted(intent -> Intent.ACTION_INSTALL_PACKAGE.equals(intent.getAction())));
    }
}
