/*
 * Stand-in for the phone's settings database (not part of this app), which VantageDBHelper reads:
 * one row per parameter at content://AUTHORITY/parameters/KEY, with column "value". Updating a
 * parameter notifies its URI, as the phone's database does.
 */
package com.jaltatia.vantage.avenger.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.jaltatia.vantage.avenger.dbhelpers.VantageDBHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PhoneSettingsProvider extends ContentProvider {
    private final Map<String, String> parameters = new ConcurrentHashMap<>();

    /** Sets a parameter as the phone's own settings would. */
    public void set(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        update(VantageDBHelper.getUri(key), values, null, null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        String value = parameters.get(uri.getLastPathSegment());
        if (value != null) {
            cursor.addRow(new Object[]{value});
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        parameters.put(uri.getLastPathSegment(), values.getAsString("value"));
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        update(uri, values, null, null);
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return parameters.remove(uri.getLastPathSegment()) == null ? 0 : 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
