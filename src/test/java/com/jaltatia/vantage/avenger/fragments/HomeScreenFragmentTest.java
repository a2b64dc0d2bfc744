/*
 * Covers the signed-in home screen and the things-to-try screen it opens. home grants permissions,
 * accepts the EULA and signs in before starting MainActivity. The tests check that the date text
 * is refreshed only while resumed, the tap-to-talk button and the single things-to-try visit after
 * sign-in. They also check the menu items that switch screens or open SettingsActivity, the action
 * bar title and up arrow, and a permission answer that reaches a recreated activity before it
 * resumes.
 */
package com.jaltatia.vantage.avenger.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.jaltatia.vantage.avenger.MainActivity;
import com.jaltatia.vantage.avenger.OnPhone;
import com.jaltatia.vantage.avenger.R;
import com.jaltatia.vantage.avenger.settings.SettingsActivity;
import com.jaltatia.vantage.avenger.standin.VoiceCloud;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

public class HomeScreenFragmentTest extends OnPhone {

    private MainActivity home() {
        grantAll();
        acceptEula();
        signIn();
        return startMain();
    }

    @Test
    public void homeShowsTheDateWhileResumedAndItsButtonTaps() {
        grantAll();
        acceptEula();
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity activity = controller.get();
        TextView date = activity.findViewById(R.id.date);

        // The expected text is the full-style date with a line break after its first comma, so the
        // part before that comma sits on its own line.
        String today = SimpleDateFormat.getDateInstance(DateFormat.FULL).format(new Date()).replaceFirst(",", ",\n");
        assertEquals(today, date.getText().toString());
        controller.pause();
        // Blanking the text and advancing two minutes while paused shows that nothing rewrites it
        // until resume.
        date.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("no updates while paused", "", date.getText().toString());
        controller.resume();
        idle();
        assertEquals(today, date.getText().toString());
        activity.findViewById(R.id.alexa_tap).performClick();
        idle();
        assertTrue(VoiceCloud.isDialogActive());
    }

    @Test
    public void theFirstVisitAfterSignInOpensThingsToTryOnce() {
        grantAll();
        acceptEula();
        // A stored refresh token alone is enough: the first start opens things-to-try and the
        // second goes to home, so the visit happens once.
        commonPrefs.setString("REFRESH_TOKEN", "refresh-1");

        assertTrue(shown(startMain()) instanceof ThingsToTryFragment);
        assertTrue(shown(startMain()) instanceof HomeScreenFragment);
    }

    @Test
    public void homeMenuOpensThingsToTryAndSettings() {
        MainActivity activity = home();
        HomeScreenFragment home = (HomeScreenFragment) shown(activity);

        home.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        // Settings is started as a separate activity, so it is read from the started-activity
        // queue without idling.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.things_to_try));
        idle();
        assertTrue(shown(activity) instanceof ThingsToTryFragment);
    }

    @Test
    public void thingsToTryShowsItsTitleAndUpArrowUntilLeftAndItsMenuWorks() throws Exception {
        MainActivity activity = home();
        ((HomeScreenFragment) shown(activity)).onOptionsItemSelected(new RoboMenuItem(R.id.things_to_try));
        idle();
        ThingsToTryFragment thingsToTry = (ThingsToTryFragment) shown(activity);
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("Things to try", bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(activity.getString(R.string.things_to_try_examples), ((TextView) thingsToTry.getView()).getText().toString());

        // The wake word is turned on first so the OFF value must come from the menu item.
        service().wakeWordOn();
        thingsToTry.onOptionsItemSelected(new RoboMenuItem(R.id.turn_off_wake_word));
        assertEquals("OFF", commonPrefs.getString("WAKEWORD_ENABLED_KEY", ""));
        thingsToTry.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // android.R.id.home is the up arrow; selecting it returns home and restores the title and
        // the bar without an arrow.
        thingsToTry.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();
        assertTrue(shown(activity) instanceof HomeScreenFragment);
        assertEquals("Alexa", bar.getTitle().toString());
        assertFalse((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void thingsToTryTakesAPermissionAnswerThatArrivesBeforeItResumes() {
        acceptEula();
        signIn();
        // With the wake word on and no permissions granted, opening things-to-try requests
        // permissions.
        commonPrefs.setString("WAKEWORD_ENABLED_KEY", "ON");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        ((HomeScreenFragment) shown(controller.get())).onOptionsItemSelected(new RoboMenuItem(R.id.things_to_try));
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();

        // The app is recreated while the permission dialog is open, and the answer comes first.
        Bundle state = new Bundle();
        // Saving state and destroying the activity, then creating and starting a new one without
        // resuming it, reproduces a recreation while the permission dialog is open.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).create(state).start();
        grantAll();
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission is answered as granted.
        int[] granted = new int[asked.requestedPermissions.length];
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        controller.resume();
        idle();

        assertTrue(shown(controller.get()) instanceof ThingsToTryFragment);
        // The answer delivered before resume still takes effect: things-to-try is shown and the
        // microphone is on.
        assertTrue(VoiceCloud.isMicrophoneOn());
    }
}
