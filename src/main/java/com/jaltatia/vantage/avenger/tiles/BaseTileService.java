/*
 * Common base for the tile services. On creation it hands the application context to
 * AvengerServiceSingleton, which the subclasses then use for remote calls. It also holds observer
 * fields that the subclasses fill.
 */
package com.jaltatia.vantage.avenger.tiles;

import android.os.Build;
import android.service.quicksettings.TileService;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.jaltatia.vantage.avenger.AvengerServiceSingleton;

@RequiresApi(api = Build.VERSION_CODES.N)
class BaseTileService extends TileService {
    private static String TAG = BaseTileService.class.getSimpleName();
    protected WakeWordTileService.WakeWordObserver wakeWordObserver;
    protected MicrophoneTileService.MicrophoneObserver microphoneObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "On create...");
        AvengerServiceSingleton.setContext(this.getApplicationContext());
    }

}
