/*
 * Checks the calling helpers in Utils and CalendarFetcher. Engine template cards with tel: links
 * of type contact or meeting become ACTION_CALL intents through the phone's contacts and calendar;
 * when nothing matches, a dialog message is shown through the app instead. Meeting web links gain
 * video parameters and open in the package that handles them, or in the browser when none does.
 * Dialing needs CALL_PHONE, and a call that cannot start is reported to the engine. Calendar items
 * in a time window come back as JSON and are dialed with dialConference. Call control goes out as
 * broadcasts, and redial and toasts are checked too. nextStarted picks started intents by
 * predicate and gives null when none match.
 */
package com.jaltatia.vantage.avenger.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.jaltatia.vantage.avenger.OnPhone;
import com.jaltatia.vantage.avenger.R;
import com.jaltatia.vantage.avenger.service.VantageCallStateReceiver;
import com.jaltatia.vantage.avenger.standin.Phone;
import com.jaltatia.vantage.avenger.standin.VoiceCloud;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;

public class CallingHelpersTest extends OnPhone {
    /**
     * One minute in milliseconds, used to place calendar events relative to now.
     */
    private static final long MINUTE = 60_000;

    /**
     * Builds a BodyTemplate1 card whose HTML holds a single link; the escaped quotes become quotes
     * inside the JSON string.
     */
    private static String spacesCard(String href) {
        return "{\"type\":\"BodyTemplate1\",\"textField\":\"<html><body><h4><a href=\\\"" + href + "\\\">Call</a></h4></body></html>\"}";
    }

    /** The engine shows a Spaces card, then its dialog goes idle. */
    private void spacesCardThenIdle(String href) {
        // The card is rendered and the dialog then goes idle, and idle() runs what the service
        // posts before the started intents are read.
        grantAll();
        connect();
        VoiceCloud.renderTemplateCard(spacesCard(href));
        VoiceCloud.dialogState("idle");
        idle();
    }

    private Intent nextCall() {
        return nextStarted(intent -> Intent.ACTION_CALL.equals(intent.getAction()));
    }

    /**
     * The message is passed as a string resource id in the extra, not as text.
     */
    private Intent nextDialog() {
        return nextStarted(intent -> intent.hasExtra("com.jaltatia.vantage.avenger.extra.DIALOG_PROXY_MESSAGE"));
    }

    @Test
    public void aSpacesContactCardDialsTheContactsPrimaryNumber() {
        // The first contact has no number; the second has "+1 (555) 010-0199" first, and the
        // expected "tel:15550100199" shows that the plus sign, spaces, parentheses and hyphens are
        // stripped. The trailing space in its last name still matches name2.
        Phone.contacts().addContact("Dana Scully", "Dana", "Scully");
        Phone.contacts().addContact("Dana Scully, work", "Dana", "Scully ", "+1 (555) 010-0199", "555 0100");
        spacesCardThenIdle("tel:0;type=contact,name1=Dana,name2=Scully");
        assertEquals("the first match with a number", "tel:15550100199", nextCall().getDataString());
    }

    @Test
    public void anUnknownContactIsReportedThroughTheApp() {
        // This contact has a number, but its name does not match the link.
        Phone.contacts().addContact("Dana Scully", "Dana", "Scully", "5550100199");
        spacesCardThenIdle("tel:0;type=contact,name1=Fox,name2=Mulder");
        assertEquals(R.string.contact_not_found_or_does_not_have_phone, nextDialog().getIntExtra("com.jaltatia.vantage.avenger.extra.DIALOG_PROXY_MESSAGE", 0));
        assertNull(nextCall());
    }

    @Test
    public void aSpacesMeetingCardDialsTheNextMeetingOrSaysThereIsNone() {
        long now = System.currentTimeMillis();
        long calendar = Phone.calendar().addCalendar("Work");
        // The event starts in 5 minutes; "Bridge +1 555 010 0199, 4321#" is expected to become "+1
        // 555 010 0199,4321", with the text before the number, the space after the comma and the
        // final # dropped, and ;pname=nextMeeting appended.
        Phone.calendar().addEvent(calendar, "Review", "", "Bridge +1 555 010 0199, 4321#", now + 5 * MINUTE, now + 65 * MINUTE);
        spacesCardThenIdle("tel:0;type=meeting");
        assertEquals("tel:+1 555 010 0199,4321;pname=nextMeeting", nextCall().getDataString());
    }

    @Test
    public void withoutAMeetingTheAppSaysSo() {
        spacesCardThenIdle("tel:0;type=meeting");
        assertEquals(R.string.no_meeting_found, nextDialog().getIntExtra("com.jaltatia.vantage.avenger.extra.DIALOG_PROXY_MESSAGE", 0));
    }

    @Test
    public void theNextMeetingIsOneAboutToStartOrStillRunningWithItsLocationFirst() {
        long now = System.currentTimeMillis();
        long calendar = Phone.calendar().addCalendar("Work");
        // Later starts in 30 minutes, Ending is running and ends in 5, and Running is running and
        // ends in 40. The expected number comes from Running's location, not its description, with
        // the participant code 98765 appended after a comma.
        Phone.calendar().addEvent(calendar, "Later", "", "555 010 1111", now + 30 * MINUTE, now + 60 * MINUTE);
        Phone.calendar().addEvent(calendar, "Ending", "", "555 010 2222", now - 30 * MINUTE, now + 5 * MINUTE);
        Phone.calendar().addEvent(calendar, "Running", "Dial +1 555 010 9999", "Room 5 line 1-555-010-0199 participant code: 98765",
                now - 20 * MINUTE, now + 40 * MINUTE);

        assertEquals("tel:1-555-010-0199,98765;pname=nextMeeting", new CalendarFetcher().getNumberForNextMeeting(app, new StringBuilder()));
    }

    @Test
    public void spacesLinksGetVideoParametersAndOpenInSpacesOrTheBrowser() {
        // With no package resolving the link, a browser intent without a package is expected, and
        // videoStart=true is appended to the existing query.
        Utils.dialNumber(app, "https://spaces.zang.io/spaces/abc?VideoMode=single");
        Intent browser = nextStarted(intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        assertEquals("https://spaces.zang.io/spaces/abc?VideoMode=single&videoStart=true", browser.getDataString());
        assertNull(browser.getPackage());

        PackageInfo spaces = new PackageInfo();
        spaces.packageName = "com.jaltatia.spaces";
        spaces.applicationInfo = new ApplicationInfo();
        spaces.applicationInfo.packageName = spaces.packageName;
        spaces.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(spaces);
        // The handler is registered for this exact URI, so the bare link must gain VideoMode=multi
        // and videoStart=true to resolve to it.
        Uri link = Uri.parse("https://spaces.zang.io/spaces/abc?VideoMode=multi&videoStart=true");
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = spaces.packageName;
        handler.activityInfo.name = "SpacesActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, link), handler);

        Utils.dialNumber(app, "https://spaces.zang.io/spaces/abc");
        Intent opened = nextStarted(intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        assertEquals(link, opened.getData());
        assertEquals("com.jaltatia.spaces", opened.getPackage());
    }

    @Test
    public void aNumberIsCalledOnlyWithThePermissionAndAFailedCallIsReported() {
        // Without CALL_PHONE, no call intent is started.
        Utils.dialNumber(app, "tel:5550100199");
        idle();
        assertNull(nextCall());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // checkActivities(true) makes startActivity throw when nothing resolves the call intent,
        // so the call fails and is reported as id -1000 in the FAILED state.
        shadowOf(app).checkActivities(true);
        Utils.dialNumber(app, "tel:5550100199");
        idle();
        assertEquals(-1000, VoiceCloud.lastCallId());
        assertEquals(VantageCallStateReceiver.ExportedCallState.FAILED.ordinal(), VoiceCloud.lastCallState());
    }

    @Test
    public void calendarItemsListTheWindowsEventsAndDialConferenceDialsThem() throws Exception {
        grantAll();
        // A fixed start instant; the queried window is the hour that follows it.
        long start = Instant.parse("2026-12-17T10:00:00Z").toEpochMilli();
        long ews = Phone.calendar().addCalendar("com.jaltatia.android.vantage.basic.ews");
        long byNumber = Phone.calendar().addEvent(ews, "Budget", "+15550100199", "", start, start + 30 * MINUTE);
        long byLink = Phone.calendar().addEvent(ews, "Standup https://spaces.zang.io/spaces/xyz", "", "", start - 30 * MINUTE, start);
        long byTitle = Phone.calendar().addEvent(ews, "Call +1 555 010 0123 now", null, "", start + 50 * MINUTE, start + 90 * MINUTE);
        // Four events are added: Budget lies inside the window, Standup ends exactly at its start,
        // Call begins 50 minutes in with a null description, and Tomorrow lies a day later. The
        // expected count of 3 leaves only Tomorrow out.
        Phone.calendar().addEvent(ews, "Tomorrow", "+15550100000", "", start + 1440 * MINUTE, start + 1500 * MINUTE);

        JSONArray events = new JSONObject(Utils.getCalendarItems(app, "2026-12-17T10:00:00Z", "2026-12-17T11:00:00Z")).getJSONArray("events");

        assertEquals(3, events.length());
        assertEquals("Budget", events.getJSONObject(0).getString("subject"));
        assertEquals(start, events.getJSONObject(0).getLong("startTime"));
        // Event ids are passed to dialConference as int.
        Utils.dialConference(app, (int) byNumber);
        idle();
        // Budget's number comes from its description field.
        assertEquals("tel:+15550100199", nextCall().getDataString());
        Utils.dialConference(app, (int) byLink);
        // Standup's link comes from its title and gains VideoMode=multi and videoStart=true.
        assertEquals("https://spaces.zang.io/spaces/xyz?VideoMode=multi&videoStart=true",
                nextStarted(intent -> Intent.ACTION_VIEW.equals(intent.getAction())).getDataString());
        Utils.dialConference(app, (int) byTitle);
        idle();
        // The number is taken from the title, with the surrounding words dropped.
        assertEquals("tel:+1 555 010 0123", nextCall().getDataString());
        // An empty window gives "{}", not an object with an empty events array.
        assertEquals("{}", Utils.getCalendarItems(app, "2026-12-20T10:00:00Z", "2026-12-20T11:00:00Z"));
    }

    @Test
    public void withoutTheCalendarPermissionThereAreNoItems() {
        // Without grantAll the calendar permission is missing, so even an event inside the window
        // yields "{}".
        Phone.calendar().addEvent(Phone.calendar().addCalendar("com.jaltatia.android.vantage.basic.ews"), "Budget", "", "", 0, 1);
        assertEquals("{}", Utils.getCalendarItems(app, "1970-01-01T00:00:00Z", "1970-01-01T01:00:00Z"));
    }

    @Test
    public void callControlRedialAndToasts() {
        grantAll();
        Utils.answer(app, 7);
        Utils.hangup(app, 7);
        // The two broadcasts are recorded in order, so index 0 is the answer and index 1 the
        // hangup.
        Intent answer = shadowOf(app).getBroadcastIntents().get(0);
        Intent hangup = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("com.jaltatia.android.vantage.basic.action.EXTERNAL_CALL_CONTROL", answer.getAction());
        assertEquals(7, answer.getIntExtra("CallId", 0));
        assertEquals("ANSWER", answer.getStringExtra("action"));
        assertEquals("END", hangup.getStringExtra("action"));

        Utils.redial(app);
        Utils.showToast("Calling Dana");
        idle();
        // Redial is expected to start a call to this fixed all-zero number with pname=redial.
        assertEquals("tel:00000000;pname=redial", nextCall().getDataString());
        assertEquals("Calling Dana", ShadowToast.getTextOfLatestToast());
    }
}
