/*
 * Provides a quick settings tile that, when clicked, asks the remote service to start a tap
 * interaction. Availability is recomputed from the shared multi-process preferences when the tile
 * is added, when it starts listening, and when the microphone mute key changes, as reported
 * through a content observer on that key's provider URI.
 */
package com.jaltatia.vantage.avenger.tiles;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.service.quicksettings.Tile;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.jaltatia.vantage.avenger.AvengerServiceSingleton;
import com.jaltatia.vantage.avenger.utils.multi_preferences.MultiPreferences;

@RequiresApi(api = Build.VERSION_CODES.N)
public class AlexaTapToTalkTileService extends BaseTileService {
    public static final String TAG = AlexaTapToTalkTileService.class.getSimpleName();
    /**
     * Reads the same COMMON_PREF store as the other tiles; the provider URI observed below points
     * at a key in it.
     */
    private MultiPreferences commonPreferences = new MultiPreferences("COMMON_PREF", this);
    /**
     * Changes are handled on the main thread, which creates the service.
     */
    private MicObserver micObserver = new MicObserver(new Handler());

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // The observer lives from onCreate until onTileRemoved or onDestroy.
        registerObserver();
    }

    @Override
    public void onDestroy() {
        unregisterObserver();
        super.onDestroy();
    }

    @Override
    public void onClick() {
        Log.d(TAG, "onClick");
        super.onClick();
        try {
            // A RemoteException from the remote tap is logged and otherwise ignored.
            AvengerServiceSingleton.getInstance().getService().tap();
        } catch (RemoteException e) {
            Log.e(TAG, "tap remote exception", e);
        }
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        updateTile();
    }

    private void updateTile() {
        // With these defaults, a missing service flag counts as connected and a missing mute flag
        // counts as unmuted.
        Boolean serviceConnected = commonPreferences.getBoolean("SERVICE_ENABLED", true);
        Boolean micMuted = commonPreferences.getBoolean("MICROPHONE_MUTE_KEY", false);
        Log.d(TAG, "updateTile()  serviceConnected=" + serviceConnected);
        Log.i(TAG, "Mic  status is " + micMuted + "(true when mic is off)");

        int tileState = Tile.STATE_UNAVAILABLE;
        String refreshToken = commonPreferences.getString("REFRESH_TOKEN", "");
        // The tile is active only when a refresh token is stored, the service is connected, the
        // mic is not muted and isSecure reports false. For example, a muted mic with a token
        // present still gives STATE_UNAVAILABLE.
        if (!TextUtils.isEmpty(refreshToken)
                && serviceConnected
                && !micMuted
                && !isSecure()) {
            tileState = Tile.STATE_ACTIVE;
        }
        Tile tile = getQsTile();
        tile.setState(tileState);
        tile.updateTile();
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        unregisterObserver();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        Log.d(TAG, "onStartListening");
        updateTile();
    }

    protected void registerObserver() {
        Log.d(TAG, "registerObserver");

        Uri micStatusUri = Uri.parse("content://com.jaltatia.vantage.avenger.multiprocesspreferences.multi_preferences.MultiProvider/boolean/COMMON_PREF/MICROPHONE_MUTE_KEY");
        Log.d(TAG,"About to observe URI " + micStatusUri);

        // Registered with notifyForDescendants set to true, so changes at this URI or below it
        // reach onChange through the main-thread handler.
        getContentResolver().registerContentObserver(micStatusUri, true, micObserver);
    }

    private void unregisterObserver() {
        Log.d(TAG, "unregisterObserver");
        getContentResolver().unregisterContentObserver(micObserver);
    }

    class MicObserver extends ContentObserver {

        public MicObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "In MicObserver - onChange, ..., URI received is " + uri);
            // Only the fact of a change matters: the URI is logged, and the tile is rebuilt from
            // the preferences.
            updateTile();
        }
    }

}
