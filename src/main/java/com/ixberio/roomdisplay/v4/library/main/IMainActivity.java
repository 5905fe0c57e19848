/*
 * Contract a main activity implements so fragments can reach it without depending on its class: it
 * exposes Observable channels for clock, state, warnings, menu buttons and events, plus methods
 * for menus, PIN screens, back buttons, warnings and restarts. Fragments cast their host activity
 * to this interface to call them.
 */
package com.ixberio.roomdisplay.v4.library.main;

import android.content.ComponentName;
import android.support.v4.app.Fragment;

import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.pin.PinFragment;

import java.util.ArrayList;
import java.util.Observable;

/**
 * 
 * The methods that MUST be implemented in the MainActivity class of a GoGet! application.
 * The goal of this interface is to reduce the coupling between fragments 
 * and the activities they are in.
 *
 */
public interface IMainActivity {
    
    public void startSettingsUpdate();

    /**
     * MainFragment casts the returned object to GenericObservable and subscribes to it, so
     * implementations must return that type.
     */
    public Observable getClockObservable();
    
    /**
     * MainFragment applies the same cast here and calls stopTimers on each notification from this
     * observable.
     */
    public Observable getStateObservable();
        
    public Observable getWarningObservable();
    
    public Observable getMenuButtonObservable();
    
    public Observable getEventObservable();
    
    public void hideMenu(boolean force);
    
    public void triggerClockObservable(String trigger);
    
    public boolean isInDemo();
    
    public void unregisterUnit(String message, boolean saveLogin);
    
    public ComponentName getDeviceAdminComponent();
    
    public ICalendarWorker getCalendarFetcher();
    
    public Fragment getLoadedBookFragment();
    
    public void showBackButton(int currentMenu ,Fragment fragment);
    
    public void hideBackButton(int currentMenu);
    
    public void showBackButton(int currentMenu, Fragment fragment, String text);
    
    public void triggerMenuButtonObservable(int currentMenu);
    
    public void showBook();
    
    public PinFragment getPinFragment();
    
    public void restartFirstActivity(String trigger);
    
    public void showPin(String title, int level);
    
    public void showPin();
    
    public void showPin(String title);
    
    public void hidePin();
    
    public void hidePin(int level);
    
    public Boolean getState();
    
    public void setSyncNow(Boolean syncNow);
    
    public ArrayList<String> getWarnings();
    
    public void triggerWarningObservable(String code, boolean solved);

	public void quickStartNightScreen();
	
	/** Forces a check for app updates */
	public void forceUpdateCheck();
}
