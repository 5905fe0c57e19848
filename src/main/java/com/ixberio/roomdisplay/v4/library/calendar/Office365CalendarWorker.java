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
import com.ixberio.roomdisplay.v4.library.utils.HTTPUtils;
import com.ixberio.roomdisplay.v4.library.utils.StringUtils;
import com.ixberio.v4.library.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Office 365 backend: the room mailbox's calendar through Microsoft Graph, with access tokens
 * taken from the refresh token the config server stores.
 */
public class Office365CalendarWorker implements ICalendarWorker, Observer {
    private static final int MSG_OK = 0;
    private static final int MSG_ERROR = 1;
    private static final String TAG = "Office365CalendarWorker";

    private static final String GRAPH_URL = "https://graph.microsoft.com/v1.0/users/";

    // OAuth client credentials
    private final String _clientId = "YOUR_CLIENT_ID";
    private final String _clientSecret = "YOUR_CLIENT_SECRET";

    private String _tenant = "";
    private String _resource = "";
    private String _refreshToken = "";
    private String _accessToken = "";
    private long _accessExpire = 0;

    private String _error = "";

    private GenericObservable _observer;
    private GoGetActivity _main;
    private SharedPreferences _prefs;

    private String _key;
    private String _pushid;
    private int _major;
    private String _type;
    private String _message;

    private Office365CalendarSubscription _watching;
    private long _watchRenew;

    private boolean _hasConnecton;

    private boolean _isLoading;
    private boolean _isRunning;
    private boolean _isRestarting;

    private boolean _shouldWatch = true;
    private boolean _disableToast = false;

    private Timer _timer;
    private O365TimerTask _o365TimerTask;

    /**
     * Watchdog for doSetup: fires once when a setup attempt has not reported success in time.
     */
    class O365TimerTask extends TimerTask {
        @Override
        public void run() {
            _main.addLog("O365TimerTask: timeout");
            doSetup();
        }
    }

    /**
     * Bound to the Looper of the thread that constructs the worker, so the setup thread's result
     * reaches MainV4Activity there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            _main.addLog(TAG + ": handleMessage");
            try {
                switch (msg.what) {
                    case MSG_OK:
                        ((IMainActivity) _main).triggerWarningObservable("99", true);
                        _main.addLog(TAG + ": handler: no error");
                        if (_timer != null) {
                            _timer.cancel();
                        }
                        _isLoading = false;
                        _isRestarting = false;
                        _observer.triggerChanged();
                        break;
                    case MSG_ERROR:
                        ((IMainActivity) _main).triggerWarningObservable("99", false);

                        // The error is shown only during the initial load.
                        if (_isLoading) {
                            _main.addMessage(TAG + ": handler: error: " + getError());
                            if (!_disableToast) {
                                _main.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(_main, "Connection error with Office 365: " + getError(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (Throwable ex) {
                InformationHandler.logException(_main, TAG, "handler", ex);
            }
        }
    };

    public Office365CalendarWorker(GoGetActivity main, Context context, SharedPreferences prefs, GenericObservable observer) {
        _isLoading = true;
        _isRunning = false;
        _isRestarting = false;

        _prefs = prefs;
        _main = main;
        _observer = observer;

        _refreshToken = PreferenceWrapper.getString(_prefs, context.getString(R.string.config_v4_o365_token), "");
        _tenant = PreferenceWrapper.getString(_prefs, context.getString(R.string.config_v4_o365_tenant), "");
        _resource = PreferenceWrapper.getString(_prefs, context.getString(R.string.config_v4_o365_resource), "");
        _error = "";

        _key = PreferenceWrapper.getString(_prefs, context.getString(R.string.app_licensekey), "");
        _pushid = PreferenceWrapper.getString(_prefs, context.getString(R.string.pref_pushy_id), "NA");
        _major = _main.getAppMajorVersion();
        _type = context.getString(R.string.app_type);
        _message = _key;

        _main.addMessage("Office365CalendarWorker:\nTenant: " + _tenant + "\nResource: " + _resource);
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
    public void doStartupLoad() {
        doSetup();
    }

    /*
    Starts the setup thread and the timeout timer
     */
    private void doSetup() {
        // Set before the thread starts, so a failing fetch inside it cannot start another setup.
        _isRestarting = true;

        Thread trd = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                _error = "";
                refreshToken();
                getEvents(new Date(), 1);

                if (_hasConnecton) {
                    setupWatching();
                    handler.sendEmptyMessage(MSG_OK);
                } else {
                    handler.sendEmptyMessage(MSG_ERROR);
                }
            }
        });

        trd.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                InformationHandler.logException(_main, TAG, "doSetup", ex);
            }
        });

        trd.start();
        setupTimer();
    }

    private void setupTimer() {
        _main.addLog("Office365CalendarWorker: setupTimer");
        if (_timer != null) {
            _timer.cancel();
        }
        _timer = new Timer();
        _o365TimerTask = new O365TimerTask();
        _timer.schedule(_o365TimerTask, 60000);
    }

//Start: Token

    /**
     * Swaps the refresh token for an access token. An HTTPUtils status code or network error
     * string is not JSON, so it escapes as a JSONException (the watcher retries on "Value error").
     */
    private void fetchToken() throws JSONException {
        Map<String, String> form = new HashMap<String, String>();
        form.put("client_id", _clientId);
        form.put("client_secret", _clientSecret);
        form.put("grant_type", "refresh_token");
        form.put("refresh_token", _refreshToken);
        form.put("scope", "https://graph.microsoft.com/.default offline_access");

        String result = HTTPUtils.doHTTPPost("https://login.microsoftonline.com/" + _tenant + "/oauth2/v2.0/token", new HashMap<String, String>(), form);
        JSONObject json = new JSONObject(result);

        _accessToken = json.getString("access_token");
        // Renewed a minute before it runs out.
        _accessExpire = System.currentTimeMillis() + (json.optLong("expires_in", 3600) - 60) * 1000;
        // Microsoft may hand out a new refresh token with the access token.
        _refreshToken = json.optString("refresh_token", _refreshToken);
    }

    /**
     * Called by the watcher from a catch block, so failures are logged, never thrown.
     */
    public void refreshToken() {
        try {
            fetchToken();
            _hasConnecton = true;
        } catch (Exception ex) {
            InformationHandler.logException(_main, TAG, "refreshToken", ex);
            _hasConnecton = false;
        }
    }

    public Map<String, String> getAccessHeaders() throws JSONException {
        if (_accessToken.equals("") || System.currentTimeMillis() > _accessExpire) {
            fetchToken();
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + _accessToken);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        // Bodies come back as plain text, so the quick-book description compares as written.
        headers.put("Prefer", "outlook.body-content-type=\"text\"");
        return headers;
    }

    public String getO365Resource() {
        return _resource;
    }

    /**
     * Sends one Graph request. A 401 refreshes the token and sends it once more. Returns what
     * HTTPUtils returns: the body on 200/201, else the status code or its network error string.
     */
    private String doRequest(String type, String url, JSONObject json, boolean firstTry) throws JSONException {
        Map<String, String> headers = getAccessHeaders();
        String result;

        switch (type) {
            case "POST":
                result = HTTPUtils.doHTTPPost(url, headers, json);
                break;
            case "PATCH":
                result = HTTPUtils.doHTTPPatch(url, headers, json);
                break;
            case "DELETE":
                result = HTTPUtils.doHTTPDEL(url, headers);
                break;
            default:
                result = HTTPUtils.doHTTP(url, headers);
                break;
        }

        if (result.equals("401") && firstTry) {
            refreshToken();
            result = doRequest(type, url, json, false);
        }

        return result;
    }
//End: Token

//Start: Calendar

    /**
     * Fetches the calendar view from now up to the day boundary that CalendarUtils.getNextDay
     * returns, all pages. Returns the events gathered so far on failure.
     */
    @Override
    public ArrayList<CalendarEvent> getEvents(Date now, int days) {
        _main.addLog("Office365CalendarWorker: getEvents: start: " + now.toString());
        ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
        try {
            SimpleDateFormat fmt = getFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
            // One millisecond is taken off so the upper bound stays before the next day.
            Date max = new Date(CalendarUtils.getNextDay(now, days).getTime() - 1);
            String url = GRAPH_URL + _resource + "/calendarView?startDateTime=" + fmt.format(now) + "&endDateTime=" + fmt.format(max) + "&$orderby=start/dateTime";

            // Each page names the next one in @odata.nextLink; the last page has none.
            while (url != null) {
                JSONObject page = new JSONObject(doRequest("GET", url, null, true));
                JSONArray items = page.getJSONArray("value");

                for (int i = 0; i < items.length(); i++) {
                    try {
                        CalendarEvent ce = getCalendarEvent(items.getJSONObject(i));

                        // An event whose end ClockUtil.isEqual reports as equal to now is left out.
                        if (ce != null && !ClockUtil.isEqual(ce.getEnd(), now)) {
                            events.add(ce);
                        }
                    } catch (Exception err) {
                        _main.addLog(err);
                    }
                }

                url = page.optString("@odata.nextLink", null);
            }

            _error = "";
            _hasConnecton = true;
        } catch (Exception ex) {
            // After startup, a failed fetch starts a fresh setup.
            if (!_isLoading && !_isRestarting) {
                doSetup();
            }
            _error = ex.getMessage();
            InformationHandler.logException(_main, TAG, "getEvents", ex);
            _hasConnecton = false;
        }

        _main.addLog("Office365CalendarWorker: getEvents: end: " + events.size());

        return events;
    }

    /**
     * Maps one Graph event. Returns null for cancelled events and for events the room declined.
     */
    private CalendarEvent getCalendarEvent(JSONObject item) throws JSONException, ParseException {
        JSONObject response = item.optJSONObject("responseStatus");
        if (item.optBoolean("isCancelled", false) || (response != null && response.optString("response").equals("declined"))) {
            return null;
        }

        CalendarEvent ce = new CalendarEvent();
        boolean allday = item.optBoolean("isAllDay", false);

        // Private and confidential events keep their times but get an empty title.
        String sensitivity = item.optString("sensitivity");
        if (!sensitivity.equals("private") && !sensitivity.equals("confidential")) {
            ce.setTitle(item.optString("subject"));
        }

        JSONObject body = item.optJSONObject("body");
        if (body != null) {
            ce.setDescription(body.optString("content"));
        }

        ce.setEventID(item.getString("id"));
        ce.setAllDay(allday);
        ce.setBegin(getDate(item.getJSONObject("start"), allday));
        ce.setEnd(getDate(item.getJSONObject("end"), allday));

        JSONObject organizer = item.optJSONObject("organizer");
        if (organizer != null) {
            JSONObject address = organizer.getJSONObject("emailAddress");
            ce.setOrganizer(getName(address));
            ce.setOrganizerEmail(address.optString("address"));
        }

        // Keyed by display name, so two attendees with the same name leave only the last one.
        Map<String, AttendeesStatus> attendees = new HashMap<String, AttendeesStatus>();
        JSONArray list = item.optJSONArray("attendees");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject attendee = list.getJSONObject(i);
                JSONObject status = attendee.optJSONObject("status");
                attendees.put(getName(attendee.getJSONObject("emailAddress")), EWSCalendarWorker.getAttenDeesStatus((status != null) ? status.optString("response") : ""));
            }
        }
        ce.setAttendees(attendees);

        return ce;
    }

    private static String getName(JSONObject address) {
        String name = address.optString("name");
        if (name.equals("")) {
            name = StringUtils.getNameFromEmail(address.optString("address"));
        }
        return name;
    }

    /**
     * Graph writes a time without offset and names its zone beside it (UTC unless asked
     * otherwise). All-day events are taken as local midnight.
     */
    private static Date getDate(JSONObject time, boolean allday) throws JSONException, ParseException {
        TimeZone zone = (allday) ? TimeZone.getDefault() : TimeZone.getTimeZone(time.optString("timeZone", "UTC"));
        return getFormat("yyyy-MM-dd'T'HH:mm:ss", zone).parse(time.getString("dateTime"));
    }

    private static JSONObject getGraphTime(Date date) throws JSONException {
        JSONObject time = new JSONObject();
        time.put("dateTime", getFormat("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("UTC")).format(date));
        time.put("timeZone", "UTC");
        return time;
    }

    private static SimpleDateFormat getFormat(String pattern, TimeZone zone) {
        SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
        fmt.setTimeZone(zone);
        return fmt;
    }

    /**
     * Returns the new event id, or null on failure. An empty title on the passed event is
     * overwritten with noTitleText.
     */
    @Override
    public String addEvent(CalendarEvent event, String roomName, String noTitleText) {
        String eventID = null;
        _main.addLog("Office365CalendarWorker: addEvent");
        try {
            if (event.getTitle().equals("")) {
                event.setTitle(noTitleText);
            }

            // The quick-book text is what CalendarEvent.isQuickBooked looks for.
            JSONObject body = new JSONObject();
            body.put("contentType", "text");
            body.put("content", _main.getString(R.string.quickbook_descrption_Text));

            JSONObject newEvent = new JSONObject();
            newEvent.put("subject", event.getTitle());
            newEvent.put("body", body);
            newEvent.put("start", getGraphTime(event.getBegin()));
            newEvent.put("end", getGraphTime(event.getEnd()));

            String result = doRequest("POST", GRAPH_URL + _resource + "/events", newEvent, true);
            eventID = new JSONObject(result).getString("id");
        } catch (Exception ex) {
            InformationHandler.logException(_main, TAG, "addEvent", ex);
        }

        return eventID;
    }

    @Override
    public boolean deleteEvent(CalendarEvent event) {
        _main.addLog("Office365CalendarWorker: deleteEvent");
        boolean r = false;

        try {
            String result = doRequest("DELETE", GRAPH_URL + _resource + "/events/" + event.getEventID(), null, true);
            _main.addLog("Office365CalendarWorker: deleteEvent: " + result);

            // Graph answers 204 No Content.
            r = result.equals("204");
        } catch (Throwable ex) {
            InformationHandler.logException(_main, TAG, "deleteEvent", ex);
        }

        return r;
    }

    /**
     * EventHandler also calls this on the UI thread, where HTTPUtils cannot reach the network. So
     * the request runs on a thread of its own, and the call waits for it so that the sync that
     * follows sees the change.
     */
    @Override
    public boolean updateEvent(final CalendarEvent event) {
        _main.addLog("Office365CalendarWorker: updateEvent");
        final boolean[] r = {false};

        Thread trd = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // EventHandler can move the start as well as the end, so both are sent.
                    JSONObject times = new JSONObject();
                    times.put("start", getGraphTime(event.getBegin()));
                    times.put("end", getGraphTime(event.getEnd()));

                    // Graph answers 200 with the changed event.
                    r[0] = doRequest("PATCH", GRAPH_URL + _resource + "/events/" + event.getEventID(), times, true).startsWith("{");
                } catch (Throwable ex) {
                    InformationHandler.logException(_main, TAG, "updateEvent", ex);
                }
            }
        });

        trd.start();
        try {
            trd.join();
        } catch (InterruptedException ex) {
            InformationHandler.logException(_main, TAG, "updateEvent", ex);
        }

        return r[0];
    }

    @Override
    public boolean cancelEvent(CalendarEvent event) {
        _main.addLog("Office365CalendarWorker: cancelEvent");
        boolean r = false;

        try {
            JSONObject comment = new JSONObject();
            comment.put("Comment", "");

            // Graph answers 202 Accepted; only the organizer may cancel.
            r = doRequest("POST", GRAPH_URL + _resource + "/events/" + event.getEventID() + "/cancel", comment, true).equals("202");
        } catch (Throwable ex) {
            InformationHandler.logException(_main, TAG, "cancelEvent", ex);
        }

        if (!r) {
            // Cancelling failed, fall back to deleting the item
            r = deleteEvent(event);
        }

        return r;
    }

    /*
    Check that the Office 365 settings are set: tenant, refresh token and room mailbox
     */
    @Override
    public boolean checkSettings() {
        return !(_tenant == null || _tenant.equals("") || _refreshToken == null || _refreshToken.equals("") || _resource == null || _resource.equals(""));
    }
//End: Calendar

    /*
    Check the calendar connection by running through getEvents
     */
    @Override
    public String checkConnection() {
        // While startup is still loading, no query runs and an empty error is reported.
        if (!_isLoading) {
            getEvents(new Date(), 1);
            return (_hasConnecton) ? "" : _error;
        }
        return "";
    }

    @Override
    public boolean hasErrors() {
        return !_hasConnecton;
    }

//Start: Watchable

    /*
    Called on every clock tick: keeps the Graph subscription alive
     */
    @Override
    public void update(Observable observable, Object data) {
        // Without a push id, no subscription is made; the id is reloaded from preferences.
        if (!_pushid.equals("NA")) {
            Thread trd = new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();

                    try {
                        setupWatching();
                    } catch (Exception ex) {
                        InformationHandler.logException(_main, TAG, "update", ex);
                    }
                }
            });

            trd.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    InformationHandler.logException(_main, TAG, "update", ex);
                }
            });

            trd.start();
        } else {
            _pushid = PreferenceWrapper.getString(_prefs, _main.getString(R.string.pref_pushy_id), "NA");
        }
    }

    /**
     * Synchronized, so ticks that come while a subscription is being made do not make another.
     */
    private synchronized void setupWatching() {
        if (!_isLoading && _shouldWatch) {
            if (_watching == null || _watchRenew < _main.getClock().getTime()) {
                // Any earlier subscription is stopped before a new one is made.
                if (_watching != null) {
                    Office365CalendarWatcher.stopWatching(_main, this, _watching.getSubscriptionId());
                }

                _watching = Office365CalendarWatcher.startWatching(_main, this, _key, _pushid, _major, _type, _message);

                // The watcher asks for 60 minutes; the subscription is renewed after 45 on the
                // worker's own clock.
                _watchRenew = _main.getClock().getTime() + 45 * 60 * 1000;
            }
        }
    }

    @Override
    public boolean isPush() {
        return true;
    }
//End: Watchable

    @Override
    public boolean isShouldWatch() {
        return _shouldWatch;
    }

    @Override
    public void setShouldWatch(boolean shouldWatch) {
        this._shouldWatch = shouldWatch;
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
        // A settings problem takes precedence over the last fetch error.
        return (!checkSettings()) ? "Your Office 365 Settings seems to be wrong! Please check settings in RDC and reload..." : _error;
    }

    /**
     * unregisterUnit only calls this, so the subscription is removed here too, off the UI thread.
     */
    @Override
    public void stopLoad() {
        if (_timer != null) {
            _timer.cancel();
        }

        final Office365CalendarSubscription watching = _watching;
        _watching = null;
        if (watching != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Office365CalendarWatcher.stopWatching(_main, Office365CalendarWorker.this, watching.getSubscriptionId());
                }
            }).start();
        }
    }

    @Override
    public void killConnection() {
    }
}
