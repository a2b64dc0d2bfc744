/*
 * Stand-in for the desk phone the app runs on: a K175's model, system properties and audio
 * parameters, set on Robolectric's shadows, and its settings database (PhoneSettingsProvider).
 */
package com.jaltatia.vantage.avenger.standin;

import android.media.AudioManager;

import com.jaltatia.vantage.avenger.dbhelpers.VantageDBHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

public final class Phone {
    public static final String FIRMWARE = "K175_SIP-R1_2_4_2_0411.tar";
    public static final String SERIAL = "K175NW00000001";

    private Phone() {
    }

    /** Call before the app reads its first device value. */
    public static PhoneSettingsProvider setUp() {
        ShadowBuild.setModel("K175");
        ShadowSystemProperties.override("ro.board.platform", "rk3399");
        ShadowSystemProperties.override("ro.jaltatia.product.model", "K175NW-I");
        ShadowSystemProperties.override("ro.jaltatia.release.version", FIRMWARE);
        ShadowSystemProperties.override("ro.jaltatia.phonesn", SERIAL);
        // The phone's audio driver reports its mute state, unmuted at start.
        RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setParameters("avenger_mute=0");
        return Robolectric.setupContentProvider(PhoneSettingsProvider.class, VantageDBHelper.AUTHORITY);
    }
}
