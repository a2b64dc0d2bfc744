/*
 * Opens SettingsActivity and checks its preference screens. The dark-theme switch is saved to the
 * default shared preferences and sets AppCompat's night mode. The wake-word list shows the stored
 * ON as its list value and writes OFF or ON back to the common preferences when its change
 * listener runs. The about screen shows the version, the build number and the build time from
 * BuildConfig.
 */
package com.jaltatia.vantage.avenger.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.jaltatia.vantage.avenger.AvengerServiceSingleton;
import com.jaltatia.vantage.avenger.BuildConfig;
import com.jaltatia.vantage.avenger.OnPhone;
import com.jaltatia.vantage.avenger.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends OnPhone {

    /**
     * The application context is set on AvengerServiceSingleton before the activity is built, and
     * idle() lets pending fragment work finish so that screen() finds the fragment.
     */
    private SettingsActivity open() {
        AvengerServiceSingleton.setContext(app);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Returns whatever fragment currently fills R.id.settings, which is AboutFragment once about
     * has been opened.
     */
    private static PreferenceFragmentCompat screen(SettingsActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        return (PreferenceFragmentCompat) fragment;
    }

    @Test
    public void theDarkThemeSwitchIsStoredAndSwitchesTheTheme() {
        SwitchPreference darkTheme = screen(open()).findPreference("dark_theme_enabled");

        // A click toggles the switch from its current value, here from off to on.
        darkTheme.performClick();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("dark_theme_enabled", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void theWakeWordListShowsTheStoredChoiceAndPassesChanges() {
        grantAll();
        commonPrefs.setString("WAKEWORD_ENABLED_KEY", "ON");
        ListPreference wakeWord = screen(open()).findPreference("wake_word_state");
        assertEquals("Alexa", wakeWord.getValue());

        // callChangeListener runs only the listener and returns whether it accepted the value; the
        // stored wake word is then checked in the common preferences.
        assertTrue(wakeWord.callChangeListener("Off"));
        idle();
        assertEquals("OFF", commonPrefs.getString("WAKEWORD_ENABLED_KEY", ""));
        wakeWord.callChangeListener("Alexa");
        assertEquals("ON", commonPrefs.getString("WAKEWORD_ENABLED_KEY", ""));
    }

    @Test
    public void aboutShowsVersionBuildAndDate() {
        SettingsActivity activity = open();
        screen(activity).findPreference("about").performClick();
        idle();

        PreferenceFragmentCompat about = screen(activity);
        assertTrue(about instanceof AboutFragment);
        // Expected version and build summaries for the build under test.
        assertEquals("1.0.0.1", about.findPreference("version").getSummary().toString());
        assertEquals("0001", about.findPreference("build").getSummary().toString());
        assertEquals(BuildConfig.buildTime.toString(), about.findPreference("build_date").getSummary().toString());
    }
}
