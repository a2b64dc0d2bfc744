/*
 * Tests the dynamic shortcuts the app publishes and the TransparentShortcutsActivity that runs
 * them. shortcut() builds the activity with the given action and idles the main looper so that the
 * action has finished before the assertions run.
 */
package com.jaltatia.vantage.avenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.media.AudioManager;

import com.jaltatia.vantage.avenger.standin.VoiceCloud;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;
import java.util.stream.Collectors;

public class ShortcutsTest extends OnPhone {

    private TransparentShortcutsActivity shortcut(String action) {
        TransparentShortcutsActivity activity = Robolectric.buildActivity(TransparentShortcutsActivity.class,
                new Intent(app, TransparentShortcutsActivity.class).setAction(action)).setup().get();
        idle();
        return activity;
    }

    @Test
    public void theAppPublishesItsShortcutsWithTheCurrentState() {
        startMain();

        // Collects the shortcuts into a map from id to short label; a duplicate id would make
        // toMap throw IllegalStateException.
        Map<String, String> labels = app.getSystemService(ShortcutManager.class).getDynamicShortcuts().stream()
                .collect(Collectors.toMap(ShortcutInfo::getId, info -> info.getShortLabel().toString()));
        // Each label offers the opposite of the current state: the microphone starts on and the
        // wake word starts off.
        assertEquals(Map.of("tap_to_talk", "Tap to talk", "toggle_microphone", "Turn off microphone",
                "toggle_wakeword", "Turn on wake word"), labels);
    }

    @Test
    public void eachShortcutDoesItsActionAndCloses() {
        grantAll();
        // The toggle is seen through its effects: the audio parameter, the stored mute flag, the
        // finishing activity and the HOME intent it starts.
        TransparentShortcutsActivity activity = shortcut("AVENGER_ACTION_TOGGLE_MICROPHONE");
        assertEquals("avenger_mute=1", app.getSystemService(AudioManager.class).getParameters("avenger_mute"));
        assertTrue(commonPrefs.getBoolean("MICROPHONE_MUTE_KEY", false));
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // Preferences carry over between shortcuts within the same test, so the wake word toggle
        // starts from the state left before it.
        shortcut("AVENGER_ACTION_TOGGLE_WAKEWORD");
        assertEquals("ON", commonPrefs.getString("WAKEWORD_ENABLED_KEY", ""));

        shortcut("AVENGER_ACTION_TAP_TO_TALK");
        assertTrue(VoiceCloud.isDialogActive());
    }
}
