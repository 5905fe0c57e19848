/*
 * Reloads the device's settings from the server on a background thread and tells Observers when it
 * is done. doSettingsUpdate reads the stored license key and runs
 * DrupalSettingsStorer.loadSettings, then posts 0 or 1 to handler. The handler sets the error
 * flag, notifies observers and clears _isWorking, so only one update runs at a time.
 */
package com.ixberio.roomdisplay.v4.library.drupal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;

import java.util.Observable;

public class DrupalSettingsUpdater extends Observable {
	private boolean _isWorking;
	private boolean _hasError;

	/**
	 * Bound to the Looper of the thread that creates this updater, so observers are notified on
	 * that thread.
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
			// Cleared after notifying, so an observer that calls doSettingsUpdate from update()
			// finds it still busy and nothing starts.
			_isWorking = false;
		}
	};

	public void doSettingsUpdate(final Context context, final SharedPreferences pref) {
		if (!_isWorking) {
            // Set here, on the caller's thread, so a call right after this one starts no second update
            _isWorking = true;
            Thread trd = new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare(); // Make this a looper
                    try {
                        String iLicensekeyValue = PreferenceWrapper.getString(pref, context.getString(R.string.app_licensekey), "");
                        if (DrupalSettingsStorer.loadSettings(context, pref, iLicensekeyValue)) {
                            handler.sendMessage(Message.obtain(handler, 0));
                        } else {
                            handler.sendMessage(Message.obtain(handler, 1));
                        }
                    } catch (Exception e) {
                        Log.e("DrupalSettingsUpdater", "Error", e);
                    }
                }
            });
            trd.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    Log.e("DrupalSettingsUpdater", "Error occurred during doSettingsUpdate", ex);
                }
            });
			trd.start();
		}
	}

	public boolean hasError() {
		return _hasError;
	}
}
