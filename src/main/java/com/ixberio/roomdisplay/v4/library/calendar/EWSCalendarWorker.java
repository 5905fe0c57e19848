/*
 * Connects a room display to an Exchange calendar through EWS and keeps the room's appointments
 * available to the rest of the app. The constructors read connection settings from shared
 * preferences or from arguments and normalize the server URL. doStartupLoad runs doSetup, which
 * builds the Service on a background thread, resolves a time zone and runs a one-day getEvents
 * probe, then posts MSG_OK or MSG_ERROR to a Handler that updates warnings, a toast and the
 * observable. A 60-second Timer reruns doSetup until an OK message cancels it. The read and write
 * methods share the _service and _room built in setupWorker, so they depend on setup having run.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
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
import com.independentsoft.exchange.Appointment;
import com.independentsoft.exchange.AppointmentPropertyPath;
import com.independentsoft.exchange.Attendee;
import com.independentsoft.exchange.Body;
import com.independentsoft.exchange.CalendarView;
import com.independentsoft.exchange.CancelItem;
import com.independentsoft.exchange.FindItemResponse;
import com.independentsoft.exchange.GetServerTimeZonesResponse;
import com.independentsoft.exchange.Identity;
import com.independentsoft.exchange.ItemId;
import com.independentsoft.exchange.Mailbox;
import com.independentsoft.exchange.MeetingStatus;
import com.independentsoft.exchange.OwaOptions;
import com.independentsoft.exchange.Property;
import com.independentsoft.exchange.RequestServerVersion;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.ServiceException;
import com.independentsoft.exchange.StandardFolder;
import com.independentsoft.exchange.StandardFolderId;
import com.independentsoft.exchange.TimeZone;
import com.independentsoft.exchange.TimeZoneDefinition;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class EWSCalendarWorker implements ICalendarWorker, Observer {
    /**
     * Codes the setup thread posts to the handler; MSG_OK ends loading and stops the retry timer,
     * while MSG_ERROR leaves the timer running.
     */
    private static final int MSG_OK = 0;
    private static final int MSG_ERROR = 1;
    private static final String TAG = "EWSCalendarWorker";

    private GoGetActivity _main;
    private GenericObservable _observer;

    /**
     * Connection settings that setupWorker and hashCode read; the preference constructor fills
     * them from shared preferences and the other constructors from their arguments.
     */
    private String _domain = "", _server = "", _user = "", _password = "", _roomEmail = "";
    private Boolean _useHTTP = false;
    private Boolean _use2007 = false;
    private String _impUser = "";
    private Boolean _impEnabled = false;

    /**
     * _isLoading stays true from construction until the first MSG_OK, and while it is true
     * addEvent and checkConnection return an empty string. _isRestarting is set by doSetup and
     * cleared by MSG_OK, and getEvents checks both flags so it does not start a second setup.
     */
    private boolean _isLoading;
    private boolean _isRunning;
    private boolean _isRestarting;

    /**
     * Starts true and is rewritten by every getEvents call and by doSetup's catch; hasErrors and
     * checkConnection report its negation.
     */
    private Boolean _hasConnecton = true;

    /**
     * One-shot watchdog timer from setupTimer; each doSetup replaces it, and only MSG_OK or
     * stopLoad cancels it.
     */
    private Timer _timer;
    private Thread _thread;
    private Thread _watcherThread;
    private WSTimerTask _wsTimerTask;
    /**
     * Only stored and returned here, through isPush and isShouldWatch.
     */
    private boolean _shouldWatch = false;
    /**
     * _disableError keeps the handler from posting warning updates and toasts, and _disableToast,
     * set by muteToast, suppresses only the toast.
     */
    private boolean _disableError = false;
    private boolean _disableToast = false;

    private String _error;

    /**
     * setTimeZone fills these. addEvent uses the 2010 definition when it exists and 2007 mode is
     * off, and otherwise uses the offset-based 2007 zone.
     */
    private TimeZoneDefinition _timeZone2010;
    private TimeZone _timeZone2007;

    private Service _service;
    private Mailbox _room;

    /**
     * Stored only by the constructor that takes an action.
     */
    private ICalendarAction _calendarAction;

    public EWSCalendarWorker(final GoGetActivity main, final Context context, final SharedPreferences preferences, GenericObservable observer) {
        super();

        _main = main;
        _observer = observer;
        _isLoading = true;
        _isRunning = false;
        _isRestarting = false;

        // Setting keys come from string resources, and a missing value becomes an empty string.
        _domain = preferences.getString(context.getString(R.string.config_v4_ews_domain), "");
        _server = preferences.getString(context.getString(R.string.config_v4_ews_url), "").trim();
        _error = "";

        // The suffix is appended only when the path is not already present, compared
        // case-insensitively. Every "//" after the scheme is then collapsed to "/".
        if (!_server.toLowerCase().contains("/ews/exchange.asmx")) {
            // A server value that ends in a slash gives a double slash before "ews". The replace
            // collapses it, and the lookbehind keeps the double slash that follows the scheme's
            // colon.
            _server = _server + "/ews/exchange.asmx";
            _server = _server.replaceAll("(?<!:)//", "/");
        }
        _user = preferences.getString(context.getString(R.string.config_v4_ews_username), "");

        // When the local password flag is on, the locally stored password replaces the configured
        // one.
        boolean exchangePasswordEnabled = PreferenceWrapper.getBoolean(preferences, context.getString(R.string.pref_v4_local_exchange_password_enabled), false);
        if (exchangePasswordEnabled) {
            _password = PreferenceWrapper.getString(preferences, context.getString(R.string.pref_v4_local_exchange_password), "");
        } else {
            _password = preferences.getString(context.getString(R.string.config_v4_ews_password), "");
        }
        _roomEmail = preferences.getString(context.getString(R.string.config_v4_ews_resource_email), "");

        _useHTTP = preferences.getBoolean(context.getString(R.string.config_v4_ews_http), false);
        _use2007 = preferences.getBoolean(context.getString(R.string.config_v4_ews_2007), false);
        _impUser = preferences.getString(context.getString(R.string.config_v4_ews_impersonated_user), "");
        _impEnabled = preferences.getBoolean(context.getString(R.string.config_v4_ews_impersonation_enabled), false);

        // The password is left out of this diagnostic message.
        _main.addMessage("EWSCalendarWorker:\nServer: " + _server + "\nUser: " + _user + "\nDomain: " + _domain + "\nRoom Email: " + _roomEmail + "\nUse HTTP: " + _useHTTP + "\nUse 2007: " + _use2007 + "\nUse IMP: " + _impEnabled + "\nIMP User: " + _impUser);
    }

    /**
     * Takes the settings as arguments. Unlike the preference constructor, it does not trim the
     * server URL, and the local password preference still takes precedence over the password
     * argument.
     */
    public EWSCalendarWorker(final GoGetActivity main, final Context context, final SharedPreferences preferences, GenericObservable observer, String ewsDomain, String ewsServerURL, String ewsServiceAccount, String ewsServiceAccountPassword, String ewsResourceEmail, boolean ewsUseHTTP, boolean ewsUse2007, boolean impEnabled, String impUser) {

        super();
        _error = "";
        _main = main;
        _observer = observer;
        _isLoading = true;
        _isRestarting = false;

        _domain = ewsDomain;
        _server = ewsServerURL;
        if (!_server.toLowerCase().contains("/ews/exchange.asmx")) {
            _server = _server + "/ews/exchange.asmx";
            _server = _server.replaceAll("(?<!:)//", "/");
        }
        _user = ewsServiceAccount;

        boolean exchangePasswordEnabled = PreferenceWrapper.getBoolean(preferences, context.getString(R.string.pref_v4_local_exchange_password_enabled), false);
        if (exchangePasswordEnabled) {
            _password = PreferenceWrapper.getString(preferences, context.getString(R.string.pref_v4_local_exchange_password), "");
        } else {
            _password = ewsServiceAccountPassword;
        }
        _roomEmail = ewsResourceEmail;

        _useHTTP = ewsUseHTTP;
        _use2007 = ewsUse2007;

        _impUser = impUser;
        _impEnabled = impEnabled;

        _main.addMessage("EWSCalendarWorker:\nServer: " + _server + "\nUser: " + _user + "\nDomain: " + _domain + "\nRoom Email: " + _roomEmail + "\nUse HTTP: " + _useHTTP + "\nUse 2007: " + _use2007);
    }

    /**
     * Same as the argument constructor, and also sets whether the handler suppresses warnings and
     * toasts.
     */
    public EWSCalendarWorker(final GoGetActivity main, final Context context, final SharedPreferences preferences, GenericObservable observer, String ewsDomain, String ewsServerURL, String ewsServiceAccount, String ewsServiceAccountPassword, String ewsResourceEmail, boolean ewsUseHTTP, boolean ewsUse2007, boolean impEnabled, String impUser, boolean disableError) {
        this(main, context, preferences, observer, ewsDomain, ewsServerURL, ewsServiceAccount, ewsServiceAccountPassword, ewsResourceEmail, ewsUseHTTP, ewsUse2007, impEnabled, impUser);
        _disableError = disableError;
    }

    /**
     * Same as the argument constructor, and also keeps the given calendar action.
     */
    public EWSCalendarWorker(final GoGetActivity main, final Context context, final SharedPreferences preferences, GenericObservable observer, String ewsDomain, String ewsServerURL, String ewsServiceAccount, String ewsServiceAccountPassword, String ewsResourceEmail, boolean ewsUseHTTP, boolean ewsUse2007, boolean impEnabled, String impUser, ICalendarAction action) {
        this(main, context, preferences, observer, ewsDomain, ewsServerURL, ewsServiceAccount, ewsServiceAccountPassword, ewsResourceEmail, ewsUseHTTP, ewsUse2007, impEnabled, impUser);
        _calendarAction = action;
    }

    /**
     * Built without an explicit Looper, so it runs messages on the Looper of the thread that
     * constructed the worker; the setup thread posts its results here.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            _main.addLog("EWSCalendarWorker: handleMessage");

            try {
                // Both branches pass warning key "99" to the activity, with true after a
                // successful probe and false after a failed one.
                switch (msg.what) {
                    case MSG_OK:
                        if (!_disableError) {
                            if (_main instanceof IMainActivity) {
                                ((IMainActivity) _main).triggerWarningObservable("99", true);
                            }
                            _main.addLog("EWSCalendarWorker: handler: no error");
                        }

                        // Cancelling here stops the pending 60-second retry, which is why a
                        // successful setup ends the restart loop.
                        if (_timer != null) {
                            _timer.cancel();
                        }

                        // This is the only place loading ends, so the first successful setup is
                        // what enables addEvent and checkConnection.
                        _isLoading = false;
                        _isRestarting = false;
                        _observer.triggerChanged();
                        break;
                    case MSG_ERROR:
                        if (!_disableError) {

                            if (_main instanceof IMainActivity) {
                                ((IMainActivity) _main).triggerWarningObservable("99", false);
                            }
                            _main.addLog("EWSCalendarWorker: handler: error");
                        }

                        // The message and toast appear only while the first connection is still
                        // loading; errors after that are reported only through the warning
                        // observable.
                        if (_isLoading) {
                            _main.addMessage("EWSCalendarWorker: " + "Connection error with Exchange: " + getError());
                            if (!_disableError && !_disableToast) {
                                // Posted to the UI thread because a Toast must be shown there, and
                                // this handler runs on whichever thread constructed the worker.
                                _main.runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            Toast.makeText(_main, "Connection error with Exchange: " + getError(), Toast.LENGTH_LONG).show();
                                        } catch (Throwable ex) {
                                            Log.e(TAG, "handler.handleMessage", ex);
                                            //probably gui is not visible...
                                        }
                                    }
                                });
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (Throwable ex) {
                InformationHandler.logException(_main, TAG, "handler.handleMessage", ex);
            }
        }
    };

    @Override
    public void doStartupLoad() {
        // Startup loading is a single doSetup; its timer keeps retrying until the handler receives
        // MSG_OK.
        doSetup();
    }

    /**
     * Fires 60 seconds after setupTimer unless it was cancelled first. It calls doSetup again,
     * which schedules a new timer, so failed setups repeat once a minute.
     */
    class WSTimerTask extends TimerTask {

        @Override
        public void run() {
            _main.addLog("WSTimerTask: timeout");
            doSetup();
        }

    }

    private void doSetup() {
        _main.addMessage("EWSCalendarWorker: doSetup");
        // Set before the thread starts, so a getEvents failure during setup does not launch a
        // nested doSetup.
        _isRestarting = true;
        _thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Prepares a Looper for this worker thread; loop() is not called afterwards.
                Looper.prepare();
                try {
                    setupWorker();

                    // A one-day probe whose list is discarded; only the _hasConnecton flag it sets
                    // is used below.
                    getEvents(new Date(), 1);

                    if (_hasConnecton) {
                        handler.sendEmptyMessage(MSG_OK);
                    } else {
                        handler.sendEmptyMessage(MSG_ERROR);
                    }
                } catch (Exception err) {
                    // Keeps the exception text for getError and the handler's toast.
                    _error = err.toString();
                    _hasConnecton = false;
                    _main.addLog(err);
                    handler.sendEmptyMessage(MSG_ERROR);
                }
            }
        });

        // Logs throwables that escape the run method, which catches only Exception.
        _thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                InformationHandler.logException(_main, TAG, "doSetup", ex);
            }
        });

        _thread.start();

        // The timer is armed right after the thread starts, so a setup that hangs or fails is
        // retried after 60 seconds.
        setupTimer();
    }

    private void setupTimer() {
        _main.addLog("EWSCalendarWorker: setupTimer");

        // Only one retry stays pending. A cancelled Timer cannot schedule again, so a new one is
        // created each time.
        if (_timer != null) {

            _timer.cancel();
        }

        _timer = new Timer();
        _wsTimerTask = new WSTimerTask();
        // Schedules the task once, after 60000 ms (60 s).
        _timer.schedule(_wsTimerTask, 60000);
    }

    /**
     * Builds a new Service on each setup, replacing the previous one that the CRUD methods share.
     */
    private void setupWorker() {

        try {

            // A non-empty domain selects the constructor that takes a domain; otherwise only the
            // user and password are passed.
            if (_domain != null && !_domain.equals("")) {
                _service = new Service(_server, _user, _password, _domain);
            } else {
                _service = new Service(_server, _user, _password);
            }

            // Impersonation makes requests act as _impUser.
            if (_impEnabled) {
                _service.setExchangeImpersonation(new Identity(_impUser));
                _main.addLog("WSCalendarWorkers: setupWorker: Impersonation enabled: " + _impUser);
            }

            // HTTP mode sets 40000 ms (40 s) read and connect timeouts; otherwise the library
            // defaults apply.
            if (_useHTTP) {
                _service.setHttpURLConnection(true);
                _service.setReadTimeout(40000);
                _service.setConnectTimeout(40000);
            }

            // Time zones are resolved only on the first setup. setTimeZone always sets the 2007
            // zone unless it throws, so later restarts reuse the result.
            if (_timeZone2010 == null && _timeZone2007 == null) {
                _main.addMessage("WSCalendarWorkers: setupWorker: timeZones not set");

                setTimeZone();
            } else {
                _main.addLog("WSCalendarWorkers: setupWorker: timeZones already set: Use 2007: " + _use2007);
            }

            // If the 2010 lookup returned nothing, 2007 mode is switched on for the rest of the
            // worker's life. After that, addEvent uses the meeting time zone and later setTimeZone
            // calls skip the 2010 lookup.
            if (_timeZone2010 != null) {
                _main.addLog("WSCalendarWorkers: setupWorker: timeZones 2010 set: " + _timeZone2010.getName());

            } else {

                // No 2010 time zone definition available, fall back to 2007 mode
                _use2007 = true;
                _main.addLog("WSCalendarWorkers: setupWorker: timeZones 2007 set: " + _timeZone2007.getName());
            }

            _room = new Mailbox(_roomEmail);
        } catch (Throwable ex) {
            InformationHandler.logException(_main, TAG, "setupWorker", ex);
        }
    }

    /**
     * Always rebuilds the offset-based 2007 zone, and tries the server's 2010 definition only when
     * 2007 mode is off.
     */
    public void setTimeZone() {
        try {

            int offset = getTimezoneOffset();

            // Takes the negated whole-hour offset, so a device two hours ahead of UTC gives
            // TimeZone(-2).
            _timeZone2007 = new TimeZone(-offset);
            _timeZone2007.setName(java.util.Calendar.getInstance().getTimeZone().getDisplayName());

            // Reset first, so a failed lookup leaves null and setupWorker switches to 2007 mode.
            _timeZone2010 = null;
            if (!_use2007) {
                try {
                    // The shared service's request version is set to 2010 before the time zone
                    // calls, and addEvent sets it again for each booking.
                    _service.setRequestServerVersion(RequestServerVersion.EXCHANGE_2010);
                    _timeZone2010 = getTimeZone(_service);
                } catch (Throwable ex) {
                    InformationHandler.logException(_main, TAG, "setTimeZone", ex);
                }
            }
        } catch (Throwable ex) {
            InformationHandler.logException(_main, TAG, "setTimeZone", ex);
        }
    }

    /**
     * Gives the offset in whole hours, adding one when the current time falls in daylight saving.
     * A raw offset of 3,600,000 ms gives 1, or 2 in summer. Integer division truncates, so +5:30
     * becomes 5 and -3:30 becomes -3.
     */
    private static int getTimezoneOffset() {
        final java.util.Calendar cal = java.util.Calendar.getInstance();
        final java.util.TimeZone tz = cal.getTimeZone();

        /* date is irrelevant */
        int offset = (tz.getRawOffset() / 1000 / 60 / 60);

        if (tz.inDaylightTime(cal.getTime())) {
            offset++;
        }
        return offset;
    }

    private static String parseTimeZoneOffset() {
        return parseTimeZoneOffset(getTimezoneOffset());
    }

    @SuppressLint("DefaultLocale")
    private static String parseTimeZoneOffset(final int offset) {
        // Formats the sign and two digits: 2 gives "UTC+02:00", -5 gives "UTC-05:00" and 0 gives
        // "UTC+00:00".
        return String.format("UTC%s%02d:00", offset >= 0 ? "+" : "-", Math.abs(offset));
    }

    @Override
    public ArrayList<CalendarEvent> getEvents(Date now, int days) {

        _main.addLog("WSCalendarWorkers: getEvents: start: " + now.toString());
        ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();

        try {
            Date end = CalendarUtils.getNextDay(now, days);

            CalendarView view = new CalendarView(now, end);

            StandardFolderId roomCalendarFolder = new StandardFolderId(StandardFolder.CALENDAR, _room);
            FindItemResponse response = _service.findItem(roomCalendarFolder, AppointmentPropertyPath.getAllPropertyPaths(), view);

            for (int i = 0; i < response.getItems().size(); i++) {
                // Items that are not appointments are skipped.
                if (response.getItems().get(i) instanceof Appointment) {
                    Appointment appointment = (Appointment) response.getItems().get(i);
                    MeetingStatus status = appointment.getMeetingStatus();

                    // Meetings with CANCELED status are dropped here, and isCancelled is checked
                    // again before adding.
                    if (!status.equals(MeetingStatus.CANCELED)) {
                        CalendarEvent ce = new CalendarEvent();

                        // Private appointments get an empty title, so their subject is never
                        // copied.
                        if (!appointment.isPrivate()) {
                            ce.setTitle(appointment.getSubject());
                        } else {
                            ce.setTitle("");
                        }

                        String desc = "";
                        if (appointment.getBodyPlainText() != null) {
                            desc = appointment.getBodyPlainText();
                        }

                        ce.setDescription(desc);

                        // The id and change key are kept so deleteEvent, updateEvent and
                        // cancelEvent can rebuild the ItemId. A stale change key makes those calls
                        // fail.
                        ce.setChangeKey(appointment.getItemId().getChangeKey());
                        ce.setEventID(appointment.getItemId().getId());
                        ce.setAllDay(appointment.isAllDayEvent());

                        ce.setBegin(appointment.getStartTime());
                        Date appointmentEnd = appointment.getEndTime();
                        ce.setEnd(appointmentEnd);

                        // Unlike the organizer name below, a failure reading the organizer email
                        // is not caught locally and ends the whole fetch through the outer catch.
                        ce.setOrganizerEmail(appointment.getOrganizer().getEmailAddress());
                        try {
                            ce.setOrganizer(appointment.getOrganizer().getName());
                        } catch (Throwable ex) {
                            InformationHandler.logException(_main, TAG, "getEvents", ex);
                        }

                        // Attendees are keyed by display name, so two attendees with the same name
                        // leave only the last one. An empty name is replaced by one derived from
                        // the email.
                        Map<String, AttendeesStatus> attendees = new HashMap<String, AttendeesStatus>();
                        // Any exception in this loop is swallowed, and the event keeps the
                        // attendees added before the failure.
                        try {
                            if (appointment.getRequiredAttendees() != null) {

                                for (Attendee attendee : appointment.getRequiredAttendees()) {
                                    if (attendee != null) {
                                        Mailbox mailbox = attendee.getMailbox();
                                        String aname = mailbox.getName();
                                        String aemail = mailbox.getEmailAddress();
                                        String astatus = attendee.getResponseType().toString();

                                        if (aname.equals("")) {
                                            aname = StringUtils.getNameFromEmail(aemail);
                                        }

                                        attendees.put(aname, getAttenDeesStatus(astatus));
                                    }
                                }
                            }
                        } catch (Exception e) {

                        }
                        ce.setAttendees(attendees);

                        // Events whose end equals now, as judged by ClockUtil.isEqual, are left
                        // out along with cancelled ones.
                        if (!appointment.isCancelled() && !ClockUtil.isEqual(appointmentEnd, now)) {
                            events.add(ce);
                        }
                    }
                }
            }

            // The error is cleared only after the full loop succeeds.
            _hasConnecton = true;
            _error = "";

        } catch (Exception err) {

            // A failure after loading, when no setup is running, starts a new doSetup. During
            // loading or a restart, the running setup's timer handles retries. getMessage can be
            // null, unlike the toString used in doSetup.
            if (!_isLoading && !_isRestarting) {
                doSetup();
            }
            _error = err.getMessage();
            _hasConnecton = false;
        }
        _main.addLog("WSCalendarWorkers: getEvents: end: " + events.size());
        return events;
    }

    /**
     * Compares lower-cased text: "Accepted" gives CONFIRMED, "Declined" gives DECLINED and
     * "Organizer" gives ORGANIZER. Any other text maps to NONE.
     */
    static AttendeesStatus getAttenDeesStatus(String status) {
        AttendeesStatus r;

        switch (status.toLowerCase()) {
            case "accepted":
                r = AttendeesStatus.CONFIRMED;
                break;

            case "declined":
                r = AttendeesStatus.DECLINED;
                break;

            case "organizer":
                r = AttendeesStatus.ORGANIZER;
                break;

            default:
                r = AttendeesStatus.NONE;
                break;
        }

        return r;
    }

    @Override
    public String addEvent(CalendarEvent event, String roomName, String noTitleText) {
        String r;

        if (!_isLoading) {
            _main.addLog("WSCalendarWorkers: addEvent");
            try {
                StandardFolderId calendar = new StandardFolderId(StandardFolder.CALENDAR, _room);
                Appointment appointment = new Appointment();

                if (event.getTitle().equals("")) {
                    event.setTitle(noTitleText);
                }
                appointment.setSubject(event.getTitle());
                // Every booking gets the same fixed description from the resources.
                appointment.setBody(new Body(_main.getString(R.string.quickbook_descrption_Text)));

                // Both the request version on the shared service and the way the time zone is
                // attached follow the mode: start and end zone definitions for 2010, or a single
                // meeting zone for 2007.
                if (!_use2007 && _timeZone2010 != null) {
                    _service.setRequestServerVersion(RequestServerVersion.EXCHANGE_2010);
                    appointment.setStartTimeZone(_timeZone2010);
                    appointment.setEndTimeZone(_timeZone2010);

                    _main.addLog("WSCalendarWorkers: addEvent: timezone definition: " + _timeZone2010.getName());
                } else {
                    _service.setRequestServerVersion(RequestServerVersion.EXCHANGE_2007);
                    appointment.setMeetingTimeZone(_timeZone2007);

                    _main.addLog("WSCalendarWorkers: addEvent: timezone device: " + _timeZone2007.getName());
                    _main.addLog("WSCalendarWorkers: addEvent: timezone converted offset: " + _timeZone2007.getOffset());
                }

                appointment.setStartTime(event.getBegin());
                _main.addLog("WSCalendarWorkers: addEvent: StartTime: " + event.getBegin().toGMTString());
                appointment.setEndTime(event.getEnd());
                _main.addLog("WSCalendarWorkers: addEvent: EndTime: " + event.getEnd().toGMTString());

                // Created in the room's calendar folder.
                r = _service.createItem(appointment, calendar).getId();
            } catch (Throwable ex) {
                InformationHandler.logException(_main, TAG, "addEvent", ex);
                r = null;
            }
        } else {
            r = "";
        }

        return r;
    }

    @Override
    public boolean deleteEvent(CalendarEvent event) {
        _main.addLog("WSCalendarWorkers: deleteEvent");
        boolean r = false;

        try {
            ItemId itemId = new ItemId(event.getEventID(), event.getChangeKey());
            _service.deleteItem(itemId);

            r = true;
        } catch (Throwable ex) {
            InformationHandler.logException(_main, TAG, "deleteEvent", ex);
        }

        return r;
    }

    /**
     * Sends only the end time, so other changes on the event are not written; returns false on any
     * failure.
     */
    @Override
    public boolean updateEvent(CalendarEvent event) {
        _main.addLog("WSCalendarWorkers: updateEvent");
        boolean r = false;

        try {
            ItemId itemId = new ItemId(event.getEventID(), event.getChangeKey());
            Property endTimeProperty = new Property(AppointmentPropertyPath.END_TIME, event.getEnd());

            List<Property> properties = new ArrayList<Property>();
            properties.add(endTimeProperty);

            _service.updateItem(itemId, properties);

            r = true;
        } catch (Throwable ex) {
            InformationHandler.logException(_main, TAG, "updateEvent", ex);
        }

        return r;
    }

    /**
     * Tries a meeting cancellation first; when that fails, the result comes from deleteEvent.
     */
    @Override
    public boolean cancelEvent(CalendarEvent event) {
        _main.addLog("WSCalendarWorkers: cancelEvent");
        boolean r = false;

        try {
            ItemId itemId = new ItemId(event.getEventID(), event.getChangeKey());
            CancelItem cancelItem = new CancelItem(itemId);
            _service.cancelMeetingRequest(cancelItem);

            r = true;
        } catch (Throwable ex) {
            InformationHandler.logException(_main, TAG, "cancelEvent", ex);

            // Cancelling failed, fall back to deleting the item
            r = deleteEvent(event);
        }

        return r;
    }

    @Override
    public boolean checkSettings() {
        // Requires server, user, password and room email to be non-null and non-empty; domain and
        // impersonation are optional.
        return _server != null && _user != null && _password != null && _roomEmail != null && !_server.equals("") && !_user.equals("") && !_password.equals("") && !_roomEmail.equals("");
    }

    /**
     * Runs a one-day fetch on the caller's thread. Returns an empty string when connected or still
     * loading, the last error text when the fetch failed, or a fixed message for incomplete
     * settings.
     */
    @Override
    public String checkConnection() {
        String r;
        if (!_isLoading) {
            if (checkSettings()) {
                getEvents(new Date(), 1);

                if (_hasConnecton) {

                    r = "";
                } else {

                    r = _error;
                }
            } else {
                r = "There is something wrong with your settings!";
            }
        } else {
            r = "";
        }

        return r;
    }

    @Override
    public boolean hasErrors() {
        return !_hasConnecton;
    }

    /**
     * Tries two strategies. The first returns the first definition for the OWA options' time zone.
     * The fallback scans all server zones for a name containing parseTimeZoneOffset's text at an
     * index above 0, so "(UTC+02:00) ..." matches at index 1 but a name starting with the offset
     * does not. Returns null when neither finds a zone.
     */
    private static TimeZoneDefinition getTimeZone(Service ews) throws ServiceException {
        TimeZoneDefinition r = null;

        try {
            OwaOptions options = ews.getOwaOptions();
            if (options != null) {
                String owaTimezone = options.getTimeZone();
                if (owaTimezone != null) {
                    GetServerTimeZonesResponse timezoneResponse = ews
                            .getServerTimeZones(owaTimezone);
                    List<TimeZoneDefinition> timezoneDefs = timezoneResponse.getTimeZoneDefinitions();
                    Iterator<TimeZoneDefinition> iterator = timezoneDefs.iterator();
                    if (iterator.hasNext()) {
                        return iterator.next();
                    }
                }
            }
        } catch (Throwable ex) {
            // Logged with a null activity because this static method has none.
            InformationHandler.logException(null, TAG, "getTimeZone", ex);
        }

        try {
            GetServerTimeZonesResponse timezoneResponse = ews.getServerTimeZones();
            String windowsTimezoneId = parseTimeZoneOffset();
            List<TimeZoneDefinition> timezoneDefs = timezoneResponse
                    .getTimeZoneDefinitions();
            for (TimeZoneDefinition tz : timezoneDefs) {
                if (tz.getName().indexOf(windowsTimezoneId) > 0) {
                    r = tz;
                    break;
                }
            }
        } catch (Throwable ex) {
            // An "unauthorized" message goes to the weakly held main activity as a password hint
            // instead of the exception log.
            if (ex.getMessage() != null && ex.getMessage().toLowerCase().contains("unauthorized")) {
                GoGetActivity activity = InformationHandler.getWeakMainActivity();

                if (activity != null) {
                    activity.addMessage("Exchange _password is wrong or not authorized.");
                }
            } else {
                InformationHandler.logException(null, TAG, "getTimeZone", ex);
            }
        }

        return r;
    }

    @Override
    public boolean isPush() {
        // Reports the same flag as isShouldWatch.
        return _shouldWatch;
    }

    @Override
    public boolean isLoading() {
        return _isLoading;
    }

    @Override
    public boolean isRunning() {
        return _isRunning;
    }

    @Override
    public String getError() {
        return _error;
    }

    @Override
    public void stopLoad() {
        // Cancels only the retry timer; a setup thread that is already running continues.
        if (_timer != null) {
            _timer.cancel();
        }
    }

    @Override
    public boolean isShouldWatch() {
        return _shouldWatch;
    }

    @Override
    public void setShouldWatch(boolean shouldWatch) {
        this._shouldWatch = shouldWatch;
    }

    @Override
    public void killConnection() {

    }

    @Override
    public void update(Observable observable, Object data) {

    }

    @Override
    public void setObserver(GenericObservable o) {
        _observer = o;
    }

    @Override
    public void muteToast(boolean mute) {
        _disableToast = mute;
    }

    @Override
    public int hashCode() {
        // Starts at 3959 and mixes in the connection identity fields, including the password, with
        // multiplier 37. The protocol flags are left out, so workers that differ only in those
        // flags hash the same.
        int hash = 3959;

        hash = hash + _domain.hashCode();
        hash = hash * 37 + _server.hashCode();
        hash = hash * 37 + _user.hashCode();
        hash = hash * 37 + _password.hashCode();
        hash = hash * 37 + _roomEmail.hashCode();
        hash = hash * 37 + _impUser.hashCode();

        return hash;
    }
}
