/*
 * Shows how many minutes remain in the room's current meeting and the configured logo, refreshing
 * both each time the host activity's clock or event observable notifies it. onCreateView looks up
 * the views, onActivityCreated builds the preferences, registers this fragment on both observables
 * and reads settings, and onDestroyView unregisters it, so update only runs between those calls.
 * Each update recomputes the minutes through setTime, then either reveals the logo once its loader
 * is done or, while the fragment is visible, asks loadLogo to start loading. Failures in each step
 * are caught and passed to InformationHandler instead of escaping to the caller.
 */
package com.ixberio.roomdisplay.v4.library.events.timestatus;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.loader.LogoLoader;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class TimeStatusFragment extends Fragment implements Observer {

    protected SharedPreferences _prefs;
    protected View _view;
    protected TextView _timeView;
    protected TextView _timeMinuteView;
    protected LinearLayout _timeLayoutView;
    protected ImageView _logoView;
    protected LinearLayout _logoLayoutView;
    protected GoGetActivity _main;
    protected LogoLoader _logoLoader;
    /**
     * Boxed flag set to false in onActivityCreated before the observers are registered, so update,
     * which unboxes it, finds it set; it becomes true once the loader reports the logo loaded.
     */
    protected Boolean _logoLoaded;
    /**
     * Passed to TranslationUtils.getString for the minutes label; read from preferences with a
     * fallback of true.
     */
    protected boolean _defaultTranslation;

    /**
     * Forwarded to the logo loader; read from preferences with a fallback of false.
     */
    protected boolean _demoModeEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        _view = inflater.inflate(R.layout.v4_timestatus_fragment, container, false);

        _timeView = (TextView) _view.findViewById(R.id.v4_timestatus_text_time);
        _timeMinuteView = (TextView) _view.findViewById(R.id.v4_timestatus_text_header_minutes);
        _timeLayoutView = (LinearLayout) _view.findViewById(R.id.v4_timestatus_layout_time);
        _logoLayoutView = (LinearLayout) _view.findViewById(R.id.v4_timestatus_layout_logo);
        _logoView = (ImageView) _view.findViewById(R.id.v4_timestatus_image_logo);

        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment is recreated with its activity rather than kept across configuration
        // changes, so the observer registration below is redone for each new instance.
        this.setRetainInstance(false);

        // The activity must be a GoGetActivity that also implements IMainActivity and is a
        // MainV4Activity (cast in setTime); this first cast sits outside the try, so a mismatch is
        // thrown to the caller.
        _main = (GoGetActivity) getActivity();
        _main.addLog("TimeStatusFragment: onActivityCreated: start");
        try {
            // Every setting, translation and the logo loader read through this
            // ObscuredSharedPreferences wrapper over the default preferences.
            _prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(),PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));


            _logoLoaded = false;

            // Registration comes after _logoLoaded is set, so the first notification finds the
            // flag ready.
            _main = (GoGetActivity) getActivity();
            ((IMainActivity) _main).getClockObservable().addObserver(this);
            ((IMainActivity) _main).getEventObservable().addObserver(this);

            loadSettings();

            // Label beside the minutes: translated text from the preferences, with the string
            // resource as fallback.
            _timeMinuteView.setText(TranslationUtils.getString(_prefs, "field_ut_text_51", getString(R.string.text_time_minutes), _defaultTranslation));


        } catch (Exception ex) {
            InformationHandler.logException(_main, "TimeStatusFragment", "onActivityCreate", ex);
        }

        _main.addLog("TimeStatusFragment: onActivityCreated: done");
    }

    @Override
    public void onDestroyView() {
        // Undoes onActivityCreated's registration, so a removed or replaced fragment stops updating.
        ((IMainActivity) _main).getClockObservable().deleteObserver(this);
        ((IMainActivity) _main).getEventObservable().deleteObserver(this);
        super.onDestroyView();
    }

    /**
     * Called only from onActivityCreated, so changed settings take effect when the fragment is
     * recreated.
     */
    private void loadSettings(){
        try {
            _defaultTranslation = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_translation_default), true);
            _demoModeEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.app_demo), false);
        } catch (Exception ex) {
            InformationHandler.logException(_main, "TimeStatusFragment", "loadSettings", ex);
        }
    }

    private void setTime() {
        try {
            _main.addLog("TimeStatusFragment: setTime: start");
            Date now = _main.getClock();
            // A null event means no meeting, which hides the minutes block and stores "NA".
            CalendarEvent current = ((MainV4Activity) _main).getCurrentEvent();
            if (current == null) {
                _timeLayoutView.setVisibility(View.GONE);
                _timeView.setText("NA");
                _main.addLog("TimeStatusFragment: setTime: no event");
            } else {
                _main.addLog("TimeStatusFragment: setTime: event exist");
                Boolean isCurrent = CalendarUtils.isCurrent(current, now);

                Date eventTime;

                // A meeting in progress counts down to its end; otherwise its start is used,
                // though the check below still hides the block because isCurrent is false.
                if(CalendarUtils.isCurrent(current, now)){
                    eventTime = current.getEnd();
                }else{
                    eventTime = current.getBegin();
                }

                // For example, if getTimeLeft returns 25 for a running meeting, "25" is shown; a
                // result of 0 or less, or of 60 or more, hides the block and stores "NA".
                int minutes = ClockUtil.getTimeLeft(now, eventTime);

                if (minutes > 0 && isCurrent && minutes < 60) {
                    _main.addLog("TimeStatusFragment: setTime: meeting 0-60");

                    if (minutes > 60) {
                        _timeView.setText(">60");
                    } else {
                        _timeView.setText("" + minutes);
                    }
                    _timeLayoutView.setVisibility(View.VISIBLE);
                }else{
                    _main.addLog("TimeStatusFragment: setTime: no meeting 0-60");
                    _timeLayoutView.setVisibility(View.GONE);
                    _timeView.setText("NA");
                }

            }
            // postInvalidate queues the redraw through the view's message loop, so it can be
            // requested from whichever thread delivered the notification.
            _timeLayoutView.postInvalidate();
            _timeView.postInvalidate();

        } catch (Exception ex) {
            InformationHandler.logException(_main, "TimeStatusFragment", "setTime", ex);
        }
    }

    /**
     * Starts a load only when no loader exists or the existing one is idle without a logo, so
     * repeated updates don't start overlapping loads; the same loader is reused for retries.
     */
    private void loadLogo(){
        try {
            if(_logoLoader==null || (!_logoLoader.isWorking() && !_logoLoader.logoLoaded())){
                _main.addLog("TimeStatusFragment: loadLogo: new loader");
                if(_logoLoader==null) {
                    _logoLoader = new LogoLoader(_main);
                }
                // The events background view is looked up on the activity and handed to the loader
                // along with the logo view.
                View back = _main.findViewById(R.id.v4_events_layout_background);

                // Size fraction for the loader: 0.1 by default, 0.15 in portrait, times 1.3 from
                // app major version 6, e.g. portrait on version 6 gives 0.15 × 1.3 = 0.195.
                float size = 0.1f;

                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    size = 0.15f;
                }

                if (_main.getAppMajorVersion() >= 6) {
                    // newer app versions show the logo scaled up
                    size = size * 1.3f;
                }

                _logoLoader.doLogoLoad(getActivity().getApplicationContext(), _prefs, _logoView, back, size,_demoModeEnabled);
            }

        } catch (Exception ex) {
            InformationHandler.logException(_main, "TimeStatusFragment", "loadLogo", ex);
        }
    }

    @Override
    public void update(Observable observable, Object data) {

        try {

            _main.addLog("TimeStatusFragment: update");

            setTime();

            // The flag is refreshed from the loader only until it has reported loaded once;
            // afterwards this block and the reload below are skipped.
            if (_logoLoader != null && !_logoLoaded) {
                _logoLoaded = _logoLoader.logoLoaded();
                _main.addLog("TimeStatusFragment: update: logoLoaded: " + _logoLoaded);
                // The logo area is revealed when loading succeeded or when the loader has stopped
                // working, so it is also shown if the loader finished without reporting a loaded
                // logo.
                if (_logoLoaded || (_logoLoader != null && !_logoLoader.isWorking())) {
                    _main.addLog("TimeStatusFragment: update: logo is loaded");
                    // logo is loaded
                    _logoLayoutView.post(new Runnable() {
                        @Override
                        public void run() {
                            _logoLayoutView.setVisibility(View.VISIBLE);
                            _logoLayoutView.postInvalidate();
                        }
                    });

                }
            }


            // load logo ?
            if (!_logoLoaded) {
                // Retried on every notification until the logo reports loaded, but only while the
                // fragment is visible; loadLogo itself skips the call while a load is in progress.
                _main.addLog("TimeStatusFragment: update: logo is not loaded");
                if (isVisible()) {
                    _main.addLog("TimeStatusFragment: update: Fragment is Visible");
                    loadLogo();
                }else{
                    _main.addLog("TimeStatusFragment: update: Fragment is not Visible");
                }
            }



        }catch(Exception ex){
            InformationHandler.logException(_main,"TimeStatusFragment","update",ex);
        }

    }

}
