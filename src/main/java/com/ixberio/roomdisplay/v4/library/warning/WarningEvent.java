/*
 * Decides when a room display shows its connection warning banner and drives an escalating
 * self-repair. WarningEvent observes the activity's warning observable. Each notification with a
 * non-empty warning list either counts toward a threshold or, once the threshold is reached, fills
 * the banner through a WarningFragmentInterface; an empty list hides the banner and clears repair
 * state. Repair progress is kept in shared preference flags (repair start, WiFi failed, restart
 * tried, reboot tried), so it survives the app restart that doRepair can trigger.
 * registerWarningFragment must run before any notification arrives, since it sets up the activity,
 * preferences, WifiFixer and subscriptions that the rest depends on.
 */
package com.ixberio.roomdisplay.v4.library.warning;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.events.EventsFragment;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.roomdisplay.v4.library.wifi.WifiFixer;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class WarningEvent
        implements Observer
{
    private GoGetActivity _main;
    private WarningFragmentInterface _warningFragment;
    private EventsFragment _eventsFragment;

    private WifiFixer _wifiFixer;

//Observables
    private GenericObservable _warningObservable;
    private GenericObservable _stateObservable;

    //shared prefs
    private SharedPreferences _prefs;

    /**
     * Counts consecutive non-empty warning notifications while no banner is showing and no repair
     * is running; showing the banner and hideWarning both reset it.
     */
    private int _warningCount;
    /**
     * Counts warning notifications received while a repair runs; past 10 the WiFi repair is
     * declared failed, so doRepair moves on to the restart step.
     */
    private int _wifiTryCount;

    /**
     * True while the banner is visible; blocks further counting and re-showing until hideWarning
     * clears it.
     */
    private boolean _warningShow;
    private boolean _repairEnabled;
    private boolean _defaultTranslation;

    /**
     * Created only when the banner is shown with repair enabled, so it may stay null, which
     * cleanWarning checks for.
     */
    private Timer _timer;
    private WarningTimerTask _timerTask;

    public void registerWarningFragment(WarningFragmentInterface warningFragment)
    {
        //-----------------------------------------------------//
        // Called by WarningFragment at onActivityCreated
        //-----------------------------------------------------//

        _warningFragment = warningFragment;
        // The activity comes from the fragment, so this needs an attached fragment; getString and
        // every preference read below depend on _main.
        _main = _warningFragment.getMain();

        // WarningFragment wraps the same default preferences the same way, so the repair-start
        // flag its button writes is the one showWarning reads.
        _prefs = new ObscuredSharedPreferences(_main.getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(_main.getApplicationContext())); //standard

        //get Default Translation
        _defaultTranslation = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_translation_default), true);

        //get Repair
        _repairEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_repair_enabled), true);

        //Constructor
        _wifiFixer = new WifiFixer(_main, _prefs);

        //set count to 0
        _warningCount = 0;

        //state observable
        _stateObservable = (GenericObservable) ((IMainActivity) _main).getStateObservable();
        // Subscribing after the fields above are set means notifications delivered to update find
        // them initialised.
        _stateObservable.addObserver(this);

        //Warning observer
        _warningObservable = (GenericObservable) ((IMainActivity) _main).getWarningObservable();
        _warningObservable.addObserver(this);

        //trigger first clock update
        ((IMainActivity)_main).triggerClockObservable("_stateObservable: onActivityCreated");
    }

    private void showWarning(ArrayList<String> warnings)
    {
        Log.e("Room Display Foundation", "WarningEvent: showWarning: warningShow:  " + _warningShow + ", warningCount: " + _warningCount);

        boolean repairStarted = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_repair_start), false);

        // With _warningCount starting at 0, the first 15 notifications only increment it in the
        // else branch, so the banner appears on the 16th consecutive non-empty notification;
        // nothing is shown while a repair runs or the banner is already up.
        if ((!repairStarted) && (!_warningShow) && (_warningCount >= 15))
        {
            Log.e("Room Display Foundation", "WarningEvent: showWarning: warning shown");

            //Force update
            ((IMainActivity) _main).setSyncNow(true);

            //Log reset warning count
            _warningCount = 0;

            if(_repairEnabled)
            {
                //Set warning timer off for 5 min
                _timer = new Timer();
                _timerTask = new WarningTimerTask();
                // 300000 ms is five minutes; WarningTimerTask then starts doRepair without the
                // repair button being pressed, unless cleanWarning cancels the timer first.
                _timer.schedule(_timerTask, 300000);
            }

            _main.addLog("WarningEvent: showWarning");

            _warningShow = true;

            // Codes are checked in a fixed order, 98, 99, 100, 101, so when several are present
            // only the first match sets the text; any other code falls through to the generic
            // exception text.
            if (warnings.contains("98"))
            {
                _warningFragment.setWarningText(getString(R.string.text_events_warning_code_98));
            }
            else if (warnings.contains("99"))
            {
                String error = "";

                try
                {
                    // The calendar fetcher's error text is appended to code 99; if the fetcher is
                    // absent or getError throws, the exception is logged and the message gets an
                    // empty suffix.
                    if (((IMainActivity) _main).getCalendarFetcher() != null)
                    {
                        error = ((IMainActivity) _main).getCalendarFetcher().getError();
                    }
                }
                catch (Exception ex)
                {
                    InformationHandler.logException(_main, "WarningEvent", "showWarning", ex);
                }

                _warningFragment.setWarningText(getString(R.string.text_events_warning_code_99) + " " + error);
            }
            else if (warnings.contains("100"))
            {
                // Codes 100, 101 and the fallback go through TranslationUtils with a field key,
                // the resource text and the _defaultTranslation flag, while 98 and 99 use the
                // resource text directly.
                _warningFragment.setWarningText(TranslationUtils.getString(_prefs, "field_ut_text_41", getString(R.string.text_events_warning_code_100), _defaultTranslation));
            }
            else if (warnings.contains("101"))
            {
                _warningFragment.setWarningText(TranslationUtils.getString(_prefs, "field_ut_text_42", getString(R.string.text_events_warning_code_101), _defaultTranslation));
            }
            else
            {
                // Exception has occurred
                _warningFragment.setWarningText(TranslationUtils.getString(_prefs, "field_ut_text_43", getString(R.string.text_events_warning_code_exception), _defaultTranslation));
            }

            if(_repairEnabled)
            {
                _warningFragment.showRepairWarning();
            }
            else
            {
                _warningFragment.hideRepairWarning();
            }

            _warningFragment.showWarning();
        }
        else if ((!repairStarted) && (!_warningShow))
        {
            //Increase Warning count
            _warningCount++;
            // While counting, only the progress indicator is hidden; the banner is left as it was.
            _warningFragment.hideProgress();
        }

        // Runs on every notification, whether or not the banner was just shown, and does work only
        // once a repair has been started.
        if(_repairEnabled)
        {
            Log.e("Room Display Foundation", "WarningEvent: showWarning: Repair Enabled: repairStarted: " + repairStarted);

            // Each notification during a repair counts one WiFi attempt; with the limit of 10, the
            // 11th notification takes the else branch, stops the WiFi check and sets the
            // WiFi-failed flag, so the next doRepair skips ahead to restarting the app.
            if ((repairStarted) && (_wifiTryCount < 10))
            {
                Log.e("Room Display Foundation", "WarningEvent: showWarning: wifiTryCount: " + _wifiTryCount);

                //increase wifi try count
                _wifiTryCount++;
            }
            else if (repairStarted)
            {
                Log.e("Room Display Foundation", "WarningEvent: showWarning: stop wifi check");

                _wifiTryCount = 0;

                // Stop WiFi Check
                _wifiFixer.stopCheck();

                _prefs.edit().putString(getString(R.string.rd4_wifi_status), "").apply();
                _prefs.edit().putBoolean(getString(R.string.rd4_repair_wifi_failed), true).apply();
            }

            if(repairStarted)
            {
                Log.e("Room Display Foundation", "WarningEvent: showWarning: Repair Started");

                // If the banner has no text yet, for example because this instance never showed
                // it, the generic exception text is filled in before doRepair makes the banner
                // visible.
                if (_warningFragment.getWarningText().trim().equals(""))
                {
                    _warningFragment.setWarningText(TranslationUtils.getString(_prefs, "field_ut_text_43", getString(R.string.text_events_warning_code_exception), _defaultTranslation));
                }

                // doRepair runs again for each notification while the repair flag is set, so its
                // ladder is retried or advanced from here.
                doRepair();
            }
        }
    }

    /**
     * Needs _main, so it only works after registerWarningFragment.
     */
    private String getString(int id)
    {
        //-----------------------------------------------------//
        // Get Strings from resources
        //-----------------------------------------------------//

        return _main.getResources().getString(id);
    }

    /**
     * Runs one step of an escalation ladder chosen from the preference flags: a WiFi fix while
     * network checking is enabled and WiFi has not failed, then one app restart, then setting the
     * reboot flag. Once every step has been tried, it hides the banner with kill=true, which
     * clears all the flags. For example, with network check on and no flags set it starts the WiFi
     * fix; once the WiFi-failed flag is set, the next call records the restart attempt and
     * restarts.
     */
    public void doRepair()
    {
        Log.e("Room Display Foundation", "WarningEvent: doRepair: Start");

        // The banner and progress are forced visible because doRepair can be entered from the
        // timer or the repair button without showWarning having shown the banner.
        _warningShow = true;
        _warningFragment.showWarning();
        _warningFragment.showProgress();

        // Get if Network Check enabled
        boolean internetCheck = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_networkcheck_enabled), true);
        // Get if repair WiFi failed
        boolean wifiRepair = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_repair_wifi_failed), false);
        // Get if restart Repair tried
        boolean restartRepair = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_repair_restart_try), false);
        // Get if reboot Repair tried
        boolean rebootRepair = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_repair_reboot_try), false);

        Log.e("Room Display Foundation", "WarningEvent: doRepair: internetCheck: " + internetCheck + " wifiRepair: " + wifiRepair + " restartRepair: " + restartRepair + " rebootRepair: " + rebootRepair);

        //first: try to repair WiFi
        if ((internetCheck) && (!wifiRepair))
        {
            Log.e("Room Display Foundation", "WarningEvent: doRepair: wifiRepair");
            _wifiFixer.startWifiFix();
        }
        //then, if we didn't try, restart app
        else if(!restartRepair)
        {
            Log.e("Room Display Foundation", "WarningEvent: doRepair: restartRepair");
            // The flag is written before the restart, so the next doRepair after it skips this
            // step instead of restarting again.
            _prefs.edit().putBoolean(getString(R.string.rd4_repair_restart_try), true).apply();
            ((IMainActivity) _main).restartFirstActivity("EventsFragment: doRepair");
        }
        //Finally, mark the reboot attempt as the last resort
        else if(!rebootRepair)
        {
            Log.e("Room Display Foundation", "WarningEvent: doRepair: rebootRepair");
            // Only the flag is set in this step; the next call finds every step tried and falls
            // through to the final branch.
            _prefs.edit().putBoolean(getString(R.string.rd4_repair_reboot_try), true).apply();
        }
        else
        {
            Log.e("Room Display Foundation", "Reboot: doRepair: no solution found");
            hideWarning(true);
        }
    }


    /**
     * kill=true also clears the timer, the WiFi check and all repair flags. With no banner showing
     * it does so only after a repair's restart, as the new instance shows none yet. The counters are
     * reset in any case.
     */
    public void hideWarning(boolean kill)
    {
        // Both counters restart from zero, so the banner needs a fresh run of notifications to
        // reach the threshold again.
        _warningCount = 0;
        _wifiTryCount = 0;

        if (_warningShow)
        {
            Log.e("Room Display Foundation", "WarningEvent: hideWarning: hide now");

            if(kill)
            {
                cleanWarning();
            }

            _warningShow = false;
            _warningFragment.hideWarning();
            _main.addLog("EventsFragment: hideWarning");
        }
        else if (kill && PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_repair_restart_try), false))
        {
            cleanWarning();
        }
    }

    /**
     * Ends any repair in progress: it cancels the five-minute timer if one was created, stops the
     * WiFi check and resets the WiFi status and all four repair flags, so a later doRepair starts
     * again from the WiFi step.
     */
    public void cleanWarning()
    {
        try
        {
            if (_timer != null)
            {
                _timer.cancel();
            }
        }
        catch (Exception ex)
        {
            InformationHandler.logException(_main, "WarningEvent", "cleanWarning", ex);
        }

        _wifiFixer.stopCheck();

        _prefs.edit().putString(getString(R.string.rd4_wifi_status), "").apply();
        _prefs.edit().putBoolean(getString(R.string.rd4_repair_start), false).apply();
        _prefs.edit().putBoolean(getString(R.string.rd4_repair_wifi_failed), false).apply();
        _prefs.edit().putBoolean(getString(R.string.rd4_repair_restart_try), false).apply();
        _prefs.edit().putBoolean(getString(R.string.rd4_repair_reboot_try), false).apply();
    }

    /**
     * Cancels only the scheduled task and leaves the Timer and the repair flags as they are;
     * cleanWarning cancels the whole Timer.
     */
    public void cancelWarningTimerTask()
    {
        if (_timerTask != null)
        {
            _timerTask.cancel();
        }
    }

    public boolean isWarningShowing() {
        return _warningShow;
    }

//TimerTask
    class WarningTimerTask extends TimerTask {
        @Override
        public void run() {
            // Timer runs tasks on its own background thread, so doRepair is handed to the UI
            // thread, where it can touch the fragment's views.
            _main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doRepair();
                }
            });
        }
    }


//------------------------------ Observers ----------------------------//
    @Override
    public void update(Observable observable, Object data)
    {

//---------------------------Warning---------------------------//
        if (observable.equals(_warningObservable))
        {
            // Only the warning observable is acted on; state observable notifications reach this
            // method but match no branch. The current list is read from the activity, not from
            // data.
            ArrayList<String> warnings = ((IMainActivity) _main).getWarnings();

            // An empty list means the condition has cleared, so the banner is hidden and repair
            // state is reset with kill=true.
            if (warnings.size() == 0)
            {
                //Hide Warning
                hideWarning(true);
            }
            else
            {
                showWarning(warnings);
            }
        }
    }
}
