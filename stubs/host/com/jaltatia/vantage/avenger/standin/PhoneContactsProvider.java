/*
 * Stand-in for the phone's contacts database (ContactsContract, not part of this app), backed by
 * SQLite: one data table with a structured name row and phone rows per contact, answering the
 * queries that Utils makes on content://com.android.contacts/data and .../data/phones with their
 * selections, arguments and sort orders.
 */
package com.jaltatia.vantage.avenger.standin;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

public class PhoneContactsProvider extends PhoneDatabaseProvider {
    private long nextContactId = 1;

    @Override
    protected String[] schema() {
        return new String[]{
                "CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, display_name TEXT,"
                        + " has_phone_number INTEGER, is_primary INTEGER, data1 TEXT, data2 TEXT, data3 TEXT)"
        };
    }

    /** Adds a contact with its names and its phone numbers, the first one primary. */
    public long addContact(String displayName, String givenName, String familyName, String... numbers) {
        long contactId = nextContactId++;
        ContentValues name = new ContentValues();
        name.put(Data.CONTACT_ID, contactId);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(Data.DISPLAY_NAME, displayName);
        name.put(Data.HAS_PHONE_NUMBER, numbers.length > 0 ? 1 : 0);
        name.put(StructuredName.DISPLAY_NAME, displayName);
        name.put(StructuredName.GIVEN_NAME, givenName);
        name.put(StructuredName.FAMILY_NAME, familyName);
        database.insert("data", null, name);
        for (int i = 0; i < numbers.length; i++) {
            ContentValues phone = new ContentValues();
            phone.put(Data.CONTACT_ID, contactId);
            phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phone.put(Data.DISPLAY_NAME, displayName);
            phone.put(Data.HAS_PHONE_NUMBER, 1);
            phone.put(Data.IS_PRIMARY, i == 0 ? 1 : 0);
            phone.put(Phone.NUMBER, numbers[i]);
            database.insert("data", null, phone);
        }
        return contactId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = selection;
        if (uri.getPath().startsWith("/data/phones")) {
            where = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'" + (selection == null ? "" : " AND (" + selection + ")");
        }
        return database.query("data", projection, where, selectionArgs, null, null, sortOrder);
    }
}
