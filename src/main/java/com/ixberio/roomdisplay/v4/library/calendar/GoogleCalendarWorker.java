/*
 * Keeps a room display in step with a Google calendar: it turns a stored refresh token into an
 * authenticated Calendar API client, then lists, inserts, updates and deletes events and keeps a
 * push watch channel registered. doSetup starts a background thread that refreshes the token,
 * builds the client, test-loads one day of events and, if that worked, sets up watching. The
 * thread then posts message 0 (success) or 1 (failure) to a Handler, which reports the result. A
 * one-minute Timer runs doSetup again unless the success message cancels it first. The
 * _hasConnecton flag is written by almost every network step and read by hasErrors and
 * checkConnection. Each API call is retried once, after refreshing the client, when its exception
 * message contains "Unauthorized".
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.StringUtils;
import com.ixberio.v4.library.R;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.RefreshTokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Channel;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class GoogleCalendarWorker implements ICalendarWorker, Observer {

    private static final String TAG = "GoogleCalendarWorker";

    // OAuth client credentials
    private final String _clientId = "YOUR_CLIENT_ID";
    private final String _clientSecret = "YOUR_CLIENT_SECRET";

    /**
     * Calendar to query, and the long-lived token from which updateToken obtains a fresh
     * _accessToken.
     */
    private String _calId = "";
    private String _accessToken = "";
    private String _refreshToken = "";

    /**
     * Only the text up to and including the first '/' is kept by setCalendar, which appends the
     * app version number to it.
     */
    private String _appId = "GoGet-RoomDisplay4Device/";

    /**
     * Message of the last failed load, cleared at the start of each setup and after each
     * successful load; getError returns it when the settings look valid.
     */
    private String _error = "";

    private JsonFactory _jsonFactory;
    private com.google.api.services.calendar.Calendar _client;
    private Credential _credential;

    /**
     * Shared by every instance for both the token request and the Calendar client.
     */
    private static final HttpTransport _httpTransport = AndroidHttp.newCompatibleTransport();

    private GenericObservable _observer;
    private GoGetActivity _main;
    private SharedPreferences _prefs;

    /**
     * These four values are passed unchanged to GoogleCalendarWatcher.startWatching.
     */
    private String _key;
    private String _pushid;
    private int _major;
    private String _type;

    /**
     * Current push channel; setupWatching renews it only once its expiration is earlier than the
     * main clock.
     */
    private Channel _watching;

    /**
     * Set true by a successful token refresh, event load or watch start, and set false by failures
     * and by stopWatching, so it reflects whichever of these ran last.
     */
    private boolean _hasConnecton;

    /**
     * True from construction until the Handler receives a success message. While true,
     * setupWatching does nothing, checkConnection skips loading, and failure toasts may be shown.
     */
    private boolean _isLoading;
    private boolean _isRunning;
    /**
     * Set by doSetup and cleared on success, so that a failing getEvents does not start a second
     * setup while one is pending.
     */
    private boolean _isRestarting;

    /**
     * Prepended to the preference keys of the watch channel, so that workers sharing one
     * preferences file keep separate entries.
     */
    private String _prefix;
    /**
     * Passed to startWatching: the license key in the first constructor and the room key in the
     * others.
     */
    private String _message;
    private boolean _shouldWatch = true;

    @Override
    public boolean isShouldWatch() {
        return _shouldWatch;
    }

    @Override
    public void setShouldWatch(boolean shouldWatch) {
        this._shouldWatch = shouldWatch;
    }

    /**
     * _disableError suppresses both the warning observable and the toasts; _disableToast
     * suppresses only the toasts.
     */
    private boolean _disableError;
    private boolean _disableToast = false;

    /**
     * A cancelled Timer cannot be reused, so a new one is created each time. The task fires once
     * after 60,000 ms and calls doSetup, which schedules the next one, so failed setups repeat
     * about once a minute until message 0 cancels the timer.
     */
    private void setupTimer()
    {
        _main.addLog("GCWCalendarWorker: setupTimer");
        if(_timer != null)
        {
            _timer.cancel();
        }
        _timer = new Timer();
        _gcwTimerTask = new GCWTimerTask();
        _timer.schedule(_gcwTimerTask, 1000*60);
    }

    private Timer _timer;
    private GCWTimerTask _gcwTimerTask;

    /**
     * Runs on the Timer's own thread and starts a fresh setup thread from there.
     */
    class GCWTimerTask extends TimerTask
    {
        @Override
        public void run() {
            _main.addLog("GCWTimerTask: timeout");
            doSetup();
        }
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the worker; setup threads send their results here.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            _main.addLog(TAG + ": handleMessage");
            try
            {
                switch(msg.what)
                {
                    case 0:
                    {
                        // Reports to the main activity that the calendar connection works, unless
                        // errors are disabled for this worker.
                        if(!_disableError)
                        {
                            ((IMainActivity)_main).triggerWarningObservable("99", true);
                        }
                        _main.addLog(TAG + ": handler: no error");
                        // Success stops the pending retry, so no further doSetup runs until a
                        // later failure starts one.
                        if(_timer != null)
                        {
                            _timer.cancel();
                        }
                        _isLoading = false;
                        _isRestarting = false;
                        _hasConnecton = true;
                        // Tells observers that fresh data is available, so they can reload events.
                        _observer.triggerChanged();
                        break;
                    }
                    // Failure case: the warning is always raised, but toasts appear only during
                    // the first load, and checkSettings decides whether the message blames the
                    // connection or the settings.
                    case 1:
                    {
                        _hasConnecton = false;

                        if(!_disableError)
                        {
                            ((IMainActivity)_main).triggerWarningObservable("99", false);
                        }

                        if(_isLoading)
                        {
                            if(checkSettings())
                            {
                                _main.addMessage(TAG + ": handler: error");
                                if(!_disableError && !_disableToast)
                                {
                                    // Toasts must be shown on the UI thread, so they are posted
                                    // through the activity.
                                    _main.runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run() {
                                            Toast.makeText(_main, "Connection error with Google: " + getError(), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                            else
                            {
                                _main.addMessage(TAG + ": handler: settings error");
                                if(!_disableError && !_disableToast)
                                {
                                    _main.runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run() {
                                            Toast.makeText(_main, "Connection problem with Google: Your Settings seems wrong! Please check settings in RDC and reload.", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
            catch(Throwable ex)
            {
                // Catching Throwable keeps any failure while reporting inside this method instead
                // of letting it escape to the looper.
                InformationHandler.logException(_main, TAG, "handler", ex);
            }
        }
    };

    /**
     * Reads the calendar id and refresh token from preferences and uses the license key as the
     * watch message. It does not contact the server; doStartupLoad must be called to begin.
     */
    public GoogleCalendarWorker(GoGetActivity main, Context context, SharedPreferences prefs, GenericObservable observer)
    {
        _isLoading = true;
        _isRunning = false;
        _isRestarting = false;

        _prefs = prefs;
        _main = main;
        _observer = observer;

        _calId = PreferenceWrapper.getString(_prefs, context.getString(R.string.config_v4_gcalapi_calendarid), "");
        _refreshToken = PreferenceWrapper.getString(_prefs, context.getString(R.string.config_v4_gcalapi_token), "");
        _error = "";

        _key = PreferenceWrapper.getString(_prefs, context.getString(R.string.app_licensekey), "");
        _pushid = PreferenceWrapper.getString(_prefs, context.getString(R.string.pref_pushy_id), "NA");
        _major = _main.getAppMajorVersion();
        _type = context.getString(R.string.app_type);

        _prefix = "";
        _message = _key;

        _disableError = false;
    }

    /**
     * Same as the per-room constructor, and also sets whether warnings and toasts are suppressed.
     */
    public GoogleCalendarWorker(GoGetActivity main, Context context, SharedPreferences prefs, GenericObservable observer, String calendarId, String refreshToken, String roomKey, String prefix, boolean disableError)
    {
        this(main, context, prefs, observer, calendarId, refreshToken, roomKey, prefix);
        _disableError = disableError;
    }

    /**
     * Per-room constructor: the calendar id, token, watch message and key prefix are passed in
     * instead of read from preferences.
     */
    public GoogleCalendarWorker(GoGetActivity main, Context context, SharedPreferences prefs, GenericObservable observer, String calendarId, String refreshToken, String roomKey, String prefix)
    {
        _isLoading = true;
        _isRunning = false;
        _isRestarting = false;

        _prefs = prefs;
        _main = main;
        _observer = observer;

        _calId = calendarId;
        _refreshToken = refreshToken;
        _error = "";

        _key = PreferenceWrapper.getString(_prefs, context.getString(R.string.app_licensekey), "");
        _pushid = PreferenceWrapper.getString(_prefs, context.getString(R.string.pref_pushy_id), "NA");
        _major = _main.getAppMajorVersion();
        _type = context.getString(R.string.app_type);

        _prefix = prefix;
        _message = roomKey;

        _disableError = false;
    }

    @Override
    public void setObserver(GenericObservable o) {
        _observer = o;
    }

    @Override
    public void muteToast(boolean mute) { _disableToast = mute; }

    @Override
    public void doStartupLoad()
    {
        doSetup();
    }

    /*
    Starts the setup thread and the timeout timer
     */
    private void doSetup() {
        // Set before the thread starts, so that a failing getEvents inside this setup sees a
        // restart in progress and does not recurse into doSetup.
        _isRestarting = true;

        Thread trd = new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives this worker thread a Looper for code that needs one on the current thread;
                // loop() is not called.
                Looper.prepare();
                _error = "";
                // Builds the client. Its failures are only logged, so getEvents still runs and
                // decides the outcome through _hasConnecton.
                setCalendar();
                try {
                    // One-day test load. The events are discarded; only the connection flag it
                    // leaves behind matters.
                    getEvents(new Date(), 1);
                } catch (Exception ex) {
                    InformationHandler.logException(_main, TAG, "doSetup", ex);
                    _hasConnecton = false;
                }

                // On the first startup _isLoading is still true here, so setupWatching does
                // nothing. Watching starts on later setups or through update().
                if (_hasConnecton) {
                    setupWatching();
                    handler.sendMessage(Message.obtain(handler, 0));
                } else {
                    handler.sendMessage(Message.obtain(handler, 1));
                }
            }
        });

        // An uncaught failure is only logged and no message is posted, so the timer scheduled
        // below triggers a new attempt.
        trd.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                InformationHandler.logException(_main, TAG, "doSetup", ex);
            }
        });

        trd.start();
        // The timeout starts as soon as the thread is launched, independent of how long the thread
        // takes.
        setupTimer();
    }

//Start Calendar

    private void setCalendar()
    {
        // For example, '/' in "GoGet-RoomDisplay4Device/" sits at index 24, so substring(0, 25)
        // keeps the prefix with its slash. Repeated setups therefore replace the version suffix
        // instead of appending another.
        _appId = _appId.substring(0, _appId.indexOf('/') + 1) + _main.getString(R.string.app_version_number);
        _jsonFactory = GsonFactory.getDefaultInstance();
        // Needs _jsonFactory from the line above, because refreshClient builds the client with it.
        refreshClient();
    }

    /*
    Runs through google api to find the calendar events in the given number of days from now
        */
    @Override
    public ArrayList<CalendarEvent> getEvents(Date now, int days) {
        return getEvents(now, days, true);
    }

    private ArrayList<CalendarEvent> getEvents(Date now, int days, boolean firstTry) {
        _main.addLog("GoogleCalendarWorker: getEvents: start: " + now.toString());
        ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
        try {
            // The window runs from now to one millisecond before the instant
            // CalendarUtils.getNextDay returns for the requested number of days.
            DateTime min = new DateTime(now);
            DateTime max = new DateTime(CalendarUtils.getNextDay(now, days).getTime() - 1);

            // A null token asks for the first page; the loop repeats until a response carries no
            // next-page token.
            String pageToken = null;

            // With no client the loop is skipped: an empty list is returned and _error and
            // _hasConnecton are left unchanged.
            if (_client != null) {
                do {
                    // setSingleEvents(true) expands recurring events into separate instances,
                    // which ordering by startTime requires.
                    Events feed = _client.events().list(_calId).setAlwaysIncludeEmail(false).setShowDeleted(false).setOrderBy("startTime").setSingleEvents(true).setTimeMin(min).setTimeMax(max).setPageToken(pageToken).execute();

                    for (Event event : feed.getItems()) {
                        // Any failure while converting a single event is logged and only that
                        // event is skipped; the rest of the page is still read.
                        try {
                            CalendarEvent ce = new CalendarEvent();
                            String title = event.getSummary();
                            // All-day events carry a date instead of a dateTime on their start.
                            boolean allday = (event.getStart().getDate() != null);
                            Date begin;
                            Date end;
                            if (allday) {
                                begin = new Date(event.getStart().getDate().getValue());
                                end = new Date(event.getEnd().getDate().getValue());
                            } else {
                                begin = new Date(event.getStart().getDateTime().getValue());
                                end = new Date(event.getEnd().getDateTime().getValue());
                            }
                            String eventID = event.getId();
                            String status = event.getStatus();
                            String visibility = event.getVisibility();
                            Event.Organizer organizer = event.getOrganizer();

                            String desc = "";
                            if (event.getDescription() != null) {
                                desc = event.getDescription();
                            }

                            // Own events that were not quick-booked (their description lacks the
                            // quick-book text) show the creator's name; all other events show the
                            // organizer's.
                            if (event.getOrganizer().isSelf() && !desc.contains(_main.getString(R.string.quickbook_descrption_Text))) {
                                ce.setOrganizer(event.getCreator().getDisplayName());
                                // Falls back to a name taken from the email when the display name
                                // is null or empty.
                                if (ce.getOrganizer() == null || ce.getOrganizer().equals("")) {
                                    ce.setOrganizer(StringUtils.getNameFromEmail(event.getCreator().getEmail()));
                                }
                            } else {
                                ce.setOrganizer(organizer.getDisplayName());
                                if (ce.getOrganizer() == null || ce.getOrganizer().equals("")) {
                                    ce.setOrganizer(StringUtils.getNameFromEmail(organizer.getEmail()));
                                }
                            }


                            // A cancelled event is treated like one the calendar declined.
                            boolean isDeclined = status.equals("cancelled");

                            Map<String, AttendeesStatus> attendees = new HashMap<>();

                            try {
                                if (event.getAttendees() != null) {
                                    for (EventAttendee attendee : event.getAttendees()) {
                                        if (attendee != null) {
                                            String aemail = attendee.getEmail();
                                            String aname;
                                            if (attendee.getDisplayName() != null) {
                                                aname = attendee.getDisplayName();
                                            } else {
                                                aname = StringUtils.getNameFromEmail(aemail);
                                            }
                                            String astatus = attendee.getResponseStatus();
                                            // If the calendar's own attendee entry has declined,
                                            // the event is marked declined and the loop stops, so
                                            // the attendee map may be incomplete; declined events
                                            // are not returned anyway.
                                            if (!isDeclined && attendee.isSelf() && astatus.equals("declined")) {
                                                isDeclined = true;
                                                break;
                                            }

                                            if (aname.equals("")) {
                                                aname = StringUtils.getNameFromEmail(aemail);
                                            }

                                            // Keyed by name, so two attendees with the same name
                                            // keep only the status of the later one.
                                            attendees.put(aname, getAttenDeesStatus(astatus));
                                        }
                                    }
                                }
                            } catch (Exception ex) {

                            }

                            ce.setAttendees(attendees);

                            // Declined or cancelled events never reach the result list.
                            if (isDeclined == false) {
                                //check visibility checkbox
                                if (visibility != null && (visibility.equals("private") || visibility.equals("confidential"))) {
                                    title = "";
                                }

                                ce.setDescription(desc);
                                ce.setTitle(title);
                                ce.setAllDay(allday);
                                ce.setBegin(begin);
                                ce.setEnd(end);
                                ce.setEventID(eventID);
                                ce.setOrganizerEmail(event.getCreator().getEmail());

                                // The raw API event is kept because updateEvent sends it back to
                                // the server.
                                ce.setGoogleEvent(event);

                                // An event is skipped when ClockUtil.isEqual reports that its end
                                // equals the query start time.
                                if (!ClockUtil.isEqual(end, now)) {
                                    events.add(ce);
                                }
                            }
                        } catch (Exception err) {
                            _main.addLog(err);
                        }
                    }

                    pageToken = feed.getNextPageToken();
                } while (pageToken != null);

                // A complete paged read clears the last error and marks the connection as working.
                _error = "";
                _hasConnecton = true;
            }
        }
        catch (Exception ex) {
            // The first "Unauthorized" refreshes the token and client and tries once more with
            // firstTry false, so a second one falls through to the error branch.
            if (ex.getMessage() != null && ex.getMessage().contains("Unauthorized") && firstTry == true) {
                refreshClient();
                return getEvents(now, days, false);
            }
            else {
                // After startup, a failed load starts a new setup unless one is already in
                // progress.
                if (!_isLoading && !_isRestarting)
                    doSetup();
                _error = ex.getMessage();
                InformationHandler.logException(_main, TAG, "getEvents", ex);
                _hasConnecton = false;
            }
        }

        _main.addLog("GoogleCalendarWorker: getEvents: end: " + events.size());

        return events;
    }

    /**
     * Compares case-insensitively: "accepted" maps to CONFIRMED, "declined" to DECLINED, and
     * anything else to NONE. The status must not be null, because toLowerCase is called on it.
     */
    private AttendeesStatus getAttenDeesStatus(String status) {
        AttendeesStatus result;
        switch (status.toLowerCase())
        {
            case "accepted":
            {
                result = AttendeesStatus.CONFIRMED;
                break;
            }
            case "declined":
            {
                result = AttendeesStatus.DECLINED;
                break;
            }
            default:
                result = AttendeesStatus.NONE;
        }

        return result;
    }

    @Override
    public String addEvent(CalendarEvent event, String roomName, String noTitleText) {
        return addEvent(event,roomName,noTitleText,true);
    }

    /**
     * Returns the id the server gives the new event, or null if the insert fails.
     */
    private String addEvent(CalendarEvent event, String roomName, String noTitleText, boolean firstTry) {
        //NOTE: use of no title text here rather than in calendar event class
        String eventID = null;
        _main.addLog("GoogleCalendarWorker: addEvent");
        try {
            Event newEvent = new Event();
            // The start and end are sent as absolute times, labelled with the device's default
            // time zone id.
            TimeZone timeZone = TimeZone.getDefault();

            // Also changes the caller's event, whose empty title becomes noTitleText.
            if (event.getTitle().equals(""))
                event.setTitle(noTitleText);

            newEvent.setSummary(event.getTitle());

            EventDateTime start = new EventDateTime();
            start.setTimeZone(timeZone.getID());
            start.setDateTime(new DateTime(event.getBegin().getTime()));

            newEvent.setStart(start);

            EventDateTime end = new EventDateTime();
            end.setTimeZone(timeZone.getID());
            end.setDateTime(new DateTime(event.getEnd().getTime()));
            newEvent.setEnd(end);

            newEvent.setStatus("confirmed");

            // This fixed description marks the event as a quick booking, which getEvents checks
            // when choosing the organizer name to show.
            newEvent.setDescription(_main.getString(R.string.quickbook_descrption_Text));

            Event result = _client.events().insert(_calId, newEvent).execute();
            if (result != null)
                eventID = result.getId();
        }
        catch (Exception ex) {

            if (ex.getMessage() != null && ex.getMessage().contains("Unauthorized") && firstTry == true) {
                refreshClient();
                // Same single retry after "Unauthorized" as in getEvents.
                eventID = addEvent(event, roomName, noTitleText, false);
            }
            else {
                _hasConnecton = false;
                InformationHandler.logException(_main, TAG, "addEvent", ex);
            }
        }

        return eventID;
    }

    @Override
    public boolean deleteEvent(CalendarEvent event) {
        return deleteEvent(event,true);
    }

    /**
     * Returns true only if the delete request completed without an exception.
     */
    private boolean deleteEvent(CalendarEvent event, boolean firstTry) {
        boolean success = false;
        try {
            _client.events().delete(_calId, event.getEventID()).execute();
            success = true;
        }
        catch (Exception ex) {
            if (ex.getMessage() != null && ex.getMessage().contains("Unauthorized") && firstTry == true) {
                refreshClient();
                success = deleteEvent(event, false);
            }
            else {
                _hasConnecton = false;
                InformationHandler.logException(_main, TAG, "deleteEvent", ex);
            }
        }

        return success;
    }

    @Override
    public boolean updateEvent(CalendarEvent event) {
        return updateEvent(event,true);
    }

    /**
     * Sends the stored raw event, which getEvents set on each event it returned; the other fields
     * of the CalendarEvent are not copied into it here.
     */
    private boolean updateEvent(CalendarEvent event, boolean firstTry) {
        boolean success = false;
        try {

            //TODO:Trace and throw error
            _client.events().update(_calId, event.getEventID(), event.getGoogleEvent()).execute();
            success = true;
        }
        catch (Exception ex) {
            if (ex.getMessage() != null && ex.getMessage().contains("Unauthorized") && firstTry == true) {
                refreshClient();
                success = updateEvent(event, false);
            }
            else {
                _hasConnecton = false;
                InformationHandler.logException(_main, TAG, "updateEvent", ex);
            }
        }
        return success;
    }

    /**
     * Cancelling deletes the event outright.
     */
    @Override
    public boolean cancelEvent(CalendarEvent event) {
        return deleteEvent(event);
    }

    /*
    Check that Google Settings are valid by testing that the CalendarID & Refresh Token are set
     */
    @Override
    public boolean checkSettings()
    {
        // Checks only that both values are non-null and non-empty; whether they are correct is
        // found out only when the server is contacted.
        return !(_calId == null || _calId.equals("") || _refreshToken == null || _refreshToken.equals(""));
    }
//End: Calendar

    /*
    Check the calendar connection by running through getEvents
     */
    @Override
    public String checkConnection()
    {
        // While the first setup is still running this returns "" without contacting the server.
        // Otherwise it runs a one-day load and returns "" on success or the stored error.
        if(!_isLoading)
        {
            getEvents(new Date(), 1);   //Return shouldn't need to be checked as just checking for errors
            return (_hasConnecton) ? "" : _error;
        }
        return "";
    }

    /*
    Are there any errors?
     */
    @Override
    public boolean hasErrors()
    {
        return !_hasConnecton;
    }

    public String getCalendarID() {
        return _calId;
    }

    public com.google.api.services.calendar.Calendar getClient() {
        return _client;
    }

    /**
     * The credential carries only the current access token, so an expired token is handled by the
     * retry on "Unauthorized", not by the credential.
     */
    private void setCredentials() {
        _credential = new Credential(BearerToken.authorizationHeaderAccessMethod())
                .setAccessToken(_accessToken);
    }

    /**
     * Order matters: updateToken fills _accessToken, setCredentials reads it, and the builder also
     * needs _jsonFactory from setCalendar. A failure at any step is logged and marks the
     * connection as down.
     */
    public void refreshClient() {
        try {
            updateToken();
            setCredentials();
            _client = new com.google.api.services.calendar.Calendar.Builder(_httpTransport, _jsonFactory, _credential).setApplicationName(_appId).build();
        }
        catch (Exception ex) {
            _hasConnecton = false;
            InformationHandler.logException(_main, TAG, "refreshClient", ex);
        }
    }

    /**
     * Exchanges the refresh token for a new access token at the OAuth token endpoint. On success
     * _hasConnecton becomes true before any calendar call is made.
     */
    private void updateToken() {
        try {
            RefreshTokenRequest req = new RefreshTokenRequest(_httpTransport, _jsonFactory, new GenericUrl("https://accounts.google.com/o/oauth2/token"), _refreshToken);
            req.set("client_id", _clientId);
            req.set("client_secret", _clientSecret);
            TokenResponse response = req.execute();
            _accessToken = response.getAccessToken();
            _hasConnecton = true;
        }
        catch (Exception ex) {
            InformationHandler.logException(_main, TAG, "updateToken", ex);
            _hasConnecton = false;
        }
    }
//Start: Watchable

    /*
    This is where the message will come to for the push to indicate changes
     */
    @Override
    public void update(Observable observable, Object data)
    {
        // "NA" means no push id was stored when the worker was built. The preference is read
        // again, so a later notification can set up watching; this call does not.
        if (!_pushid.equals("NA")) {
            // A background thread is used because setupWatching makes network calls.
            Thread trd = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    Looper.prepare();

                    try {
                        setupWatching();
                    }
                    catch (Exception ex)
                    {
                        _hasConnecton = false;
                        InformationHandler.logException(_main, TAG, "update", ex);
                    }
                }
            });

            trd.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
            {
                @Override
                public void uncaughtException(Thread thread, Throwable ex)
                {
                    InformationHandler.logException(_main, TAG, "update", ex);
                }
            });

            trd.start();
        }
        else {
            _pushid = PreferenceWrapper.getString(_prefs, _main.getString(R.string.pref_pushy_id), "NA");
        }
    }

    private void setupWatching()
    {
        // Nothing happens during the first load or when watching is turned off. A new channel is
        // started only when none exists or the current one has expired.
        if(_isLoading == false && _shouldWatch == true)
        {
            if(_watching != null)
            {
                if (_watching.getExpiration() < _main.getClock().getTime()) {
                    try {
                        startWatching(_message);
                    } catch (Exception ex) {
                        _hasConnecton = false;
                        InformationHandler.logException(_main, TAG, "setupWatching", ex);
                    }
                }
            }
            else
            {
                try
                {
                    startWatching(_message);
                }
                catch (Exception ex)
                {
                    _hasConnecton = false;
                    InformationHandler.logException(_main, TAG, "setupWatching", ex);
                }
            }
        }
    }

    private void startWatching(String message)
    {
        // Any previously stored channel is stopped first, so at most one channel per prefix is
        // recorded.
        stopWatching();

        _watching = GoogleCalendarWatcher.startWatching(_main, this, _key, _pushid, _major, _type, message);
        if (_watching != null) {
            // The new channel's resource id and id are saved under the prefixed keys so that
            // stopWatching can find them later, even after a restart.
            _prefs.edit().putString(_prefix + _main.getString(R.string.pref_v4_gcalapi_watch_resourceid), _watching.getResourceId()).apply();
            _prefs.edit().putString(_prefix + _main.getString(R.string.pref_v4_gcalapi_watch_id), _watching.getId()).apply();

            // If the watcher returns null, _hasConnecton keeps the false value set by
            // stopWatching.
            _hasConnecton = true;
        }
    }

    public void stopWatching()
    {
        // Missing keys read as empty strings, which are passed to the watcher as they are.
        String id = PreferenceWrapper.getString(_prefs, _prefix + _main.getString(R.string.pref_v4_gcalapi_watch_id), "");
        String resourceID = PreferenceWrapper.getString(_prefs, _prefix + _main.getString(R.string.pref_v4_gcalapi_watch_resourceid), "");

        GoogleCalendarWatcher.stopWatching(_main, this, id, resourceID);

        // The stored ids are cleared whether or not the stop request succeeded.
        _prefs.edit().putString(_prefix + _main.getString(R.string.pref_v4_gcalapi_watch_resourceid), "").apply();    //do we want to do this?
        _prefs.edit().putString(_prefix + _main.getString(R.string.pref_v4_gcalapi_watch_id), "").apply(); //do we want to do this?

        // Stopping always marks the connection as down until a watch start or a load sets it
        // again.
        _hasConnecton = false;
    }

    @Override
    public boolean isPush()
    {
        return true;
    }
//End: Watchable

    @Override
    public boolean isLoading()
    {
        return _isLoading;
    }

    @Override
    public boolean isRunning()
    {
        return _isRunning;
    }

    @Override
    public String getError()
    {
        // Settings problems take priority over the stored error message.
        return (!checkSettings()) ? "Your Google Settings seems to be wrong! Please check settings in RDC and reload..." : _error;
    }

    @Override
    public void stopLoad() {
        // Cancels only the retry timer; a setup thread that is already running still finishes and
        // posts its result.
        if (_timer != null)
            _timer.cancel();
    }

    @Override
    public int hashCode() {
        // Combines the calendar id and license key with the multipliers 131 and 37, so workers
        // with the same calendar and key hash alike.
        int result = 131;
        result = 37 * result + _calId.hashCode();
        result = 37 * result + _key.hashCode();
        return result;
    }

    @Override
    public void killConnection() {
    }
}
