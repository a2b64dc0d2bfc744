package com.jaltatia.vantage.avenger.service;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Implementation of VolumeChangeCallback interface which basically here calculates the changed volume level within the
 * range of max volume level for the given stream and CMD to set this volume level to audio manager specific stream
 */
public class VolumeChangeCallback implements IVolumeChangeCallback {
    private static final String TAG = VolumeChangeCallback.class.getSimpleName();

    /**
     * Handle to AudioManager used within the callback to set a volume level for specific stream
     */
    private final AudioManager audioManager;

    /**
     * C'tor
     *
     * @param applicationContext
     *         context used to obtain the AudioManager
     */
    public VolumeChangeCallback(Context applicationContext) {
        audioManager = applicationContext.getSystemService(AudioManager.class);
    }

    /**
     * Ignored while the device reports fixed volume. volumePercent is not clamped here, so values
     * outside 0..100 pass straight through to the computed level.
     */
    @Override
    public void onVolumeChanged(int source, int volumePercent) {
        // android will throw SecurityException if volume is set on fixed volume devices
        // if it will throw the excepion inside the binder - the module crashes
        // thus avoid any calls if we are on fixed volume
        if (!audioManager.isVolumeFixed()) {
            // convert volume percent to the given stream's max volume
            final int maxVolume = audioManager.getStreamMaxVolume(source);
            // Integer division truncates. For example, 50% of a max of 15 gives 750 / 100 = 7, and
            // 100% gives exactly the max.
            final int changedVolume = (volumePercent * maxVolume) / 100;
            Log.d(TAG, "onVolumeChanged volume=[" + changedVolume + "/" + maxVolume + "] source=" + source);
            // Shows the system volume UI and plays the feedback sound on the target stream.
            audioManager.setStreamVolume(source, changedVolume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        }
    }

}
