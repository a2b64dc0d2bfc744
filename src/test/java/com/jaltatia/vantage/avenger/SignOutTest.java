/*
 * Checks that signing out from the home screen and from the things-to-try screen ends in the same
 * state. signedIn builds a signed-in MainActivity with refresh work scheduled and the
 * started-activity queue emptied. assertSignedOut then checks the get-started fragment, the
 * cleared tokens and login preferences, the DEACTIVATED wake word and the cancelled work. It also
 * checks the sign-out web page and the task-clearing relaunch.
 */
package com.jaltatia.vantage.avenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.jaltatia.vantage.avenger.fragments.GetStartedFragment;
import com.jaltatia.vantage.avenger.fragments.HomeScreenFragment;
import com.jaltatia.vantage.avenger.lwa.LoginUtils;
import com.jaltatia.vantage.avenger.lwa.RefreshTokenWorker;
import com.jaltatia.vantage.avenger.standin.VoiceCloud;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

public class SignOutTest extends OnPhone {

    private MainActivity signedIn() {
        grantAll();
        acceptEula();
        signIn();
        MainActivity activity = startMain();
        // Scheduling refresh work here matters because allMatch is true on an empty list, so
        // without any work the cancellation check would pass vacuously.
        LoginUtils.initializeRefreshTokenWorkerAfterFailure(app);
        // Emptying the queue makes nextStarted see only the intents fired by the sign-out.
        shadowOf(app).clearNextStartedActivities();
        return activity;
    }

    private void assertSignedOut(MainActivity activity) throws Exception {
        assertTrue(shown(activity) instanceof GetStartedFragment);
        assertEquals("", VoiceCloud.accessToken());
        assertEquals("", commonPrefs.getString("REFRESH_TOKEN", ""));
        assertEquals("DEACTIVATED", commonPrefs.getString("WAKEWORD_ENABLED_KEY", ""));
        // The whole login_preferences file must be empty, not just the token keys.
        assertTrue(app.getSharedPreferences("login_preferences", 0).getAll().isEmpty());
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(RefreshTokenWorker.TAG).get().stream()
                .allMatch(work -> work.getState() == WorkInfo.State.CANCELLED));
        Intent page = nextStarted(intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        assertEquals("https://www.amazon.com/gp/flex/sign-out.html?ie=UTF8&action=sign-out", page.getDataString());

        // The relaunch is posted with a delay, so the looper is advanced 500 ms before it is
        // looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The relaunch is told apart from other started activities by FLAG_ACTIVITY_CLEAR_TASK.
        Intent relaunch = nextStarted(intent -> (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void signingOutFromHomeClearsEverythingAndShowsGetStarted() throws Exception {
        MainActivity activity = signedIn();

        shown(activity).onOptionsItemSelected(new RoboMenuItem(R.id.sign_out));
        idle();

        assertSignedOut(activity);
    }

    @Test
    public void signingOutFromThingsToTryDoesTheSame() throws Exception {
        MainActivity activity = signedIn();
        // Going to things-to-try first proves its sign-out menu item leads to the same cleanup as
        // home's.
        Fragment home = shown(activity);
        ((HomeScreenFragment) home).onOptionsItemSelected(new RoboMenuItem(R.id.things_to_try));
        idle();

        shown(activity).onOptionsItemSelected(new RoboMenuItem(R.id.sign_out));
        idle();

        assertSignedOut(activity);
    }
}
