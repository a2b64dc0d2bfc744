package com.jaltatia.vantage.avenger.utils.multi_preferences;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Multiple preferences support.
 * Type codes passed to MultiProvider: 1 strings, 2 integers, 3 longs, 4 booleans, 5 clear.
 */

public class MultiPreferences {
    private Context mContext;
    /**
     * Every key is scoped by this name, so instances created with the same name share values
     * through MultiProvider.
     */
    private String mName; // client preferences name

    /**
     * Constructor,
     * @param name client identifier
     * @param context context
     */
    public MultiPreferences(String name, Context context) {
        // The context is kept for the object's lifetime and used only to reach the content
        // resolver.
        this.mName = name;
        this.mContext = context;
    }

    /**
     * Set String perference value for a given key
     * @param key    key to be set
     * @param value  value to be set
     */
    public void setString(String key, String value) {
        // Type code 1 selects string handling in MultiProvider. The getter for a value must use
        // the same code as its setter.
        Uri uri = MultiProvider.createQueryUri(mName, key, 1);
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);

        // Values are written through update, with both key and value carried in ContentValues.
        mContext.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Get String perference value for a given key
     * @param key    key to to be retrieved
     * @param defaultValue  returned if key cannot be found
     */
    public String getString(String key, String defaultValue) {
        String resValue = defaultValue;
        Uri uri = MultiProvider.createQueryUri(mName, key, 1);
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null, null);

        // A null or empty cursor leaves defaultValue as the result.
        if (null != cursor && cursor.moveToFirst())
        {
            resValue = cursor.getString(cursor.getColumnIndexOrThrow(
                    "value")); // assuming there is a successful db query
            cursor.close();
        }

        return resValue;
    }

    /**
     * Set int perference value for a given key
     * @param key    key to be set
     * @param value  value to be set
     */
    public void setInt(String key, int value) {
        // Type code 2 is shared by setInt and getInt.
        Uri uri = MultiProvider.createQueryUri(mName, key, 2);
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);

        mContext.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Get int perference value for a given key
     * @param key    key to to be retrieved
     * @param defaultValue  returned if key cannot be found
     */
    public int getInt(String key, int defaultValue) {
        int resValue = defaultValue;
        Uri uri = MultiProvider.createQueryUri(mName, key, 2);
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null, null);

        if (null != cursor && cursor.moveToFirst())
        {
            resValue = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "value")); // assuming there is a successful db query
            cursor.close();
        }

        return resValue;
    }

    /**
     * Set long perference value for a given key
     * @param key    key to be set
     * @param value  value to be set
     */
    public void setLong(String key, long value) {
        // Type code 3 is shared by setLong and getLong.
        Uri uri = MultiProvider.createQueryUri(mName, key, 3);
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);

        mContext.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Get long perference value for a given key
     * @param key    key to to be retrieved
     * @param defaultValue  returned if key cannot be found
     */
    public long getLong(String key, long defaultValue) {
        long resValue = defaultValue;
        Uri uri = MultiProvider.createQueryUri(mName, key, 3);
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null, null);

        if (null != cursor && cursor.moveToFirst())
        {
            resValue = cursor.getLong(cursor.getColumnIndexOrThrow(
                    "value")); // assuming there is a successful db query
            cursor.close();
        }

        return resValue;
    }


    /**
     * Set boolean perference value for a given key
     * @param key    key to be set
     * @param value  value to be set
     */
    public void setBoolean(String key, boolean value) {
        // Type code 4 is shared by setBoolean and getBoolean.
        Uri uri = MultiProvider.createQueryUri(mName, key, 4);
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);

        mContext.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Get boolean perference value for a given key
     * @param key    key to to be retrieved
     * @param defaultValue  returned if key cannot be found
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        boolean resValue = defaultValue;
        Uri uri = MultiProvider.createQueryUri(mName, key, 4);
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null, null);

        if (null != cursor && cursor.moveToFirst())
        {
            // The boolean is read back as an integer. Only 1 reads as true, and any other stored
            // number reads as false.
            resValue = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "value")) == 1; // assuming there is a successful db query
            cursor.close();
        }

        return resValue;
    }

    /**
     * Remove key and value;
     * @param key    key to to be removed
     */
    public void removePreference(String key) {
        // Deletion goes through the type-2 URI whatever type the value was stored as.
        Uri uri = MultiProvider.createQueryUri(mName, key, 2);

        mContext.getContentResolver().delete(uri, null, null);
    }

    /**
     * Clear Preferences manager
     */
    public void clearPreferences() {
        // Type code 5 requests clearing. The key is empty because no single key applies.
        Uri uri = MultiProvider.createQueryUri(mName, "", 5);

        mContext.getContentResolver().delete(uri, null, null);
    }
}
