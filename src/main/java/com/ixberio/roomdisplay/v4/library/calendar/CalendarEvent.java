/*
 * Holds one calendar entry in a form shared by the calendar sources: it is built empty or from an
 * EWS appointment, and a Google event object can be attached through its setter. The setters
 * normalise what they store: titles and organiser names are trimmed, a null title becomes empty,
 * and begin and end times are cut down to the minute. The no-argument constructor starts title,
 * organiser, description, change key and organiser email as empty strings, all-day as false and
 * attendees as an empty map. equals then compares the stored values field by field.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.google.api.services.calendar.model.Event;
import com.independentsoft.exchange.Appointment;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CalendarEvent {
    /**
     * Begin and End hold only year through minute, because the setters drop seconds and
     * milliseconds.
     */
    private Date Begin;
    private Date End;
    private String Title;
    private String EventID;
    private String Organizer;
    private String Description;
    private String ChangeKey;
    private Boolean AllDay;
    private String OrganizerEmail;

    /**
     * Attendees map each key to an AttendeesStatus, and equals compares the whole map.
     */
    private Map<String, AttendeesStatus> _attendees;
    /**
     * Google event attached through setGoogleEvent; equals does not compare it.
     */
    private Event _googleEvent;


    public CalendarEvent() {
        this.Title = "";
        this.Organizer = "";
        this.Description = "";
        this.ChangeKey = "";
        this.AllDay = false;
        this.OrganizerEmail = ""; //prevent any nulls

        this._attendees = new HashMap<String, AttendeesStatus>();
    }

    /**
     * Builds from an EWS appointment. Private appointments get an empty title. Description,
     * OrganizerEmail and the attendee map keep the no-argument constructor's empty values.
     */
    public CalendarEvent(Appointment appointment) {
        this();
        if (!appointment.isPrivate()) { //if is private then we need to leave title blank
            this.setTitle(appointment.getSubject());
        } else {
            this.setTitle("");
        }
        // Change key and event ID both come from the appointment's item ID.
        this.setChangeKey(appointment.getItemId().getChangeKey());
        this.setEventID(appointment.getItemId().getId());
        this.setAllDay(appointment.isAllDayEvent());
        // setBegin and setEnd cut the appointment times down to the minute, so a start of 09:30:45
        // is stored as 09:30:00.
        this.setBegin(appointment.getStartTime());
        this.setEnd(appointment.getEndTime());

        //organiser lookup could be dodgy, could fail
        try {
            // Any exception from the organizer lookup is swallowed, and Organizer stays "".
            this.setOrganizer(appointment.getOrganizer().getName());
        } catch (Exception e) {

        }
    }

    public String getEventID() {
        return this.EventID;
    }

    public void setEventID(String value) {
        this.EventID = value;
    }

    public String getChangeKey() {
        return this.ChangeKey;
    }

    public void setChangeKey(String value) {
        this.ChangeKey = value;
    }

    public String getTitle() {
        return this.Title;
    }

    public void setTitle(String value) {
        // Null becomes empty before the trim, so a set title is never null; for example "  Standup
        // " is stored as "Standup".
        if (value == null || value.equals("")) {
            value = "";
        }
        this.Title = value.trim();
    }

    public Date getBegin() {
        return this.Begin;
    }

    public void setBegin(Date value) {
        // A new Date is rebuilt from year, month, day, hour and minute in the default time zone,
        // which drops seconds and milliseconds; for example 10:15:59.500 becomes 10:15:00.000. The
        // caller's Date object is not kept.
        this.Begin = new Date(value.getYear(), value.getMonth(), value.getDate(), value.getHours(), value.getMinutes());
    }

    public Date getEnd() {
        return this.End;
    }

    public void setEnd(Date value) {
        // Same minute truncation as setBegin.
        this.End = new Date(value.getYear(), value.getMonth(), value.getDate(), value.getHours(), value.getMinutes());
    }

    public String getOrganizer() {
        return this.Organizer;
    }

    public void setOrganizer(String value) {
        // A null organiser keeps the previous value, so after construction it stays "".
        if (value != null) {
            this.Organizer = value.trim();
        }
    }

    public String getDescription() {
        return this.Description;
    }

    public void setDescription(String value) {
        // trim is called directly on the value, so callers must pass a non-null string.
        this.Description = value.trim();
    }

    public Boolean getAllDay() {
        return this.AllDay;
    }

    public void setAllDay(Boolean value) {
        this.AllDay = value;
    }

    public Map<String, AttendeesStatus> getAttendees() {
        return this._attendees;
    }

    public void setAttendees(Map<String, AttendeesStatus> value) {
        // Stores the given map itself, so later changes by the caller show through getAttendees
        // and equals.
        this._attendees = value;
    }

    @Override
    public boolean equals(Object obj) {
        boolean same = false;
        if (obj instanceof CalendarEvent) {
            CalendarEvent event = (CalendarEvent) obj;
            // Dates are compared through ClockUtil.isEqual, strings and the attendee map through
            // equals, and all-day through ==. OrganizerEmail and the Google event play no part.
            if (ClockUtil.isEqual(event.getBegin(), this.getBegin())
                    && event.getChangeKey().equals(this.getChangeKey())
                    && event.getDescription().equals(this.getDescription())
                    && ClockUtil.isEqual(event.getEnd(), this.getEnd())
                    && event.getAllDay() == this.getAllDay()
                    && event.getEventID().equals(this.getEventID())
                    && event.getOrganizer().equals(this.getOrganizer())
                    && event.getTitle().equals(this.getTitle())
                    && event.getAttendees().equals(this.getAttendees())) {
                same = true;
            }
        }
        return same;
    }

    public boolean isTheSameEventBeginTime(Date time) {
        // Only the hour and minute of Begin are compared, not the date, so an event at 14:30
        // matches a 14:30 time on any day.
        return (this.Begin.getHours() == time.getHours() && this.Begin.getMinutes() == time.getMinutes());
    }

    public void setGoogleEvent(Event value) {
        this._googleEvent = value;
    }

    public Event getGoogleEvent() {
        return this._googleEvent;
    }

    public String getOrganizerEmail() {
        return this.OrganizerEmail;
    }

    public void setOrganizerEmail(String organizerEmail) {
        this.OrganizerEmail = organizerEmail;
    }

    public boolean isQuickBooked() {
        // True only when the trimmed description is exactly this text.
        return this.getDescription().equals("Booked via Room Display");
    }
}
