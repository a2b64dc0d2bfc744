package com.jaltatia.vantage.avenger.utils;

import android.util.Log;

/**
 * Reads Android's system properties. android.os.SystemProperties is hidden API, so it is reached
 * by reflection.
 */
public class SystemPropertiesProxy {
    private static final String TAG = "SystemPropertiesProxy";

    public static String get(String key) {
        return get(key, "");
    }

    /**
     * Returns def when the property is unset or cannot be read.
     */
    public static String get(String key, String def) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            return (String) systemProperties.getMethod("get", String.class, String.class).invoke(null, key, def);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "cannot read system property " + key, e);
            return def;
        }
    }
}
