/*
 * Drives the microphone from phone call state broadcasts. It turns the microphone on through
 * JniService only when the state is idle and the user has not muted it, and off in every other
 * case.
 */
package com.jaltatia.vantage.avenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jaltatia.vantage.avenger.service.JniService;
import com.jaltatia.vantage.avenger.utils.Utils;

public class PhoneStateReceiver extends BroadcastReceiver {

    private static final String TAG = "PhoneStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        /* message received */
        String state = "UNKNOWN";

        // Without a state extra the state stays UNKNOWN, which is not idle, so the microphone is
        // turned off. A ringing or off-hook call likewise turns it off.
        if (intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
            state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        }
        Log.i(TAG, "call state is " + state);

        /* mute/unmute the mic logic */
        if(TelephonyManager.EXTRA_STATE_IDLE.equals(state) && !Utils.isMicMuted(context)){
            Log.i(TAG, "microphone is on");
            JniService.getInstance().microphoneOn();
        }else{
            Log.i(TAG, "microphone is off");
            JniService.getInstance().microphoneOff();
        }
    }

}
