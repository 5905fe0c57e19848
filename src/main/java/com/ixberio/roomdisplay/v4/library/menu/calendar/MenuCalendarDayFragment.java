/*
 * Shows one calendar day as a vertical list of child fragments, with booked events interleaved
 * with bookable free slots inside configured booking hours. MenuCalendarFragment creates it, calls
 * setMenuCalendarFragment, setCustomCalendarFetcher and setBookOtherScreen, and passes the date,
 * quickbook flag and selected event ID as arguments. onActivityCreated builds an EventsLoader,
 * registers this fragment as its observer and starts a fetch. The loader's notification reaches
 * update. On success update stores the events and calls loadDay, which builds the rows. On error
 * it schedules another fetch one second later, and onDestroy cancels any retry still pending.
 */
package com.ixberio.roomdisplay.v4.library.menu.calendar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.events.loader.EventsLoader;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class MenuCalendarDayFragment extends Fragment implements Observer
{	
	private static final String TAG = "MenuCalendarDayFragment";
	private MainV4Activity _main;
	private View _view;
	private ArrayList<Fragment> _eventsArray;
	private ScrollView _mainScrollView;
	private LinearLayout _mainEvents;
	private LinearLayout _loadingView;
	private MenuCalendarFragment _parentFrag;
	private ICalendarWorker _calendarFetcher;
	private SharedPreferences _prefs;
	private boolean _defaultTranslation;
	/**
	 * Events taken from the loader in update; loadDay walks them in list order and measures each
	 * gap from the previous event's end to the next event's begin.
	 */
	private ArrayList<CalendarEvent>_events;
	private ArrayList<String> fragNameList = new ArrayList<String>();
	private Date _current;
	/**
	 * Booking window on _current's day; free slots are clipped to it, and when quickbook is
	 * disabled it spans 00:00:00 to 23:59:59.
	 */
	private Date _bookingFrom;
	private Date _bookingTo;
	private EventsLoader _eventsLoader;
	private Timer _timer;
	private long _timestamp;
	/**
	 * Set once by onStop and never cleared, so a loader result arriving after the fragment stopped
	 * draws nothing.
	 */
	private boolean _hasStopped = false;
	private boolean _hasSelected = false;
	private View _loadingBar;
	private TextView _messageView;
	/**
	 * Starts from the arguments. loadDay also sets it true for the free slot whose begin matches
	 * the selection, and clears it after the first free slot that takes it, so at most one slot
	 * gets quickbook per pass.
	 */
	private Boolean _quickbook;
	private Boolean _quickbookEnabled;
	/**
	 * -1 means no free slot received quickbook; otherwise it is the row index of the slot that
	 * did.
	 */
	private int _quickBookRow;
	/**
	 * The begin time of a slot or event in epoch milliseconds, as a decimal string; loadDay parses
	 * it with Long.parseLong and compares begin times.
	 */
	private String _selectedEventID;
	private boolean _bookOnOther;
	private int _scrollY = 0;
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState )
	{
		_view = inflater.inflate(R.layout.v4_menu_calendar_day_fragment,container,false); 
		
		_mainScrollView = (ScrollView) _view.findViewById(R.id.v4_menucalendarday_main_scrollview);
		_mainEvents = (LinearLayout) _view.findViewById(R.id.v4_menucalendarday_main_events);
		_loadingView = (LinearLayout) _view.findViewById(R.id.v4_menucalendarday_layout_loading);
		_loadingBar = _view.findViewById(R.id.v4_menucalendarday_loading_bar);
		_messageView = (TextView) _view.findViewById(R.id.v4_menucalendarday_text_message);
		return _view;
	}
	
	@Override
	public void onActivityCreated( Bundle bundle )
	{
		super.onActivityCreated( bundle );
		this.setRetainInstance( false );
		
		// Without a parent set through setMenuCalendarFragment nothing is loaded and the views
		// keep their layout defaults.
		if ( _parentFrag != null )
		{
			_prefs = new ObscuredSharedPreferences( this.getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext()));
			_main = (MainV4Activity)this.getActivity();
			_main.addLog("MenuCalendarDayFragment: onActivityCreated: has parent");
			
			// A fetcher given through setCustomCalendarFetcher takes precedence over the
			// activity's own.
			if ( _calendarFetcher == null )
			{
				_eventsLoader = new EventsLoader( _main, _main.getCalendarFetcher() );			
			}
			else
			{
				_eventsLoader = new EventsLoader( _main, _calendarFetcher );
			}
			// Registered before startLoad so the loader's first notification already reaches
			// update.
			_eventsLoader.addObserver( this );
			
			Bundle data = getArguments();
			_current = new Date(data.getLong("date"));
			_quickbook = data.getBoolean("quickbook");	
			_selectedEventID = data.getString("selectedeventid");
			// A null or empty ID leaves _hasSelected false, and loadDay then never parses it.
			if (_selectedEventID != null){
				_hasSelected = !_selectedEventID.isEmpty();	
			}
			_quickBookRow = -1; //no quickbook row
			loadSettings();
			
			
			_mainScrollView.setScrollBarStyle( View.SCROLLBARS_INSIDE_INSET);
			_mainScrollView.requestFocus();
			
			_timestamp = System.currentTimeMillis();
			startLoad();
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// A retry still pending is dropped with its timer thread.
		if ( _timer != null )
		{
			_timer.cancel();
		}
	}
	
	private void loadSettings()
	{
		try
		{
			_quickbookEnabled = PreferenceWrapper.getBoolean(_prefs, this.getString(R.string.config_v4_quickbook_enabled), true);
			_defaultTranslation = PreferenceWrapper.getBoolean(_prefs,this.getString(R.string.config_v4_translation_default), true);
			
			// The stored values are seconds after midnight, converted to whole minutes. For
			// example, the default 28800 gives 480 minutes, which is 8:00, and the default 61200
			// gives 1020 minutes, which is 17:00.
			int booking_from = (int)(PreferenceWrapper.getLong(_prefs, this.getString(R.string.config_v4_booking_available_from), 28800l) / 60l);
			int booking_from_mins = booking_from % 60;
			int booking_from_hours = booking_from / 60;		
			_bookingFrom = new Date(_current.getTime());
			_bookingFrom.setSeconds(0);
			_bookingFrom.setMinutes(booking_from_mins);
			_bookingFrom.setHours(booking_from_hours);
			
			int booking_to = (int)(PreferenceWrapper.getLong(_prefs, this.getString(R.string.config_v4_booking_available_to), 61200l) / 60l);
			int booking_to_mins = booking_to % 60;
			int booking_to_hours = booking_to / 60;				
			_bookingTo = new Date(_current.getTime());
			_bookingTo.setSeconds(0);
			_bookingTo.setMinutes(booking_to_mins);
			_bookingTo.setHours(booking_to_hours);
			
			// With quickbook disabled the configured hours are ignored and the whole day is
			// bookable.
			if (!_quickbookEnabled){
				_bookingFrom = new Date(_current.getTime());
				_bookingFrom.setSeconds(0);
				_bookingFrom.setMinutes(0);
				_bookingFrom.setHours(0);
				
				_bookingTo = new Date(_current.getTime());
				_bookingTo.setSeconds(59);
				_bookingTo.setMinutes(59);
				_bookingTo.setHours(23);
			}
			
		}
		catch ( Exception err )
		{
			_main.addLog(err);
		}
	}
	
	private void startLoad()
	{
		// The loading view stays in front until refreshList or showError replaces it.
		_loadingView.setVisibility(View.VISIBLE);
		_mainScrollView.setVisibility(View.GONE);
		_eventsLoader.startFetchEvents( _current, 1 );
	}
	
	@Override
	public void onStop()
	{
		_hasStopped = true;
		super.onStop();
	}
	
	private void loadDay()
	{
		_main.addLog("MenuCalendarDayFragment: loadDay: start");
		try
		{
			if ( !_hasStopped)
			{
				if ( !_eventsLoader.hasErrors() )
				{
					boolean alldayevent = false;			
					int row = 0; //used to keep track of no of events. 
					int freeAdded = 0; //used to keep track of free spaces
					
					// The cursor end marks where the next free slot can start. Normally it is
					// _current passed through CalendarUtils.findCloses15; in quickbook mode it is
					// the exact current time.
					Date end = CalendarUtils.findCloses15(new Date(_current.getTime()));
					if (_quickbook)
					{
						end = new Date(_current.getTime());
					}
					end.setSeconds(0);
		
					//Setting starting time to the bookingfrom time
					if ( end.getHours() < _bookingFrom.getHours() )
					{
						end.setHours(_bookingFrom.getHours());
						end.setMinutes(_bookingFrom.getMinutes());
					}	
							
					boolean isSelectedEvent = false;
					Date selectedBegin = new Date();
					if (_hasSelected){
						selectedBegin = new Date(Long.parseLong(_selectedEventID));
					}
										
					// Example: window 8:00 to 17:00, cursor 10:07, one event 11:00 to 12:00. This
					// gives a free slot from 10:07 to 11:00 as row 0, the event as row 1, the
					// cursor moves to 12:00, and a trailing slot from 12:00 to 17:00 follows as
					// row 2.
					for (CalendarEvent event: _events)
					{
						//If there's an all day event
						if ( !alldayevent && event.getAllDay() )
						{
							alldayevent = true;
						}
						
						// A cursor still before the booking-from hour is pulled up to it once
						// events begin later than that hour.
						if ((event.getBegin().getHours() > _bookingFrom.getHours()) && (end.getHours() < _bookingFrom.getHours()))
						{
							end.setHours(_bookingFrom.getHours());
							end.setMinutes(_bookingFrom.getMinutes());
						}
						
						// An event starting exactly at the booking-from time moves the cursor to
						// that time.
						if ((event.getBegin().getHours() == _bookingFrom.getHours()) && (event.getBegin().getMinutes() == _bookingFrom.getMinutes()))
						{
							end.setHours(_bookingFrom.getHours());
							end.setMinutes(_bookingFrom.getMinutes());
						}
						
						//check if there is space for a meeting of at least 15 minutes before the next event
						int freeMinutes = CalendarUtils.getMeetingLength( end, event.getBegin() );
						// A slot is only offered for gaps of at least 15 minutes that start before
						// booking-to, and never once an all-day event has been seen.
						if ( !alldayevent && event.getBegin().after(end) && end.before(_bookingTo) && freeMinutes >= 15)
						{
							//instantiate new event
							CalendarEvent freeEvent = new CalendarEvent();
							if (end.before(_bookingFrom))
							{
								freeEvent.setBegin(_bookingFrom);
							}
							else
							{
								freeEvent.setBegin(end);
							}
							
							if (event.getBegin().after(_bookingTo))
							{
								freeEvent.setEnd(_bookingTo);
							}
							else
							{
								freeEvent.setEnd(event.getBegin());
							}
							
							// The free slot matching the selected ID is opened in quickbook mode.
							if (_hasSelected && freeEvent.isTheSameEventBeginTime(selectedBegin)){
								_quickbook = true;
							}
							// The ID uses the same millisecond format as the selected event ID, so
							// a reload can match it again.
							freeEvent.setEventID("" + freeEvent.getBegin().getTime());							
							
							//add new fragment to show free space
							CalendarEventFreeFragment ceff = new CalendarEventFreeFragment();
							ceff.setParentFragment(_parentFrag);
							ceff.setCalendarEvent(freeEvent);
							Bundle bundle = new Bundle();
							bundle.putInt("row", row);
							bundle.putLong("now", end.getTime());
							bundle.putBoolean("quickbook", _quickbook);
							ceff.setArguments(bundle);
							ceff.setCalendarWorker(_calendarFetcher);
							FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
							// The unique suffix keeps tags distinct when two slots share a begin
							// time.
							transaction.add(R.id.v4_menucalendarday_main_events, ceff, "CalendarEventFree" + freeEvent.getEventID() + " " + Integer.toString(CalendarEventFreeFragment.getUniqueId()));
							transaction.commit();
							if (_quickbook)
							{
								_quickBookRow = row;
								_quickbook = false;
								
							}
							row++;							
							freeAdded++;
						}
	
						//if the meeting is equals to the selected meeting
						if (_hasSelected && event.isTheSameEventBeginTime(selectedBegin))
						{
							isSelectedEvent = true;
						}
						
						//add new fragment to show meeting
						CalendarEventFragment cef = new CalendarEventFragment();						
						cef.setDayFragment(this);
						cef.setCalendarEvent(event);	
						cef.setBookOnOther(_bookOnOther);
						Bundle bundle = new Bundle();
						bundle.putInt("row", row);
						bundle.putLong("now", end.getTime());	
						bundle.putBoolean("selectedforedit", isSelectedEvent);
						cef.setArguments(bundle);
						// Cleared so only the matching event is marked for edit.
						isSelectedEvent = false;
						FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
						transaction.add(R.id.v4_menucalendarday_main_events, cef, "CalendarEvent" + event.getEventID());
						transaction.commit();
						// All-day events leave the cursor where it was, so they do not push the
						// start of later slots.
						if (!event.getAllDay())
						{
							end = (new Date(event.getEnd().getTime()));
						}
						row++;
					}
							
					// An empty day whose cursor is still in hour 0 starts its trailing slot at
					// booking-from.
					if (_events.size() == 0 && end.getHours() == 0 )
					{
						end.setHours(_bookingFrom.getHours());
						end.setMinutes(_bookingFrom.getMinutes());
					}
						
						
					//check if there is space left for a meeting
					if ( !alldayevent && end.getHours() < _bookingTo.getHours() && ClockUtil.isToday( _current, end ) )
					{
						// Trailing slot from the cursor to booking-to on the cursor's date. It is
						// added only while the cursor's hour is below booking-to's hour and
						// ClockUtil.isToday accepts _current and end.
						Date last = new Date(end.getYear(), end.getMonth(), end.getDate());
						last.setHours(_bookingTo.getHours());
						last.setMinutes(_bookingTo.getMinutes());	
						last.setSeconds(0);
						//instantiate new event
						CalendarEvent freeEvent = new CalendarEvent();
						if (end.before(_bookingFrom))
						{
							freeEvent.setBegin(_bookingFrom);
						}
						else
						{
							freeEvent.setBegin(end);
						}
						if (last.after(_bookingTo))
						{
							freeEvent.setEnd(_bookingTo);
						}
						else
						{
							freeEvent.setEnd(last);
						}
						if (_hasSelected && freeEvent.isTheSameEventBeginTime(selectedBegin))
						{
							_quickbook = true;
						}
						freeEvent.setEventID("" + freeEvent.getBegin().getTime());
						
						//add new fragment to show last free space
						CalendarEventFreeFragment ceff = new CalendarEventFreeFragment();
						ceff.setParentFragment(_parentFrag);
						ceff.setCalendarEvent(freeEvent);						
						Bundle bundle = new Bundle();
						bundle.putInt("row", row);
						bundle.putLong("now", end.getTime());
						bundle.putBoolean("quickbook", _quickbook);
						ceff.setArguments(bundle);
						// The worker is set only when one was given; the slots in the loop receive
						// it even when it is null.
						if (_calendarFetcher != null)
						{
							ceff.setCalendarWorker(_calendarFetcher);
						}
						FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
						transaction.add(R.id.v4_menucalendarday_main_events, ceff, "CalendarEventFree" + freeEvent.getEventID() + " " + Integer.toString(CalendarEventFreeFragment.getUniqueId()));
						transaction.commit();
						if (_quickbook)
						{
							_quickBookRow = row;
							_quickbook = false;
						}
						row++;							
						freeAdded++;
					}
					refreshList();				
					// A day with neither events nor free slots replaces the just-shown list with
					// the no-meeting message.
					if (row == 0)
					{
						showError();
					}
				}
			}
			else
			{
				return;
			}
		}
		catch ( Exception ex )
		{
			// Any failure while building rows is logged and the whole menu is closed.
			InformationHandler.logException( _main, "MenuCalendarDayFragment", "loadDay", ex );
			_main.hideMenu();
		}
		
		_main.addLog("MenuCalendarDayFragment: loadDay: end");
	}
	
	private void showError()
	{
		_loadingView.setVisibility(View.VISIBLE);
		_mainScrollView.setVisibility(View.GONE);
		// Uses the translation key when translations apply; otherwise it falls back to the bundled
		// string resource.
		_messageView.setText(TranslationUtils.getString( _prefs, "field_ut_text_23", this.getString(R.string.text_calendardayevent_message_nomeeting), _defaultTranslation));
		_loadingBar.setVisibility(View.INVISIBLE);
	}
	
	private void refreshList()
	{
		_mainScrollView.setVisibility( View.VISIBLE );
		_mainScrollView.postInvalidate();
		_loadingView.setVisibility(View.GONE);
	}

	/**
	 * Returns the same list that update took from the loader, or null before the first successful
	 * load.
	 */
	public ArrayList<CalendarEvent> getTodaysEvents()
	{
		return _events;
	}
	
	/**
	 * The parent replaces this fragment with a new one for the same day.
	 */
	public void reloadDay()
	{
		_parentFrag.reloadDay();
	}
	
	@Override
	public void update( Observable observable, Object data )
	{
		try
		{
			// Notifications after the fragment was detached are ignored.
			if ( this.isAdded() )
			{
				if ( !_eventsLoader.hasErrors() )
				{
					_events = _eventsLoader.getEvents();
					loadDay();
				}
				else
				{
					//retry loading after a second
					// The timer of the previous attempt has run its one task; its thread ends here.
					if ( _timer != null )
					{
						_timer.cancel();
					}
					_timer = new Timer();
					// The timer waits on its own thread and hands the retry to the main thread, as
					// startLoad touches the views. A new attempt is scheduled each time the loader
					// reports errors.
					_timer.schedule(new TimerTask() {
						@Override
						public void run()
						{
							_main.runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
									try
									{
										startLoad();
									}
									catch ( Exception ex )
									{
										InformationHandler.logException( _main, "MenuCalendarDayFragment", "update", ex );
									}
								}
							});
						}
					}, 1000);

				}
			}
		}
		catch ( Exception ex )
		{
			InformationHandler.logException( _main, "MenuCalendarDayFragment", "update", ex );
		}
	}
	
	/**
	 * Must be called before onActivityCreated, which chooses the fetcher only once.
	 */
	public void setCustomCalendarFetcher(ICalendarWorker calendarFetcher)
	{
		_calendarFetcher = calendarFetcher;
	}
	
	public void setBookOtherScreen(boolean bookOnOther)
	{
		_bookOnOther = bookOnOther;
	}
	
	public void setMenuCalendarFragment( MenuCalendarFragment menuCalendarFragment )
	{
		_parentFrag = menuCalendarFragment;
	}
	
	public void removeAllFragments()
	{
	}
}
