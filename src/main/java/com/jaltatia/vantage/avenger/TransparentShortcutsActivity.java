/*
 * Performs one shortcut action without showing a screen. onCreate applies a transparent theme,
 * gives the application context to AvengerServiceSingleton, dispatches on the intent action, and
 * then asks the system to refresh both quick settings tiles. After the action, or after nothing
 * for an unknown action, the activity closes and brings the home screen to the front.
 */
package com.jaltatia.vantage.avenger;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.jaltatia.vantage.avenger.tiles.MicrophoneTileService;
import com.jaltatia.vantage.avenger.tiles.WakeWordTileService;
import com.jaltatia.vantage.avenger.utils.Utils;
import com.jaltatia.vantage.avenger.utils.multi_preferences.MultiPreferences;

public class TransparentShortcutsActivity extends Activity {

    public static final String TAG = TransparentShortcutsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that the window is created transparent.
        setTheme(R.style.Theme_Transparent);
        super.onCreate(savedInstanceState);
        // Done before handleIntent, whose tap and wake word actions reach the service through the
        // singleton.
        AvengerServiceSingleton.setContext(getApplicationContext());
        handleIntent(getIntent());

        /* Update tiles state in case JNI activated\deactivated WW or Microphone */
        TileService.requestListeningState(this,new ComponentName("com.jaltatia.vantage.avenger", WakeWordTileService.class.getName()));
        TileService.requestListeningState(this,new ComponentName("com.jaltatia.vantage.avenger", MicrophoneTileService.class.getName()));
    }

    private void handleIntent(Intent intent){
        // Any other action falls through to closing the window.
        if(intent.getAction().equals("AVENGER_ACTION_TOGGLE_WAKEWORD")){
            toggleWakeword();
        }else if(intent.getAction().equals("AVENGER_ACTION_TAP_TO_TALK")) {
            try {
                AvengerServiceSingleton.getInstance().getService().tap();
            } catch (RemoteException e) {
                Log.e(TAG, "tap remote exception", e);
            }
        }else if(intent.getAction().equals("AVENGER_ACTION_TOGGLE_MICROPHONE")){
            AudioManager audioManager = getSystemService(AudioManager.class);
            // Toggles from the current state. When muted, it writes avenger_mute=0 and stores
            // false; when unmuted, it writes 1 and stores true. The stored MICROPHONE_MUTE_KEY is
            // the same flag that MainActivity reads for its mic notification.
            boolean mute = Utils.isMicMuted(this);
            audioManager.setParameters("avenger_mute="+(mute?"0":"1"));

            MultiPreferences multiPrefs;
            multiPrefs = new MultiPreferences("COMMON_PREF", this);
            multiPrefs.setBoolean("MICROPHONE_MUTE_KEY", !mute);
        }
        closeShortcutWindow();
    }

    private void closeShortcutWindow(){
        // onBackPressed closes this activity. The home intent then brings the launcher to the
        // front, and FLAG_ACTIVITY_NEW_TASK is needed to start it outside this task.
        onBackPressed();
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }


    private void toggleWakeword() {
        // Reads the current wake word state and asks the service for the opposite one; a
        // RemoteException is only logged, and no change is requested.
        boolean isWakewordOn = Utils.isWakeWordEnabled(this);
        Log.d(TAG, "toggleWakeword isWakewordOn="+isWakewordOn);
        try {
            if(isWakewordOn){
                AvengerServiceSingleton.getInstance().getService().wakeWordOff();
            }else{
                AvengerServiceSingleton.getInstance().getService().wakeWordOn();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "toggleWakeword remote exception", e);
        }
    }


}
