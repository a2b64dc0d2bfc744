/*
 * Stand-in base for the phone's own databases that the app only reads (contacts, calendar): an
 * in-memory SQLite database that a run or test fills through the subclass.
 */
package com.jaltatia.vantage.avenger.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

abstract class PhoneDatabaseProvider extends ContentProvider {
    protected SQLiteDatabase database;

    /** The tables, one CREATE TABLE statement each. */
    protected abstract String[] schema();

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        for (String table : schema()) {
            database.execSQL(table);
        }
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
