/*
 * Reports whether the hosting activity's calendar fetcher has errors, and publishes the result to
 * Observable observers. checkConnection reads an enable preference on the calling thread. When
 * checking is enabled, it starts a worker thread that asks the fetcher for hasErrors and posts
 * WORKING or ERROR to the handler; otherwise it posts WORKING directly. The handler stores the
 * result and notifies observers on its own thread.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;

import java.lang.ref.WeakReference;
import java.util.Observable;

/**
 * ConnectionChecker to check if the calendar service connection is working.
 */
public class ConnectionChecker extends Observable {

    /**
     * Message codes sent to the handler. handleMessage treats only WORKING as connected, so any
     * other code counts as an error.
     */
    private static final int ERROR = 0;

    private static final int WORKING = 1;

    public static final String TAG = "ConnectionChecker";

    /**
     * Starts true, so hasConnection reports connected until the first result arrives.
     */
    private boolean _hasConnection = true;
    private boolean _started = false;

    /**
     * Held weakly so this checker does not keep the activity alive. Every use reads it again and
     * handles null.
     */
    private WeakReference<GoGetActivity> _weakMain;
    private SharedPreferences _prefs;

    private Thread _thread;

    public ConnectionChecker(MainV4Activity main, SharedPreferences prefs) {
        super();

        _weakMain = new WeakReference<GoGetActivity>(main);
        _prefs    = prefs;
    }

    @SuppressLint("NewApi")
    public void checkConnection() {
        // When the activity is gone, internetCheck stays false and the else branch reports
        // working.
        GoGetActivity _main = _weakMain.get();

        boolean internetCheck = false;

        // Check if the setting for Connection Checking is enabled:
        if ( _main != null ) {
            internetCheck = PreferenceWrapper.getBoolean(
                    _prefs,
                    _main.getString(R.string.config_v4_networkcheck_enabled),
                    true);
        }

        if ( internetCheck ) {
            _thread = new Thread(new Runnable() {

                @Override
                public void run()  {
                    GoGetActivity _main = _weakMain.get();
                    // Gone since the check started: reported as working, as above.
                    if ( _main == null ) {
                        handler.sendEmptyMessage(WORKING);
                        return;
                    }

                    _main.addLog(TAG + ": checkConnection: start");

                    String serviceName = "google";

                    // Check which service we use:
                    if ( PreferenceWrapper.getString(
                            _prefs,
                            _main.getString(R.string.config_v4_calendar_source),
                            "none")
                            .equals("exchange") ) {

                        serviceName = "exchange";
                    }

                    // For an activity that is not an IMainActivity, the thread ends without
                    // posting, so the previous state is kept.
                    if ( _main instanceof IMainActivity ) {
                        try {
                            _main.addLog(TAG + String.format(": checkConnection: %s connection",
                                    serviceName));

                            // With no fetcher yet, nothing is posted and _started is not set.
                            if ( ( (IMainActivity)_main).getCalendarFetcher() != null ) {
                                _started = true;

                                boolean result = ((IMainActivity)_main).getCalendarFetcher().hasErrors();

                                _main.addLog(TAG + String.format(": checkConnection: %s connection: ",
                                        serviceName) + ( ( !result ) ? "working" : "error" ));

                                // For example, hasErrors returning true posts ERROR, which sets
                                // _hasConnection to false.
                                handler.sendEmptyMessage(( result ) ? ERROR : WORKING);
                            }
                        } catch(Exception e) {
                            // A failure here is only logged. No message is posted, so observers
                            // keep the last reported state.
                            Log.e(TAG, "Error occured during checkConnection", e);
                        }
                    }
                }
            });

            // Set the uncaughtExceptionHandler:
            _thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    GoGetActivity _main = _weakMain.get();

                    if (_main != null && _main.getLogger() != null) {
                        _main.getLogger().add((Exception)ex);

                    }
                }

            });

            _thread.start();

        } else {
            // if a connection check is not enabled. Just set the connection
            // state to working.
            // This way the display always shows that we have a connection:
            handler.sendMessage(Message.obtain(handler, WORKING));

        }
    }

    /**
     * Created in a field initializer with no Looper argument, so it is bound to the Looper of the
     * thread that constructs the checker. Results from the worker thread are therefore applied and
     * observed on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            _hasConnection = (msg.what == WORKING) ? true : false;

            // Observable.notifyObservers does nothing unless the changed flag is set first, so
            // setting it here makes observers run after every result, even an unchanged one.
            setChanged();
            notifyObservers();
        }
    };

    /**
     * Return if the main activity has a connection or not.
     */
    public boolean hasConnection() {
        return _hasConnection;
    }

    /**
     * Return if the network check has been started.
     */
    public boolean hasStarted() {
        return _started;
    }

    /**
     * Unregister the underlying GoGetActivity from this class.
     */
    public void unregister() {
        // Afterwards checkConnection finds no activity and reports working without starting a
        // thread.
        _weakMain.clear();
    }
}
