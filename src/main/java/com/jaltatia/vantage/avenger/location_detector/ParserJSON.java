package com.jaltatia.vantage.avenger.location_detector;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for downloaded JSON response with country information
 */
public class ParserJSON {

    private static final String LOG_TAG = ParserJSON.class.getSimpleName();

    private static final String KEY_COUNTRY_CODE = "country";

    /**
     * Parse the string into an actual LocationInfo
     * @param json The json to parse
     * @return a valid LocationInfo for near future access
     */
    public static LocationInfo parse(String json) {
        try {
            Log.d(LOG_TAG, "json response = " + json);
            // Any JSONException gives null; callers treat null as a failed download.
            JSONObject object = new JSONObject(json);
            LocationInfo locationInfo = new LocationInfo();
            // getString throws when the key is missing, so a body without "country" also returns
            // null.
            locationInfo.setCountryCode(object.getString(KEY_COUNTRY_CODE));
            Log.d(LOG_TAG, "Parsed object is " + locationInfo);
            return locationInfo;

        } catch (JSONException e) {
            Log.e(LOG_TAG, "The JSON location  file is mal-formatted. Can't get location");
            return null;
        }
    }
}
