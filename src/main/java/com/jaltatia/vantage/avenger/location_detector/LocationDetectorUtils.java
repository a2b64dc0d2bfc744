package com.jaltatia.vantage.avenger.location_detector;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.jaltatia.vantage.avenger.MainActivity;
import com.jaltatia.vantage.avenger.utils.Utils;
import com.jaltatia.vantage.avenger.utils.multi_preferences.MultiPreferences;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds Location related business logic
 */
public class LocationDetectorUtils {

    private static final String LOG_TAG = LocationDetectorUtils.class.getSimpleName();
    /**
     * Codes are matched exactly as given, so case matters. Null or an empty code is never
     * supported. The set is public and mutable, so adding to it at runtime changes the check.
     */
    public static final Set<String> supportedCountries = new HashSet<String>();
    
    static {
        // Canada
        supportedCountries.add("CA");
        
        // US 
        supportedCountries.add("US");
    }
    
    /**
     * @param countryCode the country code that this device has
     * @return indicates whether the given country is supported or not
     */
    public static boolean isCountrySupported(String countryCode) {
        Log.d(LOG_TAG, "Check if given country is supported = " + countryCode);
        return supportedCountries.contains(countryCode);
    }

    /**
     * @param context The context
     * @return the country code we store in the shared preference
     */
    public static String getStoredLocation(Context context) {
        // Returns an empty string when no country was ever stored.
        MultiPreferences sharedPref = new MultiPreferences("COMMON_PREF", context);
        String storedLocation = sharedPref.getString(Config.KEY_STORED_LOCATION, "");
        return storedLocation;
    }

    /**
     * Initialize WorkManager to update Location details from remote config service
     * @param context The context
     */
    public static void initializeLocationUpdaterWorker(Context context) {
        Log.i(LOG_TAG, "initializeLocationUpdaterWorker");
        // The fetch waits until a network connection is available.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        OneTimeWorkRequest locationFetcherWork = new OneTimeWorkRequest.Builder(LocationDetectorWorker.class)
                .setConstraints(constraints)
                .build();

        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());

        Log.d(LOG_TAG, "calling enqueueUniqueWork with ExistingWorkPolicy.REPLACE");
        // REPLACE drops any pending or running fetch under this name, so repeated calls leave only
        // one request queued.
        workManager.enqueueUniqueWork("AvenverLocationFetcherWorkerUniqueName", ExistingWorkPolicy.REPLACE, locationFetcherWork);
    }

    /**
     * @param context The context
     * @return indicates if the last location config update time is invalid indicating we shall try re-check location
     */
    public static boolean isLastCountryLocationConfigTimeValid(Context context) {
        MultiPreferences preferences  = new MultiPreferences("COMMON_PREF", context);
        long workerLastRunTimestamp = preferences.getLong("LOCATION_CONFIG_WORKER_RUN_TIME_KEY", 0L);

        // A worker that has not run yet counts as valid, so the check passes before the first
        // fetch.
        if (workerLastRunTimestamp == 0) {
            Log.w(LOG_TAG, "location  worker never run, value shall be set on first time worker will run...");
            return true;
        }
        Long locationJsonConfigDownloadTime = preferences.getLong("LAST_LOCATION_CONFIG_DOWNLOAD_TIMESTAMP_KEY", 0L);
        // The worker ran but no download was ever processed. The timestamp is only written when
        // the body parsed.
        if (locationJsonConfigDownloadTime == 0) {
            Log.e(LOG_TAG, "Location service configuration download time was never set on device, i.e: configure never set as downloaded successfully");
            return false;
        }
        return true;
    }

    /**
     * Action to take when remote config URL is not responding,
     * This should trigger "Unavailable" Location constraint UI state
     * @param context The Context
     */
    static void handleConfigurationDownloadError(Context context) {
        MultiPreferences preferences  = new MultiPreferences("COMMON_PREF", context);
        // The worker resets this flag to false on every successful HTTP response.
        preferences.setBoolean("KEY_CONSTRAINTS_LOCATION_SERVICE_NOT_AVAILABLE", true);
        Utils.updateUiOnConstraints(context);

        // open MainActivity and show the Constraints screen instead of the last screen we were
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // needed when starting from a context that is not an activity

        context.startActivity(intent);
    }

    /**
     * Action to take when detected location is invalid or not supported
     * This should trigger "Unsupported" Location constraint UI state
     * @param context
     */
    static void handleNotSupportedCountryError(Context context) {
        MultiPreferences preferences  = new MultiPreferences("COMMON_PREF", context);
        // Sets the same flag as handleConfigurationDownloadError.
        preferences.setBoolean("KEY_CONSTRAINTS_LOCATION_SERVICE_NOT_AVAILABLE", true);
        Utils.updateUiOnConstraints(context);

        // open MainActivity and show the Constraints screen instead of the last screen we were
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // needed when starting from a context that is not an activity

        context.startActivity(intent);
    }

    /**
     * @param context The Context
     * @param responseString The response detector URL returned
     */
    public static void processUpdate(Context context, String responseString) {
        // A malformed body or a missing "country" gives null, which is handled as a download
        // error.
        LocationInfo locationInfo = ParserJSON.parse(responseString);
        processUpdate(context, locationInfo);
    }

    /**
     * 1. Save the country in the shared preference
     * 2. Update the download time in the shared preference
     * 3. Handle an unsupported country
     *
     * @param context The Context
     * @param info location info
     */
    private static void processUpdate(Context context, LocationInfo info) {
        if (info != null) {
            Log.d(LOG_TAG, "Updating shared preference ");
            MultiPreferences sharedPreferences = new MultiPreferences("COMMON_PREF", context);
            // Country and timestamp are stored even for an unsupported country, so the download
            // still counts as done.
            sharedPreferences.setString(Config.KEY_STORED_LOCATION, info.getCountryCode());
            sharedPreferences.setLong("LAST_LOCATION_CONFIG_DOWNLOAD_TIMESTAMP_KEY", new Date().getTime());
            if (!isCountrySupported(info.getCountryCode())) {
                handleNotSupportedCountryError(context);
            }
        } else {
            handleConfigurationDownloadError(context);
        }
    }

}
