/*
 * Runs a ping request on a background thread and reports the outcome to Observers. doPingUpdate
 * resets the error flag and starts a worker that calls getPingResult. On success the worker saves
 * the ping time in preferences; either way it posts message 0 or 1 to handler. handleMessage sets
 * _hasError and notifies observers, so they should read hasErrors, getErrorCode or getErrorMessage
 * inside update().
 */
package com.ixberio.roomdisplay.v4.library.drupal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ixberio.v4.library.R;

import java.util.Date;
import java.util.Observable;

public class DrupalActionLoader extends Observable {
    private Thread _thread;
    private boolean _hasError;
    private String _errorMessage;
    private int _errorCode;
    /**
     * Built without a Looper argument, so it binds to the Looper of the thread that constructs
     * this loader, and observer callbacks run on that thread rather than on the worker.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // Success
                    _hasError = false;
                    break;
                case 1: // Error
                    _hasError = true;
                    break;
            }
            setChanged();
            notifyObservers();
        }
    };

    @SuppressLint("NewApi")
    public void doPingUpdate(final SharedPreferences prefs, final Context context, final String code, final String settingsVersion, final boolean errorCode, boolean noDelay) {
        _hasError = false;
        _thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                String result = getPingResult(prefs, context, code, settingsVersion, errorCode);
                // In code mode only "4" counts as an error; any other code, such as "2", stores
                // the ping time and reports success. Otherwise only the literal "success" passes,
                // and any other text becomes the error message.
                if (errorCode) {
                    if (!result.equals("4")) {
                        Date pingDate = new Date();
                        Long lastPing = pingDate.getTime();
                        prefs.edit().putLong(context.getString(R.string.pref_ping_check_date), lastPing).apply();

                        handler.sendMessage(Message.obtain(handler, 0));
                    } else {
                        // _errorCode and _errorMessage are written only on their own error paths
                        // and never reset, so they can hold values from an earlier call.
                        _errorCode = Integer.parseInt(result);
                        handler.sendMessage(Message.obtain(handler, 1));
                    }
                } else {
                    if (result.equals("success")) {
                        Date pingDate = new Date();
                        Long lastPing = pingDate.getTime();
                        prefs.edit().putLong(context.getString(R.string.pref_ping_check_date), lastPing).apply();

                        handler.sendMessage(Message.obtain(handler, 0));
                    } else {
                        _errorMessage = result;
                        handler.sendMessage(Message.obtain(handler, 1));
                    }
                }
            }
        });

        // An exception inside run() only logs here: no message is posted, so observers are not
        // notified and _hasError stays false.
        _thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e("DrupalActionLoader", "doPingUpdate", e);
            }
        });
        _thread.start();
    }

    /**
     * Subclasses can override this to supply the ping result without a network call.
     */
    protected String getPingResult(final SharedPreferences prefs, final Context context, final String code, final String settingsVersion, final boolean errorCode) {
        return DrupalActions.doPingUpdate(prefs, context, code, settingsVersion, errorCode);
    }

    public int getErrorCode() {
        return _errorCode;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    public boolean hasErrors() {
        return _hasError;
    }
}
