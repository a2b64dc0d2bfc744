/*
 * Finds today's calendar event that is under way or starting soon and turns its dial-in text into
 * a "tel:" URI. getNumberForNextMeeting drives the flow. getNextMeeting queries calendar
 * instances, then looks up each instance's event text until a phone number appears. extractTelUrl
 * takes the first phone match, and extractCode tries a fixed sequence of keyword patterns for a
 * numeric code that follows it. buildTelUrL joins the number, an optional ",code" and a
 * ";pname=nextMeeting" suffix. The static flag mEquinuxCsdkIsActive is shared by every instance;
 * when it is true, a placeholder-number URI is returned where a missing number would otherwise
 * give null.
 */
package com.jaltatia.vantage.avenger.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;
import android.util.Patterns;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarFetcher {
    /**
     * Each keyword pattern allows whitespace around the keyword and an optional run of separator
     * characters after it; extractCode accepts a match only if it starts at index 0 of the text
     * after the phone number.
     */
    private static final String MEETING_ID_PATTERN1 = "\\s*(meeting|mid|id)\\s*[:|-|/|=]*\\s*";
    private static final String MEETING_ID_PATTERN2 = "\\s*(meeting id)\\s*[:|-|/|=]*\\s*";
    private static final String MEETING_ID_PATTERN3 = "\\s*(meeting-id)\\s*[:|-|/|=]*\\s*";

    /**
     * The leading space in " pin" requires whitespace before a bare "pin" keyword.
     */
    private static final String MEETING_PIN_PATTERN1 = "\\s*(meeting pin| pin)\\s*[:|-|/|=]*\\s*";
    private static final String MEETING_PIN_PATTERN2 = "\\s*(meeting-pin)\\s*[:|-|/|=]*\\s*";
    private static final String HOST_CODE_PATTERN1 = "\\s*(host|hc)\\s*[:|-|/|=]*\\s*";
    private static final String HOST_CODE_PATTERN2 = "\\s*(host code)\\s*[:|-|/|=]*\\s*";

    private static final String PARTICIPANT_CODE_PATTERN1 = "\\s*(pc|participant)\\s*[:|-|/|=]*\\s*";
    private static final String PARTICIPANT_CODE_PATTERN2 = "\\s*(participant code)\\s*[:|-|/|=]*\\s*";

    /**
     * A comma directly after the number is tried first, so "555-1234, 9876" yields the code 9876.
     */
    private static final String SECURITY_CODE_PATTERN = "\\s*,\\s*";
    private static final String HOST_CODE_PATTERN3 = "\\s*(host-code)\\s*[:|-|/|=]*\\s*";
    private static final String PARTICIPANT_CODE_PATTERN3 = "\\s*(participant-code)\\s*[:|-|/|=]*\\s*";
    private static final String NUMERIC_CODE_PATTERN = "\\d+";

    private static final String TAG = CalendarFetcher.class.getSimpleName();
    private static final long MILLISECONDS_IN_MINUTE = 60000;
    /**
     * 10 * 60000 = 600000 ms; used both as the look-ahead for upcoming meetings and as the minimum
     * remaining time for meetings in progress.
     */
    private static final long NEXT_MEETING_END_SHIFT_FROM_NOW = 10*MILLISECONDS_IN_MINUTE; // 10 minutes
    /**
     * The length check covers the whole matched span, including any dashes, dots or spaces that
     * Patterns.PHONE allows.
     */
    private final int MIN_PHONE_NUM_LEN = 4;
    /**
     * Static, so one value applies to every CalendarFetcher; when true, lookups without a usable
     * number still return the fixed placeholder URI.
     */
    static private boolean mEquinuxCsdkIsActive = false;

    /**
     * Retrieve next meeting from the calendar database and return its location in the form of tel URI (if exists)
     * Only meetings that begin within NEXT_MEETING_END_SHIFT_FROM_NOW from the present moment, or that are
     * in progress and end at least NEXT_MEETING_END_SHIFT_FROM_NOW after it, are considered
     * @return next meeting location in the form of URI, specifying also the Jaltatia meeting code, if available
     */
    public String getNumberForNextMeeting(Context context, StringBuilder autostartOnForeground) {
        // A null result means an event lookup failed or calendar permission was denied; a non-null
        // result can still carry null fields when no instance matched the time window.
        MeetingData nextMeetingData = getNextMeeting(context);

        if (null == nextMeetingData) {
            if (mEquinuxCsdkIsActive) {
                return extractTelUrl(null);
            }
            return null;
        }

        // The location is checked before the description, so a number in the location wins even if
        // the description also has one.
        String telUrl = extractTelUrl(nextMeetingData.location);

        if (null != telUrl){
            Log.d(TAG, "telUrl=" + telUrl);
            return telUrl;
        }

        // try to to extract information from the description
        telUrl = extractTelUrl(nextMeetingData.description);
        if (null != telUrl){
            Log.d(TAG, "telUrl=" + telUrl);
            return telUrl;
        }

        Log.d(TAG, "No number for the next meeting was provided.");

        // This point is reached when neither field produced a number, including when both fields
        // are null because no instance was found.
        if (mEquinuxCsdkIsActive) {
            return extractTelUrl(null);
        }else {
            // autostartOnForeground is an out-parameter; "true" is appended only on this path, not
            // when getNextMeeting returned null.
            autostartOnForeground.append("true");
            return null;
        }
    }

    private CalendarFetcher.MeetingData getNextMeeting(Context context) {
        CalendarFetcher.MeetingData nextMeetingData = new CalendarFetcher.MeetingData();

        Log.d(TAG, "Reading calendar events from content provider");

        String[] projection = {
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.EVENT_LOCATION};

        String []projection2 = {
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
        };

        Uri instancesUri = CalendarContract.Instances.CONTENT_URI;

        long nowMillis = System.currentTimeMillis();
        // Matches instances that begin within the next 10 minutes, or that already began and end
        // at least 10 minutes from now; e.g. now=1,000,000 and BEGIN=1,300,000 gives a difference
        // of 300,000 ≤ 600,000, so the instance is included.
        String selection = "( (" +
                CalendarContract.Instances.BEGIN + " >= " + nowMillis +") AND (("+
                CalendarContract.Instances.BEGIN + "-"  + nowMillis +") <= "+ NEXT_MEETING_END_SHIFT_FROM_NOW +")" +
                ")" + " OR " +
                "( (" +
                CalendarContract.Instances.BEGIN + " <= " + nowMillis +") AND ("+
                nowMillis + " <= ("+ CalendarContract.Instances.END +"-"+ NEXT_MEETING_END_SHIFT_FROM_NOW +")))";

        Cursor calendarCursor = null;
        Calendar startDay = Calendar.getInstance();
        Calendar endDay = Calendar.getInstance();;

        try {
            // today start
            startDay.set(Calendar.HOUR_OF_DAY, 0);
            startDay.set(Calendar.MINUTE, 0);
            startDay.set(Calendar.SECOND, 0);
            startDay.set(Calendar.MILLISECOND, 0);
            long startTime = startDay.getTimeInMillis();

            // today end
            endDay.set(Calendar.HOUR_OF_DAY, 23);
            endDay.set(Calendar.MINUTE, 59);
            endDay.set(Calendar.SECOND, 59);
            endDay.set(Calendar.MILLISECOND, 0);
            long endTime = endDay.getTimeInMillis();


                Uri.Builder builder = instancesUri.buildUpon();
                ContentUris.appendId(builder, startTime);
                ContentUris.appendId(builder, endTime);

                instancesUri = builder.build();

                ContentResolver cr = context.getContentResolver();
                // Ordering by BEGIN makes the scan visit the earliest qualifying instance first.
                calendarCursor = cr.query(instancesUri, projection2, selection, null, CalendarContract.Instances.BEGIN);
                boolean foundNextMeeting = false;

                while ((null != calendarCursor) && (calendarCursor.moveToNext())){

                    long eventID = calendarCursor.getLong(calendarCursor.getColumnIndex(CalendarContract.Instances.EVENT_ID));
                    String startDate = (new Date(calendarCursor.getLong(calendarCursor.getColumnIndex(CalendarContract.Instances.BEGIN)))).toString();

                    Cursor cur = cr.query(CalendarContract.Events.CONTENT_URI,
                            projection, CalendarContract.Events._ID + "=" + eventID, null, null);

                    // If any instance's event row is missing, the whole search ends with null,
                    // even when later instances might have matched.
                    if (cur == null || (cur.moveToFirst() == false)) {
                        Log.d(TAG, "No next meeting exists.");
                        if (cur != null)
                            cur.close();
                        if (calendarCursor != null)
                            calendarCursor.close();
                        return null;
                    }

                    // looks for phone number at location and description fields
                    do {
                        Log.d(TAG, " Next meeting \n" +
                                " Start-Time: " + startDate +
                                " Title: " + cur.getString(cur.getColumnIndex(CalendarContract.Events.TITLE)) +
                                " Description: " + cur.getString(cur.getColumnIndex(CalendarContract.Events.DESCRIPTION)));


                        // Concatenating with "" turns a null column into the text "null", so after
                        // this point the fields are never null.
                        nextMeetingData.description = ""+ cur.getString(cur.getColumnIndex(CalendarContract.Events.DESCRIPTION));
                        nextMeetingData.location = ""+ cur.getString(cur.getColumnIndex(CalendarContract.Events.EVENT_LOCATION));

                        Matcher m1 = Patterns.PHONE.matcher(nextMeetingData.description);
                        Matcher m2 = Patterns.PHONE.matcher(nextMeetingData.location);
                        // The scan stops at the first event with a phone number in either field;
                        // otherwise the fields keep the text of the last event examined.
                        if (m1.find() || m2.find()) {
                            foundNextMeeting = true;
                            break;
                        }
                    } while (cur.moveToNext());
                    cur.close();
                    // This exits the outer instance loop once the inner event loop has found a
                    // number.
                    if (foundNextMeeting){
                        break;
                    }
                }
                if (calendarCursor != null)
                    calendarCursor.close();
        }
        catch (SecurityException e) {
            // Raised by the query when the READ_CALENDAR permission is not granted; the caller
            // treats this the same as no meeting.
            Log.e(TAG, "READ_CALENDAR permission is not granted.");
            return null;
        }
        // If the cursor had no rows, both fields are still null here, and the caller's
        // extractTelUrl then sees null input.
        return nextMeetingData;
    }

    /**
     * Builds a telephone URL from the phone number and the code found in the text.
     * @return telephone URL
     * @param text raw data from next calendar meeting
     */
    private String extractTelUrl(String text){
        if (null == text){
            if (mEquinuxCsdkIsActive){
                // With the flag set, null input still produces a URI built from the fixed number
                // and no code.
                return buildTelUrL("11111111", null);
            }else {
                return null;
            }
        }

        // use Android patterns to define phone number pattern.
        Matcher m1 = Patterns.PHONE.matcher(text);

        // search for phone number to prevent inserting partial number.
        if (!m1.find()) {
            return null;
        }

        // Only the first phone-like match is used; the text after it is searched for a code.
        String phoneNumber = text.substring(m1.start(), m1.end());
        if (phoneNumber.length() < MIN_PHONE_NUM_LEN) {
            return null;
        }

        // prepare string which should contain participant code, host etc.
        String participantCode = text.substring(m1.end());

        // The patterns are tried in a fixed order (comma, participant, host, meeting id, pin), and
        // the first hit wins; if none matches, the URI carries the number alone.
        String result = extractCode(participantCode, SECURITY_CODE_PATTERN);
        if (result != null) {
            return buildTelUrL(phoneNumber, result);
        }

        result = extractCode(participantCode, PARTICIPANT_CODE_PATTERN1);
        if (result != null) {
            return buildTelUrL(phoneNumber, result);
        }

        result = extractCode(participantCode, PARTICIPANT_CODE_PATTERN2);
        if (result != null) {
            return buildTelUrL(phoneNumber, result);
        }

        result = extractCode(participantCode, PARTICIPANT_CODE_PATTERN3);
        if (result != null) {
            return buildTelUrL(phoneNumber, result);
        }

        result = extractCode(participantCode, HOST_CODE_PATTERN1);
        if (result != null) {
            return buildTelUrL(phoneNumber, result);
        }

        result = extractCode(participantCode, HOST_CODE_PATTERN2);
        if (result != null) {
            return buildTelUrL(phoneNumber, result);
        }

        result = extractCode(participantCode, HOST_CODE_PATTERN3);
        if (result != null) {
            return buildTelUrL(phoneNumber, result);
        }

        result = extractCode(participantCode, MEETING_ID_PATTERN1);
        if (result != null) {
            return buildTelUrL(phoneNumber, result);
        }

        result = extractCode(participantCode, MEETING_ID_PATTERN2);
        if (result != null) {
            return buildTelUrL(phoneNumber, result);
        }

        result = extractCode(participantCode, MEETING_ID_PATTERN3);
        if (result != null) {
            return buildTelUrL(phoneNumber, result);
        }

        result = extractCode(participantCode, MEETING_PIN_PATTERN1);
        if (result != null) {
            return buildTelUrL(phoneNumber, result);
        }

        result = extractCode(participantCode, MEETING_PIN_PATTERN2);
        if (result != null) {
            return buildTelUrL(phoneNumber, result);
        }

        return buildTelUrL(phoneNumber, null);
    }

    /**
     * Tries to find condition string. If found returns participant code, host code etc.
     * Otherwise returns null
     * @return participant code , host code or any other.
     */
    private String extractCode(String text, String conditionString){
        /*
          set up pattern from conditionString
          set up matcher for parsing conditionString from text
         */
        Pattern p = Pattern.compile(conditionString, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(text);

        // prepare string which might contain participant code, host etc.
        if (m.find()){
            // The keyword must begin exactly where the phone number ended, allowing whitespace; a
            // keyword later in the text is ignored.
            if (m.start() == 0){
                Log.d(TAG,"PC is "+text.substring(m.start(), m.end()));
                String participantCode = text.substring(m.end());
                /*
                  set up pattern for parsing participant code
                  set up matcher for parsing participant code from text
                 */
                Pattern p1 = Pattern.compile(NUMERIC_CODE_PATTERN);
                Matcher m1 = p1.matcher(participantCode);
                // This takes the first digit run anywhere after the keyword: for " pc: 42", the
                // match " pc: " leaves "42", which is returned.
                if (m1.find()){
                    return participantCode.substring(m1.start(), m1.end());
                }
            }
        }
        return null;
    }

    /**
     * Builds telephone number URI from phone number and optional security code.
     * URI structure:
     * tel:[phone_number],[security_code];pname=[parameter name]
     * @param phoneNumber  phone number
     * @param securityCode security code
     * @return  URI representing the phone number, security code and the parameter name
     */
    private String buildTelUrL( String phoneNumber, String securityCode) {
        // The result looks like "tel:555-1234,9876;pname=nextMeeting", or
        // "tel:555-1234;pname=nextMeeting" when there is no code.
        String telUrl = new String("tel:");

        if (null != phoneNumber) {
            telUrl = telUrl.concat(phoneNumber);
        }

        if (null != securityCode) {
            telUrl = telUrl.concat(",").concat(securityCode);
        }

        telUrl = telUrl.concat(";pname=nextMeeting");

        return telUrl;
    }

    /**
     * Holds the raw description and location of the chosen event for getNumberForNextMeeting to
     * parse.
     */
    class MeetingData{
        String description;
        String location;
    }
}
