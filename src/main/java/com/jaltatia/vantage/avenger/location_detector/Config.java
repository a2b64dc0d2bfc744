package com.jaltatia.vantage.avenger.location_detector;

/**
 * Holds configurable parameter used by Avenger Application
 */
public class Config {
    public static final String LOCATION_SERVICE_URL = "https://accounts.vendor.example/api/1.0/user/location";
    /**
     * Preference key under which the last detected country code is stored.
     */
    public static final String KEY_STORED_LOCATION = "KEY_STORED_LOCATION";

}
