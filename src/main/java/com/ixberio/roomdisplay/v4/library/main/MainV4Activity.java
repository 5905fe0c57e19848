/*
 * Runs a room display screen. On start it either hands over to the setup screen or builds the main
 * display, and it creates a set of observables (clock, event, state, fetcher, warning, menu
 * button) that fragments and workers listen to. The clock observable drives the display: each time
 * it fires, update() checks calendar sync, the night screen, automatic updates, license expiry and
 * whether the calendar worker must be rebuilt. The calendar worker is chosen from a saved source
 * setting and reports through the fetcher observable, which resumes the clock through the state
 * observable. Push broadcasts, the connection checker, the settings updater, the action loader and
 * the updater also report through update() or handlePushData(), and a restart means finishing the
 * activity so that onDestroy schedules a relaunch.
 */
package com.ixberio.roomdisplay.v4.library.main;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.EWSCalendarWorker;
import com.ixberio.roomdisplay.v4.library.calendar.GoogleCalendarWorker;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.calendar.Office365CalendarWorker;
import com.ixberio.roomdisplay.v4.library.checkin.CheckinHandler;
import com.ixberio.roomdisplay.v4.library.demo.DemoMode;
import com.ixberio.roomdisplay.v4.library.demo.DemoWorker;
import com.ixberio.roomdisplay.v4.library.drupal.DrupalActionLoader;
import com.ixberio.roomdisplay.v4.library.drupal.DrupalActions;
import com.ixberio.roomdisplay.v4.library.drupal.DrupalLicenseManager;
import com.ixberio.roomdisplay.v4.library.drupal.DrupalSettingsStorer;
import com.ixberio.roomdisplay.v4.library.drupal.DrupalSettingsUpdater;
import com.ixberio.roomdisplay.v4.library.events.EventHandler;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.led.ILedUtils;
import com.ixberio.roomdisplay.v4.library.led.LedUtils;
import com.ixberio.roomdisplay.v4.library.led.LedUtilsRoomSyncPlus;
import com.ixberio.roomdisplay.v4.library.menu.MenuFragment;
import com.ixberio.roomdisplay.v4.library.nightscreen.NightScreenFragmentActivity;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.pin.PinFragment;
import com.ixberio.roomdisplay.v4.library.security.ScreenDeviceAdmin;
import com.ixberio.roomdisplay.v4.library.security.ScreenDeviceAdminReceiver;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.setup.Setup2Activity;
import com.ixberio.roomdisplay.v4.library.update.GoGetUpdater;
import com.ixberio.roomdisplay.v4.library.utils.ClockLoader;
import com.ixberio.roomdisplay.v4.library.utils.ConnectionChecker;
import com.ixberio.roomdisplay.v4.library.utils.FragmentUtil;
import com.ixberio.roomdisplay.v4.library.utils.NetworkUtils;
import com.ixberio.roomdisplay.v4.library.utils.PermissionHandler;
import com.ixberio.roomdisplay.v4.library.utils.PowerUtil;
import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.roomdisplay.v4.library.views.MenuButtons;
import com.ixberio.roomdisplay.v4.library.views.interfaces.IHideViewAction;
import com.ixberio.v4.library.R;
import com.stericson.RootTools.RootTools;
import com.worxforus.android.ObscuredSharedPreferences;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.util.exceptions.PushyException;

/**
 * Acts as the single Observer for all of its own observables and for several worker objects, and
 * update() tells them apart by comparing the observable it is given against each field in turn. It
 * passes itself to the calendar workers, the check-in and event handlers and the timer tasks.
 */
public class MainV4Activity extends GoGetActivity implements Observer, IMainActivity {

    private static final String TAG = "MainV4Activity";
    /**
     * Created by setPinFragment() near the end of setupActivity(); showPin() and hidePin()
     * dereference it, so they can only be used after setup has reached that point.
     */
    public PinFragment _pinFrag;
    /**
     * Filled by loadSettings(); when true the calendar loads at once, push setup is skipped and
     * remote deregistration is skipped on unregister.
     */
    protected boolean _demoModeEnabled;
    /**
     * When true, setupActivity() registers a screen-off receiver that restarts this activity.
     */
    protected Boolean _autostart;
    protected MainFragment _mainFrag;
    protected MenuFragment _menuFrag;
    /**
     * Filled by loadSettings() from the registered flag; setupPushy() only starts push
     * registration when it is true.
     */
    protected Boolean _isRegistered;
    /**
     * Fired through triggerClockObservable(); this activity and the non-demo calendar workers
     * observe it.
     */
    protected GenericObservable _clockObservable;
    /**
     * Created lazily by setupAutoUpdate() the first time update() sees updates enabled or forced.
     */
    protected GoGetUpdater _gogetUpdater;
    private ClockLoader _clockLoader;
    /**
     * Registered only when autostart is enabled, so onDestroy() checks it for null before
     * unregistering.
     */
    private BroadcastReceiver _lockScreenReciever;
    /**
     * Receives the push broadcasts registered in setupPushy() and forwards their extras to
     * handlePushData().
     */
    private BroadcastReceiver _syncReciever;
    /**
     * Passed to ScreenUtils.setFullScreen(); loadSettings() forces it to false on KitKat and later
     * and on Gingerbread and earlier.
     */
    private Boolean _hideMenu;
    private Boolean _updateEnabled;
    /**
     * Rebuilt on every onResume(); only observed when strict offline mode is off.
     */
    private DrupalActionLoader _drupalActionLoader;
    private Timer _settingsUpdateTimer;
    private boolean _ledEnabled;
    private GenericObservable _eventObservable;
    private GenericObservable _menuButtonObservable;
    private GenericObservable _warningObservable;
    private GenericObservable _stateObservable;
    private GenericObservable _fetcherObservable;
    /**
     * Worker chosen by setUpFetcher() from the calendar source setting; stays null when the source
     * is unknown.
     */
    private ICalendarWorker _calendarFetcher;
    private DemoMode _demoMode;
    /**
     * Replaced as a whole by setEventList(), which fires the event observable.
     */
    private ArrayList<CalendarEvent> _eventItems;
    private CalendarEvent _deletedEvent;
    private boolean _eventDeleted;
    /**
     * Starts true in setupActivity(); push sync messages and the top of each hour for push workers
     * set it to true again, and it is read through syncNow().
     */
    private Boolean _syncNow;
    /**
     * False until the fetcher observable fires; while false and the worker is idle, every clock
     * update stops and rebuilds the worker.
     */
    private boolean _fetcherReady;
    /**
     * Kept sorted by triggerWarningObservable() and handed out as the same list by getWarnings().
     */
    private ArrayList<String> _warningCodes;
    private PowerUtil _powerUtil;
    private EventHandler _eventHandler;
    /**
     * Together with _isPending this holds the room state set by setFree(), setBusy() and
     * setPending(); each setter writes both flags.
     */
    private boolean _isFree = true;
    private CalendarEvent _currentEvent;
    private boolean _isPending = false;
    private ILedUtils _ledUtils;
    private Timer _menuHideTimer;
    /**
     * Guards showMenu() against adding the menu twice; hideMenu() clears it.
     */
    private boolean _menuShown;
    private Boolean _nightSettings;
    /**
     * Today's date with the hour and minute of the night screen start; only the hour and minute
     * are compared later.
     */
    private Date _nightSettingsTime;
    private Date _lastUpdate;
    /**
     * Seconds from settings, turned into milliseconds in loadSettings(); zero means no expiry
     * check.
     */
    private long _liceneExpire;
    private Date _liceneExpireDate;
    private String _roomName;
    private Timer _timer;
    private StartTimerTask _startTimerTask;
    private Timer _connectionTimer;
    private ConnectionTimerTask _connectionTimerTask;
    /**
     * Set once in setupActivity() and never cleared, so the connection timer is only scheduled
     * once per activity instance.
     */
    private boolean _startedConnectionTimer = false;
    private boolean _isPinProtected = true;
    private ConnectionChecker _connectionChecker;
    private DrupalSettingsUpdater _settingsUpdater;
    /**
     * True while the activity is paused; getState() returns it and the state observable branch of
     * update() cancels or resumes the clock from it.
     */
    private boolean _removeCallbacks;
    /**
     * Set by restartFirstActivity(); onDestroy() then schedules the relaunch.
     */
    private boolean _restartActivity = false;
    private MenuButtons _menuButtons;
    private boolean _defaultTranslation;
    /**
     * Holds the level passed to the most recent triggerMenuButtonObservable() call.
     */
    private int _menuButtonLevelTrigger = 0;
    private CheckinHandler _checkinHandler;
    private View _demoModeView;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every step after the super call is wrapped so a failure is logged through
        // InformationHandler instead of crashing the launch.
        super.onCreate(savedInstanceState);
        Log.i("Room Display Foundation", "Main: onCreate: Start");
        try {
            // Strict mode is turned on in developer mode and turned off otherwise.
            if (isDeveloperMode()) {
                SystemUtils.enableStrictModeDevelopment();
            } else {
                SystemUtils.disableStrictMode();
            }
            startFirstActivity();
        } catch (Throwable ex) {
            InformationHandler.logException(this, TAG, "onCreate", ex);
        }
        Log.i("Room Display Foundation", "Main: onCreate: End");
    }

    protected void startFirstActivity() {
        Log.i("Room Display Foundation", "Main: startFirstActivity: Start");
        try {
            // All preference reads and writes in this class go through this wrapper around the
            // default shared preferences.
            _prefs = new ObscuredSharedPreferences(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(this));
            InformationHandler.registerWeakMainActivity(this);
            try {
                // The offline flag is read in its own try block, so a failed read is logged and
                // startup goes on with the current offline setting.
                boolean isOffline = _prefs.getBoolean(getString(R.string.app_offline), false);
                setStrictOfflineMode(isOffline);
            } catch (Throwable ex) {
                InformationHandler.logException(this, TAG, "startFirstActivity", ex);
            }

            // The registered flag decides between building the display and sending the user to
            // setup.
            Boolean isRegistered = _prefs.getBoolean(getString(R.string.app_registered), false);
            setVersionInformation();
            NetworkUtils.startWifi(this);
            if (isRegistered) {
                setThisContentView();
                setupActivity();
            } else {
                // An unregistered unit opens the setup screen with a cleared task and finishes
                // itself, so no main display is built.
                resetDebug(getString(R.string.app_version_number));
                Intent setupIntent = getSetupIntent(this);
                setupIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(setupIntent);
                finish();
            }
            // Request runtime permissions
            PermissionHandler.requestPermissions(this);

        } catch (Throwable ex) {
            InformationHandler.logException(this, TAG, "startFirstActivity", ex);
        }
        Log.i("Room Display Foundation", "Main: StartFirstActivity: End");
    }

    protected void setVersionInformation() {
        setAppVersion(getString(R.string.app_version_number));
        setAppMajorVersion(Integer.parseInt(getString(R.string.app_major_number)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Both request codes re-check the missing permissions; only code 147 can show the warning
        // popup, and only when the permission list itself is not empty.
        switch (requestCode) {
            case 147:
            case 148:
                try {
                    String[] permission_list = PermissionHandler.getMissingPermissionList(MainV4Activity.this);
                    if (permission_list.length > 0) {
                        PermissionHandler.logMissingPermissions(MainV4Activity.this, permission_list);

                        if (requestCode == 147 && PermissionHandler.getPermissionList(MainV4Activity.this).length > 0) {
                            PermissionHandler.showWarningPopup(MainV4Activity.this, getMainContentView());
                        }
                    } else {
                        PermissionHandler.logPermissionSuccess(MainV4Activity.this);
                    }
                } catch (Exception ex) {
                    InformationHandler.logException(this, "MainV4Activity", "onRequestPermissionsResult", ex);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        addMessage("MainV4Activity: onResume: start");
        // Clearing the paused state fires the state observable, which resyncs the clock and fires
        // the clock observable; before setupActivity() the state observable is null and nothing
        // fires.
        setStateChanged(false);
        onResumeFix();
        addMessage("MainV4Activity: onResume: end");
        super.onResume();
    }

    private void cleanFragments() {
        FragmentManager fm = getSupportFragmentManager();
        // Pops the top back stack entry at once rather than on a later frame.
        fm.popBackStackImmediate();
    }

    @Override
    protected void onPause() {
        addMessage("MainV4Activity: onPause: start");
        try {
            // Marking the state as paused makes update() cancel the clock loader while the
            // activity is in the background.
            setStateChanged(true);
            hideBackButton(0);
            cleanFragments();
        } catch (Throwable ex) {
            InformationHandler.logException(this, TAG, "onPause", ex);
        }
        addMessage("MainV4Activity: onPause: end");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        addMessage("MainV4Activity: onDestroy: start");
        // The go-to target is cleared so the next start does not reopen the menu.
        _prefs.edit().putString(getString(R.string.pref_v4_go_to), "").apply();
        try {
            // The clock loader is cancelled and dropped first so no clock update reaches update()
            // while the rest is torn down.
            if (_clockLoader != null) {
                _clockLoader.cancelClock();
                _clockLoader = null;
            }

            if (_calendarFetcher != null) {
                _calendarFetcher.stopLoad();
            }

            if (_timer != null) {
                _timer.cancel();
            }
        } catch (Exception ex) {
            InformationHandler.logException(this, "MainV4Activity", "onDestroy", ex);
        }

        try {
            // Each receiver was only registered under its own condition, so each is unregistered
            // only when it was created.
            if (_lockScreenReciever != null) {
                unregisterReceiver(_lockScreenReciever);
            }
            if (_syncReciever != null) {
                unregisterReceiver(_syncReciever);
            }
        } catch (Exception ex) {
            InformationHandler.logException(this, "MainV4Activity", "onDestroy", ex);
        }

        try {
            if (_menuHideTimer != null) {
                _menuHideTimer.cancel();
            }
        } catch (Exception err) {
            addLog(err);
        }

        try {
            if (_ledUtils != null) {
                _ledUtils.turnOff();
            }
        } catch (Exception ex) {
            InformationHandler.logException(this, "MainV4Activity", "onDestroy", ex);
        }

        try {
            // The updater is detached from this activity before being stopped, so a last
            // notification does not come back here.
            if (_gogetUpdater != null && _gogetUpdater.isRunning()) {
                _gogetUpdater.deleteObserver(this);
                _gogetUpdater.stopUpdater();
            }
        } catch (Throwable e) {
            Log.e("MainV4Activity", "GoGetUpdater Timer exception when canceling");
        }

        try {
            InformationHandler.destorySmtpTransporter();
        } catch (Exception ex) {
            InformationHandler.logException(this, "MainV4Activity", "onDestroy", ex);
        }

        try {
            // Order matters: the connection checker is detached, the 30-second timer is cancelled,
            // and then every observer list is emptied.
            unregisterConnectionChecker();
            stopBackgroundTimers();
            unregisterObservers();
        } catch (Exception ex) {
            InformationHandler.logException(this, "MainV4Activity", "onDestroy", ex);
        }

        // A restart requested through restartFirstActivity() only takes effect here, after all
        // resources are released.
        if (_restartActivity) {
            sendRestartIntent();
        }
        addMessage("MainV4Activity: onDestroy: end");

        super.onDestroy();
    }

    protected void setThisContentView() {
        setContentView(R.layout.v4_main_activity);
    }

    public void setupActivity() {
        try {
            // Both update flags are reset on every setup so a forced update from a previous run is
            // not picked up again.
            _prefs.edit().putBoolean(getString(R.string.rd4_update_force), false).apply();
            _prefs.edit().putBoolean(getString(R.string.rd4_update_force_running), false).apply();
            _demoModeView = findViewById(R.id.v4_menu_layout_demomode);
            _checkinHandler = new CheckinHandler(this);
            _eventHandler = new EventHandler(this, _prefs);
            _eventItems = new ArrayList<CalendarEvent>();
            // Starts true so the first load performs a sync.
            _syncNow = true;
            _fetcherReady = false;
            _warningCodes = new ArrayList<String>();
            resetDebug(getString(R.string.app_version_number));
            _powerUtil = new PowerUtil(this);
            _clockObservable = new GenericObservable();
            _eventObservable = new GenericObservable();
            _fetcherObservable = new GenericObservable();
            // The activity listens to the fetcher and state observables here; the clock observable
            // is joined later in loadSettings() through registerClockObservable().
            _fetcherObservable.addObserver(this);
            _stateObservable = new GenericObservable();
            _stateObservable.addObserver(this);
            _warningObservable = new GenericObservable();
            _menuButtonObservable = new GenericObservable();

            // The clock loader gets the offline flag, and its current clock becomes the activity
            // clock and the last update time.
            _clockLoader = new ClockLoader(this, isStrictOfflineMode());
            _clockLoader.addObserver(this);
            setClock(_clockLoader.getClock());
            setLastUpdate();

            // The settings updater only exists online, so startSettingsUpdate() depends on strict
            // offline mode being off.
            if (!isStrictOfflineMode()) {
                _settingsUpdater = new DrupalSettingsUpdater();
            }

            // Created only once per instance, so a second setupActivity() call keeps the existing
            // checker and its observer.
            if (_connectionChecker == null) {
                _connectionChecker = new ConnectionChecker(this, _prefs);
                _connectionChecker.addObserver(this);

            }

            // Must run before the LED, autostart, demo and night screen checks below, because it
            // fills those fields.
            loadSettings();

            if (_ledEnabled) {
                try {
                    // When no LED unit is found the result is null, the failure is only logged and
                    // the LED calls later are skipped.
                    _ledUtils = LedUtils.getCurrentLedUnit(getApplicationContext());
                    if (_ledUtils != null) {
                        _ledUtils.init();
                        addLog("MainV4Activity: setupActivity: Led Enabled");
                    } else {
                        addLog("MainV4Activity: setupActivity: Led Error");
                    }
                } catch (Exception ex) {
                    InformationHandler.logException(this, TAG, "setupActivity", ex);
                }
            } else {
                addLog("MainV4Activity: setupActivity: Led Disabled");
            }

            if (_autostart) {
                IntentFilter lockFilter = new IntentFilter();
                lockFilter.addAction(Intent.ACTION_SCREEN_OFF);

                // Turning the screen off restarts the whole activity through the usual
                // finish-and-relaunch path.
                _lockScreenReciever = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        restartFirstActivity("MainV4Activity: setupActivity: ACTION_SCREEN_OFF: onReceive");
                    }

                };

                registerReceiver(_lockScreenReciever, lockFilter);
            }

            // Push messages are set up only outside demo mode and outside strict offline mode.
            if (!_demoModeEnabled && !isStrictOfflineMode()) {
                setupPushy();
            }

            // Hook for subclasses, called before the calendar worker is created.
            extraSettings();

            setUpFetcher();

            // In demo mode the worker is marked ready and loaded at once, because the delayed
            // start timer below is only scheduled outside demo mode.
            if (_demoModeEnabled) {
                _fetcherReady = true;
                _calendarFetcher.doStartupLoad();
                _demoModeView.setVisibility(View.VISIBLE);
                _demoModeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the demo banner unregisters the unit without keeping the login
                        // and restarts into setup.
                        unregisterUnit("Thanks for trying Demo Mode!", false);
                    }
                });
            } else {
                _demoModeView.setVisibility(View.GONE);
            }

            InformationHandler.getSmtpTransporter(getApplicationContext(), _prefs);

            addFragments();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                View root = getWindow().getDecorView().findViewById(android.R.id.content);
                // A visibility of 0 means the system bars have come back, so full screen is
                // applied again with the current hide-menu setting.
                root.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // If status bar is showing
                        if (visibility == 0) {
                            ScreenUtils.setFullScreen(MainV4Activity.this, _hideMenu);
                        }
                    }
                });
            }

            // Opens the menu if a saved go-to target asks for it.
            checkGoTo();

            if (!_demoModeEnabled) {
                // Outside demo mode the first calendar load runs on a timer thread 3000 ms after
                // setup.
                _timer = new Timer();
                _startTimerTask = new StartTimerTask();
                _timer.schedule(_startTimerTask, 3000);
            }

            if (!_startedConnectionTimer) {
                _startedConnectionTimer = true;
                // Clears any earlier connection timer before scheduling a new one that runs first
                // after 30000 ms and then every 30000 ms.
                stopBackgroundTimers();
                _connectionTimer = new Timer();
                _connectionTimerTask = new ConnectionTimerTask(this);
                _connectionTimer.schedule(_connectionTimerTask, 30000, 30000);
            }
            try {
                setPinFragment();
                // An existing pin fragment with the same tag is removed first, so there is only
                // one pin fragment in the view.
                if (getSupportFragmentManager().findFragmentByTag("PinCode") != null)
                    FragmentUtil.removeFragment(this, getSupportFragmentManager().findFragmentByTag("PinCode"));
                FragmentUtil.addFragment(this, _pinFrag, "PinCode", R.id.v4_pin_view, 0, true);
            } catch (Throwable ex) {
                InformationHandler.logException(this, TAG, "setupActivity", ex);
            }
        } catch (Throwable ex) {
            InformationHandler.logException(this, TAG, "setupActivity", ex);
        }
        addLog("setupActivity done");
    }

    /**
     * Subclasses can override this to supply their own pin fragment.
     */
    protected void setPinFragment() {
        _pinFrag = new PinFragment();
    }

    public void setupAutoUpdate() {
        // The updater is given the version file name and package file name it works with, and this
        // activity observes it for results.
        _gogetUpdater = new GoGetUpdater(this, _prefs, "version4.txt", "RoomDisplay4.apk");
        _gogetUpdater.addObserver(this);
    }

    @Override
    public void forceUpdateCheck() {
        // Only sets the force flag; the next clock update in update() sees it and starts the
        // check.
        _prefs.edit().putBoolean(getString(R.string.rd4_update_force), true).apply();
    }

    private void checkGoTo() {
        // Removes every occurrence of "menu" from the stored target, saves the rest and opens the
        // menu; for example "menu" becomes "" and the menu is shown.
        String goTo = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_go_to), "");
        if (goTo.contains("menu")) {
            goTo = goTo.replace("menu", "");
            _prefs.edit().putString(getString(R.string.pref_v4_go_to), goTo).apply();
            showMenu();
        }
    }

    private void setupPushy() {
        try {
            IntentFilter filter = new IntentFilter();
            // Broadcasts with this action carry the push extras category, type, target and
            // message.
            filter.addAction("pushy.me");
            _syncReciever = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // A broadcast without extras throws here and is logged by the outer catch,
                        // so nothing is handled for it.
                        String category = intent.getExtras().getString("category");
                        String action = intent.getExtras().getString("type");
                        String target = intent.getExtras().getString("target");
                        String message = intent.getExtras().getString("message");
                        try {
                            message = intent.getExtras().getString("message");
                        } catch (Exception ex) {
                            InformationHandler.logException(MainV4Activity.this, "MainV4Activity", "setupPushy", ex);
                        }

                        // The type extra is passed as the action argument, between category and
                        // target.
                        handlePushData(category, action, target, message);

                    } catch (Throwable ex) {
                        InformationHandler.logException(MainV4Activity.this, "MainV4Activity", "setupPushy", ex);
                    }
                }
            };
            // Only the app itself (the push SDK broadcasts to this package) may send these commands
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Tiramisu and later the receiver is not exported; on older versions a sender
                // must hold the package's push permission.
                registerReceiver(_syncReciever, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(_syncReciever, filter, getPackageName() + ".permission.PUSH", null);
            }

            if (_isRegistered) {
                startPushy();

                String offline = PreferenceWrapper.getString(_prefs, getString(R.string.rd4_parse_offline), "");
                // A saved offline message has the form category:action:target, for example
                // "roomdisplay:sync:settings"; it is cleared before handling so it runs once, and
                // a value with fewer than three parts throws and is logged.
                if (!offline.equals("")) {
                    _prefs.edit().putString(getString(R.string.rd4_parse_offline), "").apply();
                    String[] parseMsg = offline.split(":");
                    handlePushData(parseMsg[0], parseMsg[1], parseMsg[2], "");
                }
            }
        } catch (Throwable ex) {
            InformationHandler.logException(this, TAG, "setupPushy", ex);
        }
    }

    public void startPushy() {
        addLog("RD4MainV4Activity: startPushy: start");
        // Registration talks to the push service, so it runs on its own thread instead of the main
        // thread.
        Thread trd = new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    String pushID = PreferenceWrapper.getString(_prefs, getString(R.string.pref_pushy_id), "");
                    String configPushID = PreferenceWrapper.getString(_prefs, getString(R.string.config_push_id), "");
                    // Registration is skipped only when a stored ID exists and equals the
                    // configured ID; an empty or different ID leads to a new registration.
                    if (!pushID.equals("") && pushID.equals(configPushID)) {
                        Log.e("Room Display Foundation", "Pushy ID Found: " + pushID);
                        addMessage("RD4MainV4Activity: startPushy: Already Registered: " + pushID);
                    } else {
                        Log.e("Room Display Foundation", "Pushy ID Not Found");
                        addMessage("RD4MainV4Activity: startPushy: Not Registered");
                        try {
                            // Assign a unique token to this device
                            String pushyId = Pushy.register(MainV4Activity.this);

                            // The new ID is stored first and then sent to the server together with
                            // the license key.
                            _prefs.edit().putString(getString(R.string.pref_pushy_id), pushyId).apply();
                            // Log it for debugging purposes
                            Log.e("Room Display Foundation", "Pushy ID: " + pushyId);
                            addMessage("RD4MainV4Activity: startPushy: Sucess: " + pushyId);
                            String key = PreferenceWrapper.getString(_prefs, getString(R.string.app_licensekey), "");
                            DrupalActions.doPushyRegister(_prefs, MainV4Activity.this, key, pushyId, false);
                        } catch (PushyException exc) {
                            addLog(exc);
                            // Log error to logcat
                            Log.e("Room Display Foundation", exc.getMessage());
                            addMessage("RD4MainV4Activity: startPushy: Failed");
                        }
                    }
                } catch (Throwable ex) {
                    InformationHandler.logException(MainV4Activity.this, "MainV4Activity", "startPushy", ex);
                }
            }
        });
        // Logs anything that escapes the thread's own catch blocks.
        trd.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                InformationHandler.logException(MainV4Activity.this, "MainV4Activity", "startPushy", ex);
            }
        });
        trd.start();
        try {
            // Enable Pushy notification listener service
            Pushy.toggleDirectConnectivity(true, this);
            Pushy.listen(this);
        } catch (Throwable ex) {
            InformationHandler.logException(MainV4Activity.this, "MainV4Activity", "startPushy", ex);
        }
    }


    /*
     * Handle the data from a push message.
     */
    private void handlePushData(String category, String action, String target, String message) {
        try {
            // A null category, or a null target in the roomdisplay branch, throws and is logged by
            // the outer catch.
            if (category.equals("roomdisplay")) {
                switch (target) {
                    case "settings":
                        if (action.equals("sync")) {
                            // Removing the last night screen day lets the night screen start again
                            // on the same day after new settings arrive.
                            _prefs.edit().remove(getString(R.string.pref_v4_nightscreen_last)).apply();

                            _settingsUpdateTimer = new Timer();
                            // The settings update starts 5000 ms later on the timer thread;
                            // Looper.prepare lets code on that thread create handlers, and the
                            // toast is posted back to the UI thread.
                            _settingsUpdateTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    try {
                                        Looper.prepare();
                                        startSettingsUpdate();
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(MainV4Activity.this, getString(R.string.text_gcm_settings), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } catch (Exception e) {
                                        InformationHandler.logException(MainV4Activity.this, "MainV4Activity", "handlePushData", e);
                                    }
                                }
                            }, 5000);
                        } else if (action.equals("unregister")) {
                            // A remote unregister drops the saved login as well.
                            unregisterUnit(getString(R.string.text_unit_unregistered), false);
                        }
                        break;
                    case "update":
                        if (action.equals("now")) {
                            // Only sets the force flag; the actual update check happens on the
                            // next clock update.
                            _prefs.edit().putBoolean(getString(R.string.rd4_update_force), true).apply();
                            forceUpdateCheck();
                        }
                        break;
                    case "restart":
                        if (action.equals("now")) {
                            restartFirstActivity("MainV4Activity: handlePushData: restart");
                        }
                        break;
                    case "test":
                        if (action.equals("ping")) {
                            Toast.makeText(this, "Ping recived", Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            } else if (category.equals("gcalapi")) {
                if (target.equals("calendar")) {
                    if (action.equals("sync")) {
                        // A calendar sync push marks a sync as due and fires the clock so the
                        // worker acts on it right away; both calendar categories are handled the
                        // same way.
                        setSyncNow(true);
                        triggerClockObservable("MainV4Activity: handlePushData: sync");
                    }
                }
            } else if (category.equals("o365api")) {
                if (target.equals("calendar")) {
                    if (action.equals("sync")) {
                        setSyncNow(true);
                        triggerClockObservable("MainV4Activity: handlePushData: sync");
                    }
                }
            }
        } catch (Throwable ex) {
            InformationHandler.logException(MainV4Activity.this, "MainV4Activity", "handlePushData", ex);
        }
    }

    @Override
    public void unregisterUnit(String message, boolean saveLogin) {

        // The worker is stopped and the activity marked as paused before any settings are cleared.
        if (_calendarFetcher != null) {
            _calendarFetcher.stopLoad();
        }

        setStateChanged(true);

        boolean isLocked = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_kioskmode_enabled), false);
        if (isLocked) {
            // The temp-disabled flag records that the kiosk lock was removed for this unregister,
            // and onResumeFix() clears it when it locks again.
            _prefs.edit().putBoolean(getString(R.string.pref_v4_kioskmode_enabled_temp_disabled), true).apply();
            ScreenDeviceAdmin.removeScreenLock(this);
        }

        if (PreferenceWrapper.getString(_prefs, getString(R.string.config_v4_calendar_source), "none").equals("gcalapi")) {
            ((GoogleCalendarWorker) _calendarFetcher).stopWatching();
        }

        // Login and license key are read before the data is cleared, since they are needed
        // afterwards.
        final String username = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_remote_username), "");
        final String password = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_remote_password), "");
        final String key = PreferenceWrapper.getString(_prefs, getString(R.string.app_licensekey), "");

        // Cleared here, before the saved login and debug flags are written back
        DrupalSettingsStorer.clearApplicationData(getApplicationContext(), _prefs);

        if (saveLogin) {
            // With saveLogin the remote username and password are written back so setup can reuse
            // them.
            _prefs.edit().putString(getString(R.string.pref_v4_remote_username), username)
                    .putString(getString(R.string.pref_v4_remote_password), password).apply();
        }

        if (!_demoModeEnabled) {
            // Remote deregistration runs on a separate thread and is skipped in demo mode.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DrupalLicenseManager.doRemoveRegistration(_prefs, getApplicationContext(), key, username, password, false);
                }
            }).start();
        }

        // The in-memory debug flags are written back so debug settings survive the data clear.
        _prefs.edit().putBoolean(getString(R.string.pref_v4_debug_enabled), getDoDebugFlag())
                .putBoolean(getString(R.string.pref_v4_debug_verbose), getDoDebugVerboseFlag())
                .putBoolean(getString(R.string.pref_v4_debug_log_to_memory), getDoDebugToMemory()).apply();

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        // The restart sends the activity through startFirstActivity() again with the cleared
        // settings.
        restartFirstActivity("MainV4Activity: unregisterUnit: " + message);
    }

    /**
     * Override this to add extra settings.
     */
    protected void extraSettings() {

    }

    @Override
    public void startSettingsUpdate() {
        // The settings updater is null in strict offline mode; observing it makes update() restart
        // the activity once the settings are done.
        _settingsUpdater.addObserver(this);
        _settingsUpdater.doSettingsUpdate(getApplicationContext(), _prefs);
    }

    @Override
    public void quickStartNightScreen() {
        preNightScreen();
    }

    protected void preNightScreen() {
        addLog("preNightScreen: start");

        // Pause this activity's updates while the night screen runs
        try {
            // Pausing first cancels the clock so this activity stops updating while the night
            // screen runs.
            setStateChanged(true);
        } catch (Exception err) {
            addLog(err);
        }

        addLog("preNightScreen: end");
        startNightScreen();
    }

    /**
     * Get the intent for the setup screen.
     */
    protected Intent getSetupIntent(Context context) {
        return new Intent(context, Setup2Activity.class);
    }

    /**
     * Gets the intent for showing the night screen.
     */
    @Override
    protected Intent getNightScreen() {
        return new Intent().setClass(getApplicationContext(), NightScreenFragmentActivity.class);
    }


    /**
     * Sets up the meeting fetcher.
     */
    protected void setUpFetcher() {
        try {
            // A missing source setting reads as "none" and falls through to the unknown-source
            // branch.
            String calendarInput = PreferenceWrapper.getString(_prefs, getString(R.string.config_v4_calendar_source), "none");
            if (calendarInput.equals("exchange")) {
                addLog("setUpFetcher: exchange");
                _calendarFetcher = new EWSCalendarWorker(this, this, _prefs, _fetcherObservable);
                // Each real worker is also a clock observer, so it runs its own sync step whenever
                // the clock fires.
                _clockObservable.addObserver((EWSCalendarWorker) _calendarFetcher);
            } else if (calendarInput.equals("o365")) {
                addLog("setUpFetcher: o365");
                _calendarFetcher = new Office365CalendarWorker(this, this, _prefs, _fetcherObservable);
                _clockObservable.addObserver((Office365CalendarWorker) _calendarFetcher);
            } else if (calendarInput.equals("gcalapi")) {
                addLog("setUpFetcher: gcalapi");
                _calendarFetcher = new GoogleCalendarWorker(this, this, _prefs, _fetcherObservable);
                _clockObservable.addObserver((GoogleCalendarWorker) _calendarFetcher);
            } else if (calendarInput.equals("demo")) {
                addLog("setUpFetcher: demo");
                // The demo worker is not added to the clock observable; demo mode also sets up a
                // DemoMode helper.
                _demoMode = new DemoMode(this, _prefs);
                _calendarFetcher = new DemoWorker(_fetcherObservable);
            } else {
                addMessage("setUpFetcher: none!");
                // An unknown source shows the warning text, unregisters the unit while keeping the
                // login, and leaves the worker null.
                Toast.makeText(this, getString(R.string.text_events_warning_code_98), Toast.LENGTH_LONG).show();
                unregisterUnit(getString(R.string.text_events_warning_code_98), true);
            }
        } catch (Throwable ex) {
            InformationHandler.logException(this, "MainV4Activity", "setUpFetcher", ex);
        }
    }

    /**
     * Subclasses can override this to supply their own menu fragment.
     */
    protected MenuFragment loadMenuFragment() {
        return new MenuFragment();
    }

    /**
     * Returns the clock observable of the application.
     */
    @Override
    public Observable getClockObservable() {
        return _clockObservable;
    }

    @Override
    public void triggerClockObservable(String trigger) {
        // Every fire is logged with the trigger text so the source of each clock update can be
        // traced.
        addLog("MainV4Activity: triggerClockObservable: Trigger: " + trigger);
        _clockObservable.triggerChanged();
    }

    @Override
    public Observable getMenuButtonObservable() {
        return _menuButtonObservable;
    }

    @Override
    public void triggerMenuButtonObservable(int level) {
        // The level is stored before the observers are notified.
        _menuButtonLevelTrigger = level;
        _menuButtonObservable.triggerChanged();
    }

    /**
     * Returns an arraylist of warning strings.
     */
    @Override
    public ArrayList<String> getWarnings() {
        return _warningCodes;
    }

    @Override
    public void triggerWarningObservable(String code, boolean solved) {
        try {
            // Adds an unsolved code once and removes a solved one; for example with ["100"] a call
            // with "100" and solved true leaves an empty list, and a repeated add changes nothing.
            if (solved && _warningCodes.contains(code)) {
                _warningCodes.remove(code);
            } else if (!solved && !_warningCodes.contains(code)) {
                _warningCodes.add(code);
            }

            // The list is kept in string order, and observers are notified even when the list did
            // not change.
            if (_warningCodes.size() > 1) {
                Collections.sort(_warningCodes);
            }
            _warningObservable.triggerChanged();
        } catch (Throwable ex) {
            InformationHandler.logException(this, "MainV4Activity", "triggerWarningObservable", ex);
        }
    }

    /**
     * Trigger change for Event observers.
     */
    public void triggerEventObservable() {
        _eventObservable.triggerChanged();
    }

    @Override
    public Observable getEventObservable() {
        return _eventObservable;
    }

    @Override
    public Observable getWarningObservable() {
        return _warningObservable;
    }

    @Override
    public Observable getStateObservable() {
        return _stateObservable;
    }

    public Observable getFetcherObservable() {
        return _fetcherObservable;
    }

    /**
     * Returns an arraylist of the current events loaded.
     */
    @Override
    public ArrayList<CalendarEvent> getEventList() {
        return _eventItems;
    }

    /**
     * Sets the current list of events loaded and triggers the change
     * observable.
     *
     * @param events
     */
    public void setEventList(ArrayList<CalendarEvent> events) {
        // The list reference is replaced, not copied, and event observers are told.
        _eventItems = events;
        _eventObservable.triggerChanged();
    }

    /**
     * Simple boolean to tell if an event was deleted.
     */
    public boolean isEventDeleted() {
        return _eventDeleted;
    }

    /**
     * Sets if a event was deleted or not.
     *
     * @param deletedEvent
     */
    public void setEventDeleted(CalendarEvent deletedEvent) {
        // A null argument clears the deleted flag; a non-null one sets it and clears the current
        // event when it equals that event.
        _deletedEvent = deletedEvent;

        if (_currentEvent != null && _currentEvent.equals(deletedEvent)) {
            _currentEvent = null;
        }

        _eventDeleted = (deletedEvent != null);
    }

    public CalendarEvent getDeletedEvent() {
        return _deletedEvent;
    }

    /**
     * Returns whether the source should sync now.
     */
    public Boolean syncNow() {
        return _syncNow;
    }

    /**
     * Sets the sync now boolean.
     */
    @Override
    public void setSyncNow(Boolean syncNow) {
        _syncNow = syncNow;
    }

    /**
     * Sets the state to free without a current event and triggers an
     * event observable change.
     */
    public void setFree() {
        // Free without a current event; the LED, if present, turns green, and setCurrentEvent()
        // fires the event observable.
        addLog("setFree: done");
        _isFree = true;
        _isPending = false;
        setCurrentEvent(null);
        if (_ledUtils != null) {
            _ledUtils.setColor(Color.GREEN);
        }
    }

    /**
     * Sets the state to busy with the given current event.
     */
    public void setBusy(CalendarEvent current) {
        addLog("setBusy: done");
        // Busy with the given event; the LED, if present, turns red.
        _isFree = false;
        _isPending = false;
        setCurrentEvent(current);
        if (_ledUtils != null) {
            _ledUtils.setColor(Color.RED);
        }
    }

    /**
     * Returns the meeting fetcher loaded.
     */
    @Override
    public ICalendarWorker getCalendarFetcher() {
        return _calendarFetcher;
    }

    @Override
    public PinFragment getPinFragment() {
        return _pinFrag;
    }

    @Override
    public Boolean getState() {
        // True while the activity is paused, as set by setStateChanged().
        return _removeCallbacks;
    }

    public boolean isFree() {
        return _isFree;
    }

    public void setFree(CalendarEvent current) {
        addLog("setFree: done");
        // Free but keeps the given event as the current one; the LED, if present, turns green.
        _isFree = true;
        _isPending = false;
        setCurrentEvent(current);
        if (_ledUtils != null) {
            _ledUtils.setColor(Color.GREEN);
        }
    }

    public boolean isPending() {
        return _isPending;
    }

    public void setPending(CalendarEvent current) {
        addLog("setPending: done");
        // Pending is neither free nor busy; the LED, if present, turns yellow.
        _isFree = false;
        _isPending = true;
        setCurrentEvent(current);
        if (_ledUtils != null) {
            _ledUtils.setColor(Color.YELLOW);
        }
    }

    public CalendarEvent getCurrentEvent() {
        return _currentEvent;
    }

    public void setCurrentEvent(CalendarEvent current) {
        // Every state setter goes through here, so each state change notifies event observers
        // once.
        _currentEvent = current;
        _eventObservable.triggerChanged();
    }

    private void addFragments() {
        // The menu buttons view is looked up once and reused by the back button methods.
        if (_menuButtons == null) {
            _menuButtons = findViewById(R.id.v4_menu_buttons);
        }
        if (_mainFrag == null) {
            addLog("addFragments: mainfrag null");
            addMainFragment();
        }
        Fragment mainFrag = getSupportFragmentManager().findFragmentByTag("MainContent");
        // After the activity is recreated an existing tagged main fragment is reused instead of
        // adding a second one.
        if (mainFrag == null) {
            FragmentUtil.addFragment(this, _mainFrag, "MainContent", getMainContentView(), R.anim.v4_slide_in_top_slow, true);
        } else {
            _mainFrag = (MainFragment) mainFrag;
        }
    }

    protected void addMainFragment() {
        _mainFrag = new MainFragment();
    }

    public void showMenu() {
        if (!_menuShown) {
            if (_menuFrag == null) {
                // A menu fragment left in the fragment manager is reused before a new one is
                // built.
                Fragment tempMenu = getSupportFragmentManager().findFragmentByTag("Menu");
                if (tempMenu != null) {
                    _menuFrag = (MenuFragment) tempMenu;
                } else {
                    _menuFrag = loadMenuFragment();
                }
            }
            // The menu slides in and the main fragment is hidden, not removed, so hideMenu() can
            // show it again.
            FragmentUtil.addFragment(this, _menuFrag, "Menu", getMainContentView(), R.anim.v4_slide_in_bottom, true);
            FragmentUtil.hideFragment(this, _mainFrag, R.anim.v4_slide_out_top);
            _menuShown = true;
            addLog("showMenuFragment: done");
        }
    }

    @Override
    public void showBook() {

    }

    @Override
    public Fragment getLoadedBookFragment() {
        return null;
    }

    public void setHideMenuTimer(Timer menuHideTimer) {
        _menuHideTimer = menuHideTimer;
    }

    @Override
    public void showPin() {
        // The default title comes from the translation settings with the calendar button text as
        // fallback, and the pin opens at level 2.
        showPin(TranslationUtils.getString(_prefs, "field_ut_text_5_5",
                getString(R.string.v5_text_calendar_button), _defaultTranslation));
    }

    @Override
    public void showPin(String title) {
        showPin(title, 2);
    }

    @Override
    public void showPin(String title, final int level) {
        // Nothing happens if the pin is already showing.
        if (!_pinFrag.isShowing()) {
            // The back button is bound to the pin fragment; pressing it hides the pin through
            // hidePinBack(), which leaves the back button to itself.
            _menuButtons.showBackButton(level, _pinFrag, title, new MenuButtons.IMenuButtonAction() {
                @Override
                public void run() {
                    if (_pinFrag.isShowing()) {
                        hidePinBack(level);
                    }
                }
            });
            _pinFrag.show();
        }
    }

    @Override
    public void hidePin() {
        hidePin(2);
    }

    @Override
    public void hidePin(int level) {
        if (_pinFrag.isShowing()) {
            // Pending pin actions are aborted before the pin is hidden and the back button for the
            // level is removed.
            _pinFrag.abortActions();
            _pinFrag.hide();
            hideBackButton(level);
        }
    }

    /**
     * Same as hidePin() but without hiding the back button; the level argument is not used.
     */
    public void hidePinBack(int level) {
        if (_pinFrag.isShowing()) {
            _pinFrag.abortActions();
            _pinFrag.hide();
        }
    }

    public void hideMenu() {
        hideMenu(false);
    }

    @Override
    public void hideMenu(boolean force) {
        try {
            // Any pending auto-hide timer is cancelled even when the menu is already hidden.
            if (_menuHideTimer != null) {
                _menuHideTimer.cancel();
            }
            // With force the menu is torn down even when _menuShown is already false.
            if (force || _menuShown) {
                _menuShown = false;
                SystemUtils.hideKeyboard(this);
                if (_menuFrag == null) {
                    Fragment tempFrag = getSupportFragmentManager().findFragmentByTag("Menu");
                    if (tempFrag != null) {
                        _menuFrag = (MenuFragment) tempFrag;
                    }
                }

                // The main fragment comes back, the menu is removed, the go-to target is cleared
                // and the clock fires so the main screen refreshes.
                FragmentUtil.showFragment(this, _mainFrag, R.anim.v4_slide_in_top);
                FragmentUtil.removeFragment(this, _menuFrag, R.anim.v4_slide_out_bottom);
                _prefs.edit().putString(getString(R.string.pref_v4_go_to), "").apply();
                triggerClockObservable("MainV4Activity: hideMenu");
            }
        } catch (Throwable ex) {
            InformationHandler.logException(MainV4Activity.this, "MainV4Activity", "hideMenu", ex);
        }
    }

    public boolean isFetcherReady() {
        return _fetcherReady;
    }

    public void setLastUpdate() {
        // Uses the clock loader's time when it exists, otherwise the device time.
        if (_clockLoader != null) {
            _lastUpdate = _clockLoader.getClock();
        } else {
            _lastUpdate = new Date();
        }
    }

    public Date getLastUpdate() {
        return _lastUpdate;
    }

    public String getRoomName() {
        return _roomName;
    }

    public void setStateChanged(boolean removeCallbacks) {
        try {
            // The field is written before the observable fires, so observers reading getState()
            // see the new value.
            _removeCallbacks = removeCallbacks;
            if (_stateObservable != null) {
                _stateObservable.triggerChanged();
            }
        } catch (Exception err) {
            InformationHandler.logException(MainV4Activity.this, "MainV4Activity", "setStateChanged", err);
        }
    }

    private void onResumeFix() {
        try {
            // Rotation and mute settings are applied again on every resume.
            ScreenUtils.rotateScreen(_prefs, this);
            SystemUtils.muteDevice(_prefs, this);


            // The settings version is sent as a string, with 0 when none is stored.
            String settingsVersion = Integer.toString(PreferenceWrapper.getInt(_prefs, getString(R.string.config_v4_settings_version), 0));
            String key = PreferenceWrapper.getString(_prefs, getString(R.string.app_licensekey), "");
            _drupalActionLoader = new DrupalActionLoader();
            // In strict offline mode the loader is created but neither observed nor used; online,
            // the settings-updated flag is set, passed to the ping and reset to false.
            if (!isStrictOfflineMode()) {
                _drupalActionLoader.addObserver(this);
                _prefs.edit().putBoolean(getString(R.string.settings_updated), true).apply();
                boolean settingsUpdated = PreferenceWrapper.getBoolean(_prefs, getString(R.string.settings_updated), false);
                _drupalActionLoader.doPingUpdate(_prefs, this, key, settingsVersion, false, settingsUpdated);
                _prefs.edit().putBoolean(getString(R.string.settings_updated), false).apply();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The kiosk lock is only managed when this app is a device admin.
                boolean isDeviceAdmin = ScreenDeviceAdmin.isAdmin(this, getDeviceAdminComponent());

                if (isDeviceAdmin) {

                    KeyguardManager kgMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    boolean showing = kgMgr.inKeyguardRestrictedInputMode();
                    boolean isLocked = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_kioskmode_enabled), false);
                    // When kiosk mode is on but the keyguard is not showing, the temp-disabled
                    // flag is cleared and the screen is locked; a successful lock restarts the
                    // activity.
                    if (isLocked && !showing) {
                        addLog("MainV4Activity: onResumeFix: resume from a locked state: do lock");
                        _prefs.edit().putBoolean(getString(R.string.pref_v4_kioskmode_enabled_temp_disabled), false).apply();
                        if (ScreenDeviceAdmin.doScreenLock(this, getDeviceAdminComponent())) {
                            restartFirstActivity("MainV4Activity: onResumeFix");
                        }
                    }
                }
            } else {
                // Before Honeycomb kiosk mode is switched off and any screen lock removed.
                _prefs.edit().putBoolean(getString(R.string.pref_v4_kioskmode_enabled), false).apply();
                ScreenDeviceAdmin.removeScreenLock(this);
            }
        } catch (Throwable ex) {
            InformationHandler.logException(this, TAG, "onResumeFix", ex);
        }
    }

    @Override
    public ComponentName getDeviceAdminComponent() {
        return new ComponentName(getApplicationContext(), ScreenDeviceAdminReceiver.class);
    }

    @Override
    public void onBackPressed() {
        // Block the back button
    }


    private void loadSettings() {
        try {
            _demoModeEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.app_demo), false);
            _roomName = PreferenceWrapper.getString(_prefs, getString(R.string.config_v4_roomname), "Show Room");
            _updateEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_update_enabled), false);
            _autostart = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_autostart_enabled), false);
            _hideMenu = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_hiddenmenu_enabled), false);

            // The hidden menu setting is ignored on KitKat and later and on Gingerbread and
            // earlier.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
                _hideMenu = false;
            }

            _liceneExpire = PreferenceWrapper.getLong(_prefs, getString(R.string.config_v4_license_expire), 0);
            if (_liceneExpire != 0) {
                // For example a stored value of 86400 becomes 86400000 ms; zero is left as zero
                // and leaves the expiry date unset.
                _liceneExpire = _liceneExpire * 1000; // Unix time
                _liceneExpireDate = new Date(_liceneExpire);
            }
            _isPinProtected = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v5_one_time_pin_enabled), false);

            _isRegistered = PreferenceWrapper.getBoolean(_prefs, getString(R.string.app_registered), false);

            _ledEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_led_enabled), false);
            // The LED is turned on for the model that LedUtilsRoomSyncPlus reports as current,
            // whatever the setting says.
            if (LedUtilsRoomSyncPlus.isCurrentModel()) {
                _ledEnabled = true;
            }

            _nightSettings = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_nightscreen_enabled), false);
            if (_nightSettings) {
                // The start is stored in seconds, 64800 by default: 64800 / 60 gives 1080 minutes,
                // so hour 1080 / 60 = 18 and minute 1080 % 60 = 0.
                int startMinutes = (int) (PreferenceWrapper.getLong(_prefs, getString(R.string.config_v4_nightscreen_start), 64800) / 60);
                int min = (startMinutes % 60);
                int hour = (startMinutes / 60);
                // Based on getClock(), so this reads the clock that setupActivity() set from the
                // clock loader just before.
                _nightSettingsTime = new Date(getClock().getTime());
                _nightSettingsTime.setSeconds(0);
                _nightSettingsTime.setMinutes(min);
                _nightSettingsTime.setHours(hour);
            }

            _defaultTranslation = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_translation_default), true);

            // Joining the clock observable last means no clock update reaches update() before the
            // settings above are loaded.
            registerClockObservable();
        } catch (Throwable ex) {
            InformationHandler.logException(this, TAG, "loadSettings", ex);
        }
    }

    /**
     * Subclasses can override this to change how the activity joins the clock observable.
     */
    protected void registerClockObservable() {
        _clockObservable.addObserver(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 102: {
                // Only a successful result for this code restarts the activity.
                if (resultCode == RESULT_OK) {
                    restartFirstActivity("MainV4Activity: onActivityResult");
                }
                break;
            }
            case 105: {
                // The stored debug log and the debug file on external storage are both deleted,
                // and a success toast is shown.
                _prefs.edit().putString(getString(R.string.pref_v4_debug_log), "").apply();
                try {
                    String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                    File file = new File(baseDir + File.separator + InformationHandler.DEBUG_FILENAME);
                    file.delete();
                } catch (Exception ex) {
                    InformationHandler.logException(MainV4Activity.this, "MainV4Activity", "onActivityResult", ex);
                }
                Toast.makeText(this, getString(R.string.text_settings_device_debug_send_success), Toast.LENGTH_LONG).show();

                break;
            }
            case 106: {
                // This code needs no action.
                break;
            }
            case 458753: {
                if (resultCode == RESULT_OK) {
                    restartFirstActivity("MainV4Activity: onActivityResult: 458753");
                }
                break;
            }
            default: {
                // Any code not listed restarts the activity whatever its result.
                restartFirstActivity("MainV4Activity: onActivityResult: " + requestCode + " - resultcode: " + resultCode);
                break;
            }
        }
    }

    public void showBookOtherButton() {
        _menuButtons.showBookOtherButton();
    }

    public void showBookOtherBackButton() {
        _menuButtons.showBookOtherBackButton();
    }

    @Override
    public void showBackButton(int level, Fragment frag) {
        _menuButtons.showBackButton(level, frag);
    }

    @Override
    public void showBackButton(int level, Fragment frag, String text) {
        _menuButtons.showBackButton(level, frag, text);
    }

    @Override
    public void hideBackButton(int level) {
        // The menu button observable fires with the level before the button itself is hidden.
        triggerMenuButtonObservable(level);
        _menuButtons.hideBackButton(level);
    }

    public void registerHideCallbacks(IHideViewAction callback) {
        _menuButtons.registerHideCallbacks(callback);
    }

    @Override
    public void restartFirstActivity(String trigger) {
        Log.i("Room Display Foundation", "Main: restartFirstActivity");
        addMessage("MainV4Activity: restartFirstActivity: Trigger <> " + trigger);
        // Only flags the restart and finishes; the relaunch is scheduled in onDestroy().
        _restartActivity = true;
        finish();
    }

    private void sendRestartIntent() {
        try {
            // getIntent() can be overridden, so subclasses relaunch themselves instead of this
            // class.
            Intent intent = getIntent(getApplicationContext());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // A one-shot pending intent is started by the alarm 500 ms later in a new, cleared
            // task.
            PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pending);
        } catch (Throwable ex) {
            InformationHandler.logException(MainV4Activity.this, "MainV4Activity", "sendRestartIntent", ex);
        }
    }

    protected Intent getIntent(Context context) {
        return new Intent(context, MainV4Activity.class);
    }

    @Override
    public int getMainContentView() {
        return R.id.v4_main_content;
    }

    public String getBatteryInfo() {
        return _powerUtil.getBatteryInfo();
    }

    public void eventFinished(CalendarEvent event) {

    }

    @SuppressLint("NewApi")
    @Override
    public void update(Observable observable, Object data) {
        // A garbage collection is requested on every notification, whichever observable sent it.
        System.gc();
        if (observable.equals(_clockObservable)) {
            try {
                Date now = getClock();
                _powerUtil.setBatteryInfo(true);
                // Push-based workers only do a forced sync when the clock reads minute 0, which is
                // once an hour.
                if (_calendarFetcher != null && _calendarFetcher.isPush()) {
                    Log.i("Room Display Foundation", "Main: update: new sync: " + now.toString() + " battery info: " + getBatteryInfo());
                    addLog("MainV4Activity: update: new sync: " + getClock().toString() + " battery info: " + getBatteryInfo());
                    if (now.getMinutes() == 0) {
                        setSyncNow(true);
                    }
                }
                addLog("MainV4Activity: update: new sync: " + getClock().toString());
                runGarbageCollector();
                try {
                    ScreenUtils.setFullScreen(this, _hideMenu);
                } catch (Exception ex) {
                    InformationHandler.logException(this, "MainV4Activity", "update", ex);
                }

                if (_nightSettings && _nightSettingsTime != null) {
                    Calendar currentTime = Calendar.getInstance();
                    Calendar nsTime = Calendar.getInstance();
                    currentTime.setTime(getClock());
                    nsTime.setTime(_nightSettingsTime);
                    // The night screen starts within the start hour once the minute is reached,
                    // and only once per day of the month; for example with a start of 18:00, a
                    // clock of 18:05 on day 12 and a stored day of 11, day 12 is stored and the
                    // night screen starts, while 18:06 the same day is skipped.
                    if (currentTime.get(Calendar.HOUR_OF_DAY) == nsTime.get(Calendar.HOUR_OF_DAY) && currentTime.get(Calendar.MINUTE) >= nsTime.get(Calendar.MINUTE)) {
                        int day = PreferenceWrapper.getInt(_prefs, getString(R.string.pref_v4_nightscreen_last), 0);
                        if (day != currentTime.get(Calendar.DAY_OF_MONTH)) {
                            _prefs.edit().putInt(getString(R.string.pref_v4_nightscreen_last), currentTime.get(Calendar.DAY_OF_MONTH)).apply();
                            preNightScreen();
                        }
                    }
                }

                boolean forceUpdate = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_update_force), false);
                boolean nightScreenUpdate = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_update_nightscreen), false);

                // The update logic runs when updates are enabled or a forced check is pending.
                if (_updateEnabled || forceUpdate) {

                    if (_gogetUpdater == null) {
                        setupAutoUpdate();
                    }
                    int lastDay = PreferenceWrapper.getInt(_prefs, getString(R.string.rd4_update_lastday), 0);
                    boolean hasUpdate = _gogetUpdater.hasUpdate();
                    // A check starts only when the updater is idle and has no update ready, and
                    // when it is forced, requested by the night screen, or it is 16:00 on a day
                    // not yet checked.
                    if (!_gogetUpdater.isRunning() && !hasUpdate && (forceUpdate || nightScreenUpdate ||
                            (lastDay != now.getDate() && now.getHours() == 16 && now.getMinutes() == 0))) {
                        // The request flags are cleared and today's date stored before the check,
                        // so the same request is not started twice.
                        _prefs.edit().putBoolean(getString(R.string.rd4_update_force), false).apply();
                        _prefs.edit().putBoolean(getString(R.string.rd4_update_nightscreen), false).apply();
                        _prefs.edit().putInt(getString(R.string.rd4_update_lastday), now.getDate()).apply();
                        _prefs.edit().putBoolean(getString(R.string.rd4_update_force_running), true).apply();
                        if (nightScreenUpdate) {
                            // A check requested by the night screen is passed on as not forced.
                            forceUpdate = false;
                        }
                        boolean betaUpdate = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_update_beta), false);
                        _gogetUpdater.checkForUpdate(forceUpdate, forceUpdate, betaUpdate);
                    } else if (hasUpdate) {
                        // A ready update is announced again so update() runs the install branch.
                        _gogetUpdater.triggerChanged();
                    } else if (lastDay == 0) {
                        _prefs.edit().putInt(getString(R.string.rd4_update_lastday), 0).apply();
                    }
                }
                // Reboots only when the power utility reports a power-drop reboot and root access
                // is available.
                if (_powerUtil.rebootFromPowerDrop() && RootTools.isRootAvailable()) {
                    RootTools.restartAndroid();
                }

                // Once the expiry date is before the current clock the unit unregisters without
                // keeping the login.
                if ((_liceneExpire != 0) && (_liceneExpireDate.before(getClock()))) {
                    unregisterUnit(getString(R.string.text_license_expire), false);
                }

                // Rebuilding only happens while no fetcher result has arrived and the current
                // worker is not loading.
                if (!_fetcherReady && _calendarFetcher != null && !_calendarFetcher.isLoading()) {
                    // The old worker stops and leaves the clock before a new one is set up
                    _calendarFetcher.stopLoad();
                    if (_calendarFetcher instanceof Observer) {
                        _clockObservable.deleteObserver((Observer) _calendarFetcher);
                    }
                    setUpFetcher();
                }
            } catch (Throwable ex) {
                InformationHandler.logException(MainV4Activity.this, "MainV4Activity", "update._clockObservable", ex);
            }
        } else if (observable.equals(_settingsUpdater)) {
            try {
                addMessage("MainV4Activity: update: _settingsUpdater");
                // The settings-updated flag is stored before the restart so the next start knows
                // settings changed.
                _prefs.edit().putBoolean(getString(R.string.settings_updated), true).apply();
                restartFirstActivity("MainV4Activity: update: _settingsUpdater");
            } catch (Throwable ex) {
                InformationHandler.logException(MainV4Activity.this, "MainV4Activity", "update._settingsUpdater", ex);
            }
        } else if (observable.equals(_stateObservable)) {
            try {
                addMessage("MainV4Activity: update: _stateObservable: state: " + getState());
                // A paused state cancels the clock; a resumed state resyncs it from the clock
                // loader, or the device time when there is none, and fires the clock observable.
                if (getState()) {
                    if (_clockLoader != null) {
                        _clockLoader.cancelClock();
                    }
                } else {
                    if (_clockLoader != null) {
                        setClock(_clockLoader.getClock());
                    } else {
                        setClock(new Date());
                    }
                    triggerClockObservable("MainV4Activity: update: _stateObservable");
                }
            } catch (Throwable ex) {
                InformationHandler.logException(MainV4Activity.this, "MainV4Activity", "update._stateObservable", ex);
            }
        } else if (observable.equals(_fetcherObservable)) {
            try {
                addMessage("MainV4Activity: update: _fetcherObservable");
                // A result from the worker resets the stored crash count, marks the worker ready
                // and resumes the activity.
                _prefs.edit().putInt(getString(R.string.rd4_application_crashes), 0).apply();
                _fetcherReady = true;
                setStateChanged(false);

            } catch (Throwable ex) {
                InformationHandler.logException(MainV4Activity.this, "MainV4Activity", "update._fetcherObservable", ex);
            }
        } else if (observable.equals(_connectionChecker)) {
            try {
                addLog("MainV4Activity: update: _connectionChecker: connection: " + _connectionChecker.hasConnection());
                // Warning code 100 is raised or cleared only once the checker has started.
                if (_connectionChecker.hasStarted()) {
                    if (_connectionChecker.hasConnection()) {
                        triggerWarningObservable("100", true);
                    } else {
                        triggerWarningObservable("100", false);
                    }
                }
            } catch (Throwable ex) {
                InformationHandler.logException(MainV4Activity.this, "MainV4Activity", "update._connectionChecker", ex);
            }
        } else if (_clockLoader != null && observable.equals(_clockLoader)) {
            try {
                // A new time from the clock loader becomes the activity clock and fires the clock
                // observable.
                setClock(_clockLoader.getClock());
                triggerClockObservable("MainV4Activity: update: _clockLoader");
            } catch (Throwable ex) {
                InformationHandler.logException(MainV4Activity.this, "MainV4Activity", "update._clockLoader", ex);
            }
        } else if (observable.equals(_drupalActionLoader)) {
            try {
                addMessage("MainV4Activity: update: _drupalActionLoader: errors: " + _drupalActionLoader.hasErrors());
                if (_drupalActionLoader.hasErrors()) {
                    int unregisterCount = PreferenceWrapper.getInt(_prefs, getString(R.string.rd4_unregister_count), 0);
                    String message = _drupalActionLoader.getErrorMessage();
                    // Errors whose message is exactly "Error" are not counted; other errors raise
                    // a stored counter, and the error that finds the counter above 5 resets it to
                    // zero and unregisters the unit.
                    if (!message.equals("Error")) {
                        if (unregisterCount > 5) {
                            _prefs.edit().putInt(getString(R.string.rd4_unregister_count), 0).apply();
                            unregisterUnit(message, false);
                        } else {
                            addMessage("MainV4Activity: update: _drupalActionLoader: errors: " + _drupalActionLoader.hasErrors() + " count: " + unregisterCount);
                            unregisterCount = unregisterCount + 1;
                            _prefs.edit().putInt(getString(R.string.rd4_unregister_count), unregisterCount).apply();
                        }
                    }
                }
            } catch (Throwable ex) {
                InformationHandler.logException(MainV4Activity.this, "MainV4Activity", "update._drupalActionLoader", ex);
            }
        } else if (observable.equals(_gogetUpdater)) {
            try {
                addMessage("MainV4Activity: update: _gogetUpdater: errors: " + _gogetUpdater.hasUpdate());
                // The running flag is cleared whenever the updater reports back.
                _prefs.edit().putBoolean(getString(R.string.rd4_update_force_running), false).apply();
                if (_gogetUpdater.hasUpdate()) {
                    if (!_gogetUpdater.isUpdating()) {
                        // The activity is paused while the update runs and resumed if doUpdate()
                        // did not leave the updater in the updating state.
                        setStateChanged(true);
                        _gogetUpdater.doUpdate();
                        if (!_gogetUpdater.isUpdating()) {
                            setStateChanged(false);
                        }
                    }
                }
            } catch (Throwable ex) {
                InformationHandler.logException(MainV4Activity.this, "MainV4Activity", "update._gogetUpdater", ex);
            }
        }
    }

    /**
     * Returns false here; subclasses can override it.
     */
    public boolean hasRoomsNearby() {
        return false;
    }

    /**
     * These meeting flag hooks do nothing here; subclasses can override them.
     */
    public void flagExtendedMeeting(CalendarEvent current) {

    }

    public void flagCanceledMeeting(CalendarEvent current) {

    }

    public void flagExpiredMeeting(CalendarEvent current) {

    }

    public void flagDeletedMeeting(CalendarEvent current) {

    }

    public CheckinHandler getCheckinHandler() {
        return _checkinHandler;
    }

    @Override
    public boolean isRoomDisplay() {
        return true;
    }

    @Override
    public boolean isInDemo() {
        return _demoModeEnabled;
    }

    public EventHandler getEventHandler() {
        return _eventHandler;
    }

    public void unregisterConnectionChecker() {
        try {
            if (_connectionChecker != null) {
                // The observer is detached before the checker is unregistered.
                _connectionChecker.deleteObserver(this);
                _connectionChecker.unregister();
            }
        } catch (Exception e) {
            Log.e("MainV4Activity", "ConnectionChecker exception when deleting observer");
        }
    }

    public void stopBackgroundTimers() {
        try {
            if (_connectionTimer != null) {
                _connectionTimer.cancel();
                // The timer and its task are cancelled and nulled; _startedConnectionTimer stays
                // true, so setupActivity() does not schedule a new one on this instance.
                _connectionTimer.purge();
                _connectionTimer = null;

            }
            if (_connectionTimerTask != null) {
                _connectionTimerTask.cancel();
                _connectionTimerTask = null;
            }
        } catch (Throwable e) {
            Log.e("MainV4Activity", "ConnectionChecker Timer exception when canceling");
        }
    }

    public void unregisterObservers() {
        try {
            if (_clockObservable != null) {
                // All observers are dropped from these five observables so workers and fragments
                // stop receiving notifications.
                _clockObservable.deleteObservers();
            }
            if (_eventObservable != null) {
                _eventObservable.deleteObservers();
            }
            if (_stateObservable != null) {
                _stateObservable.deleteObservers();
            }
            if (_fetcherObservable != null) {
                _fetcherObservable.deleteObservers();
            }
            if (_warningObservable != null) {
                _warningObservable.deleteObservers();
            }
        } catch (Throwable ex) {
            InformationHandler.logException(MainV4Activity.this, "MainV4Activity", "unregisterObservers", ex);
        }
    }

    /**
     * Runs on the connection timer's thread and asks the activity's connection checker to check
     * the network, whose result comes back through update().
     */
    static class ConnectionTimerTask extends TimerTask {

        /**
         * The field is static, so every instance shares one reference: the latest constructor call
         * sets it and cancel() clears it for all instances.
         */
        static WeakReference<GoGetActivity> _weakRef;

        public ConnectionTimerTask(GoGetActivity activity) {
            _weakRef = new WeakReference<GoGetActivity>(activity);
        }

        @Override
        public void run() {
            try {
                if (_weakRef != null) {
                    GoGetActivity activity = _weakRef.get();
                    if (activity != null) {
                        activity.addLog("MainV4Activity: ConnectionTimerTask: run");
                        try {
                            ((MainV4Activity) activity)._connectionChecker.checkConnection();
                        } catch (Exception ex) {
                            InformationHandler.logException(activity, "ConnectionTimerTask", "run", ex);
                        }
                    }
                }
            } catch (Throwable ex) {
                InformationHandler.logException(_weakRef != null ? _weakRef.get() : null, "MainV4Activity", "ConnectionTimerTask.run", ex);
            }
        }

        @Override
        public boolean cancel() {
            if (_weakRef != null) {
                // Dropping the reference means a cancelled task no longer reaches the activity.
                _weakRef = null;
            }
            return super.cancel();
        }
    }

    /**
     * Scheduled once, 3000 ms after setup outside demo mode, to start the first calendar load.
     */
    class StartTimerTask extends TimerTask {

        @Override
        public void run() {
            // Looper.prepare lets code on this timer thread create handlers.
            Looper.prepare();
            addMessage("MainV4Activity: StartTimerTask: run");
            try {
                // A null worker ends up in the catch and is logged.
                _calendarFetcher.doStartupLoad();
            } catch (Exception ex) {
                InformationHandler.logException(MainV4Activity.this, "StartTimerTask", "run", ex);
            }

        }
    }
}
