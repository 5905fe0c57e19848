/*
 * Serves an in-memory fake calendar through the ICalendarWorker interface. Thirty days of random
 * meetings are generated when the object is built. getEvents filters them by a date window,
 * addEvent inserts new ones in begin order, and delete and cancel remove them from the same list.
 * Connection, error and watch methods return fixed values or do nothing, and doStartupLoad only
 * notifies the observer on the main thread. Nothing is persisted.
 */
package com.ixberio.roomdisplay.v4.library.demo;

import android.os.Handler;
import android.os.Looper;

import com.ixberio.roomdisplay.v4.library.calendar.AttendeesStatus;
import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class DemoWorker implements ICalendarWorker {
	
	private GenericObservable _observer;
	private boolean _disableToast = false;
	/**
	 * Built during field initialization, before the constructor body runs.
	 */
	private ArrayList<CalendarEvent> _events = createFakeEvents();
	/**
	 * Reassigned by every getRandomAttendees call; having no initializer, it keeps the value set
	 * while _events was built.
	 */
	private Map<String, AttendeesStatus> _attendees;
	
	public DemoWorker(GenericObservable observer){
		_observer = observer;
	}
	
	@Override
	public ArrayList<CalendarEvent> getEvents(Date date, int days) {
		Date end = CalendarUtils.getNextDay(date, days);
		ArrayList<CalendarEvent> result = new ArrayList<CalendarEvent>();
		for (CalendarEvent e: _events){
			// An event matches if it begins after date and no later than end, begins before date
			// and ends at or after it, or begins exactly at date. For example, with date 09:00, a
			// 08:45–09:15 meeting matches by overlap and a 09:00 meeting by equality.
			if ((e.getBegin().after(date) && (e.getBegin().before(end) || e.getBegin().equals(end))) || (e.getBegin().before(date) && (e.getEnd().after(date) || e.getEnd().equals(date))) || (e.getBegin().equals(date))){
				result.add(e);
			}
		}
		return result;
	}

	@Override
	public String addEvent(CalendarEvent e, String RoomName, String noTitleText) {
		// The caller's event object is modified in place and then stored itself in the list.
		e.setEventID(getRandomString(16));
		e.setOrganizer(RoomName);
		if (e.getTitle().equals("")){
			e.setTitle(noTitleText);
		}
		findAndAddPlace(e);
		return e.getEventID();
	}

	private void findAndAddPlace(CalendarEvent cevent) {
		int i=0;
		boolean found = false;
		for (CalendarEvent e: _events){
			// Inserts before the first event that begins strictly later, so an event with the same
			// begin as existing ones goes after them. The immediate break stops the for-each from
			// continuing over a list it has just changed.
			if (e.getBegin().after(cevent.getBegin())){
				_events.add(i, cevent);
				found = true;
				break;
			}
			i++;
		}
		if (!found){
			_events.add(cevent);
		}
	}

	@Override
	public boolean deleteEvent(CalendarEvent e) {
		// The match uses CalendarEvent.equals; returns false when nothing matches.
		if (_events.contains(e)){
			_events.remove(e);
			return true;
		}
		return false;
	}

	@Override
	public boolean checkSettings() {
		return true;
	}

	@Override
	public String checkConnection() {
		return "";
	}

	@Override
	public boolean hasErrors() {
		return false;
	}

	@Override
	public boolean isPush() {
		return false;
	}

	@Override
	public boolean isLoading() {
		return false;
	}

	@Override
	public boolean isRunning() {
		return false;
	}

	@Override
	public boolean updateEvent(CalendarEvent e) {
		// Reports success without touching the stored list.
		return true;
	}

	@Override
	public boolean cancelEvent(CalendarEvent e) {
		if (_events.contains(e)){
			_events.remove(e);
			return true;
		}
		return false;
	}

	@Override
	public String getError() {
		return "";
	}

	@Override
	public void doStartupLoad() {
		// The data is already in memory, so observers are notified straight away, on the main
		// thread: MainV4Activity's start timer calls this from its own thread, and they touch views.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				_observer.triggerChanged();
			}
		});
	}

	@Override
	public void stopLoad() {
		// nothing to do
	}

	@Override
	public boolean isShouldWatch() {
		return false;
	}

	@Override
	public void setShouldWatch(boolean _shouldWatch) {
		// nothing to do
	}

	@Override
	public void killConnection() {
		// nothing to do
	}
	
	public ArrayList<CalendarEvent> createFakeEvents(){
		Date now = new Date();
		ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
		// The first day starts from the current time. After each day the date is set to 08:00:00
		// and moved forward 24 hours, so days 2 to 30 start at 08:00.
		for (int i=0;i<30;i++){
			events.addAll(createDay(now));
			now.setHours(8);
			now.setMinutes(0);
			now.setSeconds(0);
			now = new Date(now.getTime() + (24*60*60*1000));
		}
		return events;
	}
	
	private ArrayList<CalendarEvent> createDay(Date day){
		ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
		// Steps one hour at a time while the hour is below 20. A day starting at 08:00 gets the
		// twelve slots 8 through 19, one starting at 14:37 gets 14:37 through 19:37, and one
		// starting after 20:00 gets none.
		while(day.getHours() < 20){
			CalendarEvent e = createMeeting(day);
			if (e != null){
				events.add(e);
			}
			day = new Date(day.getTime() + (1 * 60 * 60 * 1000));
		}
		return events;
	}
	
	private CalendarEvent createMeeting(Date time){
		CalendarEvent event = new CalendarEvent();
		event.setBegin(CalendarUtils.findCloses15(time));
		event.setEventID(getRandomString(16));
		event.setOrganizer(getRandomUser());
		event.setTitle(getRandomTitle());
		event.setAttendees(getRandomAttendees());
		// Draws 0 to 4. A 0 leaves the slot empty (null, which createDay skips); 1 to 4 set the
		// end that many times 15 minutes after findCloses15's value, so 3 gives 45 minutes.
		int rnd = new Random().nextInt(5);
		if (rnd == 0){
			event = null;
		} else if (rnd == 1){
			event.setEnd(new Date(CalendarUtils.findCloses15(time).getTime() + (15 * 60 * 1000)));
		} else if (rnd == 2){
			event.setEnd(new Date(CalendarUtils.findCloses15(time).getTime() + (30 * 60 * 1000)));
		} else if (rnd == 3){
			event.setEnd(new Date(CalendarUtils.findCloses15(time).getTime() + (45 * 60 * 1000)));
		} else if (rnd == 4){
			event.setEnd(new Date(CalendarUtils.findCloses15(time).getTime() + (60 * 60 * 1000)));
		}
		return event;
	}
	
	private String getRandomUser(){
		String name = "Demo User 1";
		// Get a random number from 0 to 4 (4 not included)
		int rnd = new Random().nextInt(4);
		switch (rnd) {
		case 0:
			name = "Demo User 1";
			break;
		case 1:
			name = "Demo User 2";
			break;
		case 2:
			name = "Demo User 3";
			break;
		case 3:
			name = "Demo User 4";
			break;
		default:
			break;
		}
		return name;
	}
	
	private String getRandomTitle(){
		String name = "Meeting 1";
		// Get a random number from 0 to 4 (4 not included)
		int rnd = new Random().nextInt(4);
		switch (rnd) {
		case 0:
			name = "Meeting 1";
			break;
		case 1:
			name = "Meeting 2";
			break;
		case 2:
			name = "Meeting 3";
			break;
		case 3:
			name = "Meeting 4";
			break;
		default:
			break;
		}
		return name;
	}
	
	private Map<String, AttendeesStatus> getRandomAttendees(){
		_attendees = new HashMap<String, AttendeesStatus>();
		// Names are drawn from four with repeats, so the map ends with one to four entries, and a
		// repeated name keeps its last status.
		_attendees.put(getRandomAttende(), getRandomAtteendeStatus());
		_attendees.put(getRandomAttende(), getRandomAtteendeStatus());
		_attendees.put(getRandomAttende(), getRandomAtteendeStatus());
		_attendees.put(getRandomAttende(), getRandomAtteendeStatus());
		return _attendees;
	}
	
	private String getRandomAttende(){
		String name = "Attende 1";
		// Get a random number from 0 to 4 (4 not included)
		int rnd = new Random().nextInt(4);
		switch (rnd) {
		case 0:
			name = "Martin Griffin";
			break;
		case 1:
			name = "John Smith";
			break;
		case 2:
			name = "Lisa Parker";
			break;
		case 3:
			name = "Anna Lewis";
			break;
		default:
			break;
		}
		return name;
	}
	
	private AttendeesStatus getRandomAtteendeStatus(){
		AttendeesStatus status = AttendeesStatus.CONFIRMED;
		// Get a random number from 0 to 4 (4 not included)
		int rnd = new Random().nextInt(4);
		switch (rnd) {
		case 0:
			status = AttendeesStatus.CONFIRMED;
			break;
		case 1:
			status = AttendeesStatus.DECLINED;
			break;
		case 2:
			status = AttendeesStatus.NONE;
			break;
		case 3:
			status = AttendeesStatus.ORGANIZER;
			break;
		default:
			break;
		}
		return status;
	}
	
    public static String getRandomString(final int sizeOfRandomString)
    {
        final Random random = new Random();
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sizeOfRandomString; ++i)
            sb.append("0123456789qwertyuiopasdfghjklzxcvbnm".charAt(random.nextInt("0123456789qwertyuiopasdfghjklzxcvbnm".length())));
        return sb.toString();
    }

	@Override
	public void setObserver(GenericObservable o) {
		// Replaces the observer that doStartupLoad notifies.
		_observer = o;
	}
	

	@Override
	public void muteToast(boolean mute) {
		_disableToast  = mute;
	}
}
