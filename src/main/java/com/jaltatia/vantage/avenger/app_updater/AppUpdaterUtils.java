/*
 * Checks the firmware release and the app version code against limits delivered as JSON, stores
 * those limits and status flags in the "COMMON_PREF" store, and opens the main activity to tell
 * the user about a mismatch. processUpdate parses and saves the limits, compares the firmware
 * first and only then the app, refreshes the UI and reschedules a one-time worker that needs a
 * network connection to repeat the check. The preference store is the state shared by all the
 * methods: the Context-based getters read back what processUpdate wrote, and the "notified" flags
 * stop repeat notifications. downloadNInstall fetches the APK at the stored URL and hands it to
 * the system installer.
 */
package com.jaltatia.vantage.avenger.app_updater;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.jaltatia.vantage.avenger.BuildConfig;
import com.jaltatia.vantage.avenger.Constants;
import com.jaltatia.vantage.avenger.MainActivity;
import com.jaltatia.vantage.avenger.R;
import com.jaltatia.vantage.avenger.service.ServiceNotificationFactory;
import com.jaltatia.vantage.avenger.utils.Utils;
import com.jaltatia.vantage.avenger.utils.multi_preferences.MultiPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AppUpdaterUtils {

    private static final String TAG = AppUpdaterUtils.class.getSimpleName();

    /**
     * This is the entry point for raw JSON. When ParserJSON.parse returns null, nothing is stored,
     * no flag changes and no worker is rescheduled from here.
     */
    public static void processUpdate(Context context, String jsonString) {
        AppConstraints appConstraints = ParserJSON.parse(jsonString);
        if (appConstraints != null) {
            processUpdate(context, appConstraints);
        }
    }

    public static void processUpdate(Context context, AppConstraints appConstraints) {
        Log.i(TAG, "processUpdate");
        Log.d(TAG, "Updating shared preference ");
        // All five limits are written before any check runs, so the Context-based getters and
        // downloadNInstall see the newest values even when a later branch stops early.
        MultiPreferences mp = new MultiPreferences("COMMON_PREF", context);
        mp.setString("KEY_APPLICATION_MINIMAL_VERSION", appConstraints.getApplicationMinimalVersion());
        mp.setString("KEY_APPLICATION_MINIMAL_VERSION_CODE", appConstraints.getApplicationMinimalVersionCode());
        mp.setString("KEY_APPLICATION_MINIMAL_VERSION_URL", appConstraints.getApplicationMinimalVersionUrl());
        mp.setString("KEY_VANTAGE2_FIRMWARE_MINIMAL_VERSION", appConstraints.getVantage2FirmwareMinimalVersion());
        mp.setString("KEY_VANTAGE3_FIRMWARE_MINIMAL_VERSION", appConstraints.getVantage3FirmwareMinimalVersion());

        String currentMinimalFirmware = getMinimalFirmwareForCurrentPlatform(appConstraints);

        String currentFirmware = getCurrentFirmware();
        // The firmware check gates the app check. While the firmware is below its minimum, the app
        // version is not compared and the app flags keep their earlier values.
        if(!checkFirmwareUp2Date(currentFirmware, currentMinimalFirmware)) {
            //firmware is not up to date, at this point we do not check application version, only notify user
            mp.setBoolean("KEY_CONSTRAINTS_FIRMWARE_OUT_OF_DATE", true);

            // The main activity opens only while this notified flag is false.
            if(!mp.getBoolean("KEY_USER_NOTIFIED_ON_FIRMWARE_MISMATCH", false)) {
                Log.i(TAG, "User was not notified on firmware mismatch, notify user now with dialog.");
                handleFirmwareMissMatch(context, currentFirmware, currentMinimalFirmware);
            } else  {
                Log.d(TAG, "User was already notified on firmware mismatch, do not bother user with another dialog");
            }
        } else  {
            //current firmware is up to date, clear user notification
            mp.setBoolean("KEY_USER_NOTIFIED_ON_FIRMWARE_MISMATCH", false);
            mp.setBoolean("KEY_CONSTRAINTS_FIRMWARE_OUT_OF_DATE", false);
            int currentAppVersionCode = getCurrentAppVersionCode();
            boolean cannotCheckAppVersion = false;
            //check version as this point
            int minimumAppVersionCode = 0;
            try {
                minimumAppVersionCode = Integer.parseInt(appConstraints.getApplicationMinimalVersionCode());
            } catch (NumberFormatException e) {
                Log.e(TAG, "App version define on server is invalid = " + appConstraints.getApplicationMinimalVersion());
                cannotCheckAppVersion = true;
            }
            if(!cannotCheckAppVersion) {
                if(!checkAppUp2Date(currentAppVersionCode, minimumAppVersionCode)) {
                    //firmware is up to date but application is out of date
                    mp.setBoolean("KEY_CONSTRAINTS_APP_OUT_OF_DATE", true);
                    // For example, current 41 against minimum 42 is out of date. The flag set
                    // after the call makes later runs with the same numbers skip the notification
                    // until the up-to-date branch clears it.
                    if(!mp.getBoolean("KEY_USER_NOTIFIED_ON_APP_MISMATCH", false))  {
                        Log.i(TAG, "User was not notified on app version mismatch, notify user now with dialog.");
                        handlAppMissMatch(context, currentAppVersionCode, minimumAppVersionCode,
                                appConstraints.getApplicationMinimalVersion(),
                                appConstraints.getApplicationMinimalVersionUrl());
                        mp.setBoolean("KEY_USER_NOTIFIED_ON_APP_MISMATCH", true);
                    } else {
                        Log.d(TAG, "User was already notified on app mismatch, do not bother user with another dialog");
                    }
                } else  {
                    Log.i(TAG, "Jaltatia Vantage firmware and Avenger Application is up to date");
                    mp.setBoolean("KEY_CONSTRAINTS_APP_OUT_OF_DATE", false);
                    mp.setBoolean("KEY_USER_NOTIFIED_ON_APP_MISMATCH", false);
                }
            }
        }

        // This runs after every parsed result, so the UI reflects the new flags and the check
        // repeats once Config.CONFIG_RECHECK_INTERVAL has passed, counted in seconds by
        // initializeAppUpdaterWorker.
        Utils.updateUiOnConstraints(context);
        initializeAppUpdaterWorker(context, Config.CONFIG_RECHECK_INTERVAL);
    }

    /**
     * Picks the firmware minimum from the freshly parsed object using the build's platform string.
     * An unrecognized platform gives null, and that null is passed on to checkFirmwareUp2Date.
     */
    private static String getMinimalFirmwareForCurrentPlatform(AppConstraints appConstraints) {
        Log.d(TAG, "Device platform = " + Constants.DEVICE_PLATFORM);
        if(Constants.DEVICE_PLATFORM.equals("dspg")) {
            return appConstraints.getVantage2FirmwareMinimalVersion();
        }

        if(Constants.DEVICE_PLATFORM.equals("rk3399")) {
            return appConstraints.getVantage3FirmwareMinimalVersion();
        }

        Log.e(TAG, "Unknown device platform = " + Constants.DEVICE_PLATFORM);
        return null;
    }

    /**
     * Makes the same platform choice, but from the values processUpdate stored. A missing or empty
     * stored value, or an unrecognized platform, gives null, meaning no limits have been
     * downloaded yet.
     */
    public static String getMinimalFirmwareForCurrentPlatform(Context context) {
        String currentMinimalFirmware = null;
        Log.d(TAG, "Device platform = " + Constants.DEVICE_PLATFORM);
        MultiPreferences mp = new MultiPreferences("COMMON_PREF", context);

        if(Constants.DEVICE_PLATFORM.equals("dspg")) {
            currentMinimalFirmware = mp.getString("KEY_VANTAGE2_FIRMWARE_MINIMAL_VERSION", "");
        }

        if(Constants.DEVICE_PLATFORM.equals("rk3399")) {
            currentMinimalFirmware = mp.getString("KEY_VANTAGE3_FIRMWARE_MINIMAL_VERSION", "");
        }

        if(currentMinimalFirmware == null || currentMinimalFirmware.equals("")) {
            Log.i(TAG, "Configuration never download from server, this is valid for first time only");
            currentMinimalFirmware = null;
        }
        return currentMinimalFirmware;
    }

    /**
     * Returns null when no code has been stored yet and the parsed Integer otherwise. Unlike
     * processUpdate, which only logs, a stored value that is not a decimal integer is rethrown to
     * the caller as NumberFormatException.
     */
    public static Integer getMinimalAppVersion(Context context) {
        Integer minimalAppVersion = null;
        MultiPreferences mp = new MultiPreferences("COMMON_PREF", context);
        String tmpMinimalAppVersion = mp.getString("KEY_APPLICATION_MINIMAL_VERSION_CODE", "");
        if (tmpMinimalAppVersion.equals("")) {
            minimalAppVersion = null;
            Log.i(TAG, "Configuration never download from server, this is valid for first time only");
        } else {
            try {
                minimalAppVersion = Integer.parseInt(tmpMinimalAppVersion);
            } catch (NumberFormatException e) {
                Log.e(TAG, "App version define on server is invalid = " + tmpMinimalAppVersion);
                throw e;
            }
        }
        return minimalAppVersion;
    }

    /**
     * Builds a one-time request for AppUpdaterWorker that waits durationSeconds and then also
     * waits for a connected network.
     */
    public static void initializeAppUpdaterWorker(Context context, long durationSeconds) {
        Log.i(TAG, "initializeAppUpdaterWorker, with " + durationSeconds + " seconds delay from now");
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest appUpdaterWorkRequest =
                new OneTimeWorkRequest.Builder(AppUpdaterWorker.class)
                        .setInitialDelay(durationSeconds, TimeUnit.SECONDS)
                        .setConstraints(constraints)
                        .build();

        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        // Both branches use the same unique name. A positive delay uses KEEP, so an already
        // pending check is left alone and repeated scheduling cannot push it later. A zero delay
        // uses REPLACE, so the pending check is dropped and a new one runs as soon as the network
        // allows.
        if(durationSeconds > 0) {
            Log.d(TAG, "Delay is larger than zero, calling enqueueUniqueWork with ExistingWorkPolicy.KEEP");
            workManager.enqueueUniqueWork("AvenverCheckConstraintsWorkerUniqueName", ExistingWorkPolicy.KEEP, appUpdaterWorkRequest);
        } else {
            Log.d(TAG, "Delay is zero, calling enqueueUniqueWork with ExistingWorkPolicy.REPLACE");
            workManager.enqueueUniqueWork("AvenverCheckConstraintsWorkerUniqueName", ExistingWorkPolicy.REPLACE, appUpdaterWorkRequest);
        }
    }

    /**
     * The ordering comes from BrioVersion.compareTo, and equal versions count as up to date, so
     * the result is false only when the current release sorts strictly below the minimum.
     */
    public static boolean checkFirmwareUp2Date(String currentFirmware, String currentMinimumFirmware) {
        Log.i(TAG, "checkFirmwareUp2Date, currentFirmware=" + currentFirmware + ", minimalFirmware=" + currentMinimumFirmware);
        BrioVersion currentFirmwareObject = new BrioVersion(currentFirmware);
        BrioVersion minimalFirmwareObject = new BrioVersion(currentMinimumFirmware);

        Log.d(TAG, "currentFirmwareObject=" + currentFirmwareObject.toString());
        Log.d(TAG, "minimalFirmwareObject=" + minimalFirmwareObject.toString());

        if(currentFirmwareObject.compareTo(minimalFirmwareObject) >= 0) {
            Log.i(TAG, "Current version is up to date");
            return true;
        } else {
            Log.i(TAG, "Current version is older from minimal version required");
            return false;
        }
    }

    /**
     * Only logs and opens the main activity; neither version is put in the intent.
     * FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called from a Context that may not
     * be an activity.
     */
    private static void handleFirmwareMissMatch(Context context, String currentFirmware, String minimalFirmware) {
        Log.i(TAG, "Current Vantage firmware (" + currentFirmware + "), is older than minimal version required for Avenger app(" + minimalFirmware + ")");

        //notify user in main activity
        Intent myIntent = new Intent(context, MainActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);
    }

    /**
     * Called when the limits cannot be downloaded. It changes nothing while
     * isLastAppConfigTimerValid still accepts the last successful download.
     */
    static void handleConfigurationDownloadError(Context context) {
        MultiPreferences mp = new MultiPreferences("COMMON_PREF", context);

        if(!isLastAppConfigTimerValid(context)) {
            // Each failure past the time limit sets the unavailable flag and refreshes the UI, but
            // the activity opens only while the notified flag is false.
            mp.setBoolean("KEY_CONSTRAINTS_JALTATIA_CLOUD_SERVICE_NOT_AVAILABLE", true);
            Utils.updateUiOnConstraints(context);
            if(!mp.getBoolean("KEY_USER_NOTIFIED_ON_JALTATIA_CLOUD_SERVICE_NOT_AVAILABLE", false)) {
                Log.i(TAG, "User was not notify that Jaltatia cloud service is not available, notifying user now");
                mp.setBoolean("KEY_USER_NOTIFIED_ON_JALTATIA_CLOUD_SERVICE_NOT_AVAILABLE", true);
                //notify user in main activity
                Intent myIntent = new Intent(context, MainActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(myIntent);
            } else {
                Log.d(TAG, "User was already notify that Jaltatia cloud service is not available,  do not notify user again! (only when open main activity manually)");
            }
        }
    }

    /**
     * Decides whether the last successful download is still recent enough. The checks run in
     * order, so a worker that has never run returns true before a missing download time is even
     * looked at.
     */
    public static boolean isLastAppConfigTimerValid(Context context) {
        MultiPreferences mp = new MultiPreferences("COMMON_PREF", context);

        long lastConfigDownloadTime = mp.getLong("LAST_CONFIG_DOWNLOAD_TIMESTAMP_KEY", 0);
        long configWorkerLastRunTime = mp.getLong("KEY_CONFIG_WORKER_RUN_TIME", 0);

        if(configWorkerLastRunTime == 0) {
            Log.w(TAG, "Config worker never run, value shall be set on first time worker will run...");
            return true;
        }

        if(lastConfigDownloadTime == 0) {
            Log.e(TAG, "Configuration time was never set on device, i.e: configure never set ad downloaded successfully");
            return false;
        }

        // This is the wall-clock time of the last boot. For example, now 1,000,000 with
        // elapsedRealtime 300,000 gives 700,000.
        long bootTime = new Date().getTime() - SystemClock.elapsedRealtime();
        Log.d(TAG, "bootTime=" + bootTime + ", lastConfigTime=" + lastConfigDownloadTime + ", configWorkerLastRunTime=" + configWorkerLastRunTime);
        //note that job might be scheduled to run on boot, but in case it doesn't run/complete successfully last in time is still valid

        long millisecondsSinceLastDownload = new Date().getTime() - lastConfigDownloadTime;
        long validConfigTime = Config.MAX_TIME_CONFIG_NOT_UPDATED_IN_MS;

        // A worker run recorded before that boot, say at 650,000, has not run since the restart,
        // so the stored download is accepted and the worker is left to refresh it. Otherwise the
        // download's age is compared with Config.MAX_TIME_CONFIG_NOT_UPDATED_IN_MS, and an age
        // exactly at the limit still counts as valid.
        if(bootTime > configWorkerLastRunTime) {
            Log.i(TAG, "Last config worker running time is older from boot time, return true, letting worker to update...");
            return true;
        } else if(millisecondsSinceLastDownload > validConfigTime) {
            Log.w(TAG, "Last configuration update is longer than max allowed = " + validConfigTime + " ms");
            return false;
        } else {
            Log.d(TAG, "Last configuration update is less than max allowed = " + validConfigTime + " ms");
        }
        return true;
    }

    /**
     * Supplies the current release that processUpdate compares with the firmware minimum. It reads
     * a field of Constants rather than querying the device.
     */
    public static String getCurrentFirmware() {
        String currentFirmware = Constants.JALTATIA_RELEASE_VERSION;
        Log.d(TAG, "Firmware version = " + currentFirmware);

        return currentFirmware;
    }

    /**
     * A plain integer comparison of version codes: current 42 against minimum 42 is up to date,
     * and 41 is not.
     */
    public static boolean checkAppUp2Date(int currentAppVersion, int appMinimalVersion) {
        Log.i(TAG, "checkAppUp2Date, currentAppVersion=" + currentAppVersion + ", appMinimalVersion=" + appMinimalVersion);
        if(currentAppVersion >=  appMinimalVersion) {
            return true;
        }
        return false;
    }

    /**
     * Like the firmware case, this only opens the main activity. Only the two codes are logged,
     * and nothing is put in the intent.
     */
    private static void handlAppMissMatch(Context context,  int currentAppVersionCode, int appMinimalVersionCode, String appMinimalVersion, String appMinimalVersionUrl) {

        Log.i(TAG, "handlAppMissMatch - App current version (" + currentAppVersionCode +
                ") is older from minimal version required (" + appMinimalVersionCode + ")");

        //notify user in main activity
        Intent myIntent = new Intent(context, MainActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);
    }

    /**
     * Marks a download as in progress with a timestamp, then fetches the APK asynchronously from
     * the stored minimal-version URL. It shows a progress notification, saves the file and starts
     * the package installer.
     */
    public static void downloadNInstall(Context context) {
        MultiPreferences mp = new MultiPreferences("COMMON_PREF", context);
        mp.setBoolean("DOWNLOAD_IN_PROGRESS", true);
        mp.setLong("DOWNLOAD_IN_PROGRESS_TIMESTAMP_KEY", new Date().getTime());

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Makes sure the high-priority notification channel exists before the progress
        // notification below is posted to it.
        ServiceNotificationFactory.checkHighNotificationChannel(context, notificationManager);

        MultiPreferences multiPreferences = new MultiPreferences("COMMON_PREF", context);
        String url = multiPreferences.getString("KEY_APPLICATION_MINIMAL_VERSION_URL", "");

        // With no stored URL, no request is sent.
        if (url.equals("")) {
            Log.e(TAG, "No rule define in common preference!!!");
            return;
        }

        //Send an async download request
        OkHttpClient client = new OkHttpClient();

        Request request =
                new Request.Builder()
                        .url(url)
                        .build();

        // The callback runs on an OkHttp thread after downloadNInstall has already returned. Each
        // way out of it clears DOWNLOAD_IN_PROGRESS.
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "onFailure");
                call.cancel();
                Log.d(TAG, "onFailure: failed to download application file");
                mp.setBoolean("DOWNLOAD_IN_PROGRESS", false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i(TAG, "Got response from server");

                // A non-success status clears the flag and closes the response before throwing, so
                // no file is written and nothing is installed.
                if (!response.isSuccessful()) {
                    mp.setBoolean("DOWNLOAD_IN_PROGRESS", false);
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                try {
                    // The file always goes to download/update.apk in app-private storage,
                    // replacing any earlier download, and FileProvider exposes it to the installer
                    // later.
                    File path = new File(context.getFilesDir(), "download");
                    path.mkdir();

                    File output = new File(path, "update.apk") ;
                    if (output.exists()) {
                        Log.i(TAG,"Old app with same file exist in directory , deleting...");
                        output.delete();
                    } else {
                        Log.i(TAG,"No app with same file name exist on directory, continue...");
                    }

                    OutputStream out = null;
                    InputStream in = null;
                    Log.i(TAG, "Output file full name is " + output.toURI().toString());

                    try {
                        Headers responseHeaders = response.headers();
                        for (int i = 0; i < responseHeaders.size(); i++) {
                            Log.d(TAG, responseHeaders.name(i) + ": " + responseHeaders.value(i));
                        }

                        long totalFileSize = response.body().contentLength();
                        // contentLength returns -1 when the server sends no length. The bar then
                        // becomes indeterminate and the periodic progress updates below are
                        // skipped.
                        boolean indeterminate = totalFileSize == -1;
                        in = response.body().byteStream();
                        Log.i(TAG,"File size to download is "+totalFileSize);

                        int downloadSizeInt = (int) totalFileSize;
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "alexa_high")
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .setContentTitle(context.getString(R.string.notification_download_title))
                                .setContentText(context.getString(R.string.notification_download_text))
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                                .setOngoing(true)
                                .setOnlyAlertOnce(true)
                                .setProgress(downloadSizeInt, 0, false);

                        if (indeterminate) builder.setProgress(0, 0, true);
                        notificationManager.notify(ServiceNotificationFactory.AUTO_UPDATE_FILE_DOWNLOAD_NOTIFICATION_ID, builder.build());

                        final byte[] buffer = new byte[4096];

                        long downloaded = 0;
                        out = new FileOutputStream(output);

                        int read = 0;
                        int notifySteps = 0;

                        // Copies in chunks of up to 4096 bytes and refreshes the notification
                        // every 100 reads, so at most about 400 KB pass between updates.
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            downloaded += read;
                            notifySteps++;

                            if ((notifySteps % 100) == 0) {
                                Log.i(TAG,"Downloaded KB " + (downloaded));

                                if (!indeterminate) {
                                    int downloadedInt = (int) downloaded;
                                    Log.i(TAG,"about to call setProgress, downloadSize="+totalFileSize+", downloaded="+downloadedInt);
                                    builder.setProgress(downloadSizeInt, downloadedInt, false);
                                    notificationManager.notify(ServiceNotificationFactory.AUTO_UPDATE_FILE_DOWNLOAD_NOTIFICATION_ID, builder.build());
                                }
                            }
                        }
                        Log.i(TAG, "File download completed successfully");

                        builder.setContentText("Download finished")
                                .setOngoing(false)
                                .setProgress(0, 0, false);
                        // On success the progress notification is removed rather than left showing
                        // the finished state.
                        notificationManager.cancel(ServiceNotificationFactory.AUTO_UPDATE_FILE_DOWNLOAD_NOTIFICATION_ID);
                    } catch (IOException e) {
                        Log.e(TAG, "IOException", e);
                        notificationManager.cancel(ServiceNotificationFactory.AUTO_UPDATE_FILE_DOWNLOAD_NOTIFICATION_ID);
                        return;
                    } finally {
                        mp.setBoolean("DOWNLOAD_IN_PROGRESS", false);

                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    }

                    // Reached only after a complete copy. The read-grant flag lets the installer
                    // open the content URI built through FileProvider, and NEW_TASK is needed
                    // because this runs outside an activity.
                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri = FileProvider.getUriForFile(context, "com.jaltatia.vantage.avenger", output);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    Log.i(TAG,"Trigger the installation...");
                    context.startActivity(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    mp.setBoolean("DOWNLOAD_IN_PROGRESS", false);
                }
            }
        };

        Log.d(TAG, "Calling to get json config");
        client.newCall(request).enqueue(callback);
    }

    /**
     * Returns the version code built into this APK, which processUpdate compares with the server's
     * minimum code.
     */
    public static int getCurrentAppVersionCode() {
        return BuildConfig.VERSION_CODE;
    }
}
