/*
 * Runs the first-time setup screen, where the user signs in, picks a display unit and loads its
 * settings, or chooses demo mode, Wi-Fi settings or offline setup. onCreate only inflates the
 * layout; onStart builds the preferences, creates the updater and setup loader once, looks up the
 * views and wires their click listeners. Pressing login stores the credentials and calls the
 * loader's doLoginAndFetch, and the loader reports back through update(), which fills the unit
 * list. Picking a unit calls doLoadSettings, and the loader's final notification either shows an
 * error or schedules a restart into the main activity. Updater notifications also arrive in
 * update() and only show toasts or start the update.
 */
package com.ixberio.roomdisplay.v4.library.setup;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixberio.roomdisplay.v4.library.adapter.FragmentArrayAdapter;
import com.ixberio.roomdisplay.v4.library.demo.DemoMode;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.update.GoGetUpdater;
import com.ixberio.roomdisplay.v4.library.utils.FontUtils;
import com.ixberio.roomdisplay.v4.library.utils.PermissionHandler;
import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.roomdisplay.v4.library.utils.TextSizeUtils;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Controls the fullscreen and loading settings.
 */
public class Setup2Activity extends GoGetActivity implements Observer {

    /**
     * Tag prefixed to the log lines and passed to InformationHandler.logException by every catch
     * block in this activity.
     */
    private static final String TAG = "Setup2Activity";

    /**
     * Created on the first onStart only, with this activity registered as its sole observer here,
     * so each loader notification reaches update() once.
     */
    private RDCSetupLoader _rdcSetupLoader;
    /**
     * License key to room name map taken from the loader in update(); loadUnitsFragment turns each
     * entry into one list row.
     */
    private Map<String, String> _units;

    /**
     * Backing list handed to _adapter when it is built; loadUnitsFragment appends the unit
     * fragments to it.
     */
    private ArrayList<Fragment> _items;
    private FragmentArrayAdapter<Fragment> _adapter;

    private Map<String, Typeface> _fonts = new HashMap<String, Typeface>();
    /**
     * Built by setupAutoUpdate on the first start; update() tells its notifications apart from the
     * loader's by comparing the observable with this field.
     */
    protected GoGetUpdater _gogetUpdater;

    private LinearLayout _demoModeView;
    private LinearLayout _wifiModeView;
    private LinearLayout _guideDemoView;
    private LinearLayout _guideBackView;
    private LinearLayout _setupDemoView;
    private LinearLayout _loginView;
    private LinearLayout _goBackView;
    private LinearLayout _goNoUnitsBackView;

    private LinearLayout _selectView;
    private ProgressBar _progressView;
    private ProgressBar _progressLoadSettingsView;

    private EditText _usernameView;
    private EditText _passwordView;
    private TextView _errorView;
    private LinearLayout _loginButtonView;
    private LinearLayout _noUnitsView;
    private LinearLayout _selectUnitsView;
    private ListView _itemsView;
    private View _updateView;
    /**
     * Holds this activity so anonymous listeners, where this means the listener, can still pass
     * the activity to DemoMode.
     */
    private Setup2Activity _setup;

    /**
     * Main onCreate.
     *
     * @param savedInstanceState
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("Room Display Foundation", TAG + ": onCreate: Start");
        try {
            Date start = new Date();

            // Enable strict mode in developer mode
            if (isDeveloperMode()) {
                // Developer mode gets the development StrictMode policy; every other run turns
                // StrictMode off.
                SystemUtils.enableStrictModeDevelopment();
            } else {
                SystemUtils.disableStrictMode();
            }

            Runtime.getRuntime().gc();

            // The layout must be inflated here, because every findViewById in onStart depends on
            // it.
            setContentView(R.layout.v4_setup2_activity);

            // Permissions for later Android versions
            PermissionHandler.requestPermissions(this);


        } catch (Exception ex) {
            // Exceptions are logged and not rethrown, so the activity keeps running with whatever
            // was set before the failure.
            InformationHandler.logException(this, TAG, "onCreate", ex);
        }
        Log.i("Room Display Foundation", TAG + ": onCreate: end");
    }

    /**
     * Reads the version name and major number from string resources; the major number decides in
     * onStart whether the offline option is shown (only for 5). A non-numeric major string makes
     * parseInt throw, which onStart catches and logs.
     */
    protected void setVersionInformation() {
        setAppVersion(getString(R.string.app_version_number));
        setAppMajorVersion(Integer.parseInt(getString(R.string.app_major_number)));
    }

    /**
     * Set up the views, their listeners and the setup loader.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.i("Room Display Foundation", TAG + ": onStart: Start");
        try {

            _setup = this;
            // Built in onStart, so every return to the foreground creates new preferences. The
            // updater, the loader and the list's adapter are built on the first start only, so a
            // return keeps the listed units and the results still pending.
            _prefs = new ObscuredSharedPreferences(
                    getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
            try {
                // Registers this activity with InformationHandler before anything below can log
                // through it.
                InformationHandler.registerWeakMainActivity(this);

                // Set version information
                setVersionInformation();

                // Mutes or unmutes the device based on a setting
                SystemUtils.muteDevice(_prefs, this);

                resetDebug();
                addMessage(TAG + ": onStart: start");

                // Set up the updater
                if (_gogetUpdater == null) {
                    setupAutoUpdate();
                }

                // Create the setup loader
                if (_rdcSetupLoader == null) {
                    _rdcSetupLoader = new RDCSetupLoader(this, _prefs);

                    // Register as observer to determine the state
                    _rdcSetupLoader.addObserver(this);
                }

                // Set the fonts for the view to our custom font
                FontUtils.setCustomFont(findViewById(R.id.v4_setup_layout_main), getFonts());

                // Set the text size if not on a tablet
                if (!ScreenUtils.isTablet(this)) {
                    // Phones get text scaled by 0.8; tablets keep the layout's sizes.
                    TextSizeUtils.setCustomSize(findViewById(R.id.v4_setup_layout_main), 0.8f, getApplicationContext());
                }
            } catch (Throwable ex) {
                // Each stage of onStart has its own try, so an exception in one is logged and the
                // later stages still run.
                InformationHandler.logException(this, TAG, "onStart", ex);
            }
            // Setup display views
            try {
                // Views are looked up on every start and kept in fields for the listeners and for
                // update().
                _demoModeView = (LinearLayout) findViewById(R.id.v4_setup_layout_demo);
                _wifiModeView = (LinearLayout) findViewById(R.id.v4_setup_layout_wifi);

                _guideDemoView = (LinearLayout) findViewById(R.id.v4_setup_layout_guide_demo);
                _guideBackView = (LinearLayout) findViewById(R.id.v4_setup_layout_guide_back);
                _setupDemoView = (LinearLayout) findViewById(R.id.v4_setup_layout_setupdemo);

                _loginView = (LinearLayout) findViewById(R.id.v4_setup_layout_login);
                _selectView = (LinearLayout) findViewById(R.id.v4_setup_layout_select);
                _goBackView = (LinearLayout) findViewById(R.id.v4_setup_layout_select_back);
                _goNoUnitsBackView = (LinearLayout) findViewById(R.id.v4_setup_layout_select_nounits_back);
                _progressView = (ProgressBar) findViewById(R.id.v4_setup_progress_login);

                _usernameView = (EditText) findViewById(R.id.v4_setup_edit_input_username);
                _passwordView = (EditText) findViewById(R.id.v4_setup_edit_input_password);

                _loginButtonView = (LinearLayout) findViewById(R.id.v4_setup_layout_login_do);
                _errorView = (TextView) findViewById(R.id.v4_setup_text_login_error);
                _noUnitsView = (LinearLayout) findViewById(R.id.v4_setup_layout_no_units);
                _selectUnitsView = (LinearLayout) findViewById(R.id.v4_setup_layout_select_units);

                _itemsView = (ListView) findViewById(R.id.v4_setup_list_select_items);

                _updateView = findViewById(R.id.v4_setup_update);
                _progressLoadSettingsView = (ProgressBar) findViewById(R.id.v4_setup_progress_load_settings);

            } catch (Throwable ex) {
                InformationHandler.logException(this, TAG, "onStart", ex);
            }

            // Adding methods for buttons
            try {
                // Shows the start toast, then asks the updater to check; the outcome comes back
                // through update() because this activity observes the updater.
                _updateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.text_setup_start),
                                Toast.LENGTH_LONG).show();
                        _gogetUpdater.checkForUpdate(true,true, false);
                    }
                });

                // Tapping the login panel hides the soft keyboard and leaves full screen so the
                // form is usable.
                _loginView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(findViewById(R.id.v4_setup_layout_main).getWindowToken(), 0);
                        ScreenUtils.setFullScreen(Setup2Activity.this, false);
                    }
                });

                // For Major Version 5, cater for offline mode
                if (getAppMajorVersion() == 5) {
                    LinearLayout layout_offline = (LinearLayout) findViewById(R.id.v4_setup_layout_offline);
                    layout_offline.setVisibility(View.VISIBLE);
                    layout_offline.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            findViewById(R.id.v4_setup_offline_fragment).setVisibility(View.VISIBLE);

                            // The MAC address text is refreshed only when the hosted fragment is a
                            // SetupOfflineFragment; goToOffline then hides the login panel.
                            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.v4_setup_offline_fragment);
                            if (fragment instanceof SetupOfflineFragment) {
                                ((SetupOfflineFragment) fragment).applyMacAddressToText();
                            }

                            goToOffline();
                        }
                    });
                }

                // Demo mode swaps the login panel for the demo guide panel; _guideBackView below
                // swaps them back.
                _demoModeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(findViewById(R.id.v4_setup_layout_main).getWindowToken(), 0);
                        _setupDemoView.setVisibility(View.VISIBLE);
                        _loginView.setVisibility(View.GONE);
                        ScreenUtils.setFullScreen(Setup2Activity.this, false);
                    }
                });

                _guideBackView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _setupDemoView.setVisibility(View.GONE);
                        _loginView.setVisibility(View.VISIBLE);
                    }
                });

                _guideDemoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Get preferences
                        _prefs = new ObscuredSharedPreferences(
                                _setup.getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(_setup.getApplicationContext()));
                        // Preferences are rebuilt, DemoMode writes the demo settings into them,
                        // and the app restarts into the main activity, skipping login.
                        DemoMode dm = new DemoMode(_setup, _prefs);
                        dm.setupPreferences();
                        restartFirstActivity();
                    }
                });

                _wifiModeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the system Wi-Fi settings with request code 1, asking through the
                        // extras for the access point list, the button bar and a next button once
                        // connected.
                        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                        intent.putExtra("only_access_points", true);
                        intent.putExtra("extra_prefs_show_button_bar", true);
                        intent.putExtra("wifi_enable_next_on_connect", true);
                        startActivityForResult(intent, 1);
                    }
                });

                _loginButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ScreenUtils.setFullScreen(Setup2Activity.this, false);
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(findViewById(R.id.v4_setup_layout_main).getWindowToken(), 0);
                            _errorView.setVisibility(View.GONE);

                            // The username is trimmed and lowercased while the password is only
                            // trimmed, so " Room@Example " becomes "room@example". If either is
                            // empty after trimming, the else branch shows the empty-input error
                            // and no login is attempted.
                            String username = _usernameView.getText().toString().trim().toLowerCase();
                            String password = _passwordView.getText().toString().trim();
                            if (!username.equals("") && !password.equals("")) {
                                // Input is sufficient, now do the call to check
                                _loginButtonView.setVisibility(View.GONE);
                                _progressView.setVisibility(View.VISIBLE);
                                _errorView.setVisibility(View.INVISIBLE);
                                // Credentials are saved before the fetch starts, and onStart fills
                                // them back into the fields on the next start.
                                _prefs.edit().putString(getString(R.string.pref_v4_remote_username), username).apply();
                                _prefs.edit().putString(getString(R.string.pref_v4_remote_password), password).apply();
                                _rdcSetupLoader.doLoginAndFetch();
                            } else {
                                _errorView.setText(R.string.text_setup_error_empty);
                                _errorView.setVisibility(View.VISIBLE);
                                _loginButtonView.setVisibility(View.VISIBLE);
                                _progressView.setVisibility(View.GONE);
                            }
                        } catch (Exception ex) {
                            InformationHandler.logException(Setup2Activity.this, TAG, "_loginButtonView.onClick", ex);
                        }
                    }
                });

                // Both back buttons restore the same login state, with the button visible,
                // progress hidden and the selection panel closed.
                _goBackView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        _errorView.setVisibility(View.INVISIBLE);
                        _loginButtonView.setVisibility(View.VISIBLE);
                        _progressView.setVisibility(View.GONE);
                        _loginView.setVisibility(View.VISIBLE);
                        _selectView.setVisibility(View.GONE);
                    }
                });

                _goNoUnitsBackView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        _errorView.setVisibility(View.INVISIBLE);
                        _loginButtonView.setVisibility(View.VISIBLE);
                        _progressView.setVisibility(View.GONE);
                        _loginView.setVisibility(View.VISIBLE);
                        _selectView.setVisibility(View.GONE);
                    }
                });

            } catch (Throwable ex) {
                InformationHandler.logException(this, TAG, "onStart", ex);
            }

            try {
                // Stored credentials prefill the form, with an empty string when none are saved.
                _usernameView.setText(PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_remote_username), ""));
                _passwordView.setText(PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_remote_password), ""));

                // The adapter and its list are built on the first start only; later starts reuse
                // them and keep the rows already shown.
                if (_adapter == null) {
                    _items = new ArrayList<Fragment>();
                    _adapter = new FragmentArrayAdapter<>(getBaseContext(), _itemsView.getId(), _items);

                    _itemsView.setAdapter(_adapter);
                }
                _itemsView.setClickable(true);
                _itemsView.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // Back and the list are hidden while settings load, so no second unit
                            // can be picked. The error branch of update() brings the login view
                            // back, and the next login's list shows them again.
                            _goBackView.setVisibility(View.INVISIBLE);
                            _itemsView.setVisibility(View.GONE);
                            _progressLoadSettingsView.setVisibility(View.VISIBLE);

                            // Every row is a DisplayItemFragment, the only type loadUnitsFragment
                            // adds; its license key is sent to the loader, and the result arrives
                            // in update() once the loader reports its last step.
                            DisplayItemFragment ef = (DisplayItemFragment) _itemsView.getItemAtPosition(position);
                            String key = ef.getLicenseKey();
                            _rdcSetupLoader.doLoadSettings(key);
                        } catch (Exception ex) {
                            InformationHandler.logException(Setup2Activity.this, TAG, "_itemsView.onItemClick", ex);
                        }
                    }

                });
            } catch (Throwable ex) {
                InformationHandler.logException(this, TAG, "onStart", ex);
            }

            addMessage(TAG + ": onStart: End");

        } catch (Exception ex) {
            InformationHandler.logException(this, TAG, "onStart", ex);
        }
        Log.i("Room Display Foundation", TAG + ": onStart: End");
    }

    /**
     * Set up the automatic update
     */
    public void setupAutoUpdate() {
        try {
            // The version file and package names are passed to the updater; registering as
            // observer routes its results to update().
            _gogetUpdater = new GoGetUpdater(this, _prefs, "version4.txt", "RoomDisplay4.apk");
            _gogetUpdater.addObserver(this);
        } catch (Exception ex) {
            InformationHandler.logException(this, TAG, "setupAutoUpdate", ex);
        }
    }

    /**
     * Load the fragments for the list.
     */
    private void loadUnitsFragment() {
        // Each unit becomes a DisplayItemFragment whose arguments carry the license key and room
        // name, added without a container under the tag "Display-" plus the key, so key K1 gets
        // tag "Display-K1". The same fragment is appended to _items so the list can show it.
        // executePendingTransactions runs the commit at once, so the fragments are attached before
        // update() notifies the adapter.
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            for (Map.Entry<String, String> item : _units.entrySet()) {
                DisplayItemFragment display = new DisplayItemFragment(this);
                Bundle args = new Bundle();
                args.putString("licensekey", item.getKey());
                args.putString("roomname", item.getValue());
                display.setArguments(args);
                transaction.add(display, "Display-" + item.getKey());
                _items.add(display);
            }

            transaction.commit();
            getSupportFragmentManager().executePendingTransactions();
        } catch (Exception ex) {
            InformationHandler.logException(this, TAG, "loadUnitsFragment", ex);
        }
    }

    /**
     * Schedules a restart into the first activity and finishes this one.
     */
    public void restartFirstActivity() {
        // Builds the start intent from getIntent, with new-task, clear-task and
        // exclude-from-recents flags, wraps it in a one-shot PendingIntent, sets an RTC alarm for
        // 500 ms from now, then finishes this activity. The restart therefore happens after this
        // activity has already closed.
        try {
            Intent intent = getIntent(getApplicationContext());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pending = PendingIntent.getActivity(
                    getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pending
            );
            finish();
        } catch (Exception ex) {
            InformationHandler.logException(this, TAG, "restartFirstActivity", ex);
        }
    }

    /**
     * Intent of the activity started on restart.
     *
     * @param context
     * @return the intent to start
     */
    protected Intent getIntent(Context context) {
        // Overload taking a Context that names the activity the restart opens; subclasses can
        // override it to start a different one.
        return new Intent(context, MainV4Activity.class);
    }

    /**
     * Observer implementation for the updater and the setup loader.
     *
     * @param observable
     * @param data
     */
    @Override
    public void update(Observable observable, Object data) {

        // Process if the observable is not the updater and the setup loader is not on the last step
        if (!observable.equals(_gogetUpdater) && !_rdcSetupLoader.isLaststep()) {
            try {
                // A failed login shows the connection error and returns the screen to the login
                // form with the button enabled.
                if (_rdcSetupLoader.hasErrors()) {
                    _errorView.setText(R.string.text_setup_error_connection);
                    _errorView.setVisibility(View.VISIBLE);
                    _loginButtonView.setVisibility(View.VISIBLE);
                    _progressView.setVisibility(View.GONE);
                    _loginView.setVisibility(View.VISIBLE);
                    _selectView.setVisibility(View.GONE);
                } else {
                    // Clearing first means a second successful login replaces the list instead of
                    // appending duplicate rows.
                    _adapter.clear();
                    _adapter.notifyDataSetChanged();

                    _progressView.setVisibility(View.GONE);
                    _loginView.setVisibility(View.GONE);
                    _selectView.setVisibility(View.VISIBLE);

                    _units = _rdcSetupLoader.getUnits();
                    // An empty unit map shows the no-units panel, whose back button returns to
                    // login.
                    if (_units.size() == 0) {
                        _noUnitsView.setVisibility(View.VISIBLE);
                        _selectUnitsView.setVisibility(View.GONE);
                    } else {
                        _noUnitsView.setVisibility(View.GONE);
                        _selectUnitsView.setVisibility(View.VISIBLE);
                        // Restores the back button, list and progress state that a previous row
                        // click had changed.
                        _goBackView.setVisibility(View.VISIBLE);
                        _itemsView.setVisibility(View.VISIBLE);
                        _progressLoadSettingsView.setVisibility(View.GONE);

                        loadUnitsFragment();

                        _adapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception ex) {
                InformationHandler.logException(this, TAG, "update", ex);
            }
        } else {

            if (observable.equals(_gogetUpdater)) {
                try {
                    // Only an available update that is not already running is started; any other
                    // updater notification shows the no-update toast.
                    if (_gogetUpdater.hasUpdate() && !_gogetUpdater.isUpdating()) {
                        // Toasts are posted through runOnUiThread, so they run on the UI thread
                        // whatever thread sent the notification.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.text_setup_update_found),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                        _gogetUpdater.doUpdate();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.text_setup_no_update),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception ex) {
                    InformationHandler.logException(this, TAG, "update", ex);
                }
            } else {

                try {
                    // An error while loading the selected unit's settings returns to the login
                    // form with the loading-settings message; success restarts into the main
                    // activity.
                    if (_rdcSetupLoader.hasErrors()) {
                        _errorView.setText(R.string.text_setup_error_loading_settings);
                        _errorView.setVisibility(View.VISIBLE);
                        _loginButtonView.setVisibility(View.VISIBLE);
                        _progressView.setVisibility(View.GONE);
                        _loginView.setVisibility(View.VISIBLE);
                        _selectView.setVisibility(View.GONE);
                    } else {
                        // Settings are loaded, restart into the main activity
                        restartFirstActivity();
                    }
                } catch (Exception ex) {
                    InformationHandler.logException(this, TAG, "update", ex);
                }

            }
        }
    }

    /**
     * Hides the login panel while the offline setup fragment is shown; backFromOffline makes it
     * visible again.
     */
    public void goToOffline() {
        _loginView.setVisibility(View.GONE);
    }

    public void backFromOffline() {
        _loginView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the id of the root layout, the same view used for fonts, text sizing and the
     * keyboard window token.
     */
    @Override
    public int getMainContentView() {
        return R.id.v4_setup_layout_main;
    }
}
