package com.jaltatia.vantage.avenger.dbhelpers;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

/**
 * Reads the phone's own settings database, a content provider of the phone (not of this app)
 * that holds one row per parameter at content://AUTHORITY/parameters/KEY, with column "value".
 */
public class VantageDBHelper {

    public static final String AUTHORITY = "com.jaltatia.vantage.db";

    public static Uri getUri(String key) {
        return Uri.parse("content://" + AUTHORITY + "/parameters/" + key);
    }

    /**
     * @return the parameter's value, or null when the key or the database is absent
     */
    public static String getParameter(ContentResolver contentResolver, String key) {
        try (Cursor cursor = contentResolver.query(getUri(key), new String[]{"value"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    /**
     * Runs the given runnable whenever the parameter changes.
     */
    public static class VantageDBObserver extends ContentObserver {
        private final Runnable runnable;
        private final String key;

        public VantageDBObserver(Handler handler, Runnable runnable, String key) {
            super(handler);
            this.runnable = runnable;
            this.key = key;
        }

        public Uri getUri() {
            return VantageDBHelper.getUri(key);
        }

        @Override
        public void onChange(boolean selfChange) {
            runnable.run();
        }
    }
}
