/*
 * A mutable holder for one calendar row that the setters fill field by field. Only id, title and
 * description have getters, so the other fields can be seen only through toString.
 */
package com.jaltatia.vantage.avenger.utils;

/**
 * One device calendar event, as Utils.getCalendarItems caches it for dialConference.
 */
public class CalendarEvent {
    private int id;
    private String organizer;
    private String title;
    /**
     * The start and end values are stored as given, with no conversion of units and no check that
     * the end comes after the start.
     */
    private long dtstart;
    private long dtend;
    private String eventLocation;
    private String description;
    private String eventTimezone;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDtstart(long dtstart) {
        this.dtstart = dtstart;
    }

    public void setDtend(long dtend) {
        this.dtend = dtend;
    }

    public void setEventLocation(String eventLocation) {
        this.eventLocation = eventLocation;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEventTimezone(String eventTimezone) {
        this.eventTimezone = eventTimezone;
    }

    @Override
    public String toString() {
        // String fields are printed in single quotes and a null one prints as 'null', so id 7 with
        // title "Standup" and nothing else set gives CalendarEvent{id=7, organizer='null',
        // title='Standup', dtstart=0, ...}.
        return "CalendarEvent{" +
                "id=" + id +
                ", organizer='" + organizer + '\'' +
                ", title='" + title + '\'' +
                ", dtstart=" + dtstart +
                ", dtend=" + dtend +
                ", eventLocation='" + eventLocation + '\'' +
                ", description='" + description + '\'' +
                ", eventTimezone='" + eventTimezone + '\'' +
                '}';
    }
}
