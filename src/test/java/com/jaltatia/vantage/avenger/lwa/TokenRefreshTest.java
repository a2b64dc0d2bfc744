/*
 * Checks access-token refresh through RefreshTokenWorker, scheduled by LoginUtils, against
 * StandInServers. An issued refresh token yields the server's access token and an expiry 1_800_000
 * ms (30 minutes) ahead, and the next refresh waits just under that. A token the server never
 * issued leaves the old access token in place and schedules a retry after 600_000 ms. On start,
 * MainActivity either hands the stored token to the engine or refreshes it first when it has
 * expired.
 */
package com.jaltatia.vantage.avenger.lwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkManager;

import com.jaltatia.vantage.avenger.OnPhone;
import com.jaltatia.vantage.avenger.standin.Phone;
import com.jaltatia.vantage.avenger.standin.StandInServers;
import com.jaltatia.vantage.avenger.standin.VoiceCloud;

import org.junit.Before;
import org.junit.Test;

public class TokenRefreshTest extends OnPhone {

    @Before
    public void startServers() throws Exception {
        StandInServers.start();
        Phone.setNetwork(true);
    }

    /** The initial delay of the refresh that is waiting, in milliseconds. */
    private long waitingRefreshDelay() throws Exception {
        // Looks up all work carrying the worker's tag and lets waitingDelay pick the initial delay
        // of the waiting one; get() blocks on the future.
        return waitingDelay(WorkManager.getInstance(app).getWorkInfosByTag(RefreshTokenWorker.TAG).get());
    }

    @Test
    public void theWorkerRefreshesTheTokenAndSchedulesTheNextRefreshAtItsHalfLife() throws Exception {
        String refreshToken = StandInServers.issueRefreshToken();
        commonPrefs.setString("REFRESH_TOKEN", refreshToken);
        long before = System.currentTimeMillis();

        LoginUtils.initializeRefreshTokenWorker(app);

        await(() -> commonPrefs.getString("ACCESS_TOKEN", "").equals(StandInServers.accessTokenOf(refreshToken))
                && commonPrefs.getLong("ACCESS_TOKEN_EXPIRATION_TIME_KEY", 0) > 0);
        long deadline = commonPrefs.getLong("ACCESS_TOKEN_EXPIRATION_TIME_KEY", 0);
        // Brackets the expiry between start time plus 30 minutes and the current time plus 30
        // minutes, which allows for the time the worker took.
        assertTrue(deadline >= before + 1_800_000 && deadline <= System.currentTimeMillis() + 1_800_000);
        // The lower bound of 1_790_000 leaves 10 seconds of slack below the 1_800_000 cap checked
        // next.
        await(() -> waitingRefreshDelay() > 1_790_000);
        assertTrue(waitingRefreshDelay() <= 1_800_000);
    }

    @Test
    public void aRefusedRefreshIsRetriedInTenMinutes() throws Exception {
        // This refresh token was never issued by the server, so the refresh is refused.
        commonPrefs.setString("REFRESH_TOKEN", "Atzr|not-issued");
        commonPrefs.setString("ACCESS_TOKEN", "Atza|old");

        LoginUtils.initializeRefreshTokenWorker(app);

        // 600_000 ms is the ten minutes the test name refers to.
        await(() -> waitingRefreshDelay() == 600_000);
        assertEquals("Atza|old", commonPrefs.getString("ACCESS_TOKEN", ""));
    }

    @Test
    public void theAppRefreshesAnExpiredTokenAtStartAndElseHandsItToTheEngine() throws Exception {
        signIn();
        startMain();
        // The first start passes the token stored by signIn to the engine without refreshing it.
        await(() -> "access-1".equals(VoiceCloud.accessToken()));

        String refreshToken = StandInServers.issueRefreshToken();
        commonPrefs.setString("REFRESH_TOKEN", refreshToken);
        // An expiry one second in the past makes the next start refresh the token instead of
        // handing it over.
        commonPrefs.setLong("ACCESS_TOKEN_EXPIRATION_TIME_KEY", System.currentTimeMillis() - 1000);
        startMain();
        await(() -> commonPrefs.getString("ACCESS_TOKEN", "").equals(StandInServers.accessTokenOf(refreshToken)));
    }
}
