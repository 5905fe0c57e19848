/*
 * Base activity that keeps the device awake and the display on, and gives subclasses and fragments
 * shared services: logging, fonts, a settable clock, debug and offline flags, and switching to a
 * night screen. onCreate calls setupScreenWakeUp, which takes a wake lock and registers a
 * screen-off receiver that turns the display back on. onResume re-applies full screen,
 * keep-screen-on and the lock, and onDestroy releases the lock and unregisters the receiver. Log
 * calls go to a Logging instance that resetDebug builds from preferences; until that runs they
 * fall back to the Android log. A subclass must assign _prefs and override getNightScreen and
 * getMainContentView, which throw here, before the code that uses them can succeed.
 */
package com.ixberio.roomdisplay.v4.library.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.interfaces.ILoggingActivity;
import com.ixberio.roomdisplay.v4.library.log.Logging;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.PermissionHandler;
import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.v4.library.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * The generic GoGet Main Activity that needs to be run in any GoGet App to provide a debugging
 * interface for all programs.
 *
 */
public class GoGetActivity extends FragmentActivity implements
        ILoggingActivity {

    private static final String TAG = "GoGetActivity";

    /**
     * Null until resetDebug runs; each add method checks it and falls back to android.util.Log
     * while it is null.
     */
    private Logging _log;

    private int _appMajorVersion;
    
    /**
     * Clock override; getClock returns a copy of it when set and the real time while it is null.
     */
    private Date _now;
    /**
     * Typefaces keyed by style name; getFont() with no argument looks up the "normal" key.
     */
    private Map<String, Typeface> _fonts = new HashMap<String, Typeface>();

    /**
     * Not assigned in this class; resetDebug and isProduction read it, so a subclass must set it
     * before calling either.
     */
    protected SharedPreferences _prefs;
    private Boolean _doDebug = false;
    private Boolean _doDebugVerbose = false;
    private Boolean _doDebugToMemory = false;

    /**
     * Time in milliseconds of the last forced collection; starting at zero lets the first
     * runGarbageCollector call run.
     */
    private long _lastGc = 0;

    private String _appVersion;
    
    private boolean strictOfflineMode = false;

    protected static final boolean DEVELOPER_MODE = false;

    private boolean _debugFlag = false;
   /**
    * Overwritten on each isProduction call, so it holds only the latest result.
    */
   private boolean _isProduction = true; 

    private PowerManager.WakeLock _wakeLock;

    /**
     * Kept so onDestroy can unregister the same receiver instance that was registered.
     */
    private BroadcastReceiver _goGetLockScreenReceiver;

    /**
     * Acquires the wake lock, keeps the screen on in full screen, then listens for
     * ACTION_SCREEN_OFF so that each time the display goes off it re-acquires the lock and, 500 ms
     * later, turns the screen back on. Any failure is logged rather than thrown, so onCreate still
     * completes.
     */
    private void setupScreenWakeUp() {
        try {
            // Adds WakeLock
            _wakeLock = SystemUtils.getWakeLock(this);
            if (_wakeLock != null) {
                _wakeLock.acquire();
            }

            ScreenUtils.keepScreenOn(this);
            ScreenUtils.setFullScreen(GoGetActivity.this, false);
            
            IntentFilter lockFilter = new IntentFilter();
            lockFilter.addAction(Intent.ACTION_SCREEN_OFF);
            

            _goGetLockScreenReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context aContext, Intent anIntent) {
                    addLog("GoGetActivity: Trying to wake up screen!");
                    // Turn screen on
                    if (!isShuttingDown()) {
                        // Created inside onReceive, which for a receiver registered with
                        // registerReceiver(receiver, filter) runs on the main thread, so the
                        // handler posts to the main looper.
                        Handler handler = new Handler();

                        if (_wakeLock != null) {
                            _wakeLock.acquire();
                        }

                        // Wait for a while before turning the screen back on.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            // Checked again because the activity may start
                                            // finishing during the 500 ms delay.
                                            if (!isShuttingDown()) {
                                                ScreenUtils.keepScreenOn(GoGetActivity.this);
                                                ScreenUtils.screenOnHack(GoGetActivity.this);
                                            }
                                        } catch (Throwable ex) {
                                            InformationHandler.logException(
                                                    this, TAG,
                                                    "onCreate.handler.run", ex);
                                        }
                                    }
                                });
                            }
                        }, 500);
                    }
                }
            };

            addLog("GoGetActivity: Registering screen wakeup intent!");
            registerReceiver(_goGetLockScreenReceiver, lockFilter);

        } catch (Throwable ex) {
            InformationHandler.logException(GoGetActivity.this, TAG, "onCreate", ex);
        }

    }

    /**
     * isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices rely on isFinishing
     * alone.
     */
    private boolean isShuttingDown() {
        boolean rv = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rv = isFinishing() || isDestroyed();
        } else {
            rv = isFinishing();
        }
        return rv;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is set up once per activity instance here; onResume only re-applies the
        // lock and screen flags.
        setupScreenWakeUp();
    }

    /**
     * This overload is called instead of the other one for activities that use a persistable
     * bundle. Its super call runs onCreate(Bundle), which runs the setup once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (_wakeLock != null) {
                _wakeLock.release();
            }

            unregisterReceiver(_goGetLockScreenReceiver);
        } catch (Throwable ex) {
            InformationHandler.logException(GoGetActivity.this, TAG, "onDestroy", ex);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The wake lock is kept while paused.
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-applies full screen, keep-screen-on and the wake lock every time the activity returns
        // to the foreground, not only at creation.
        try {
            ScreenUtils.setFullScreen(GoGetActivity.this, false);
            ScreenUtils.keepScreenOn(this);
            if (_wakeLock != null) {
                _wakeLock.acquire();
            }

        } catch (Throwable ex) {
            InformationHandler.logException(GoGetActivity.this, TAG, "onResume", ex);
        }
    }

    /**
     * Subclasses override this to supply the night screen; startNightScreen catches this exception
     * and logs it, so without an override nothing starts and the activity stays open.
     */
    protected Intent getNightScreen()
    {
        throw new RuntimeException("getNightScreen not implemented yet");
    }

    /**
     * Handles the result of a permission request.
     * 
     * @param requestCode The code that was used to ask for permissions.
     * @param permissions The list of permissions the system asked for.
     * @param grantResults The results of the permissions that were asked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Only request codes 147 and 148 are handled; any other code is ignored.
        switch (requestCode) {
            case 147:
            case 148: {
                // Receives a list of the chosen permissions.
                try {
                    // Checks again which permissions are still missing instead of reading
                    // grantResults.
                    String[] permission_list = PermissionHandler.getMissingPermissionList(this);
                    
                    // If the list is empty, all permissions were allowed.
                    if (permission_list.length > 0) {
                        PermissionHandler.logMissingPermissions(this, permission_list);
                        // Only code 147 can show the warning popup, and only when
                        // getPermissionList is non-empty; 148 just logs. The popup needs
                        // getMainContentView overridden, otherwise its exception is caught below
                        // and no popup appears.
                        if (requestCode == 147) {
                            if (PermissionHandler.getPermissionList(this).length > 0) {
                                PermissionHandler.showWarningPopup(this, getMainContentView());
                            }
                        }
                        
                    } else {
                        PermissionHandler.logPermissionSuccess(this);
                    }
                } catch (Exception ex) {
                    InformationHandler.logException(this, TAG,
                            "onRequestPermissionsResult", ex);
                }
                break;
            }
        }
    }

    public Map<String, Typeface> getFonts() {
        return _fonts;
    }

    public Typeface getFont(String style) {
        // Returns null for a style that was never set.
        return (_fonts.containsKey(style) ? _fonts.get(style) : null);
    }

    public Typeface getFont() {
        return getFont("normal");
    }

    public void setFont(String style, Typeface font) {
        _fonts.put(style, font);
    }

    public Logging getLogger() {
        return this._log;
    }

    public void resetDebug() {
        // Uses the version stored by setAppVersion, which is null if that was never called.
        resetDebug(_appVersion);
    }

    /**
     * Reads the three debug switches from preferences, each defaulting to false, replaces the
     * logger with a new Logging built from them, then collects OS, device, memory and screen
     * details on a separate thread so the caller is not blocked; those messages go to the new
     * logger.
     */
    public void resetDebug(final String app_version) {
        try {
            _doDebug = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_debug_enabled), false);
            _doDebugVerbose = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_debug_verbose), false);
            _doDebugToMemory = PreferenceWrapper.getBoolean(_prefs,
                    getString(R.string.pref_v4_debug_log_to_memory), false);
            _log = new Logging(_doDebug, _doDebugToMemory, _prefs, app_version,
                            _doDebugVerbose);

            // Start new thread to retrieve info.
            (new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        addMessage(SystemUtils.getOSInformation());
                        addMessage(SystemUtils.getDeviceInformation());
                        addMessage(SystemUtils.getDeviceTotalMemory());
                        addMessage(SystemUtils.getScreenInformation(GoGetActivity.this));
                    } catch (Throwable ex) {
                        InformationHandler.logException(GoGetActivity.this, TAG, "resetDebug", ex);
                    }
                }
            })).start();

        } catch (Exception ex) {
            InformationHandler.logException(GoGetActivity.this, TAG, "resetDebug", ex);
        }

    }

    /**
     * Passes true as the logger's second argument; with no logger the text goes to the Android
     * error log.
     */
    public void addMessage(String msg) {
        if (_log != null) {
            _log.add(msg, true);
        } else {
            Log.e(TAG, msg);
        }
    }

    /**
     * Falls back to the exception message alone if building the stack trace text throws.
     */
    public void addMessage(String msg, Exception ex) {
        if (_log != null) {
            try {
                _log.add(msg + ": " + Log.getStackTraceString(ex), true);
            } catch (Exception e) {
                _log.add(msg + ": " + ex.getMessage(), true);
            }
        } else {
            Log.e(TAG, "msg", ex);
        }
    }

    /**
     * Same routing as addMessage but without the true argument, and the fallback is the Android
     * info log.
     */
    public void addLog(String msg) {
        if (_log != null) {
            _log.add(msg);
        } else {
            Log.i(TAG, msg);
        }
    }

    public void addLog(Exception ex) {
        if (_log != null) {
            _log.add(ex);
        } else {
            Log.i(TAG, "", ex);
        }
    }

    public void addLog(String msg, Exception ex) {
        if (_log != null) {
            try {
                _log.add(msg + ": " + Log.getStackTraceString(ex));
            } catch (Exception e) {
                _log.add(msg + ": " + ex.getMessage());
            }
        } else {
            Log.i(TAG, msg, ex);
        }
    }
    
    /**
     * Throttled to at most one request per 5000 ms. Example: after a run at 10000 ms, a call at
     * 14000 tests 10000 < 9000, which is false, and skips; a call at 15001 tests 10000 < 10001 and
     * runs.
     */
    public void runGarbageCollector() {
        try {
            if (_lastGc < (System.currentTimeMillis() - 5000L)) {

                _lastGc = System.currentTimeMillis();

                // Really force garbage collection.
                Runtime.getRuntime().gc();
            }
        } catch (Throwable ex) {
            InformationHandler.logException(GoGetActivity.this, TAG, "runGarbageCollector", ex);
        }
    }

    public String getAppVersion() {
        return _appVersion;
    }

    public int getAppMajorVersion() {
        return _appMajorVersion;
    }

    /**
     * Hands out a copy so callers cannot change the stored override. Example: after setClock(d),
     * each call returns a Date equal to d until setClock(null) restores the system time.
     */
    public Date getClock() {
        Date rv = null;
        try {
            if (_now != null) {
                rv = new Date(_now.getTime());
            } else {
                rv = new Date();
            }
        } catch (Exception ex) {
            InformationHandler.logException(GoGetActivity.this, TAG, "getClock",
                    ex);
        }
        return rv;
    }

    public void setClock(Date time) {
        _now = time;
    }

    public boolean isRoomDisplay() {
        return false;
    }

    public void setAppVersion(String _appVersion) {
        this._appVersion = _appVersion;
    }

    public void setAppMajorVersion(int _appMajorVersion) {
        this._appMajorVersion = _appMajorVersion;
    }

    public boolean getDoDebugFlag() {
        return _doDebug;
    }

    public boolean getDoDebugVerboseFlag() {
        return _doDebugVerbose;
    }

    public boolean getDoDebugToMemory() {
        return _doDebugToMemory;
    }

    public int getMainContentView() {
        throw new RuntimeException("getMainContentView is not overloaded.");
    }

    public boolean isDeveloperMode() {
        return DEVELOPER_MODE;
    }
    
    /**
     * Activate strict offline mode. A room is considered to be strict offline mode if this is the case. (+ offline mode enabled)
     * @param offlineMode
     */
    public void setStrictOfflineMode(boolean offlineMode) {
    	strictOfflineMode = offlineMode;
    }
    
    /**
     * Return if using strict offline mode. (+ offline mode enabled)
     * @return True if strict offline mode is set.
     */
    public boolean isStrictOfflineMode() {
    	return strictOfflineMode;
    }

    /**
     * Starts the subclass's night screen in a fresh task that replaces the current one and stays
     * out of recents, then finishes this activity; if getNightScreen throws, the exception is
     * logged and this activity keeps running.
     */
    public void startNightScreen() {
        try {
            Intent intent = getNightScreen();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(intent);

            finish();
        } catch (Throwable ex) {
            InformationHandler.logException(this, TAG, "startNightScreen", ex);
        }
    }

    /**
     * Sets debug flag to enable debugging from outside the class.
     * 
     * @param flag If true, debugging is enabled. Once enabled, the flag stays
     *            enabled.
     */
    protected void setDebugFlag(boolean flag) {
        // Combined with OR so a true value sticks: setDebugFlag(false) after setDebugFlag(true)
        // leaves the flag true.
        _debugFlag = flag || _debugFlag;
    }

    /**
     * Gets the current debug state.
     * 
     * @return If debugging is enabled, returns true, otherwise returns false.
     */
    public boolean getDebugFlag() {
        return _debugFlag;
    }

    /**
     * A remote username starting with "rdctest:" marks the unit as not production; any other
     * value, including the empty default when unset, counts as production. Example:
     * "rdctest:room1" gives false, "room1" gives true.
     */
    public boolean isProduction() {
        String username = _prefs.getString(getString(R.string.pref_v4_remote_username), "");
        boolean  result = username.startsWith("rdctest:");
         if (result) {
            _isProduction = false;
        } else {
            _isProduction = true;
        }
        return _isProduction;
    }

    /**
     * Returns null unless a subclass overrides it, so callers must handle null.
     */
    public ArrayList<CalendarEvent> getEventList() {
        return null;
    }
    
    
}
