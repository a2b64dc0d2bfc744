/*
 * Runs the location worker against StandInServers and checks what it writes to the common
 * preferences: the stored country, the run and download timestamps, the not-available flag and the
 * service-enabled switch. The tests also check whether the main activity gets opened. A supported
 * country is stored without a flag. An unsupported country, an unreachable service, a connection
 * dropped mid-answer and a malformed body each set the flag and open the main activity. Worker
 * results are polled with await because they arrive asynchronously, while processUpdate is checked
 * directly.
 */
package com.jaltatia.vantage.avenger.location_detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.jaltatia.vantage.avenger.OnPhone;
import com.jaltatia.vantage.avenger.standin.Phone;
import com.jaltatia.vantage.avenger.standin.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LocationDetectorTest extends OnPhone {

    /**
     * Every test starts the servers and turns the network on before the worker is scheduled.
     */
    @Before
    public void startServers() throws Exception {
        StandInServers.start();
        Phone.setNetwork(true);
    }

    /**
     * The default is false, so an absent key reads as not flagged.
     */
    private boolean flagged() {
        return commonPrefs.getBoolean("KEY_CONSTRAINTS_LOCATION_SERVICE_NOT_AVAILABLE", false);
    }

    @Test
    public void aSupportedCountryIsStored() throws Exception {
        StandInServers.country = "US";

        LocationDetectorUtils.initializeLocationUpdaterWorker(app);

        // Waits until the download timestamp moves above its default of zero before the other keys
        // are checked.
        await(() -> commonPrefs.getLong("LAST_LOCATION_CONFIG_DOWNLOAD_TIMESTAMP_KEY", 0) > 0);
        assertEquals("US", commonPrefs.getString("KEY_STORED_LOCATION", ""));
        assertTrue(commonPrefs.getLong("LOCATION_CONFIG_WORKER_RUN_TIME_KEY", 0) > 0);
        assertFalse(flagged());
        assertFalse(mainActivityOpened());
    }

    @Test
    public void anUnsupportedCountryIsFlaggedAndRefusedAtTheNextStart() throws Exception {
        StandInServers.country = "FR";

        LocationDetectorUtils.initializeLocationUpdaterWorker(app);

        await(() -> flagged() && mainActivityOpened());
        assertEquals("FR", commonPrefs.getString("KEY_STORED_LOCATION", ""));
        // The default is true here, so this passes only if the worker stored false explicitly.
        assertFalse(commonPrefs.getBoolean("SERVICE_ENABLED", true));
        startMain();
        assertEquals("Alexa is not available in your country (FR).",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void anUnreachableServiceIsFlagged() throws Exception {
        LocationDetectorUtils.initializeLocationUpdaterWorker(app);

        await(() -> flagged() && mainActivityOpened());
        assertEquals("", commonPrefs.getString("KEY_STORED_LOCATION", ""));
    }

    @Test
    public void aConnectionLostWhileReadingTheCountryIsFlagged() throws Exception {
        StandInServers.country = "US";
        StandInServers.vendorDropsMidAnswer = true;

        LocationDetectorUtils.initializeLocationUpdaterWorker(app);

        await(() -> flagged() && mainActivityOpened());
        assertEquals("", commonPrefs.getString("KEY_STORED_LOCATION", ""));
    }

    @Test
    public void aMalformedAnswerIsFlagged() {
        // processUpdate is called synchronously with a body that is not a valid answer, so no
        // await is needed.
        LocationDetectorUtils.processUpdate(app, "<html>");
        assertTrue(flagged());
        assertTrue(mainActivityOpened());
    }
}
