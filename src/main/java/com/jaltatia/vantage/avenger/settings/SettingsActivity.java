/*
 * Hosts the settings screen. The activity applies the stored theme, places SettingsFragment in the
 * settings container and makes the action bar's home button act as back. The fragment wires two
 * preferences to live effects: the dark theme switch changes the app-wide night mode, and the wake
 * word list calls the remote service's wakeWordOn or wakeWordOff. On creation the fragment also
 * sets the list's value from the current wake word state.
 */
package com.jaltatia.vantage.avenger.settings;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.jaltatia.vantage.avenger.AvengerServiceSingleton;
import com.jaltatia.vantage.avenger.R;
import com.jaltatia.vantage.avenger.utils.Utils;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so that any theme it sets is in place before the layout is
        // inflated.
        Utils.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is kept so that items other than home fall through to it; home is
        // consumed here and behaves like back.
        boolean result = super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return result;
    }

    private void turnOffWakeWord(){
        try {
            AvengerServiceSingleton.getInstance().getService().wakeWordOff();
        } catch (RemoteException ignored) {}
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            SwitchPreference switchPreference = findPreference("dark_theme_enabled");
            // Returning true lets the switch store the new value. setDefaultNightMode applies the
            // mode app-wide, while setTheme affects only views this activity inflates afterwards.
            switchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                if ((boolean) newValue) {
                    getActivity().setTheme(R.style.DarkTheme);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    getActivity().setTheme(R.style.LightTheme);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
                return true;
            });
            ListPreference listPreference = findPreference("wake_word_state");
            // Only a value equal to the compared string switches the wake word on, and any other
            // value switches it off. A RemoteException is only printed and true is still returned,
            // so the stored value changes even when the service call failed.
            listPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    if (newValue.equals("Alexa")) {
                        AvengerServiceSingleton.getInstance().getService().wakeWordOn();
                    }else{
                        AvengerServiceSingleton.getInstance().getService().wakeWordOff();
                    }
                } catch (RemoteException exception) {
                    exception.printStackTrace();
                }
                return true;
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            getActivity().setTitle(getText(R.string.title_activity_settings));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Runs after super.onCreate has inflated the preferences, so the list exists here.
            // Index 1 of the array is chosen when the wake word is enabled, and index 0 otherwise.
            ListPreference listPreference = findPreference("wake_word_state");
            // setting the values' summaries as: Off/Alexa
            if(Utils.isWakeWordEnabled(getContext())){
                listPreference.setValue(getResources().getStringArray(R.array.wakeWordArray)[1]);
            }else{
                listPreference.setValue(getResources().getStringArray(R.array.wakeWordArray)[0]);
            }

        }
    }

}
