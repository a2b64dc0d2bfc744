/*
 * Stand-in for the phone's calendar database (CalendarContract, not part of this app), backed by
 * SQLite: calendars, events, and instances of the events (one each; no recurrence) within the
 * window that an instances URI gives, answering the queries that Utils and CalendarFetcher make
 * with their selections, arguments and sort orders.
 */
package com.jaltatia.vantage.avenger.standin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import java.util.List;

public class PhoneCalendarProvider extends PhoneDatabaseProvider {

    @Override
    protected String[] schema() {
        return new String[]{
                "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT)",
                "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, dtstart INTEGER, dtend INTEGER,"
                        + " title TEXT, description TEXT, eventLocation TEXT, eventTimezone TEXT, organizer TEXT)"
        };
    }

    public long addCalendar(String name) {
        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.NAME, name);
        return database.insert("calendars", null, calendar);
    }

    public long addEvent(long calendarId, String title, String description, String location, long start, long end) {
        ContentValues event = new ContentValues();
        event.put(Events.CALENDAR_ID, calendarId);
        event.put(Events.TITLE, title);
        event.put(Events.DESCRIPTION, description);
        event.put(Events.EVENT_LOCATION, location);
        event.put(Events.DTSTART, start);
        event.put(Events.DTEND, end);
        event.put(Events.EVENT_TIMEZONE, "UTC");
        event.put(Events.ORGANIZER, "organizer@vendor.example");
        return database.insert("events", null, event);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String[] args = selectionArgs;
        switch (path.get(0)) {
            case "calendars":
                builder.setTables("calendars");
                break;
            case "events":
                builder.setTables("events");
                break;
            case "instances":
                // content://com.android.calendar/instances/when/BEGIN/END: the events overlapping it.
                builder.setTables("(SELECT _id, _id AS event_id, dtstart AS begin, dtend AS end FROM events"
                        + " WHERE dtstart <= CAST(? AS INTEGER) AND dtend >= CAST(? AS INTEGER))");
                // The segment after instances is never checked, so in this stub a whenbyday URI's
                // Julian days are read as milliseconds, unlike Android's calendar provider, which
                // takes them as days.
                String[] window = {path.get(3), path.get(2)};
                args = selectionArgs == null ? window : concat(window, selectionArgs);
                break;
            default:
                return null;
        }
        return builder.query(database, projection, selection, args, null, null, sortOrder);
    }

    private static String[] concat(String[] first, String[] second) {
        String[] all = new String[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
