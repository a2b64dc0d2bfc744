/*
 * Shows a read-only about screen whose version, build number and build time summaries are filled
 * from BuildConfig values when the fragment is created.
 */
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
        // The hierarchy is inflated here, before the lookups below, because onCreatePreferences is
        // left empty. Each key must exist in the resource, since findPreference returns null for
        // an unknown key.
        addPreferencesFromResource(R.xml.user_about);
        Preference version = findPreference("version");
        version.setSummary(BuildConfig.JALTATIA_VERSION);
        Preference build = findPreference("build");
        build.setSummary(BuildConfig.JALTATIA_BUILD_NUMBER);
        Preference date = findPreference("build_date");
        date.setSummary(BuildConfig.buildTime.toString());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
