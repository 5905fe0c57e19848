/*
 * Base fragment for a main screen: it inflates the shared layout, places the events, warning, menu
 * bar and time-status child fragments into their containers, and loads a background image. When
 * the activity is created it subscribes to the activity's clock and state observables. Clock ticks
 * drive background loading until it succeeds, and state changes call stopTimers. Subclasses can
 * replace child fragments by overriding the add*Fragment factory methods and add their own timer
 * handling in stopTimers.
 */
package com.ixberio.roomdisplay.v4.library.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixberio.roomdisplay.v4.library.events.EventsFragment;
import com.ixberio.roomdisplay.v4.library.events.timestatus.TimeStatusFragment;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.loader.BackgroundLoader;
import com.ixberio.roomdisplay.v4.library.menubar.MenuBarFragment;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.utils.FragmentUtil;
import com.ixberio.roomdisplay.v4.library.warning.WarningEvent;
import com.ixberio.roomdisplay.v4.library.warning.WarningFragment;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Observable;
import java.util.Observer;

/**
 * 
 * The main fragments of GoGet! applications. The meeting room and reception
 * screen in the Room Display extends this. Other classes can extend this in the
 * future
 *
 */
public class MainFragment extends Fragment implements Observer {

    /** This fragment's parent activity */
    protected GoGetActivity _main;
    /** The SharedPreferences object of the app */
    protected SharedPreferences _prefs;

    /** The UI fragments needed to display this screen */
    protected Fragment _eventsFrag, _menubarFrag, _timeStatusFrag;
    /**
     * Kept as a field so its WarningEvent is registered only once.
     */
    private WarningFragment _warningFrag;
    /** The layout of this screen */
    protected View _view;
    protected View _backgroundView;
    protected BackgroundLoader _bgLoader;
    /**
     * Compared with equals in update to tell clock ticks from state changes.
     */
    private GenericObservable _clockObservable;
    private GenericObservable _stateObservable;
    
    /**
     * Becomes true once the loader reports success and stays true; reset to false each time the
     * activity is created.
     */
    private boolean _backgroundLoaded;

    /** The warning event used by the warning fragment */
    private WarningEvent _warningEvent;

    /** The menu button observable for sending events to the menu buttons */
    protected GenericObservable _menuButtonObservable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.v4_main_fragment, container, false);
        // The cast requires the events container in this layout to be a LinearLayout.
        _backgroundView = (LinearLayout) _view.findViewById(R.id.v4_main_layout_events);
        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Not retained across configuration changes, so the fields below are rebuilt each time the
        // activity is created.
        setRetainInstance(false);

        try {
            // The host must be a GoGetActivity that also implements IMainActivity; otherwise a
            // cast fails, the exception is only logged, and the fragment is left without observers
            // or child fragments.
            _main = (GoGetActivity) getActivity();
            // Wraps the default preferences in ObscuredSharedPreferences, so all reads here go
            // through that wrapper.
            _prefs = new ObscuredSharedPreferences(_main.getApplicationContext(),
                    PreferenceManager.getDefaultSharedPreferences(_main.getApplicationContext()));
            _clockObservable = (GenericObservable) ((IMainActivity) _main).getClockObservable();
            _clockObservable.addObserver(this);
            
            _stateObservable = (GenericObservable) ((IMainActivity) _main).getStateObservable();
            _stateObservable.addObserver(this);
            

            // loadSettings is empty, so this call does nothing.
            loadSettings();

            addFragments();
            
            // Background loading does not start here; it starts on the first clock tick.
            _backgroundLoaded = false;

        } catch (Throwable ex) {
            InformationHandler.logException(_main, "MainFragment", "loadBackground", ex);
        }
    }
    
    private void loadSettings() {

    }

    protected void loadBackground() {
        try {
            // Create a background loader if needed and load when it is idle and nothing is loaded yet.
            if ((_bgLoader == null) || (!_bgLoader.isWorking() && !_bgLoader.backgroundLoaded())) {
                _main.addLog("EventsFragment: loadBackground: load new");
                try {
                    if (_bgLoader == null) {
                        // Created once and reused, with the bg_gray_port and bg_gray_land
                        // drawables passed to it.
                        _bgLoader = new BackgroundLoader(_main, _prefs, R.drawable.bg_gray_port, R.drawable.bg_gray_land);
                    }
                    _bgLoader.doBackgroundLoad(_backgroundView, false);
                } catch (Throwable ex) {
                    InformationHandler.logException(_main, "MainFragment", "loadBackground", ex);
                }
            }
            
        } catch (Throwable ex) {
            InformationHandler.logException(_main, "MainFragment", "loadBackground", ex);
        }
    }
    
    /**
     * Creates each child fragment only if it is missing, through the overridable add*Fragment
     * methods, then places all four into their containers in a fixed order: events, warning, menu
     * bar, time status.
     */
    protected void addFragments() {
        // Main timeline.
        if (_eventsFrag == null) {
            _main.addLog("MainFragment: addFragments: meetinFrag is null");
            addEventsFragment();
        }
        FragmentUtil.replaceFragment(getActivity(), _eventsFrag,
                R.id.v4_main_framelayout_events, "Events", true);
        _main.addLog("MainFragment: addFragments: meetinFrag: added");
        // Top warning bar. Everywhere.
        if (_warningFrag == null) {
            _main.addLog("MainFragment: addFragments: warningFrag is null");
            addWarningFragment();
        }
        // The warning event is created and registered with the warning fragment once; later calls
        // reuse it.
        if (_warningEvent == null) {
            _warningEvent = new WarningEvent();
            _warningFrag.registerWarningEvent(_warningEvent);
        }
        FragmentUtil.replaceFragment(getActivity(), _warningFrag,
                R.id.v4_main_framelayout_warning, "Warning" , true);
        _main.addLog("MainFragment: addFragments: warningFrag: added");
        // Add menubar.
        if (_menubarFrag == null) {
            _main.addLog("MainFragment: addFragments: menu null");
            addMenuBarFragment();
        }
        FragmentUtil.replaceFragment(getActivity(), _menubarFrag, R.id.v4_main_framelayout_menu,
                "MenuBar", false);
        _main.addLog("MainFragment: addFragments: menubar: added");
        // Add time status.
        if (_timeStatusFrag == null) {
            _main.addLog("MainFragment: addFragments: timestatus null");
            addTimeStatusFragment();
        }
        FragmentUtil.replaceFragment(getActivity(), _timeStatusFrag,
                R.id.v4_main_layout_timestatus, "TimeStatus", false);
        _main.addLog("MainFragment: addFragments: timestatus: added");
    }
    
    protected void addMenuBarFragment() {
        _menubarFrag = new MenuBarFragment();
    }
    
    protected void addEventsFragment() {
        _eventsFrag = new EventsFragment();
    }
    
    protected void addWarningFragment() {
        _warningFrag = new WarningFragment();
    }
    
    protected void addTimeStatusFragment() {
        _timeStatusFrag = new TimeStatusFragment();
    }

    @Override
    public void update(Observable observable, Object data) {
        //All observable updates are received here
        if (observable.equals(_clockObservable)) {
            try {
                // Asks the loader only until it reports success; after that the flag stays true.
                if (_bgLoader != null && !_backgroundLoaded) {
                    _backgroundLoaded = _bgLoader.backgroundLoaded();
                }
                
                _main.addLog("MainFragment: update: background loaded: "+ _backgroundLoaded);

                // Trace: on the first tick there is no loader and the flag is false, so
                // loadBackground creates one and starts loading. While it is working,
                // loadBackground's own check skips. Once loaded, the flag is true, and
                // loadBackground is still called whenever the loader is idle, but its check finds
                // the background loaded and does nothing.
                if (!_backgroundLoaded || (_bgLoader != null && !_bgLoader.isWorking())) {
                    loadBackground();
                }
            } catch (Throwable ex) {
                InformationHandler.logException(_main, "MainFragment", "update", ex);
            }
        } else if (observable.equals(_stateObservable)) {
            // Every state notification stops timers; the data argument is not read.
            stopTimers();
        }
    }
    
    /**
     * Empty here; subclasses override it to stop their own timers.
     */
    protected void stopTimers(){
        
    }

    /**
     * Returns the view kept from onCreateView instead of the one the base class tracks.
     */
    @Override
    public View getView() {
        return _view;
    }
}
