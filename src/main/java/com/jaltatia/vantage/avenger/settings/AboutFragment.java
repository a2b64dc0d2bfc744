package com.jaltatia.vantage.avenger.settings;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.jaltatia.vantage.avenger.BuildConfig;
import com.jaltatia.vantage.avenger.R;

public class AboutFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(getText(R.string.settings_about));
        addPreferencesFromResource(R.xml.user_about);
        Preference version = findPreference("version");
        int vantage = 1;
        String majorVersion = Integer.toString(vantage);
        int device = 0;
        String minorVersion = Integer.toString(device);
        version.setSummary(majorVersion + "." + minorVersion + "." + "0" + "." + "1");
        Preference build = findPreference("build");
        build.setSummary("0001");
        Preference date = findPreference("build_date");
        // Build date is whatever BuildConfig.buildTime renders through toString().
        date.setSummary(BuildConfig.buildTime.toString());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
