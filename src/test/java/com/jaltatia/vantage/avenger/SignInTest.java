/*
 * Drives sign-in end to end under Robolectric with StandInServers running, permissions granted and
 * the EULA accepted before each test. The happy path presses the get-started button, runs the
 * services it queued, then polls shared preferences, VoiceCloud and WorkManager until the tokens,
 * the wake-word setting and an enqueued refresh worker appear. The failure tests close
 * StandInServers.tokenEndpointUp for the first attempt and reopen it before the main looper is
 * advanced three seconds to the retry. They then check either a stored token or the sign-out,
 * relaunch and blocked sign-in that follow a refused exchange.
 */
package com.jaltatia.vantage.avenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.jaltatia.vantage.avenger.fragments.GetStartedFragment;
import com.jaltatia.vantage.avenger.fragments.ThingsToTryFragment;
import com.jaltatia.vantage.avenger.lwa.RefreshTokenWorker;
import com.jaltatia.vantage.avenger.standin.Phone;
import com.jaltatia.vantage.avenger.standin.StandInServers;
import com.jaltatia.vantage.avenger.standin.VoiceCloud;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SignInTest extends OnPhone {

    /**
     * Servers start first so the token endpoint answers as soon as any service starts, and the
     * EULA is accepted so startMain opens on the get-started screen.
     */
    @Before
    public void startServers() throws Exception {
        StandInServers.start();
        grantAll();
        acceptEula();
    }

    /**
     * An empty string stands for no stored token, so isEmpty() on the result means signed out.
     */
    private String refreshToken() {
        return commonPrefs.getString("REFRESH_TOKEN", "");
    }

    @Test
    public void getStartedSignsInWithPkceAndShowsHome() throws Exception {
        MainActivity activity = startMain();
        assertTrue(shown(activity) instanceof GetStartedFragment);

        // The click only queues the sign-in service; runStartedServices then runs it.
        activity.findViewById(R.id.get_started_button).performClick();
        Phone.runStartedServices();
        await(() -> shown(activity) instanceof ThingsToTryFragment);

        // The stored access token must be the one StandInServers minted for the stored refresh
        // token, which shows it came from a real exchange rather than a leftover value.
        await(() -> !refreshToken().isEmpty() && commonPrefs.getString("ACCESS_TOKEN", "").equals(StandInServers.accessTokenOf(refreshToken())));
        await(() -> commonPrefs.getString("ACCESS_TOKEN", "").equals(VoiceCloud.accessToken()));
        await(() -> "ON".equals(commonPrefs.getString("WAKEWORD_ENABLED_KEY", "")));
        // get() blocks on the WorkManager future; a single ENQUEUED entry under the tag is enough
        // to show the periodic refresh is scheduled.
        await(() -> WorkManager.getInstance(app).getWorkInfosByTag(RefreshTokenWorker.TAG).get().stream()
                .anyMatch(work -> work.getState() == WorkInfo.State.ENQUEUED));
    }

    @Test
    public void aRefusedExchangeSignsOutAndAsksForAReboot() throws Exception {
        signIn();
        // After signIn, the refresh token is overwritten before start, so the exchange on start
        // uses a token the server refuses.
        commonPrefs.setString("REFRESH_TOKEN", "Atzr|not-issued");
        startMain();
        // The engine service starts the authentication service, which exchanges the stored token;
        // the first try fails to connect, the retry three seconds later is refused.
        StandInServers.tokenEndpointUp = false;
        Phone.runStartedServices();
        // A real-time sleep, because the first connection attempt runs off the main looper and
        // must fail while the endpoint is still closed.
        Thread.sleep(300);
        StandInServers.tokenEndpointUp = true;
        // Advancing the looper clock three seconds fires the delayed retry, which now reaches the
        // open endpoint.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        await(() -> commonPrefs.getBoolean("REBOOT_REQUIRE_KEY", false));
        assertEquals("", refreshToken());
        assertEquals("", VoiceCloud.accessToken());
        // The relaunch is posted with a delay, so the looper is advanced 500 ms before started
        // activities are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        // Other activities may have been started first; implicit intents have a null component, so
        // that case is compared as null instead of dereferenced.
        while (!MainActivity.class.getName().equals(relaunch.getComponent() == null ? null : relaunch.getComponent().getClassName())) {
            relaunch = shadowOf(app).getNextStartedActivity();
        }

        // The activity is built from the relaunch intent itself, matching what the user sees after
        // the restart.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        idle();
        assertTrue(shown(activity) instanceof GetStartedFragment);
        // Clearing started services means the peek below sees only what the click starts.
        shadowOf(app).clearStartedServices();
        activity.findViewById(R.id.get_started_button).performClick();
        assertEquals("Restart the phone to sign in again.", ShadowToast.getTextOfLatestToast());
        assertFalse("no sign-in starts", shadowOf(app).peekNextStartedService() != null);
    }

    @Test
    public void aFailedConnectionRetriesAfterThreeSeconds() throws Exception {
        // The endpoint is closed before the click so the first exchange attempt fails to connect.
        StandInServers.tokenEndpointUp = false;
        MainActivity activity = startMain();
        activity.findViewById(R.id.get_started_button).performClick();
        Phone.runStartedServices();
        Thread.sleep(500);
        idle();
        // Nothing is stored after the failed first attempt.
        assertEquals("", refreshToken());

        StandInServers.tokenEndpointUp = true;
        // Three seconds of looper time trigger the retry against the reopened endpoint.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> !refreshToken().isEmpty());
    }
}
