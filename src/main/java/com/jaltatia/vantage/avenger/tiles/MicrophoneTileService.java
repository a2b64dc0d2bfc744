/*
 * Provides a quick settings tile that toggles the microphone mute flag stored in the shared
 * COMMON_PREF preferences. A click only flips the stored flag. The content observer on that key
 * then calls updateTile, which derives the tile's state, icon and description from the flag, the
 * service flag and the refresh token. updateTile also pushes the mute state to AudioManager, the
 * status notification and the shortcut. It runs as well when the tile is added or starts
 * listening.
 */
package com.jaltatia.vantage.avenger.tiles;

import android.database.ContentObserver;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.service.quicksettings.Tile;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.annotation.UiThread;

import com.jaltatia.vantage.avenger.R;
import com.jaltatia.vantage.avenger.service.ServiceNotificationFactory;
import com.jaltatia.vantage.avenger.utils.Utils;
import com.jaltatia.vantage.avenger.utils.multi_preferences.MultiPreferences;

@RequiresApi(api = Build.VERSION_CODES.N)
public class MicrophoneTileService extends BaseTileService {
    public static final String TAG = MicrophoneTileService.class.getSimpleName();
    private MultiPreferences commonPreferences = new MultiPreferences("COMMON_PREF", this);

    public MicrophoneTileService() {
        // Kept in the base-class field, and registered from both onCreate and onTileAdded. Changes
        // are handled on the main thread, which creates the service.
        microphoneObserver = new MicrophoneObserver(new Handler());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerObserver();
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(microphoneObserver);
        super.onDestroy();
    }

    @Override
    public void onClick() {
        Log.d(TAG, "onClick");
        super.onClick();
        // The click does not touch the tile directly: flipping false to true is seen by
        // microphoneObserver, whose onChange rebuilds the tile.
        boolean muteState = commonPreferences.getBoolean("MICROPHONE_MUTE_KEY", false);
        commonPreferences.setBoolean("MICROPHONE_MUTE_KEY", !muteState);
    }

    @Override
    @UiThread
    public void onTileAdded() {
        super.onTileAdded();
        // updateTile runs before the observer is registered, so the tile reflects the current flag
        // as soon as it is added.
        updateTile();
        registerObserver();
    }

    private void updateTile(){
        Tile tile = getQsTile();
        // Starts from the mute flag: muted gives STATE_INACTIVE and unmuted gives STATE_ACTIVE. A
        // missing token or a disconnected service overrides either with STATE_UNAVAILABLE.
        int tileState = Tile.STATE_INACTIVE;
        boolean mic_off = commonPreferences.getBoolean("MICROPHONE_MUTE_KEY",false);
        Log.d(TAG, "updateTile()  muteState=" + mic_off);
        if (mic_off){
            tileState = Tile.STATE_INACTIVE;
        } else {
            tileState = Tile.STATE_ACTIVE;
        }
        // find if service was closed
        Boolean serviceConnected = commonPreferences.getBoolean("SERVICE_ENABLED", true);
        Log.d(TAG, "updateTile()  serviceConnected=" + serviceConnected);

        String refreshToken = commonPreferences.getString("REFRESH_TOKEN", "");
        //if there was no refresh token - the service was not started yet
        if (TextUtils.isEmpty(refreshToken) || !serviceConnected){
            tileState = Tile.STATE_UNAVAILABLE;
        }

        // update audio manager with the status of the mic, if not - on boot we get the status of UNMUTE though it shows muted
        AudioManager am = getSystemService(AudioManager.class);
        // Sent on every update, including when the tile is unavailable, with 1 for muted and 0 for
        // unmuted.
        am.setParameters("avenger_mute=" + (mic_off ? "1" : "0"));
        // A securely locked device forces STATE_UNAVAILABLE, whatever tileState holds.
        if (isSecure()){
            tile.setState(Tile.STATE_UNAVAILABLE);
        } else {
            tile.setState(tileState);
        }

        // The icon and description follow only the mute flag, so an unavailable tile still shows
        // whether the mic is muted.
        Icon icon = Icon.createWithResource(getApplicationContext(), mic_off ? R.drawable.ic_alexa_mic_off_dark24 : R.drawable.ic_mic_dark24);
        String description = getString(R.string.tile_microphone) + (mic_off ? getString(R.string.mic_off) : getString(R.string.mic_on));
        tile.setIcon(icon);
        tile.setContentDescription(description);
        tile.updateTile();
        // The notification takes the mic-on state, so the mute flag is inverted here.
        ServiceNotificationFactory.updateMicStatusNotification(getApplicationContext(),!mic_off);
        Utils.updateMicrophoneShortcut(getApplicationContext());
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        // Only the observer is dropped; onTileAdded or onCreate can register it again.
        getContentResolver().unregisterContentObserver(microphoneObserver);
    }

    @Override
    public void onStartListening() {
        Log.d(TAG, "onStartListening ");
        super.onStartListening();
        updateTile();
    }

    /**
     * Register observer tile of shared preference change.
     */
    protected void registerObserver() {
        Uri micStatusUri = Uri.parse("content://com.jaltatia.vantage.avenger.multiprocesspreferences.multi_preferences.MultiProvider/boolean/COMMON_PREF/MICROPHONE_MUTE_KEY");
        Log.d(TAG, "About to observer URI " + micStatusUri);
        // Dropped first, so that registering again keeps one registration.
        getContentResolver().unregisterContentObserver(microphoneObserver);
        // notifyForDescendants is true, so changes at this URI or under it call onChange through
        // the main-thread handler.
        getContentResolver().registerContentObserver(micStatusUri, true, microphoneObserver);

    }

    class MicrophoneObserver extends ContentObserver {

        public MicrophoneObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "In MicrophoneObserver..., URI received is " + uri);
            // Every change notification rebuilds the whole tile, including the AudioManager,
            // notification and shortcut updates.
            updateTile();
        }
    }
}
