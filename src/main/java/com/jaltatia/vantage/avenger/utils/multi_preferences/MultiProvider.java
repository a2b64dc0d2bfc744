/*
 * Maps each URI onto one SharedPreferences file: path segment 1 names the file, segment 2 the key,
 * and segment 0 the operation. query returns the stored value whatever its type, update writes
 * through the typed editor method and commits synchronously, and delete removes one key or the
 * whole file. update notifies only when the stored value really changed, while delete notifies
 * once per removed entry; insert and getType do nothing.
 */
package com.jaltatia.vantage.avenger.utils.multi_preferences;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Content provider behind MultiPreferences, so every process and component shares one set of
 * SharedPreferences files. URIs are content://AUTHORITY/type/name/key, where type is string,
 * integer, long, boolean or clear. A change is notified on the URI of the changed value.
 */
public class MultiProvider extends ContentProvider {

    private static final String AUTHORITY = "com.jaltatia.vantage.avenger.multiprocesspreferences.multi_preferences.MultiProvider";
    private static final String[] TYPES = {"string", "integer", "long", "boolean", "clear"};

    /**
     * @param type 1 string, 2 integer, 3 long, 4 boolean, 5 clear
     */
    public static Uri createQueryUri(String name, String key, int type) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(TYPES[type - 1]).appendPath(name).appendPath(key).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private SharedPreferences preferences(Uri uri) {
        // Mode 0 is Context.MODE_PRIVATE.
        return getContext().getSharedPreferences(uri.getPathSegments().get(1), 0);
    }

    private static String key(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // A URI without a key segment yields "" instead of throwing.
        return segments.size() > 2 ? segments.get(2) : "";
    }

    /**
     * One row with column "value" when the key is stored (booleans as 1 or 0), no row otherwise.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        // The lookup ignores the type segment, so a value stored as a string reads the same
        // through an integer URI.
        Object value = preferences(uri).getAll().get(key(uri));
        if (value instanceof Boolean) {
            // Booleans become 1 or 0, so a reader takes them with getInt.
            value = (Boolean) value ? 1 : 0;
        }
        if (value != null) {
            cursor.addRow(new Object[]{value});
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SharedPreferences preferences = preferences(uri);
        String key = key(uri);
        // The value is read before the edit so the comparison after the commit can tell whether
        // anything changed; writing the same value twice sends only one notification.
        Object old = preferences.getAll().get(key);
        SharedPreferences.Editor editor = preferences.edit();
        switch (uri.getPathSegments().get(0)) {
            case "string":
                editor.putString(key, values.getAsString("value"));
                break;
            case "integer":
                editor.putInt(key, values.getAsInteger("value"));
                break;
            case "long":
                editor.putLong(key, values.getAsLong("value"));
                break;
            case "boolean":
                editor.putBoolean(key, values.getAsBoolean("value"));
                break;
            // The clear type and any unknown segment write nothing and report 0 rows.
            default:
                return 0;
        }
        // commit is synchronous, so the getAll that follows already sees the new value before
        // deciding whether to notify.
        editor.commit();
        if (!Objects.equals(preferences.getAll().get(key), old)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return 1;
    }

    /**
     * Removes the key, or every key of the file for the clear type, and notifies each removed
     * value's URI.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SharedPreferences preferences = preferences(uri);
        String name = uri.getPathSegments().get(1);
        // The entries are read before the commit, so their keys and values can still be listed
        // after removal to build the notification URIs.
        Map<String, ?> removed = preferences.getAll();
        if ("clear".equals(uri.getPathSegments().get(0))) {
            preferences.edit().clear().commit();
        } else {
            // Narrows the map to the one requested key; if that key is not stored, the map becomes
            // empty, so delete returns 0 and notifies nothing.
            removed.keySet().retainAll(List.of(key(uri)));
            preferences.edit().remove(key(uri)).commit();
        }
        for (Map.Entry<String, ?> entry : removed.entrySet()) {
            Object value = entry.getValue();
            // The stored value's class chooses the URI's type segment; anything that is not a
            // String, Integer or Long, including Boolean, is given type 4, boolean.
            int type = value instanceof String ? 1 : value instanceof Integer ? 2 : value instanceof Long ? 3 : 4;
            getContext().getContentResolver().notifyChange(createQueryUri(name, entry.getKey(), type), null);
        }
        // For example, clearing a file that holds three keys returns 3 and sends three
        // notifications.
        return removed.size();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
