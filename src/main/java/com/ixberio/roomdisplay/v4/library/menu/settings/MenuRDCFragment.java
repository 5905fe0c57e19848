/*
 * Builds the device settings screen, where each control either writes a preference or asks the
 * host activity to act: update settings, unregister, restart or ping. onActivityCreated must run
 * first: it creates the obscured preferences and host references that setupView and every listener
 * read. A host button downloads settings from an on-premise server on a background thread, applies
 * them and restarts the first activity, with UI changes sent back to the main thread. The ping
 * button subscribes this fragment to a DrupalActionLoader, whose notifications reach update() and
 * redraw the last-connection line until onDestroyView unsubscribes it.
 */
package com.ixberio.roomdisplay.v4.library.menu.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixberio.roomdisplay.v4.library.drupal.DrupalActionLoader;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.ConfigData;
import com.ixberio.roomdisplay.v4.library.settings.ConfigDataFactory;
import com.ixberio.roomdisplay.v4.library.settings.OfflineSettingsFetcher;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.NetworkUtils;
import com.ixberio.roomdisplay.v4.library.utils.StringUtils;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import de.ankri.views.Switch;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Registers itself as an Observer so that ping results from _pingLoader can refresh the
 * last-connection text without polling.
 */
public class MenuRDCFragment extends Fragment implements Observer
{
    private static final String TAG   = "MenuRDCFragment";

    /**
     * Host activity cast once in onActivityCreated; the code also casts it to IMainActivity, so
     * the host must be both types or the cast throws.
     */
    protected GoGetActivity     _main;
    /**
     * Holds a reference to the fragment for the anonymous listeners, where a plain this would mean
     * the listener object instead.
     */
    private MenuRDCFragment     _this;
    private View                _view;
    /**
     * Every read and write in this class goes through this wrapper around the default shared
     * preferences, so it must exist before setupView runs.
     */
    private SharedPreferences   _prefs;
    private Switch              _exchangePasswordToggle;
    private EditText            _exchangePassword;  
    private View                _exchangePasswordView;
    /**
     * Created by setActionLoader after the views are set up; the ping button and update() both
     * depend on it not being null.
     */
    protected DrupalActionLoader _pingLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _view = inflater.inflate(R.layout.v4_menu_settings_rdc_fragment, container, false);
        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        this.setRetainInstance(false);
        // Built here rather than in onCreateView because it needs the activity's application
        // context.
        _prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));

        // The host activity must be set before setupView, because setupView's listeners and the
        // background fetch all call into it.
        _main = (GoGetActivity) getActivity();
        _this = this;

        loadSettings();

        ((IMainActivity) _main).showBackButton(2, this, getString(R.string.text_menu_back_settings));

        setupView();
    }

    @Override
    public void onDestroyView()
    {
        // Unsubscribes before the view goes away so a later ping result does not call
        // refreshPingView on a view that no longer exists.
        if (_pingLoader != null) _pingLoader.deleteObserver(_this);
        super.onDestroyView();
    }

    /**
     * Wires every control from the current preferences. If any lookup or cast inside the try
     * throws, it is logged and the remaining controls in the try are left unwired, but the ping
     * section after it is still set up.
     */
    private void setupView()
    {
        try
        {
            final TextView infoContent = (TextView) _view.findViewById(R.id.v4_menusubsettingsrdc_text_information_content);
            final TextView hideContent = (TextView) _view.findViewById(R.id.v4_menusubsettingsrdc_text_information_hide);
            TextView info = (TextView) _view.findViewById(R.id.v4_menusubsettingsrdc_text_information);

            // Tapping the heading toggles the explanation and its hide link together, so both are
            // always in the same state.
            info.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (infoContent.getVisibility() == View.GONE)
                    {
                        infoContent.setVisibility(View.VISIBLE);
                        hideContent.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        infoContent.setVisibility(View.GONE);
                        hideContent.setVisibility(View.GONE);
                    }
                }
            });

            hideContent.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    infoContent.setVisibility(View.GONE);
                    hideContent.setVisibility(View.GONE);
                }
            });

            // Falls back to "none" when no calendar source is stored, which leaves the Exchange
            // section hidden unless the app type is "roomfinder".
            String calendarInput    = PreferenceWrapper.getString(_prefs, getString(R.string.config_v4_calendar_source), "none");
            _exchangePasswordView   = _view.findViewById(R.id.v4_menusubsettingsrdc_view_settings_exchange);

            if (calendarInput.equals("exchange") || (getString(R.string.app_type).equals("roomfinder")))
            {
                _exchangePasswordView.setVisibility(View.VISIBLE);

                // Tapping the section's background hides the soft keyboard, so the user can leave
                // the password field without submitting it.
                _exchangePasswordView.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (_main instanceof Activity)
                        {
                            SystemUtils.hideKeyboard(_main);
                        }
                    }
                });

                String exchangePassword = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_local_exchange_password), "");
                _exchangePassword = (EditText) _view.findViewById(R.id.v4_menusubsettingsrdc_input_settings_exchange);
                _exchangePassword.setText(exchangePassword);
                // Only afterTextChanged does work: each edit stores the trimmed text at once, with
                // no save button, so a value with trailing spaces is kept without them.
                _exchangePassword.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        _prefs.edit().putString(_main.getString(R.string.pref_v4_local_exchange_password), s.toString().trim()).apply();
                    }
                });

                // The field is enabled only when the stored switch is on, and defaults to off when
                // nothing is stored.
                boolean exchangePasswordEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_local_exchange_password_enabled), false);
                _exchangePasswordToggle = (Switch) _view.findViewById(R.id.v4_menusubsettingsrdc_toggle_settings_exchange);
                _exchangePassword.setEnabled(exchangePasswordEnabled);
                _exchangePasswordToggle.setChecked(exchangePasswordEnabled);
                // Stores the new state and enables or disables the field to match, so the
                // preference and the UI stay in step.
                _exchangePasswordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        _prefs.edit().putBoolean(_main.getString(R.string.pref_v4_local_exchange_password_enabled), isChecked).apply();
                        _exchangePassword.setEnabled(isChecked);
                    }
                });
            }
            else
            {
                _exchangePasswordView.setVisibility(View.GONE);
            }

            final ToggleButton  settingsReloadToggle    = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsrdc_toggle_settings_reload);
            final TextView      currentSettings         = (TextView) _view.findViewById(R.id.v4_menusubsettingsrdc_text_settings_version);
            // A stored version of 0 (also the default) means no settings have been received, so
            // the version label is hidden.
            int                 currentVersion          = PreferenceWrapper.getInt(_prefs, getString(R.string.config_v4_settings_version), 0);

            if (currentVersion > 0)
            {
                String titleText        = getString(R.string.text_settings_rdc_settings_version);
                // The string resource holds a format placeholder that receives the version, e.g.
                // version 7 fills it with "7".
                String currentVersionText = String.format(titleText, Integer.toString(currentVersion));
                currentSettings.setText(currentVersionText);
            }
            else
            {
                currentSettings.setVisibility(View.GONE);
            }
            // Only starts the update in the host activity and shows a notice; this screen does not
            // wait for it to finish.
            settingsReloadToggle.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((IMainActivity) _main).startSettingsUpdate();
                    Toast.makeText(getActivity(), R.string.text_settings_rdc_settings_toast, Toast.LENGTH_LONG).show();
                }
            });

            final ToggleButton  logoutToggle    = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsrdc_toggle_logout);
            String              user            = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_remote_username), "");
            TextView            currentUser     = (TextView) _view.findViewById(R.id.v4_menusubsettingsrdc_text_logout);
            String              lienceKey       = PreferenceWrapper.getString(_prefs, getString(R.string.app_licensekey), "");
            TextView            currentLicent   = (TextView) _view.findViewById(R.id.v4_menusubsettingsrdc_text_current);
            // Appends the stored licence key and user name to the labels' existing text, leaving
            // just the label and a space when nothing is stored.
            currentLicent.setText(currentLicent.getText()+" "+ lienceKey);
            currentUser.setText(currentUser.getText()+" "+ user);

            // Hands unregistering to the host activity with the logout notice text; the meaning of
            // the false flag lies in the host.
            logoutToggle.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((IMainActivity) _main).unregisterUnit(getString(R.string.text_settings_rdc_logout_toast), false);

                }
            });

            final ToggleButton  restartToggle   = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsrdc_toggle_settings_restart);
            restartToggle.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Forces the toggle to stay checked, so it keeps its pressed look while the
                    // host restarts the first activity.
                    restartToggle.setChecked(true);
                    ( (IMainActivity) _main).restartFirstActivity("MenuRDCFragment: setupView: restartToggle");
                }
            });

            // Exactly one of the offline and online panels is shown, depending on strict offline
            // mode; the null checks let a layout leave out either panel.
            View offlineView = _view.findViewById(R.id.v4_menusubsettingsrdc_view_settings_offline);
            if (offlineView != null)
            {
                offlineView.setVisibility(_main.isStrictOfflineMode() ? View.VISIBLE : View.GONE);
            }

            View onlineView = _view.findViewById(R.id.v4_menusubsettingsrdc_view_settings_online);
            if (onlineView != null)
            {
                onlineView.setVisibility(_main.isStrictOfflineMode() ? View.GONE : View.VISIBLE);
            }

            // Pre-fills the host field with the last hostname that produced settings; this key is
            // written only after a successful fetch below.
            String urlText = _prefs.getString(getString(R.string.config_offline_hostname), "");
            ((EditText) _view.findViewById(R.id.v4_menusubsettingsrdc_input_host_settings_offline)).setText(urlText);

            // Fetches the unit's settings from the on-premise server entered in the host field
            _view.findViewById(R.id.v4_menusubsettingsrdc_toggle_settings_reload_offline).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        // Disables the button right away so it cannot be tapped again while a
                        // fetch is running; the background thread enables it again when done.
                        setOnPremPressed(true);
                        String url = "";

                        EditText textBox = ((EditText) _view.findViewById(R.id.v4_menusubsettingsrdc_input_host_settings_offline));
                        if (textBox != null)
                        {
                            final String hostname = textBox.getText().toString();
                            if (!StringUtils.isEmpty(hostname))
                                url = String.format("http://%s:8080/node/settings/%s", hostname, NetworkUtils.getMAC(getContext()));

                            if (!StringUtils.isEmpty(url))
                            {
                                final String finalUrl = url;
                                // The download runs on a new thread because it is network work;
                                // every toast and restart it causes is posted back with
                                // runOnUiThread.
                                new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Reads the host into a local and checks it for null, so
                                        // nothing is fetched if the fragment has no host.
                                        GoGetActivity activity = _main;
                                        try
                                        {
                                            if (activity != null)
                                            {
                                                String jsonResult = OfflineSettingsFetcher.downloadSettings(finalUrl);
                                                // The fetcher signals a missing server entry with
                                                // the literal string "404", which is checked before
                                                // the general non-empty case.
                                                if (jsonResult.equals("404"))
                                                {
                                                    _main.runOnUiThread(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            if (_main instanceof MainV4Activity)
                                                            {
                                                                Toast.makeText(_main, "The server were unable to locate any settings for this unit.", Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    });
                                                }
                                                else if (!StringUtils.isEmpty(jsonResult))
                                                {
                                                    // When the JSON cannot be turned into a ConfigData,
                                                    // nothing is applied, but the hostname is still
                                                    // saved and the restart still happens.
                                                    ConfigData configResult = ConfigData.fromJson(jsonResult);
                                                    if (configResult != null)
                                                    {
                                                        ConfigDataFactory.processConfigData(_main, configResult);
                                                    }
                                                    // The hostname is saved only on this branch, so a
                                                    // failed or not-found fetch keeps the earlier stored
                                                    // host.
                                                    _prefs.edit().putString(getString(R.string.config_offline_hostname), hostname).apply();

                                                    _main.runOnUiThread(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {

                                                            // Restarting the first activity makes it start again
                                                            // after the new settings were processed.
                                                            if (_main instanceof MainV4Activity)
                                                            {
                                                                ((MainV4Activity) _main).restartFirstActivity("101");
                                                            }
                                                        }
                                                    });
                                                }
                                                else
                                                {
                                                    // An empty result is reported as a connection or
                                                    // hostname problem.
                                                    _main.runOnUiThread(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            if (_main instanceof MainV4Activity)
                                                            {
                                                                Toast.makeText(_main, "Error occured while fetching settings. Please make sure that hostname and/or connection is correct.", Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    });
                                                }

                                                // Reached after all three outcomes, so the button is
                                                // enabled again whether the fetch succeeded or
                                                // failed.
                                                setOnPremPressed(false);
                                            }
                                        }
                                        catch (Throwable ex)
                                        {
                                            // The catch covers parsing and the settings processing
                                            // too, so an exception there only gets logged.
                                            Log.e(TAG, "showMenu", ex);
                                        }
                                    }
                                }).start();
                            }
                            else
                            {
                                Log.e(TAG, "Error");
                            }
                        }
                    }
                    catch (Throwable ex)
                    {
                        Log.e(TAG, "showMenu", ex);
                    }
                }
            });
        }
        catch (Throwable ex)
        {
            // Reports the failure through InformationHandler instead of passing it up, so the
            // fragment still shows.
            InformationHandler.logException(this, TAG, "setupView", ex);
        }

        // Draws the last-connection line from stored data before any new ping, with no error
        // state.
        refreshPingView(false);
        // Must run before the ping button can be tapped, because its listener uses _pingLoader
        // directly.
        setActionLoader();

        Button pingButton = (Button) _view.findViewById(R.id.v4_menusubsettingsrdc_button_ping);
        pingButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Subscribes on each tap; java.util.Observable ignores an observer already added,
                // so repeated taps give one notification per change.
                _pingLoader.addObserver(_this);
                String settingsVersion = Integer.toString(PreferenceWrapper.getInt(_prefs, getString(R.string.config_v4_settings_version), 0));
                String key = PreferenceWrapper.getString(_prefs, getString(R.string.app_licensekey), "");
                // Sends the stored licence key and settings version, with "0" when no version is
                // stored; the result comes back through update().
                _pingLoader.doPingUpdate(_prefs, _main, key, settingsVersion, false, true);
                Toast.makeText(getContext(), getString(R.string.toast_settings_rdc_ping_connection_start), Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Being protected, a subclass can override this to supply a different loader; it is called
     * from setupView.
     */
    protected void setActionLoader()
    {
        _pingLoader = new DrupalActionLoader();
    }

    private void loadSettings()
    {
    }

    /**
     * Can be called from any thread because the button change is posted to the UI thread; true
     * disables it and shows it pressed, false restores it.
     */
    private void setOnPremPressed(final boolean value)
    {
        try
        {
            _main.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ToggleButton toggleButton = ((ToggleButton) _view.findViewById(R.id.v4_menusubsettingsrdc_toggle_settings_reload_offline));
                    if (toggleButton != null)
                    {
                        toggleButton.setEnabled(value ? false : true);
                        toggleButton.setPressed(value);
                    }
                }
            });
        }
        catch (Throwable ex)
        {
            InformationHandler.logException(_main, TAG, "setOnPremPressed", ex);
        }
    }

    /**
     * Chooses one of three texts: the error string when hasErrors is true, "N/A" when no ping time
     * is stored, or the time since the last ping.
     */
    private void refreshPingView(boolean hasErrors)
    {
        TextView lastConnection = (TextView) _view.findViewById(R.id.v4_menusubsettingsrdc_text_last_connection);
        long time = PreferenceWrapper.getLong(_prefs, _main.getString(R.string.pref_ping_check_date), 0);
        String result = "N/A";
        if (hasErrors)
        {
            result = getString(R.string.text_settings_rdc_ping_connection_error);
        }
        else if (time > 0)
        {
            Date date = new Date(time);
            int days = daysBetweenLastPing(date, new Date());
            // Zero means less than 24 hours since the ping, not the same calendar date. A ping at
            // 23:50 checked at 08:00 the next day still shows "< 1 days (23:50)".
            if (days == 0)
            {
                String min = "" + date.getMinutes();
                // Pads single-digit minutes so 9:05 does not show as 9:5; the hour is left
                // unpadded.
                if (min.length() == 1)
                {
                    min = "0" + min;
                }
                result = "< 1 days (" + date.getHours() + ":" + min + ")";
            }
            else
            {
                // Whole days only, rounded down, e.g. a ping 50 hours ago shows "2 days".
                result = days + " days";
            }
        }
        lastConnection.setText(getString(R.string.text_settings_rdc_ping_connection) + " " + result);
    }

    /**
     * Subtracts the milliseconds and divides by 86,400,000 per day, with integer division rounding
     * toward zero. 36 hours gives 1, and a d1 later than d2 gives zero or a negative count.
     */
    public int daysBetweenLastPing(Date d1, Date d2)
    {
        return (int) ((d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
    }

    @Override
    public void update(Observable observable, Object o)
    {
        // Ignores notifications from any other Observable and redraws with the loader's error
        // flag, so a failed ping shows the error text.
        if (observable.equals(_pingLoader)) refreshPingView(_pingLoader.hasErrors());
    }
}
