/*
 * Keeps a clock synced from an SNTP server and falls back to the device clock when it can't.
 * loadClock runs the request on a new thread, stores the result with an elapsed-realtime stamp and
 * posts OK or ERROR to a static handler. handleMessage records the error flag, arms the next sync
 * through startTimer and notifies observers with triggerChanged. getClock also calls startTimer,
 * so the first read starts the cycle. The constructors that take an activity also watch its state
 * observable: a true state stops the clock, a false one restarts the timer.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class to extract current time from NTP. Implemented as an Observable to notify observers after
 * each sync.
 */
public class ClockLoader extends GenericObservable implements Observer {


    // TAG for the class.
    private static final String TAG = "ClockLoader";
    /**
     * Delay in milliseconds passed to Timer.schedule, so a sync runs 40 seconds after the timer is
     * armed. Each schedule is one-shot and is armed again after every result.
     */
    private static final int NEXTSYNC = 40000;
    /**
     * Host passed to requestTime with a 5000 ms timeout.
     */
    private static final String NTPSERVER = "time1.google.com";

    /**
     * True from startTimer until handleMessage or cancelClock clears it. While it is true,
     * startTimer schedules nothing.
     */
    private boolean _timerRunning;

    /**
     * Stays null when the activity constructor is used with isOffline true, so loadClock skips the
     * request and posts ERROR.
     */
    private SntpClient _client;
    private Timer _timer;
    private ClockTimerTask _clockTimerTask;
    /**
     * Time taken at the last sync that reached the OK branch; null until then. It is written on
     * the sync thread and read by getClock.
     */
    private Date _current;
    /**
     * SystemClock.elapsedRealtime() when _current was taken; getClock advances _current by the
     * time elapsed since.
     */
    private long _currentElapsed;
    /**
     * State observable of the main activity. It is set only by the constructors that take an
     * activity, and cancelClock clears it.
     */
    private GenericObservable _stateObservable;
    /**
     * Set by handleMessage; while true, getClock returns the system clock.
     */
    private boolean _hasError;
    /**
     * Weak reference, so getMain returns null once the activity has been collected.
     */
    private WeakReference<GoGetActivity> _mainWeak;
    /**
     * Shared by all instances. Each constructor points it at the newest loader, so results posted
     * by any loader's thread update the newest one. It is created without a Looper argument, so it
     * uses the Looper of the thread that ran the first constructor.
     */
    private static ClockHandler handler;
    private boolean _isOffline = false;

    /**
     * Without an activity, _stateObservable stays null and getMain returns null, so update never
     * acts and messages go unreported.
     */
    public ClockLoader(boolean isOffline) {
        _isOffline = isOffline;
        if (handler == null) {
            handler = new ClockHandler(this);
        } else {
            handler.setClockLoader(this);
        }
        _client = new SntpClient();
        _timer = new Timer();
        _clockTimerTask = new ClockTimerTask(this);
        setTimerRunning(false);
    }

    public ClockLoader() {
        if (handler == null) {
            handler = new ClockHandler(this);
        } else {
            handler.setClockLoader(this);
        }
        _client = new SntpClient();
        _timer = new Timer();
        _clockTimerTask = new ClockTimerTask(this);
        setTimerRunning(false);
    }

    /**
     * Registers this loader as an observer of the activity's state, so update can stop or restart
     * syncing.
     */
    public ClockLoader(GoGetActivity main) {
        if (handler == null) {
            handler = new ClockHandler(this);
        } else {
            handler.setClockLoader(this);
        }
        _client = new SntpClient();
        _timer = new Timer();
        _clockTimerTask = new ClockTimerTask(this);
        setTimerRunning(false);
        _mainWeak = new WeakReference<GoGetActivity>(main);
        _stateObservable = (GenericObservable) ((IMainActivity) main)
                .getStateObservable();
        _stateObservable.addObserver(this);
    }

    /**
     * With isOffline true, _client stays null, and getClock returns the system clock no matter
     * what the handler reports.
     */
    public ClockLoader(GoGetActivity main, boolean isOffline) {
        _mainWeak = new WeakReference<GoGetActivity>(main);
        _isOffline = isOffline;
        if (handler == null) {
            handler = new ClockHandler(this);
        } else {
            handler.setClockLoader(this);
        }
        if (!_isOffline) {
            _client = new SntpClient();
        }
        _timer = new Timer();
        _clockTimerTask = new ClockTimerTask(this);
        setTimerRunning(false);
        _stateObservable = (GenericObservable) ((IMainActivity) main)
                .getStateObservable();
        _stateObservable.addObserver(this);
    }

    /**
     * This fires the internet request towards NTP server in order to sync local clock.
     */
    public void loadClock() {
        // Stops the pending timer. _timer stays non-null, so handleMessage still arms a new one
        // once this sync reports.
        if (_timer != null) {
            _timer.cancel();
        }
        _hasError = false;
        Thread trd = new Thread(new Runnable() {

            @Override
            public void run() {
                // Gives the worker thread its own Looper, which is quit at the end of run.
                Looper.prepare();
                try {
                    if (_client != null && _client.requestTime(NTPSERVER, 5000)) {
                        _currentElapsed = SystemClock.elapsedRealtime();
                        // NTP time at the reference point plus the elapsed time since then. For
                        // example, ntpTime 1,000,000, reference 500 and elapsed 800 give
                        // 1,000,300.
                        long now = _client.getNtpTime() + _currentElapsed - _client.getNtpTimeReference();
                        _current = new Date(now);

                        // Fall back to the system clock if NTP time differs from it by more than two minutes.
                        Date systemClock = new Date();
                        long diff = _current.getTime() - systemClock.getTime();

                        if (Math.abs(diff) > 120000L) {
                            GoGetActivity main = getMain();
                            if (main != null) {
                                main.addMessage("ClockLoader: Diff problem: " +
                                                "System: " + systemClock +
                                                " NTP: " + _current
                                );
                            }
                            // _currentElapsed keeps the stamp from this sync, so getClock still
                            // advances the system-clock value by the time that has elapsed since.
                            _current = systemClock;
                        }

                        // OK is sent even when the NTP value was replaced by the system clock.
                        handler.sendEmptyMessage(ClockHandler.OK_MESSAGE);
                    } else {
                        handler.sendEmptyMessage(ClockHandler.ERROR_MESSAGE);
                    }
                } catch (Throwable ex) {
                    // Any Throwable inside the request becomes an ERROR result, so the handler
                    // still arms the next sync.
                    InformationHandler.logException(getMain(), TAG, "loadClock.run", ex);
                    handler.sendEmptyMessage(ClockHandler.ERROR_MESSAGE);
                }
                Looper l = Looper.myLooper();
                if (l != null) l.quit();
            }
        });
        trd.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                InformationHandler.logException(getMain(), TAG, "loadClock", e);
            }
        });
        trd.start();
    }

    /**
     * Returns the current Date: the NTP time when available, otherwise the system clock.
     *
     * @return Date with current time.
     */
    public Date getClock() {
        Date returnV = null;
        try {
            // Schedules the next sync if none is pending.
            startTimer();

            // Falls back to the system clock when offline, after an error, or before the first
            // sync. Otherwise it returns the time taken at the last sync, advanced by the time
            // elapsed since.
            if (_isOffline || _hasError || _current == null) {
                returnV = new Date();
            } else {
                // For example, _current at 10:00:00, stamped at elapsed 5,000 and read at elapsed
                // 65,000, gives 10:01:00.
                returnV = new Date(_current.getTime() + SystemClock.elapsedRealtime() - _currentElapsed);
            }
        } catch (Exception ex) {
            InformationHandler.logException(getMain(), TAG, "getClock", ex);
            // Any exception falls back to the device clock, so callers never get null.
            returnV = new Date();
        }
        return returnV;
    }

    /**
     * Cancels all timers.
     */
    public void cancelClock() {
        // Does nothing when no timer is flagged, and then the state observer stays registered.
        if (isTimerRunning()) {
            try {
                // Sets _timer to null, so a sync already in flight no longer re-arms in
                // handleMessage.
                cancelRunningTimer();
                if (_stateObservable != null) {
                    try {
                        _stateObservable.deleteObserver(this);
                        _stateObservable = null;
                    } catch (Throwable ex) {
                        Log.e(TAG, "cancelClock", ex);
                    }
                }
            } catch (Exception ex) {
                InformationHandler.logException(getMain(), TAG, "cancelClock", ex);
            }
            setTimerRunning(false);
        }
    }

    /**
     * Tries to kill the running timer.
     */
    private void cancelRunningTimer() {
        try {
            if (_timer != null) {
                _timer.cancel();
                // Removes cancelled tasks from the timer's queue before the reference is dropped.
                _timer.purge();
                _timer = null;
            }
            if (_clockTimerTask != null) {
                _clockTimerTask.cancel();
                _clockTimerTask = null;
            }
        } catch (Throwable ex) {
            InformationHandler.logException(getMain(), TAG, "cancelRunningTimer", ex);
        }
    }

    /**
     * Schedules the next NTP request if no timer is running.
     */
    private void startTimer() {
        if (!isTimerRunning()) {
            try {
                // The flag is set first, so later getClock calls skip scheduling until a result
                // clears it.
                setTimerRunning(true);
                cancelRunningTimer();
                _timer = new Timer();
                _clockTimerTask = new ClockTimerTask(this);
                // One-shot schedule; the next sync comes only after handleMessage calls startTimer
                // again.
                _timer.schedule(_clockTimerTask, NEXTSYNC);
            } catch (Exception ex) {
                InformationHandler.logException(getMain(), TAG, "startTimer", ex);
            }
        }
    }

    /**
     * Gets the main activity through the weak reference.
     *
     * @return The main activity, or null once it is gone.
     */
    @Nullable
    private GoGetActivity getMain() {
        return _mainWeak != null ? _mainWeak.get() : null;
    }

    // Observer function. Called when the state of the main activity changes. Stops the clock
    // when the state is set, otherwise restarts the timer.
    @Override
    public void update(Observable observable, Object data) {
        try {
            // Notifications from any other observable are ignored.
            if (observable.equals(_stateObservable)) {
                GoGetActivity main = getMain();
                if (main != null) {
                    // A true state stops syncing and unregisters this loader. A false one arms the
                    // timer, which does nothing if one is already flagged.
                    if (((IMainActivity) main).getState()) {
                        cancelClock();
                    } else {
                        startTimer();
                    }
                }
            }
        } catch (Exception ex) {
            InformationHandler.logException(getMain(), TAG, "update", ex);
        }
    }

    /**
     * Timer task definition. To trigger the NTP request.
     */
    class ClockTimerTask extends TimerTask {

        /**
         * Cleared by cancel, so a run after cancellation only logs.
         */
        private WeakReference<ClockLoader> _weakClock;

        public ClockTimerTask(ClockLoader clockLoader) {
            _weakClock = new WeakReference<ClockLoader>(clockLoader);
        }

        @Override
        public boolean cancel() {
            try {
                if (_weakClock != null) {
                    _weakClock = null;
                }
            } catch (Throwable ex) {
                InformationHandler.logException(null, TAG, "cancel", ex);
            }
            return super.cancel();
        }

        @Override
        public void run() {
            try {
                if (_weakClock != null) {
                    ClockLoader cl = _weakClock.get();
                    if (cl != null) {
                        cl.loadClock();
                    } else {
                        Log.e(TAG, "ClockTimerTask.run trying to run uninitialized memory.");
                    }
                } else {
                    Log.e(TAG, "ClockTimerTask.run trying to run uninitialized memory.");
                }
            } catch (Throwable ex) {
                InformationHandler.logException(null, TAG, "run", ex);
            }
        }

    }

    static class ClockHandler extends Handler {

        public static final int OK_MESSAGE = 0;
        public static final int ERROR_MESSAGE = 1;
        /**
         * Static, so setClockLoader retargets every handler instance at once.
         */
        static WeakReference<ClockLoader> _weakClock;

        ClockHandler(ClockLoader clockLoader) {
            _weakClock = new WeakReference<ClockLoader>(clockLoader);
        }

        public void setClockLoader(ClockLoader clockLoader) {
            _weakClock = new WeakReference<ClockLoader>(clockLoader);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                if (_weakClock != null) {
                    ClockLoader cl = _weakClock.get();
                    if (cl != null) {
                        // The flag is cleared first so startTimer schedules the next sync after
                        // every result, success or error, unless cancelClock ran meanwhile.
                        if (cl._timer != null) {
                            cl.setTimerRunning(false);
                            cl.startTimer();
                        }
                        // Only the two known codes change the error flag; any other value leaves
                        // it as it is.
                        switch (msg.what) {
                            case OK_MESSAGE:
                                cl.setHasError(false);
                                break;
                            case ERROR_MESSAGE:
                                cl.setHasError(true);
                                break;
                            default:
                                break;
                        }
                        // Observers are notified after the flag is updated, so getClock already
                        // reflects the result when they run.
                        cl.triggerChanged();
                    }
                }
            } catch (Throwable ex) {
                InformationHandler.logException(_weakClock.get(), TAG, "handleMessage", ex);
            }
        }
    }

    /**
     * Synchronized on the loader, so reads and writes of the flag from different threads see each
     * other.
     */
    public synchronized void setTimerRunning(boolean _timerRunning) {
        this._timerRunning = _timerRunning;
    }

    public synchronized boolean isTimerRunning() {
        return _timerRunning;
    }

    public void setHasError(boolean _hasError) {
        this._hasError = _hasError;
    }

    public boolean hasError() {
        return _hasError;
    }

}
