package com.jaltatia.vantage.avenger.app_updater;

/**
 * Config parameters for the application update process
 */
public class Config {
    /**
     * 86400 s is 24 hours.
     */
    public static final int CONFIG_RECHECK_INTERVAL = 86400; // seconds. How often we expect to trigger config file download.
    /**
     * 3600 s is one hour. AppUpdaterWorker uses it to schedule the next attempt after a failed
     * download.
     */
    public static final int CONFIG_RECHECK_ON_ERROR_INTERVAL = 3600; // seconds. How often we expect to trigger config file download, in case of config file download failure
    /**
     * 1000*60*60*24 = 86,400,000 is computed in int arithmetic. It fits, but a much larger product
     * would overflow before widening to long.
     */
    public static final long MAX_TIME_CONFIG_NOT_UPDATED_IN_MS = 1000 * 60 * 60 * 24; // milliseconds, 24 hours.


    /**
     * These strings are preference keys. Renaming one loses the value already stored under it.
     */
    public static final String KEY_APPLICATION_MINIMAL_VERSION_EXPIRED = "KEY_APPLICATION_MINIMAL_VERSION_EXPIRED";
    public static final String KEY_FIRMWARE_MINIMAL_VERSION_EXPIRED = "KEY_FIRMWARE_MINIMAL_VERSION_EXPIRED";
    public static final String KEY_APPLICATION_MINIMAL_VERSION = "KEY_APPLICATION_MINIMAL_VERSION";
    public static final String KEY_APPLICATION_MINIMAL_VERSION_CODE = "KEY_APPLICATION_MINIMAL_VERSION_CODE";
    public static final String KEY_APPLICATION_MINIMAL_VERSION_URL = "KEY_APPLICATION_MINIMAL_VERSION_URL";
    public static final String KEY_VANTAGE2_FIRMWARE_MINIMAL_VERSION = "KEY_VANTAGE2_FIRMWARE_MINIMAL_VERSION";
    public static final String KEY_VANTAGE3_FIRMWARE_MINIMAL_VERSION = "KEY_VANTAGE3_FIRMWARE_MINIMAL_VERSION";

    public static final String KEY_VERSION_LAST_CHECK = "KEY_VERSION_LAST_CHECK";
    public static final String KEY_USER_NOTIFIED_ON_APP_MISMATCH = "KEY_USER_NOTIFIED_ON_APP_MISMATCH";
    public static final String KEY_USER_NOTIFIED_ON_FIRMWARE_MISMATCH = "KEY_USER_NOTIFIED_ON_FIRMWARE_MISMATCH";
    public static final String KEY_USER_NOTIFIED_ON_JALTATIA_CLOUD_SERVICE_NOT_AVAILABLE = "KEY_USER_NOTIFIED_ON_JALTATIA_CLOUD_SERVICE_NOT_AVAILABLE";

    // This (long number) is the time when the corresponding worker 'AppUpdaterWorker' was previously run (if ever)
    public static final String KEY_CONFIG_WORKER_RUN_TIME = "KEY_CONFIG_WORKER_RUN_TIME";

    static final String JSON_FILE_URL = "https://downloads.vendor.example/css/P8/documents/101063193";

}
