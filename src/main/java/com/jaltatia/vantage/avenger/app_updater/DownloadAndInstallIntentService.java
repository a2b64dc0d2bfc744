package com.jaltatia.vantage.avenger.app_updater;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.jaltatia.vantage.avenger.utils.multi_preferences.MultiPreferences;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DownloadAndInstallIntentService extends IntentService {

    public static final String ACTION_DOWNLOAD_N_INSTALL = "ACTION_DOWNLOAD_N_INSTALL"; // Action for download and installation of the update
    
    private static final String TAG = DownloadAndInstallIntentService.class.getSimpleName();

    public DownloadAndInstallIntentService() {
        super("DownloadAndInstallIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DOWNLOAD_N_INSTALL.equals(action)) {
                handleActionDownlodAndInstall();
            } else {
                Log.e(TAG, "Unknown action "+action);
            }
        }
    }

    private void handleActionDownlodAndInstall() {
        // TODO: Why not creating a parallel version - receiving the context?
        Log.d(TAG, "Trigger AppUpdaterUtils.downloadNInstall");

        // Intents are handled one at a time on the service's worker thread. The
        // DOWNLOAD_IN_PROGRESS flag in "COMMON_PREF" keeps a new request from starting a download
        // while one is still marked in progress.
        boolean downloadAndInstallInProgress = new MultiPreferences("COMMON_PREF", this).getBoolean("DOWNLOAD_IN_PROGRESS", false);
        if (downloadAndInstallInProgress) {
            Log.i(TAG, "Download in progress, do not start another download...");
        } else {
            AppUpdaterUtils.downloadNInstall(this);
        }
    }
    
}
