/*
 * Implements ICalendarWorker over the Android calendar content provider. It lists calendars, lists
 * event instances of one selected calendar over a time range, inserts events and deletes them by
 * id. setupUri runs in both constructors before any query. It picks provider URIs and the calendar
 * selection prefix by API level, and _isICS switches column names between the CalendarContract
 * names (API 14 and up) and the older ones. Only the preferences constructor selects a calendar in
 * _cal. Progress and errors go to the GoGetActivity log, and the query and write methods catch
 * exceptions, log them and return an empty list, null or false.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.v4.library.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class AndroidCalendarWorker implements ICalendarWorker
{
    private ContentResolver contentResolver;
    /**
     * Provider endpoints set by setupUri. _instancesUri is the one queried by time range in
     * getEvents.
     */
    private Uri _calendarURI, _eventsURI, _attendeesUri, _instancesUri;
    private GoGetActivity _main;
    /**
     * Triggered once at construction. setObserver can replace it later.
     */
    private GenericObservable _observer;
    private int _version;
    /**
     * Selection prefix that getEvents joins with the calendar id, for example "calendar_id="
     * followed by the id.
     */
    private String _calendarIdField;
    private boolean _isICS = false;
    private Calendar _cal;
    /**
     * "none" is the value checkSettings treats as no calendar selected.
     */
    private String _calId = "none";
    private boolean _disableToast = false;

    /**
     * Selects the calendar whose id is stored in preferences, with "none" when unset; its display name
     * is left blank. Notifies the observer once if one is given.
     */
    public AndroidCalendarWorker(GoGetActivity main, Context context, SharedPreferences preferences, GenericObservable observer)
    {
        _main = main;
        _observer = observer;
        _calId = preferences.getString(context.getString(R.string.pref_v4_calendar_id), "none");
        _cal = new Calendar(_calId, "");
        _main
                .addMessage("AndroidCalendarWorker:\nCalID: " + _calId + "\nCalendar Name: " + _cal.getDisplayName());
        // Runs after _cal is set and before the observer fires, so listeners are notified only
        // once the URIs exist.
        setupUri(context);
        if (_observer != null)
        {
            _observer.triggerChanged();
        }
    }

    /**
     * Selects no calendar: _cal stays null and _calId keeps "none". getCalendars needs neither of
     * them.
     */
    public AndroidCalendarWorker(GoGetActivity main, Context context, GenericObservable observer)
    {
        _main = main;
        _observer = observer;
        setupUri(context);
        if (_observer != null)
        {
            _observer.triggerChanged();
        }
    }

    @TargetApi(14)
    private void setupUri(Context context)
    {
        contentResolver = context.getContentResolver();
        _version = Build.VERSION.SDK_INT;

        String calendarPath = "";
        if (_version <= 7)
        {
            calendarPath = "content:/calendar";
            _calendarIdField = "Calendars._id=";
            _calendarURI = Uri.parse(calendarPath + "/calendars");
            _eventsURI = Uri.parse(calendarPath + "/events");
            _attendeesUri = Uri.parse(calendarPath + "/attendees");
            _instancesUri = Uri.parse(calendarPath + "/instances/when");
        } else if (_version > 7 && _version <= 10)
        {
            calendarPath = "content://com.android.calendar";
            _calendarIdField = "Calendars._id=";
            _calendarURI = Uri.parse(calendarPath + "/calendars");
            _eventsURI = Uri.parse(calendarPath + "/events");
            _attendeesUri = Uri.parse(calendarPath + "/attendees");
            _instancesUri = Uri.parse(calendarPath + "/instances/when");
        } else if (_version > 10 && _version < 14)
        {
            calendarPath = "content://com.android.calendar";
            _calendarIdField = "calendar_id=";
            _calendarURI = Uri.parse(calendarPath + "/calendars");
            _eventsURI = Uri.parse(calendarPath + "/events");
            _attendeesUri = Uri.parse(calendarPath + "/attendees");
            _instancesUri = Uri.parse(calendarPath + "/instances/when");
        } else if (_version >= 14)
        {
            _calendarIdField = "calendar_id=";
            _calendarURI = CalendarContract.Calendars.CONTENT_URI;
            _eventsURI = CalendarContract.Events.CONTENT_URI;
            _attendeesUri = CalendarContract.Attendees.CONTENT_URI;
            _instancesUri = CalendarContract.Instances.CONTENT_URI;
            _isICS = true;
        }
    }

    /**
     * Returns id and display-name pairs sorted by display name. On failure the exception is logged
     * and whatever was read before it is returned, possibly an empty list.
     */
    public ArrayList<Calendar> getCalendars()
    {
        ArrayList<Calendar> cals = new ArrayList<Calendar>();

        try
        {
            String sortCol = "";
            String[] col;

            if (_isICS)
            {
                col = new String[]{"_id", "calendar_displayName"};
                sortCol = "calendar_displayName";
            } else
            {
                col = new String[]{"_id", "displayName"};
                sortCol = "displayName";
            }

            Cursor cursor = contentResolver.query(_calendarURI, col, null, null, sortCol);

            while (cursor.moveToNext())
            {
                String id = cursor.getString(0);
                String displayName = cursor.getString(1);
                cals.add(new Calendar(id, displayName));
            }

            cursor.close();
        } catch (Exception e)
        {
            _main.addLog(e);
        }

        return cals;
    }

    /**
     * Instances are requested from now until one millisecond before getNextDay(now, days). Both
     * bounds are appended as path ids and the results are sorted by begin, end, then title.
     */
    @Override
    public ArrayList<CalendarEvent> getEvents(Date now, int days)
    {
        _main.addLog("AndroidCalendarWorkers: getEvents: start: " + now.toString());
        ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();

        CalendarEvent ce;

        try
        {
            Uri.Builder eventsUriBuilder = _instancesUri.buildUpon();

            ContentUris.appendId(eventsUriBuilder, now.getTime());
            ContentUris.appendId(eventsUriBuilder, CalendarUtils.getNextDay(now, days).getTime() - 1L);
            Cursor eventCursor;
            String[] col;

            if (_isICS)
            {
                col = new String[]{"title", "begin", "end", "event_id", "eventStatus",
                        "accessLevel", "allDay", "rrule"};
            } else
            {
                col = new String[]{"title", "begin", "end", "event_id", "eventStatus", "visibility",
                        "allDay", "rrule"};
            }
            // Restricts rows to the selected calendar. For example, the prefix "calendar_id=" with
            // id 3 gives the selection calendar_id=3.
            eventCursor = contentResolver.query(eventsUriBuilder.build(),
                                                col,
                                                _calendarIdField + _cal.getId(),
                                                null,
                                                "begin ASC, end ASC, title ASC");
            String newid;

            String eventID;
            boolean isDeclined;

            while (eventCursor.moveToNext())
            {
                try
                {
                    ce = new CalendarEvent();
                    String title = eventCursor.getString(0);
                    Date begin = new Date(eventCursor.getLong(1));
                    Date end = new Date(eventCursor.getLong(2));
                    eventID = eventCursor.getString(3);
                    String status = eventCursor.getString(4);
                    String visibility = eventCursor.getString(5);
                    String allday = eventCursor.getString(6);
                    String recurring = eventCursor.getString(7);

                    // Cancelled instances are skipped. A null status lets the row through.
                    if (status != null)
                    {
                        if (status.equals(CalendarContract.Events.STATUS_CANCELED + ""))
                        {
                            continue;
                        }
                    }

                    isDeclined = false;

                    // Private events are still added, with their times but an empty title.
                    if (visibility.equals(CalendarContract.Events.ACCESS_PRIVATE + ""))
                    {
                        title = "";
                    }

                    // Scans the event's attendees. The first row with a declined self status marks
                    // the event declined and stops. Otherwise the first organizer row sets the
                    // organizer and stops, so later rows are not read. An error here is logged and
                    // the event is kept.
                    try
                    {
                        String[] cola;

                        if (_isICS)
                        {
                            cola = new String[]{"attendeeName",
                                    "attendeeRelationship",
                                    "selfAttendeeStatus"};
                        } else
                        {
                            cola = new String[]{"attendeeName",
                                    "attendeeRelationship",
                                    "selfAttendeeStatus"};
                        }
                        Cursor eCursor = contentResolver
                                .query(_attendeesUri.buildUpon().build(),
                                       cola,
                                       "Event_id=" + eventID,
                                       null,
                                       null);
                        while (eCursor.moveToNext())
                        {
                            String name = eCursor.getString(0);
                            String type = eCursor.getString(1);
                            String self = eCursor.getString(2);

                            if (self.equals(CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED +
                                                    ""))
                            {
                                isDeclined = true;
                                break;
                            } else if ((!_isICS &&
                                    type.equals(CalendarContract.Attendees.RELATIONSHIP_ORGANIZER +
                                                        "")) ||
                                    (_isICS && type
                                            .equals(CalendarContract.Attendees.RELATIONSHIP_ORGANIZER +
                                                            "")))
                            {
                                ce.setOrganizer(name);
                                break;
                            }
                        }
                        eCursor.close();
                    } catch (Exception err)
                    {
                        _main.addLog(err);
                    }

                    // Instances of one recurring event share an event_id, so the instance start
                    // fields are joined without separators to make each id distinct. For example,
                    // id 42 with getYear 100, getMonth 0, getDate 1, hour 8 and minute 30 gives
                    // REC-42-10001830. deleteEvent cannot parse such ids.
                    if (recurring != null)
                    {
                        newid = "" + begin.getYear() + begin.getMonth() + begin.getDate() +
                                begin.getHours() + begin.getMinutes();
                        eventID = "REC-" + eventID + "-" + newid;
                        _main.addLog("AndroidCalendarWorkers: getEvents: recurring meeting: " +
                                             eventID);
                    }

                    ce.setTitle(title);
                    // allDay is true only when the column text is exactly "1".
                    ce.setAllDay(allday.equals("1"));
                    ce.setBegin(begin);
                    ce.setEnd(end);
                    ce.setEventID(eventID);
                    if (!isDeclined)
                    {
                        // Declined events and events whose end ClockUtil.isEqual matches to now
                        // are left out.
                        if (!ClockUtil.isEqual(end, now))
                        {
                            events.add(ce);
                        }
                    }
                } catch (Exception keepout)
                {
                    _main.addLog(keepout);
                }
            }
            eventCursor.close();
        } catch (Exception err)
        {
            _main.addLog(err);
        }

        _main.addLog("AndroidCalendarWorkers: getEvents: end: " + events.size());
        return events;
    }

    /**
     * Returns "" after the insert and null if anything throws; the inserted row's URI is not used.
     * An empty title in the passed event is replaced in place. On API 14 and up it becomes
     * noTitleText, and the time zone, location and confirmed status are set. Earlier versions use
     * a fixed title, raw column names and status 1, and set no time zone or location.
     */
    @Override
    public String addEvent(CalendarEvent event, String roomName, String noTitleText)
    {
        _main.addLog("AndroidCalendarWorkers: addEvent");
        try
        {
            ContentValues newEvent = new ContentValues();

            String timeZone = TimeZone.getDefault().getID();

            if (_isICS)
            {
                newEvent.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
                newEvent.put(CalendarContract.Events.CALENDAR_ID, getId());
                if (event.getTitle().equals(""))
                {
                    event.setTitle(noTitleText);
                }
                newEvent.put(CalendarContract.Events.TITLE, event.getTitle());
                newEvent.put(CalendarContract.Events.DESCRIPTION, event.getDescription());
                newEvent.put(CalendarContract.Events.DTSTART, event.getBegin().getTime());
                newEvent.put(CalendarContract.Events.DTEND, event.getEnd().getTime());
                newEvent.put(CalendarContract.Events.EVENT_LOCATION, roomName);
                newEvent.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
            } else
            {
                newEvent.put("calendar_id", getId());
                if (event.getTitle().equals(""))
                {
                    event.setTitle("Booked via Room Display");
                }
                newEvent.put("title", event.getTitle());
                newEvent.put("description", event.getDescription());
                newEvent.put("dtstart", event.getBegin().getTime());
                newEvent.put("dtend", event.getEnd().getTime());
                newEvent.put("eventStatus", 1);
            }

            contentResolver.insert(_eventsURI.buildUpon().build(), newEvent);
            return "";
        } catch (Exception err)
        {
            _main.addLog(err);
        }
        return null;
    }

    /**
     * Parses the event id as a long and deletes that row. The result is true only if exactly one
     * row was removed. A parse failure, such as a REC- id, gives false.
     */
    @Override
    public boolean deleteEvent(CalendarEvent event)
    {
        _main.addLog("AndroidCalendarWorkers: deleteEvent");
        boolean success = true;
        try
        {
            Long eventId = Long.parseLong(event.getEventID());
            Uri uri = ContentUris.withAppendedId(_eventsURI, eventId);
            int row = contentResolver.delete(uri, null, null);
            if (row != 1)
            {
                success = false;
            }
        } catch (Exception err)
        {
            _main.addLog(err);
            success = false;
        }
        return success;
    }

    /**
     * True only when the selected calendar id is set and is not "none".
     */
    @Override
    public boolean checkSettings()
    {
        return getId() != null && !getId().equals("none");
    }

    /**
     * An empty string means a calendar is selected. Otherwise a message for the user is returned.
     */
    @Override
    public String checkConnection()
    {
        if (checkSettings())
        {
            return "";
        } else
        {
            return "You have no selected calander!";
        }
    }

    /**
     * This worker reports fixed values here and in the status methods below: no errors, never
     * running, loading or push.
     */
    @Override
    public boolean hasErrors()
    {
        return false;
    }

    private String getId()
    {
        return _cal.getId();
    }

    /**
     * Updating and cancelling events always report false.
     */
    @Override
    public boolean updateEvent(CalendarEvent event)
    {
        return false;
    }

    @Override
    public boolean cancelEvent(CalendarEvent event)
    {
        return false;
    }

    @Override
    public boolean isRunning()
    {
        return false;
    }

    @Override
    public void doStartupLoad()
    {

    }

    @Override
    public boolean isLoading()
    {
        return false;
    }

    @Override
    public boolean isPush()
    {
        return false;
    }

    @Override
    public String getError()
    {
        return null;
    }

    @Override
    public void stopLoad()
    {

    }

    @Override
    public boolean isShouldWatch()
    {
        return false;
    }

    @Override
    public void setShouldWatch(boolean shouldWatch)
    {

    }

    @Override
    public void killConnection()
    {

    }

    /**
     * Replaces the observer without triggering it; only the constructors trigger it.
     */
    @Override
    public void setObserver(GenericObservable o)
    {
        _observer = o;
    }

    @Override
    public void muteToast(boolean mute)
    {
        _disableToast = mute;
    }
}
