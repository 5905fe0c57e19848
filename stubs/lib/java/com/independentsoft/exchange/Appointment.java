// Stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange): only what the app calls.
package com.independentsoft.exchange;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Appointment extends Item {
    private Date _startTime;
    private Date _endTime;
    private Body _body;
    TimeZoneDefinition _startTimeZone;
    TimeZoneDefinition _endTimeZone;
    private TimeZone _meetingTimeZone;
    Mailbox _organizer;
    List<Attendee> _requiredAttendees = new ArrayList<Attendee>();
    boolean _cancelled;

    public Appointment() {
    }

    /**
     * Sensitivity "Private". Nothing here creates a private item, so none is.
     */
    public boolean isPrivate() {
        return false;
    }

    /**
     * Nothing here creates an all-day item, so none is.
     */
    public boolean isAllDayEvent() {
        return false;
    }

    public boolean isCancelled() {
        return _cancelled;
    }

    public MeetingStatus getMeetingStatus() {
        if (_cancelled) {
            return MeetingStatus.CANCELED;
        }
        // In this stub the status comes only from the cancelled flag and whether any required
        // attendee was added; the Exchange Web Services client reports the status that the server
        // holds for the item.
        return _requiredAttendees.isEmpty() ? MeetingStatus.NONE : MeetingStatus.MEETING;
    }

    public Date getStartTime() {
        return _startTime;
    }

    public void setStartTime(Date startTime) {
        _startTime = startTime;
    }

    public Date getEndTime() {
        return _endTime;
    }

    public void setEndTime(Date endTime) {
        _endTime = endTime;
    }

    public Mailbox getOrganizer() {
        return _organizer;
    }

    public List<Attendee> getRequiredAttendees() {
        return _requiredAttendees;
    }

    public String getBodyPlainText() {
        return _body == null ? null : _body._text;
    }

    public void setBody(Body body) {
        _body = body;
    }

    public void setStartTimeZone(TimeZoneDefinition timeZone) {
        _startTimeZone = timeZone;
    }

    public void setEndTimeZone(TimeZoneDefinition timeZone) {
        _endTimeZone = timeZone;
    }

    public void setMeetingTimeZone(TimeZone timeZone) {
        _meetingTimeZone = timeZone;
    }

    /**
     * What a server hands out: a separate object, so changing it changes nothing stored.
     */
    Appointment copy() {
        Appointment copy = new Appointment();
        copy._subject = _subject;
        copy._itemId = _itemId;
        copy._startTime = _startTime == null ? null : new Date(_startTime.getTime());
        copy._endTime = _endTime == null ? null : new Date(_endTime.getTime());
        copy._body = _body;
        copy._startTimeZone = _startTimeZone;
        copy._endTimeZone = _endTimeZone;
        copy._meetingTimeZone = _meetingTimeZone;
        copy._organizer = _organizer;
        copy._requiredAttendees = new ArrayList<Attendee>(_requiredAttendees);
        copy._cancelled = _cancelled;
        return copy;
    }
}
