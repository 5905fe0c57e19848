/*
 * Creates and deletes Microsoft Graph change-notification subscriptions on a worker's Office 365
 * resource calendar. startWatching posts a subscription for created, updated and deleted events,
 * with a one-hour expiry, a clientState encoding the message, push ID, major number, type and
 * expiry time, and a notification URL chosen by main.isProduction. It then parses the returned ID
 * and expiry into an Office365CalendarSubscription. stopWatching deletes a subscription by ID and
 * counts HTTP 204 as success. Both public methods wrap a private overload that, when an error
 * message contains "Value error", refreshes the worker's token and retries once with firstTry
 * false.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import android.util.Log;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.utils.HTTPUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Office365CalendarWatcher {
    private static final String TAG = "Office365Watcher";

    public static Office365CalendarSubscription startWatching(GoGetActivity main, Office365CalendarWorker worker, String key, String pushid, int major, String type, String message) {
        return Office365CalendarWatcher.startWatching(main, worker, key, pushid, major, type, message, true);
    }

    private static Office365CalendarSubscription startWatching(GoGetActivity main, Office365CalendarWorker worker, String key, String pushid, int major, String type, String message, boolean firstTry) {
        Office365CalendarSubscription subscription = null;

        try {
            Log.v(TAG, "Starting to watch.");
            // Headers are fetched on each attempt, so the retry after refreshToken sends the new
            // token.
            Map<String, String> headers = worker.getAccessHeaders();
            // The same pattern formats the requested expiry and parses the expiry Graph returns,
            // both in UTC as the 'Z' says.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'");
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            String URL = "https://graph.microsoft.com/beta/subscriptions";

            // subscription expires one hour from now
            Calendar now = Calendar.getInstance();
            // One hour ahead, so a request at 10:00 UTC asks for an 11:00 UTC expiry.
            now.add(Calendar.MINUTE, 60);
            Date expireTime = now.getTime();

            // Graph echoes clientState in each notification; its time part is the expiry in
            // milliseconds, not the current time.
            String newId = "goget=" + message + "=pushid=" + pushid + "=major=" + major + "=type=" + type + "=time=" + expireTime.getTime();

            JSONObject data = new JSONObject();
            data.put("changeType", "created,updated,deleted");

            if (main.isProduction()) {
                data.put("notificationUrl", "https://sync.push-relay.example/o365pushy.php");
            } else {
                data.put("notificationUrl", "https://sync.push-relay.example/o365pushytest.php");
            }

            data.put("clientState", newId);
            // For example, resource "r1" gives "/users/r1/events".
            data.put("resource", "/users/" + worker.getO365Resource() + "/events");
            data.put("expirationDateTime", fmt.format(expireTime));

            String jsonResult = HTTPUtils.doHTTPPost(URL, headers, data);
            try {
                JSONObject jsonObj = new JSONObject(jsonResult);

                String id = jsonObj.getString("id");
                String time = jsonObj.getString("expirationDateTime");
                // Graph gives seven fraction digits; only the first three are milliseconds.
                Date expire = fmt.parse(time.replaceFirst("(\\.\\d{3})\\d+", "$1"));

                subscription = new Office365CalendarSubscription(expire, id);
            } catch (JSONException err) {
                // A body that is not JSON, or lacks id or expirationDateTime, is logged and gives
                // null without a retry.
                InformationHandler.logException(main, TAG, "refreshToken", err);
            }
        } catch (Throwable err) {
            // Errors from the header lookup, the HTTP post or date parsing land here; only a
            // "Value error" message on the first try triggers the token refresh and retry.
            if ((err.getMessage() != null && err.getMessage().contains("Value error")) && (firstTry)) {
                worker.refreshToken();
                subscription = Office365CalendarWatcher.startWatching(main, worker, key, pushid, major, type, message, false);
            } else {
                InformationHandler.logException(main, TAG, "startWatching", err);
                subscription = null;
            }
        }

        return subscription;
    }

    public static Boolean stopWatching(GoGetActivity main, Office365CalendarWorker worker, String subscription) {
        return Office365CalendarWatcher.stopWatching(main, worker, subscription, true);
    }

    private static Boolean stopWatching(GoGetActivity main, Office365CalendarWorker worker, String subscription, boolean firstTry) {
        Boolean result;
        Log.v(TAG, "Stop watch.");

        if (subscription == null) {
            // A null subscription means nothing to stop, so true is returned without a request.
            result = true;
        } else {
            try {
                Map<String, String> headers = worker.getAccessHeaders();
                String URL = "https://graph.microsoft.com/beta/subscriptions/" + subscription;
                String statusCode = HTTPUtils.doHTTPDEL(URL, headers);

                // Any other status, such as 404, gives false with no retry; only thrown errors can
                // retry.
                if (statusCode.equals("204")) {
                    result = true;
                } else {
                    result = false;
                }
            } catch (Throwable err) {
                if ((err.getMessage() != null && err.getMessage().contains("Value error")) && (firstTry)) {
                    worker.refreshToken();
                    result = Office365CalendarWatcher.stopWatching(main, worker, subscription, false);
                } else {
                    InformationHandler.logException(main, TAG, "stopWatching", err);
                    result = false;
                }
            }
        }

        return result;
    }
}
