/*
 * Turns the downloaded config text into an AppConstraints by reading five required string values,
 * three from the "app" object and two from the "firmware" object, trimming each and passing it to
 * the matching setter. A missing object, a missing key or text that is not a JSON object makes
 * org.json throw JSONException, which is logged and turns the whole result into null rather than a
 * partly filled object.
 */
package com.jaltatia.vantage.avenger.app_updater;

import android.util.Log;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the config file downloaded from the cloud
 */
class ParserJSON {
    private static final String TAG = ParserJSON.class.getSimpleName();

    private static final String KEY_APP_OBJECT = "app";
    private static final String KEY_APP_MINIMAL_VERSION = "minimalVersion";
    private static final String KEY_APP_MINIMAL_VERSION_CODE = "minimalVersionCode";
    private static final String KEY_APP_URL = "url";
    private static final String KEY_FIRMWARE_OBJECT = "firmware";
    private static final String KEY_FIRMWARE_MINIMAL_VERSION_VANTAGE_2 = "minimalVersion_v2";
    private static final String KEY_FIRMWARE_MINIMAL_VERSION_VANTAGE_3 = "minimalVersion_v3";
    private URL jsonUrl;

    /*
    Sample of json in the config file:
    {
    "app" : { "minimalVersion" : "1.0.1", "minimalVersionCode": "3", "url" : "<apk url>"
    },
    "firmware" : { "minimalVersion_v2" : "10.4.4.0.55", "minimalVersion_v3" : "10.4.7.0126" }
    }
    */
    public static AppConstraints parse(String jsonString) {
        try {
            // Throws JSONException unless the text parses as a JSON object, for example for an
            // empty body or a JSON array.
            JSONObject mainObject = new JSONObject(jsonString);
            AppConstraints result = new AppConstraints();
            String value;

            // 1. app.minimalVersion
            JSONObject obj = mainObject.getJSONObject(KEY_APP_OBJECT);
            // getString throws if the key is absent; a numeric value is returned as its text, so
            // "minimalVersionCode": 3 still yields "3".
            value = obj.getString(KEY_APP_MINIMAL_VERSION).trim();
            Log.d(TAG, KEY_APP_MINIMAL_VERSION + "=" + value);
            result.setApplicationMinimalVersion(value);

            // 2. app.minimalVersionCode
            value = obj.getString(KEY_APP_MINIMAL_VERSION_CODE ).trim();
            Log.d(TAG, KEY_APP_MINIMAL_VERSION_CODE +"=" + value);
            result.setApplicationMinimalVersionCode(value);

            // 3. app.url
            value = obj.getString(KEY_APP_URL).trim();
            Log.d(TAG, KEY_APP_URL +"=" + value);
            result.setApplicationMinimalVersionUrl(value);

            // 4. firmware.minimalVersion_v2
            obj = mainObject.getJSONObject(KEY_FIRMWARE_OBJECT);
            value = obj.getString(KEY_FIRMWARE_MINIMAL_VERSION_VANTAGE_2).trim();
            Log.d(TAG, KEY_FIRMWARE_MINIMAL_VERSION_VANTAGE_2 +"=" + value);
            result.setVantage2FirmwareMinimalVersion(value);

            // 5. firmware.minimalVersion_v3
            value = obj.getString(KEY_FIRMWARE_MINIMAL_VERSION_VANTAGE_3).trim();
            Log.d(TAG, KEY_FIRMWARE_MINIMAL_VERSION_VANTAGE_3 +"=" + value);
            result.setVantage3FirmwareMinimalVersion(value);

            // that's it
            Log.d(TAG, "Parsed object is " + result);
            return result;
        } catch (JSONException e) {
            Log.e(TAG, "The JSON updater file is mal-formatted. Can't check for updates.");
        }

        // Reached only after a JSONException, so callers must treat null as no usable config.
        return null;
    }

}
