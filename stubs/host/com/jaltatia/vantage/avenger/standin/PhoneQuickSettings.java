/*
 * Stand-in for the phone's quick settings panel, which binds the app's tiles: Robolectric's tile
 * shadow has no answer for isSecure, which the panel gives as "a secure lock screen is showing",
 * and can't end a tile's service.
 */
package com.jaltatia.vantage.avenger.standin;

import android.app.KeyguardManager;
import android.service.quicksettings.TileService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class PhoneQuickSettings extends ShadowTileService {

    @Implementation
    protected boolean isSecure() {
        KeyguardManager keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        return keyguard.isKeyguardSecure() && keyguard.isKeyguardLocked();
    }

    /** Ends a tile's service: Robolectric's tile shadow is not a service shadow, so the service's own end can't run. */
    @Implementation
    protected void onDestroy() {
    }
}
