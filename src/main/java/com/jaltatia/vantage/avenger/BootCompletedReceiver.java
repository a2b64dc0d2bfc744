/*
 * Reacts to four broadcasts: device boot, replacement of this app's package, a watchdog restart
 * action, and a stop-alert action. Each run reads the shared COMMON_PREF store through
 * MultiPreferences, and a stored refresh token decides whether anything is started. Boot and
 * package replacement hand off to a ServiceStarter thread, which waits a minute and then starts
 * JniService on the main thread. A watchdog restart brings MainActivity forward instead. A stop
 * alert goes straight to the remote service held by AvengerServiceSingleton.
 */
package com.jaltatia.vantage.avenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.jaltatia.vantage.avenger.service.JniService;
import com.jaltatia.vantage.avenger.utils.multi_preferences.MultiPreferences;

import static com.jaltatia.vantage.avenger.Constants.AUTO_CONFIG_SERVICE;
import static com.jaltatia.vantage.avenger.Constants.AVENGER_ACTION_RESTART;
import static com.jaltatia.vantage.avenger.Constants.AVENGER_ACTION_STOP_ALERT;
import static com.jaltatia.vantage.avenger.Constants.COMMON_PREF;

public class BootCompletedReceiver extends BroadcastReceiver {
    public static final String TAG = "BootCompletedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context outlives this broadcast, so it is the one given to the
        // preference store and the service singleton.
        Context appContext = context.getApplicationContext();
        Log.d(TAG, "received " + intent);

        MultiPreferences preferences = new MultiPreferences(COMMON_PREF, appContext);
        // A boot or a replaced package clears the reboot-required flag; a watchdog restart or a
        // stop alert leaves it.
        if (intent != null && (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()))) {
            preferences.setBoolean("REBOOT_REQUIRE_KEY",false);
        }

        String refreshToken = preferences.getString("REFRESH_TOKEN","");
        // With an empty default, a missing key and a stored empty string both count as no token,
        // because TextUtils.isEmpty treats null and "" alike.
        boolean isRefreshTokenExists = !TextUtils.isEmpty(refreshToken);

        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.d(TAG, "received boot completed");
            if (!isRefreshTokenExists) {
                Log.i(TAG, "REFRESH_TOKEN does not exists, ignoring boot complete intent");
            } else {
                Log.i(TAG, "REFRESH_TOKEN exists, start the service");
                // Starting a thread lets onReceive return at once instead of blocking for the
                // one-minute wait.
                new BootCompletedReceiver.ServiceStarter(context).start();
            }
        } else if (AVENGER_ACTION_RESTART.equals(intent.getAction())) {
            Log.i(TAG, "received watchdog restart");
            if (!isRefreshTokenExists) {
                Log.i(TAG, "REFRESH_TOKEN does not exists, ignoring watchdog restart request");
            } else {
                Intent watchdogAvengerActivation = new Intent(context, MainActivity.class);
                watchdogAvengerActivation.putExtra(AVENGER_ACTION_RESTART, true);
                // SINGLE_TOP lets a MainActivity already on top take this intent rather than
                // stacking a second instance.
                watchdogAvengerActivation.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // A receiver context is not an activity, and Android requires NEW_TASK to start an
                // activity from one.
                watchdogAvengerActivation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(watchdogAvengerActivation);
            }
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            Log.i(TAG, "received my package replaced");
            if (!isRefreshTokenExists) {
                Log.i(TAG, "REFRESH_TOKEN does not exists, ignoring my package replaced intent");
            } else {
                Log.i(TAG, "REFRESH_TOKEN exists, start the service");
                new BootCompletedReceiver.ServiceStarter(context).start();
            }
        } else if (AVENGER_ACTION_STOP_ALERT.equals(intent.getAction())) {
            try {
                Log.i(TAG, "Received stop alert, tap to stop alert");
                // The singleton is handed the application context before its service is fetched.
                AvengerServiceSingleton.setContext(appContext);
                AvengerServiceSingleton.getInstance().getService().tap();
            } catch (RemoteException e) {
                // A failed remote tap is only printed, so the alert is left running.
                e.printStackTrace();
            }
        }
    }

    // Waits a minute off the main thread, then starts the JNI service in the foreground
    class ServiceStarter extends Thread {

        Context context;
        Handler handler;

        ServiceStarter(Context context) {
            this.context = context;
            // The handler is bound to the main looper, so work posted from the thread runs on the
            // main thread.
            this.handler = new Handler(context.getMainLooper());
        }

        @Override
        public void run() {
            Log.d(TAG, "waiting 60s before starting service");
            // SystemClock.sleep keeps sleeping through interrupts, so this wait always lasts the
            // full 60,000 ms.
            SystemClock.sleep(60_000);
            Intent jniServiceIntent = new Intent(context, JniService.class);
            jniServiceIntent.putExtra(AUTO_CONFIG_SERVICE, true);
            // Once startForegroundService is called, Android requires the service to call
            // startForeground within its time limit.
            handler.post(() -> {
                context.startForegroundService(jniServiceIntent);
                Log.d(TAG, "started foreground service from boot receiver(ServiceStarter)");
            });
        }
    }
}
