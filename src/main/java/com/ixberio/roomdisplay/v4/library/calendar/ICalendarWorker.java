/*
 * Contract each calendar source implements. Through it, callers add, delete, cancel, update and
 * list events, check settings and the connection, and control loading, push watching, error
 * reporting and toast muting without knowing which source sits behind it.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;

import java.util.ArrayList;
import java.util.Date;

public interface ICalendarWorker {
	public String addEvent(CalendarEvent event, String roomName, String noTitleText);
	public boolean deleteEvent(CalendarEvent event);
	public boolean cancelEvent(CalendarEvent event);
	public boolean updateEvent(CalendarEvent event);
	public ArrayList<CalendarEvent> getEvents(Date date, int days);
	public boolean checkSettings();
	
	public boolean hasErrors();
	public String getError();

    void killConnection();
    
    void stopLoad();
    void setShouldWatch(boolean state);
    boolean isShouldWatch();
    boolean isLoading();
    boolean isRunning();
    void doStartupLoad();
    boolean isPush();
    void setObserver(GenericObservable observer);
    public String checkConnection();
    void muteToast(boolean mute);
}
