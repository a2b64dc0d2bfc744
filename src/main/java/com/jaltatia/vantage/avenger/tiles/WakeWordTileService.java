/*
 * Provides a quick settings tile for the wake word state kept in the shared COMMON_PREF
 * preferences. A click reads that state and asks the remote service for the opposite one. Changes
 * to the wake word key or the mute key reach updateTile through two content observers. updateTile
 * derives one of three states (ON, OFF or DEACTIVATED) and sets the tile's state, label and icon
 * from it. It also repeats the matching on or off call to the service, then updates the shortcut
 * and the status notification.
 */
package com.jaltatia.vantage.avenger.tiles;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.service.quicksettings.Tile;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.annotation.UiThread;

import com.jaltatia.vantage.avenger.AvengerServiceSingleton;
import com.jaltatia.vantage.avenger.R;
import com.jaltatia.vantage.avenger.service.ServiceNotificationFactory;
import com.jaltatia.vantage.avenger.utils.Utils;
import com.jaltatia.vantage.avenger.utils.multi_preferences.MultiPreferences;

@RequiresApi(api = Build.VERSION_CODES.N)
public class WakeWordTileService extends BaseTileService {
    private static final String TAG = WakeWordTileService.class.getSimpleName();
    private MultiPreferences commonPreferences = new MultiPreferences("COMMON_PREF", this);
    /**
     * Built in the constructor and registered together with wakeWordObserver, so a mute change
     * also rebuilds this tile.
     */
    private MicObserver micObserver;

    /**
     * Both observers are built here so onCreate and onTileAdded can register them.
     * wakeWordObserver lives in the base-class field. Changes are handled on the main thread,
     * which creates the service.
     */
    public WakeWordTileService() {
        wakeWordObserver = new WakeWordObserver(new Handler());
        micObserver = new MicObserver(new Handler());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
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
        processClick();
    }

    private void processClick() {
        // The empty default plus the check below make a missing key behave like OFF, so the first
        // click turns the wake word on.
        String wakeWordStatus = commonPreferences.getString("WAKEWORD_ENABLED_KEY", "");
        Log.i(TAG, "Read wake word status when button was clicked is " + wakeWordStatus);
        // an unknown or missing status is treated as off
        if (!wakeWordStatus.equals("ON") && !wakeWordStatus.equals("OFF")) {
            wakeWordStatus = "OFF";
        }

        try {
            // ON is answered with wakeWordOff and OFF with wakeWordOn. A RemoteException is only
            // printed, and the tile is not changed here.
            switch (wakeWordStatus) {
                case "ON":
                    AvengerServiceSingleton.getInstance().getService().wakeWordOff();
                    break;
                case "OFF":
                    AvengerServiceSingleton.getInstance().getService().wakeWordOn();
                    break;
                default:
                    Log.e(TAG,"Wake word is undefine , value = "+wakeWordStatus);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @UiThread
    private void updateTile() {
        Tile tile = getQsTile();
        String wakeWordStatus = commonPreferences.getString("WAKEWORD_ENABLED_KEY", "");

        // find if service was closed
        Boolean serviceConnected = commonPreferences.getBoolean("SERVICE_ENABLED", true);
        // find microphone status
        Boolean micMuted = commonPreferences.getBoolean("MICROPHONE_MUTE_KEY", false);

        Log.d(TAG, "updateTile()  serviceConnected=" + serviceConnected);
        Log.i(TAG, "Mic  status is " + micMuted + "(true when mic is off)");
        Log.i(TAG, "Read wake word status is " + wakeWordStatus);

        // a missing status is treated as off
        if ((wakeWordStatus == null) || (wakeWordStatus.equals(""))) {
            wakeWordStatus = "OFF";
        }
        // A denied RECORD_AUDIO permission is only logged here; its effect is to force DEACTIVATED
        // below.
        boolean audioDenied = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED;
        if (audioDenied) {
            Log.w(TAG, "no permission to record audio cannot allow wake word");
        }

        String refreshToken = commonPreferences.getString("REFRESH_TOKEN", "");
        //if there was no refresh token - the service was not started yet
        if (TextUtils.isEmpty(refreshToken) || !serviceConnected || micMuted || audioDenied) {
            wakeWordStatus = "DEACTIVATED";
        }

        Utils.updateWakewordShortcut(getApplicationContext());
        // For ON and OFF, the service is called again with the same state on every update,
        // including each time the tile starts listening. DEACTIVATED makes no call and leaves the
        // service's wake word as it was.
        if (wakeWordStatus.equals("ON")) {
            Log.d(TAG, "Setting tile to state Tile.STATE_ACTIVE");
            tile.setState(Tile.STATE_ACTIVE);
            tile.setLabel(getString(R.string.tile_alexa_wake_word_on));
            try {
                AvengerServiceSingleton.getInstance().getService().wakeWordOn();
            } catch (RemoteException e) {
                Log.e(TAG, "service error wakeWordOn", e);
            }
        } else if (wakeWordStatus.equals("OFF")) {
            Log.d(TAG, "Setting tile to state Tile.STATE_INACTIVE");
            tile.setState(Tile.STATE_INACTIVE);
            tile.setLabel(getString(R.string.tile_alexa_wake_word_off));
            try {
                AvengerServiceSingleton.getInstance().getService().wakeWordOff();
            } catch (RemoteException e) {
                Log.e(TAG, "service error wakeWordOff", e);
            }
        } else {
            Log.d(TAG, "Setting tile to state Tile.STATE_UNAVAILABLE");
            tile.setState(Tile.STATE_UNAVAILABLE);
            tile.setLabel(getString(R.string.tile_alexa_wake_word_off));
        }

        // Only ON selects the on icon and the on notification state; OFF and DEACTIVATED both use
        // the off ones.
        Icon icon = Icon.createWithResource(getApplicationContext(), wakeWordStatus.equals("ON") ? R.drawable.ic_alexa_wake_word_on_dark24 : R.drawable.ic_alexa_wake_word_off_dark24);
        tile.setIcon(icon);
        tile.updateTile();
        ServiceNotificationFactory.updateWakeWordStatusNotification(getApplicationContext(),wakeWordStatus.equals("ON"));
    }

    @Override
    @UiThread
    public void onTileAdded() {
        Log.d(TAG, "onTileAdded");
        super.onTileAdded();
        // The tile is updated first, so its state is set before the observers start delivering
        // changes.
        updateTile();
        // Registration runs here as well as in onCreate; registerObserver drops the earlier one.
        registerObserver();
    }

    private void unregisterObserver() {
        // Both observers are dropped together. ContentResolver ignores an observer that is not
        // registered, so this also runs safely before the first registration.
        getContentResolver().unregisterContentObserver(wakeWordObserver);
        getContentResolver().unregisterContentObserver(micObserver);
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        Log.d(TAG, "onTileRemoved");
        // Only the observers are dropped; onTileAdded registers them again when the tile returns.
        unregisterObserver();
    }

    @Override
    public void onStartListening() {
        Log.d(TAG, "onStartListening");
        super.onStartListening();
        // Each time the tile becomes visible its state is rebuilt, which also repeats the service
        // call for ON or OFF.
        updateTile();
    }

    @Override
    public void onStopListening() {
        Log.d(TAG, "onStopListening");
        // Nothing is stopped here; the observers keep calling updateTile while the tile is not
        // listening.
        super.onStopListening();
    }

    protected void registerObserver() {
        Uri wakeWordStatusUri = Uri.parse("content://com.jaltatia.vantage.avenger.multiprocesspreferences.multi_preferences.MultiProvider/string/COMMON_PREF/WAKEWORD_ENABLED_KEY");
        Uri micStatusUri = Uri.parse("content://com.jaltatia.vantage.avenger.multiprocesspreferences.multi_preferences.MultiProvider/boolean/COMMON_PREF/MICROPHONE_MUTE_KEY");
        Log.d(TAG,"About to observer URI " + wakeWordStatusUri);
        Log.d(TAG,"About to observer URI " + micStatusUri);
        // The wake word key is observed under the string path and the mute flag under the boolean
        // path. A change to either reruns the whole updateTile. Both are dropped first, so that
        // registering again keeps one registration each.
        unregisterObserver();
        // Both registrations use notifyForDescendants set to true and the main-thread handlers
        // built in the constructor.
        getContentResolver().registerContentObserver(wakeWordStatusUri, true, wakeWordObserver);
        getContentResolver().registerContentObserver(micStatusUri, true, micObserver);
    }

    class WakeWordObserver extends ContentObserver {

        public WakeWordObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "In WakeWordObserver..., URI received is " + uri);
            // Rebuilds the whole tile from the preferences; the URI is only logged.
            updateTile();
        }
    }

    class MicObserver extends ContentObserver {

        public MicObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "In MicObserver..., URI received is " + uri);
            // A mute change alone can switch the tile between DEACTIVATED and the stored ON or OFF
            // state.
            updateTile();
        }
    }


}
