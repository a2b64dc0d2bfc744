/*
 * Checks the three quick-settings tile services built with Robolectric: tap-to-talk, microphone
 * and wake word. Their state follows sign-in, MICROPHONE_MUTE_KEY, SERVICE_ENABLED and the stored
 * wake word. They are redrawn either by onStartListening or, after idle(), by an observer on those
 * preferences. Clicks tap the engine, toggle the mute or toggle the wake word. Destroyed tiles
 * must stop reacting to preference changes.
 */
package com.jaltatia.vantage.avenger.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.service.quicksettings.Tile;

import com.jaltatia.vantage.avenger.OnPhone;
import com.jaltatia.vantage.avenger.R;
import com.jaltatia.vantage.avenger.standin.VoiceCloud;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

public class TilesTest extends OnPhone {

    @Test
    public void theTapTileIsActiveOnlyWhenAlexaCanListenAndItsClickTaps() {
        grantAll();
        // create() alone draws nothing, so onStartListening is called before each state is read.
        AlexaTapToTalkTileService tile = Robolectric.buildService(AlexaTapToTalkTileService.class).create().get();
        tile.onStartListening();
        assertEquals("signed out", Tile.STATE_UNAVAILABLE, tile.getQsTile().getState());

        signIn();
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        // No onStartListening follows, so the redraw seen after idle() can only come from the
        // tile's preference observer.
        commonPrefs.setBoolean("MICROPHONE_MUTE_KEY", true);
        idle();
        assertEquals("its observer redraws it", Tile.STATE_UNAVAILABLE, tile.getQsTile().getState());
        commonPrefs.setBoolean("MICROPHONE_MUTE_KEY", false);
        // SERVICE_ENABLED set to false makes the tile unavailable even with the mute cleared.
        commonPrefs.setBoolean("SERVICE_ENABLED", false);
        tile.onStartListening();
        assertEquals(Tile.STATE_UNAVAILABLE, tile.getQsTile().getState());

        // The click still starts a dialog although the tile shows unavailable.
        tile.onClick();
        idle();
        assertTrue(VoiceCloud.isDialogActive());
    }

    @Test
    public void theMicTileTogglesTheMuteAndRedrawsEverywhere() {
        signIn();
        MicrophoneTileService tile = Robolectric.buildService(MicrophoneTileService.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        tile.onClick();
        idle();

        assertTrue(commonPrefs.getBoolean("MICROPHONE_MUTE_KEY", false));
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        // The content description is the label followed by the state text, with no separator.
        assertEquals("MicrophoneMicrophone is off", tile.getQsTile().getContentDescription().toString());
        assertEquals(R.drawable.ic_alexa_mic_off_dark24, tile.getQsTile().getIcon().getResId());
        // Muting also writes the avenger_mute audio parameter, which the phone-call mute check
        // reads.
        assertEquals("avenger_mute=1", app.getSystemService(AudioManager.class).getParameters("avenger_mute"));
    }

    @Test
    public void theWakeWordTileShowsTheStateAndItsClickToggles() {
        grantAll();
        WakeWordTileService tile = Robolectric.buildService(WakeWordTileService.class).create().get();
        tile.onStartListening();
        assertEquals("signed out", Tile.STATE_UNAVAILABLE, tile.getQsTile().getState());

        signIn();
        // No onStartListening is called after signing in; the wake-word change alone redraws the
        // tile through its observer.
        commonPrefs.setString("WAKEWORD_ENABLED_KEY", "ON");
        idle();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("Wake word on", tile.getQsTile().getLabel().toString());

        tile.onClick();
        idle();
        assertEquals("OFF", commonPrefs.getString("WAKEWORD_ENABLED_KEY", ""));
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals("Wake word off", tile.getQsTile().getLabel().toString());
    }

    @Test
    public void destroyedTilesNoLongerFollowThePreferences() {
        grantAll();
        signIn();
        commonPrefs.setString("WAKEWORD_ENABLED_KEY", "ON");
        List<ServiceController<? extends BaseTileService>> tiles = List.of(Robolectric.buildService(AlexaTapToTalkTileService.class).create(),
                Robolectric.buildService(MicrophoneTileService.class).create(), Robolectric.buildService(WakeWordTileService.class).create());
        for (ServiceController<? extends BaseTileService> tile : tiles) {
            tile.get().onStartListening();
            assertEquals(Tile.STATE_ACTIVE, tile.get().getQsTile().getState());
            // Each tile is drawn active and then destroyed at once.
            tile.destroy();
        }

        commonPrefs.setBoolean("MICROPHONE_MUTE_KEY", true);
        idle();

        // Every tile is still active after the mute change, which shows that no observer redrew it
        // after destroy; the class name labels the tile that fails.
        for (ServiceController<? extends BaseTileService> tile : tiles) {
            assertEquals(tile.get().getClass().getSimpleName(), Tile.STATE_ACTIVE, tile.get().getQsTile().getState());
        }
    }
}
