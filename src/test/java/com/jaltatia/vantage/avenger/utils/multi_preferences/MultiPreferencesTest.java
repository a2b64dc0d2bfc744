/*
 * Checks that MultiPreferences stores values of each type so that a second instance reads them
 * back, and that each named file keeps its own values. It also checks that observers of a value's
 * content URI are notified. Observers are registered on the app's ContentResolver, and each
 * notified URI is collected in changes, which the tests compare with the expected notices.
 */
package com.jaltatia.vantage.avenger.utils.multi_preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.ContentObserver;
import android.net.Uri;

import com.jaltatia.vantage.avenger.Constants;
import com.jaltatia.vantage.avenger.OnPhone;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MultiPreferencesTest extends OnPhone {

    private final List<Uri> changes = new ArrayList<>();
    /**
     * With a null Handler, ContentObserver calls onChange directly on the thread that dispatches
     * the change instead of posting it.
     */
    private final ContentObserver observer = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            changes.add(uri);
        }
    };

    @Test
    public void valuesOfEachTypeAreReadBackThroughTheProvider() {
        MultiPreferences writer = new MultiPreferences("COMMON_PREF", app);
        writer.setString("s", "text");
        writer.setInt("i", 7);
        // 1L << 40 is 1099511627776, beyond int range, so a long cut to 32 bits would read back as
        // 0.
        writer.setLong("l", 1L << 40);
        writer.setBoolean("b", true);

        // A second instance on the same name must read what the writer stored.
        MultiPreferences reader = new MultiPreferences("COMMON_PREF", app);
        assertEquals("text", reader.getString("s", "none"));
        assertEquals(7, reader.getInt("i", 0));
        assertEquals(1L << 40, reader.getLong("l", 0));
        assertTrue(reader.getBoolean("b", false));
        assertEquals("none", reader.getString("missing", "none"));
        assertEquals("other files keep their own values", "x", new MultiPreferences("OTHER", app).getString("s", "x"));
    }

    @Test
    public void observersOfAValueUriAreToldOfItsChangesOnly() {
        app.getContentResolver().registerContentObserver(Uri.parse(Constants.COMMON_PREF_MICROPHONE_URI), true, observer);
        MultiPreferences preferences = new MultiPreferences("COMMON_PREF", app);

        preferences.setBoolean("MICROPHONE_MUTE_KEY", true);
        // Setting the same value again is expected to send no second notice, since the assertion
        // below allows only one.
        preferences.setBoolean("MICROPHONE_MUTE_KEY", true);
        // A change to another key must not reach the microphone observer.
        preferences.setString("WAKEWORD_ENABLED_KEY", "ON");

        assertEquals(List.of(Uri.parse(Constants.COMMON_PREF_MICROPHONE_URI)), changes);
    }

    @Test
    public void removeAndClearDropValuesAndTellTheirObservers() {
        app.getContentResolver().registerContentObserver(Uri.parse(Constants.COMMON_PREF_WAKEWORD_URI), true, observer);
        MultiPreferences preferences = new MultiPreferences("COMMON_PREF", app);
        preferences.setString("WAKEWORD_ENABLED_KEY", "ON");
        preferences.setBoolean("MICROPHONE_MUTE_KEY", true);

        preferences.removePreference("MICROPHONE_MUTE_KEY");
        assertFalse(preferences.getBoolean("MICROPHONE_MUTE_KEY", false));
        assertEquals("ON", preferences.getString("WAKEWORD_ENABLED_KEY", ""));

        preferences.clearPreferences();
        assertEquals("", preferences.getString("WAKEWORD_ENABLED_KEY", ""));
        // Two notices on the wakeword URI, from the setString above and from the clear; removing
        // the microphone key must add none.
        assertEquals(2, changes.size());
    }
}
