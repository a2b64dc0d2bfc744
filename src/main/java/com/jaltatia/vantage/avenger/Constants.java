/*
 * Holds the names shared across the app: preference stores and keys, broadcast actions and extras,
 * content-provider URIs, card and template JSON keys, device model codes, and request codes. Most
 * fields are literals that the compiler copies into each class that uses them. The fields filled
 * from SystemPropertiesProxy are read once, when Constants is first loaded, and keep those values
 * for the life of the process.
 */
package com.jaltatia.vantage.avenger;

import com.jaltatia.vantage.avenger.utils.SystemPropertiesProxy;

public class Constants {

    /**
     * Store name that BootCompletedReceiver passes to MultiPreferences. The same text appears as a
     * path segment in the URIs below.
     */
    public static final String COMMON_PREF = "COMMON_PREF";
    public static final String WAKEWORD_ENABLED_KEY = "WAKEWORD_ENABLED_KEY";
    public static final String MICROPHONE_MUTE_KEY = "MICROPHONE_MUTE_KEY";
    public static final String WAKEWORD_ENABLED_RESTORE_KEY = "WAKEWORD_ENABLED_RESTORE_KEY";

    public static final String AVENGER_ACTION_TAP_TO_TALK = "AVENGER_ACTION_TAP_TO_TALK";
    public static final String AVENGER_ACTION_TOGGLE_MICROPHONE = "AVENGER_ACTION_TOGGLE_MICROPHONE";
    public static final String AVENGER_ACTION_TOGGLE_WAKEWORD = "AVENGER_ACTION_TOGGLE_WAKEWORD";

    /**
     * Each URI has the form authority/type/store/key, with the first typed boolean and the other
     * two string. The store and key segments are spelled out rather than built from COMMON_PREF
     * and the key constants, so renaming a key means editing these literals too. REFRESH_TOKEN
     * matches the key BootCompletedReceiver reads.
     */
    public static final String COMMON_PREF_MICROPHONE_URI = "content://com.jaltatia.vantage.avenger.multiprocesspreferences.multi_preferences.MultiProvider/boolean/COMMON_PREF/MICROPHONE_MUTE_KEY";
    public static final String COMMON_PREF_WAKEWORD_URI = "content://com.jaltatia.vantage.avenger.multiprocesspreferences.multi_preferences.MultiProvider/string/COMMON_PREF/WAKEWORD_ENABLED_KEY";
    public static final String COMMON_PREF_REFRESH_TOKEN_URI = "content://com.jaltatia.vantage.avenger.multiprocesspreferences.multi_preferences.MultiProvider/string/COMMON_PREF/REFRESH_TOKEN";

    public static final String SETTINGS_URL = "https://alexa.amazon.com";

    public static final String LOGIN_PREFS_NAME = "login_preferences";
    public static final String EULA_PREFS_NAME = "eula_preferences";
    public static final String KEY_FIRST_TIME_LOGIN = "first_time_login";
    public static final String KEY_EULA_ACCEPTED = "eula_accepted";
    public static final String KEY_SERVICE_ENABLED = "SERVICE_ENABLED";
    public static final String EULA_FILE_NAME = "EULA_JUNE_2020.htm";
    public static final String KEY_NOTIFICATION_PENDING = "KEY_NOTIFICATION_PENDING";
    public static final String KEY_DARK_THEME_ENABLED = "dark_theme_enabled";
    public static final String DOWNLOAD_IN_PROGRESS_KEY = "DOWNLOAD_IN_PROGRESS";
    public static final String DOWNLOAD_IN_PROGRESS_TIMESTAMP_KEY = "DOWNLOAD_IN_PROGRESS_TIMESTAMP_KEY";
    public static final String LAST_CONFIG_DOWNLOAD_TIMESTAMP_KEY = "LAST_CONFIG_DOWNLOAD_TIMESTAMP_KEY";
    public static final String DOWNLOAD_FILE_DIRECTORY = "download";
    public static final String DOWNLOAD_FILE_NAME = "update.apk";
    public static final String KEY_CONSTRAINTS_FIRMWARE_OUT_OF_DATE = "KEY_CONSTRAINTS_FIRMWARE_OUT_OF_DATE";
    public static final String KEY_CONSTRAINTS_APP_OUT_OF_DATE = "KEY_CONSTRAINTS_APP_OUT_OF_DATE";
    public static final String KEY_CONSTRAINTS_LOCATION_SERVICE_NOT_AVAILABLE = "KEY_CONSTRAINTS_LOCATION_SERVICE_NOT_AVAILABLE";
    public static final String KEY_CONSTRAINTS_JALTATIA_CLOUD_SERVICE_NOT_AVAILABLE = "KEY_CONSTRAINTS_JALTATIA_CLOUD_SERVICE_NOT_AVAILABLE";
    public static final String KEY_CONSTRAINTS_TLS_VERSION_1 = "KEY_CONSTRAINTS_TLS_VERSION_1";

    /**
     * Action and extras of a call-state broadcast sent under another package's name. Extra names
     * must match the sender exactly.
     */
    public static final String DESKPHONESERVICES_ACTION_CALL_STATE = "com.jaltatia.android.deskphoneservices.action.CALL_STATE";
    public static final String DESKPHONESERVICES_KEY_CALL_STATE_EXTRA = "callState";
    public static final String DESKPHONESERVICES_KEY_CALL_ID_EXTRA = "callId";

    public static final String VC_ACTION_EXTERNAL_CALL_CONTROL = "com.jaltatia.android.vantage.basic.action.EXTERNAL_CALL_CONTROL";
    public static final String VC_KEY_ACTION_EXTRA = "action";
    /**
     * Capital C here, unlike "callId" in DESKPHONESERVICES_KEY_CALL_ID_EXTRA, so each broadcast's
     * extra has to be read with its own constant.
     */
    public static final String VC_KEY_CALL_ID_EXTRA = "CallId";

    public static final String LAST_LOCATION_CONFIG_DOWNLOAD_TIMESTAMP_KEY = "LAST_LOCATION_CONFIG_DOWNLOAD_TIMESTAMP_KEY";
    public static final String LOCATION_CONFIG_WORKER_RUN_TIME_KEY = "LOCATION_CONFIG_WORKER_RUN_TIME_KEY";

    // Card properties
    public static final String TYPE = "type";
    /**
     * Card keys are case-sensitive: SMALL through X_LARGE are upper-case values, while TYPE, TITLE
     * and SIZE are lower-case field names.
     */
    public static final String JASON_RENDER_CARD = "JASON_RENDER_CARD";
    public static final String TITLE = "title";
    public static final String IMAGE = "image";
    public static final String URL = "url";
    public static final String SMALL = "SMALL";
    public static final String MEDIUM = "MEDIUM";
    public static final String LARGE = "LARGE";
    public static final String X_LARGE = "X-LARGE";
    public static final String SIZE = "size";
    public static final String DIALOG_PROXY_TITLE = "com.jaltatia.vantage.avenger.extra.DIALOG_PROXY_TITLE";
    public static final String DIALOG_PROXY_MESSAGE = "com.jaltatia.vantage.avenger.extra.DIALOG_PROXY_MESSAGE";

    /**
     * A third wake-word state that differs from both WAKEWORD_ON and WAKEWORD_OFF.
     */
    public static final String WAKEWORD_DEACTIVATED = "DEACTIVATED";

    public static final int NotificationID = 1;
    /**
     * Activity request codes 1, 2 and REQUEST_CODE_RUNTIME must stay distinct from one another so
     * each result can be told apart. NotificationID also being 1 does not clash, because
     * notification ids are a separate space.
     */
    public static final int REQUEST_CODE_OVERLAY = 1;
    public static final int REQUEST_CODE_INSTALLATION_PERMISSION = 2;
    public static final int REQUEST_CODE_RUNTIME = 0xA1A8;

    public static final String WAKEWORD_ON = "ON";
    public static final String WAKEWORD_OFF = "OFF";
    /**
     * The default is an alias of WAKEWORD_OFF, so the two compare equal.
     */
    public static final String WAKEWORD_DEFAULT = WAKEWORD_OFF;

    /**
     * Name of the system property that holds the serial number, not the number itself.
     */
    public static final String DEVICE_SERIAL_NO = "ro.jaltatia.phonesn";

    public static final String AVENGER_ACTION_STOP_ALERT = "com.jaltatia.vantage.avenger.action.STOP_ALERT";
    /**
     * Uses a different action prefix from STOP_ALERT. BootCompletedReceiver matches both strings
     * exactly.
     */
    public static final String AVENGER_ACTION_RESTART = "com.jaltatia.endpoint.action.RESTART";

    /**
     * Extra key that ServiceStarter sets to true on the JniService intent.
     */
    public static final String AUTO_CONFIG_SERVICE = "auto_config";

    /**
     * Kept as strings because the property fields below are strings. Comparison with equals is
     * exact, so "0" and "00" differ.
     */
    public static final String OPERATIONAL_MODE_FACTORY = "0";
    public static final String NONE_CONSTRAINTS_MODE_IS_ACTIVE = "1";

    // Firmware version
    public static final String FIRMWARE_VERSION = "ro.jaltatia.release.version";
    /**
     * Set during static initialisation. FIRMWARE_VERSION is a compile-time constant, so referring
     * to it here does not depend on field order.
     */
    public static final String JALTATIA_RELEASE_VERSION = SystemPropertiesProxy.get(Constants.FIRMWARE_VERSION);

    // Device platform
    public static final String DEVICE_PLATFORM_V2 = "dspg";
    /**
     * Platform names to compare with DEVICE_PLATFORM, which is read from ro.board.platform.
     */
    public static final String DEVICE_PLATFORM_V3 = "rk3399";
    public static final String DEVICE_PLATFORM = SystemPropertiesProxy.get("ro.board.platform");
    public static final String OPERATIONAL_MODE = SystemPropertiesProxy.get("ro.vendor.jaltatia.operational_mode");
    public static final String NONE_CONSTRAINTS_MODE = SystemPropertiesProxy.get("persist.vendor.none_constraint_mode");

    // Model6 ro.jaltatia.product.model
    public static final String DEVICE_MODEL6_RAW = SystemPropertiesProxy.get("ro.jaltatia.product.model");

    public static final String DEMO_PRODUCT_ID = "jaltatia_vantage_k1x5";

    public static final String MODEL6_K155_NW = "K155NW";
    public static final String MODEL6_K155_CW = "K155CW";
    public static final String MODEL6_K155_CN = "K155CN";
    public static final String MODEL6_K155_NN = "K155NN";
    public static final String MODEL6_K175_NW = "K175NW";
    public static final String MODEL6_K175_CW = "K175CW";
    public static final String MODEL6_K175_CN = "K175CN";
    public static final String MODEL6_K175_NN = "K175NN";

    /**
     * Each product id is its model code with "_V3" appended, for example K155NW becomes K155NW_V3.
     * A new model needs both constants.
     */
    public static final String MODEL6_K155_NW_PRODUCT_ID = "K155NW_V3";
    public static final String MODEL6_K155_CW_PRODUCT_ID = "K155CW_V3";
    public static final String MODEL6_K155_CN_PRODUCT_ID = "K155CN_V3";
    public static final String MODEL6_K155_NN_PRODUCT_ID = "K155NN_V3";

    public static final String MODEL6_K175_NW_PRODUCT_ID = "K175NW_V3";
    public static final String MODEL6_K175_CW_PRODUCT_ID = "K175CW_V3";
    public static final String MODEL6_K175_CN_PRODUCT_ID = "K175CN_V3";
    public static final String MODEL6_K175_NN_PRODUCT_ID = "K175NN_V3";

    /**
     * Integer.MAX_VALUE is 2147483647, so adding 1 to this id wraps around to Integer.MIN_VALUE.
     */
    public static final int SPACES_CALL_ID = Integer.MAX_VALUE;

    /**
     * Template names and JSON field names must match the incoming data exactly. Most are
     * camelCase, but ACTIVATION_PHRASE_ENABLED is hyphenated.
     */
    public static final String WEATHER_TEMPLATE = "WeatherTemplate";
    public static final String BODY_TEMPLATE_1 = "BodyTemplate1";
    public static final String BODY_TEMPLATE_2 = "BodyTemplate2";
    public static final String LIST_TEMPLATE_1 = "ListTemplate1";
    public static final String SKILL_ICON = "skillIcon";
    public static final String SETTINGS = "settings";
    public static final String SOURCES = "sources";
    public static final String DARK_BACKGROUND_URL = "darkBackgroundUrl";
    public static final String MAIN_TITLE = "mainTitle";
    public static final String SUB_TITLE = "subTitle";
    public static final String LEFT_TEXT_FIELD = "leftTextField";
    public static final String RIGHT_TEXT_FIELD = "rightTextField";
    public static final String ACTIVATION_PHRASE_ENABLED = "activation-phrase-enabled";
    public static final String ARROW = "arrow";
    public static final String VALUE = "value";
    public static final String WEATHER_FORECAST = "weatherForecast";
    public static final String CURRENT_WEATHER = "currentWeather";
    public static final String DAY = "day";
    public static final String HIGH_TEMPERATURE = "highTemperature";
    public static final String LOW_TEMPERATURE = "lowTemperature";
    public static final String CURRENT_WEATHER_ICON = "currentWeatherIcon";
    public static final String TEXT_FIELD = "textField";
    public static final String LIST_ITEMS = "listItems";
}
