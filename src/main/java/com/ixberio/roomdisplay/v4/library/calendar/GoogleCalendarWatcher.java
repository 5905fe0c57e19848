/*
 * Registers and cancels Google Calendar push-notification channels for a worker's calendar.
 * startWatching builds a web_hook channel whose ID encodes the message, push ID, major number,
 * type and creation time. It points the channel at a production or test relay, chosen by
 * main.isProduction, and asks the Calendar API to watch the worker's calendar ID. stopWatching
 * stops a channel given its ID and resource ID. Each public method delegates to a private overload
 * that, on an error whose message contains "Unauthorized", refreshes the worker's client and
 * retries once with firstTry false.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import android.util.Log;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.google.api.services.calendar.model.Channel;

import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GoogleCalendarWatcher {

    private static final String TAG = "GoogleCalendarWatcher";

    /**
     * Public entry point, always started as the first try.
     */
    public static Channel startWatching(GoGetActivity main, GoogleCalendarWorker worker, String key, String pushid, int major, String type, String message) {
        return GoogleCalendarWatcher.startWatching(main, worker, key, pushid, major, type, message, true);
    }

    private static Channel startWatching(GoGetActivity main, GoogleCalendarWorker worker, String key, String pushid, int major, String type, String message, boolean firstTry) {
        com.google.api.services.calendar.Calendar client;
        // Stays null if the worker has no client or the watch call fails.
        Channel watching = null;

        try {
            Log.v(TAG, "Starting to watch.");
            client = worker.getClient();
            if (client != null) {
                Channel watch = new Channel();
                Date now = new Date();

                // For example, message "room", pushid "p1", major 2, type "x" and time 1000 give
                // "goget=room=pushid=p1=major=2=type=x=time=1000". The millisecond time makes the
                // ID differ between calls.
                String newId = "goget=" + message + "=pushid=" + pushid + "=major=" + major + "=type=" + type + "=time=" + now.getTime();

                watch.setId(newId);
                watch.setType("web_hook");

                if (main.isProduction()) {
                    watch.setAddress("https://sync.push-relay.example/pushyresponse.php");
                } else {
                    watch.setAddress("https://sync.push-relay.example/pushyresponsetest.php");
                }

                // The key becomes the channel token, which Google returns with each notification.
                watch.setToken(key);

                Map<String, String> map = new HashMap<String, String>();
                // The ttl parameter is in seconds, so 3600 asks for a one-hour channel.
                map.put("ttl", "3600");
                watch.setParams(map);

                try {
                    watching = client.events()
                            .watch(worker.getCalendarID(), watch)
                            .execute();
                } catch (Exception err) {
                    Log.e("GoogleCalendarWAtcher", "startWatching", err);
                    // Retries only on the first try; a second failure, or any other error, is
                    // reported through addMessage and addLog and returns null.
                    if ((err.getMessage() != null && err.getMessage().contains("Unauthorized")) && (firstTry)) {
                        worker.refreshClient();
                        watching = startWatching(main, worker, key, pushid, major, type, message, false);
                    } else {
                        main.addMessage("GoogleCalendarWatcher: startWatching: error: " + message);
                        main.addLog(err);
                    }
                }
            }
        } catch (Throwable th) {
            // Catches throwables from getClient and channel building, logs them only, and returns
            // null.
            Log.e(TAG, "startWatching", th);
            watching = null;
        }

        return watching;
    }

    public static Boolean stopWatching(GoGetActivity main, GoogleCalendarWorker worker, String id, String resourceid) {
        return GoogleCalendarWatcher.stopWatching(main, worker, id, resourceid, true);
    }

    private static Boolean stopWatching(GoGetActivity main, GoogleCalendarWorker worker, String id, String resourceid, boolean firstTry) {
        com.google.api.services.calendar.Calendar client;
        Boolean result = false;

        // Both IDs must be non-empty; otherwise no request is sent and false is returned.
        if ((!id.equals("")) && (!resourceid.equals(""))) {
            client = worker.getClient();
            Channel stop = new Channel();
            stop.setId(id);
            stop.setResourceId(resourceid);

            try {
                client.channels().stop(stop).execute();
                result = true;
            } catch (SocketTimeoutException timeoutEx) {
                // A timeout is reported but not retried, and the result stays false.
                main.addMessage("GoogleCalendarWatcher: stopWatching timed out.");
            } catch (Exception err) {
                Log.e(TAG, "stopWatching", err);
                if ((err.getMessage() != null && err.getMessage().contains("Unauthorized")) && (firstTry)) {
                    worker.refreshClient();
                    result = stopWatching(main, worker, id, resourceid, false);
                } else {
                    main.addLog(err);
                }
            }
        }

        return result;
    }
}
