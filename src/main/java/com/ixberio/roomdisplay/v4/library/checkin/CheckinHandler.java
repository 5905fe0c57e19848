/*
 * Answers whether a calendar event counts as checked in ("approved") and whether it has been seen.
 * It combines an in-memory map of approvals made in this process with the CheckinTracker database.
 * Approvals are written to both; lookups check the map first and fall back to the database. The
 * constructor and each approval start a background thread that prunes old tracker rows and logs
 * any failure. The pending-window settings come from obscured shared preferences.
 */
package com.ixberio.roomdisplay.v4.library.checkin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.MCrypt;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.HashMap;

public class CheckinHandler {
	private static final String TAG = "CheckinHandler";
	private IMainActivity _main;
	private SharedPreferences _prefs;
	/**
	 * Keyed by the event id, or by its md5 when the id is longer than 64 characters; only true is
	 * ever stored as a value.
	 */
	HashMap<String, Boolean> _confirmed = new HashMap<String, Boolean>();
	CheckinTracker _checkinTracker;
	private boolean _pendingEnabled;
	private int _pendingBefore;
	private int _pendingAfter;
	
	public CheckinHandler(Context main){
		_main = (IMainActivity) main;
		_prefs = new ObscuredSharedPreferences(main, 
				PreferenceManager.getDefaultSharedPreferences(main));
		_checkinTracker = new CheckinTracker(main);
		_pendingEnabled = PreferenceWrapper.getBoolean(_prefs, main.getString(R.string.config_v4_pending_enabled), false);
		_pendingBefore = PreferenceWrapper.getInt(_prefs, main.getString(R.string.config_v4_pending_before), 15);
		_pendingAfter = PreferenceWrapper.getInt(_prefs, main.getString(R.string.config_v4_pending_after), 15);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					_checkinTracker.deleteOldCheckIns();
				} catch(Throwable ex){
					InformationHandler.logException(_main, TAG, "CheckinHandler", ex);
				}
			}
		}).start();
	}
	
	/**
	 * Stores a row with is_checkedin 0. Afterwards isMeetingSeen returns true while the tracker's
	 * isCheckedIn still returns false.
	 */
	public void setMeetingSeen(CalendarEvent event){
		_checkinTracker.doCheckIn(event, false);
	}

	public boolean isMeetingSeen(CalendarEvent event){
		return _checkinTracker.isInDatabase(event);
	}
	
	public void setApproved(CalendarEvent entry){
		_confirmed.put(entry.getEventID().length() > 64 ? MCrypt.md5(entry.getEventID()): entry.getEventID(), true);
		_checkinTracker.doCheckIn(entry);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					_checkinTracker.deleteOldCheckIns();
				} catch(Throwable ex){
					InformationHandler.logException(_main, TAG, "setApproved", ex);
				}
			}
		}).start();
	}
	
	public boolean isApproved(CalendarEvent entry){
		// On a map hit the stored true is returned. Otherwise the database decides, and an event
		// with no row, or a row holding 0, is not approved.
		return _confirmed.containsKey(entry.getEventID().length() > 64 ? MCrypt.md5(entry.getEventID()): entry.getEventID()) ? _confirmed.get(entry.getEventID().length() > 64 ? MCrypt.md5(entry.getEventID()): entry.getEventID()) : _checkinTracker.isCheckedIn(entry);
	}
	
	public boolean isPending(CalendarEvent entry){
		return !isApproved(entry);
	}
	
	public boolean getPendingEnabled(){
		// Read from preferences on every call, whereas the before and after values are read once
		// in the constructor.
		return PreferenceWrapper.getBoolean(_prefs, ((Context) _main).getString(R.string.config_v4_pending_enabled), false);
	}
	
	public int getPendingBefore(){
		return _pendingBefore;
	}
	
	public int getPendingAfter(){
		return _pendingAfter;
	}
}
