/*
 * Hosts the calendar menu: a header with the day label and previous and next arrows, above one
 * MenuCalendarDayFragment for the shown day. Callers configure it through setCalendarWorker,
 * setBookOnOther and setCalendarName, then pass arguments for quickbook, the selected event and an
 * optional start_time. Each navigation, reload or initial load goes through loadDay. loadDay
 * builds a fresh day fragment with the date and flags and replaces the previous child under the
 * same container. The previous arrow is hidden whenever the shown day would fall before today.
 */
package com.ixberio.roomdisplay.v4.library.menu.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.v4.library.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MenuCalendarFragment extends Fragment
{	
	private static final String TAG = "MenuCalendarFragment";
	private MainV4Activity _main;
	private View _view;
	private TextView _dayView;
	private TextView _titleView;
	private ImageView _prevView;
	private ImageView _nextView;
	private MenuCalendarDayFragment _dayFragment;
	/**
	 * The day shown; the arrow handlers move it to midnight of the neighbouring day, or to the
	 * current clock time when the shown day is today.
	 */
	private Date _current;
	private String _calendarName;
	private boolean _bookOnOther = false;
	private boolean _backToBookOnOther = false;
	private Boolean _quickBook;
	private String _selectedEventID;
	private ICalendarWorker _calendarWorker;
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState )
	{
		_view = inflater.inflate(R.layout.v4_menu_calendar_fragment,container,false); 
		
		_prevView = (ImageView) _view.findViewById(R.id.v4_menucalendar_image_prev);
		_nextView = (ImageView) _view.findViewById(R.id.v4_menucalendar_image_next);
		_dayView = (TextView) _view.findViewById(R.id.v4_menucalendar_text_day);
		_titleView = (TextView)_view.findViewById(R.id.v4_menucalendar_textview_header);
		
		_view.setClickable(true);
		
		return _view;
	}
	
	@Override
	public void onActivityCreated( Bundle bundle )
	{
		super.onActivityCreated( bundle );
		this.setRetainInstance( false );
		
		_main = (MainV4Activity)getActivity();
		_main.addLog("MenuCalendarFragment: onActivityCreated: start");
		
		try
		{
			loadSettings();
			// The back button is hidden only on the book-on-other screen for app major version 6
			// or later.
			if (!_bookOnOther || _main.getAppMajorVersion() < 6)
			{
				_main.showBackButton(1, this);
			}
			
			_current = _main.getClock();
			Bundle data = getArguments();
			_quickBook = data.getBoolean("quickbook");			
			_selectedEventID = data.getString("selectedeventid");
			
			_nextView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					try{
						_prevView.setVisibility(View.VISIBLE);
						// Example: 14:30 on a normal day becomes 00:00, and adding 24 hours gives
						// 00:00 of the next day.
						_current.setHours(0);
						_current.setMinutes(0);
						Date before = new Date(_current.getTime()); // to hold previous current
						_current = new Date(_current.getTime() + 86400000L);
						// On a 25-hour day, midnight plus 24 hours is still 23:00 on the same
						// date, so one extra hour reaches the next date.
						if (before.getDate() == _current.getDate())
						{
							_current = new Date(_current.getTime() + 3600000L); // when eg. summertime ends and time set backwards.
						}
						_current.setHours(0);
						_current.setMinutes(0);
						loadDay(_current, false, "" );
					}
					catch ( Exception ex )
					{
						InformationHandler.logException( _main, "MenuCalendarFragment", "_nextView.onClick", ex );
					}
				}
			});
			
			_prevView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					try{
						_current.setHours(0);
						_current.setMinutes(0);
						_current = new Date(_current.getTime() - 86400000L);
						// If the previous day had 23 hours, midnight minus 24 hours lands at 23:00
						// two days back, and one more hour gives midnight of the previous day.
						if (_current.getHours() == 23)
						{
							_current = new Date(_current.getTime() + 3600000L); // when eg. summertime starts, so the day before has 23 hours.
						}
						_current.setHours(0);
						_current.setMinutes(0);
						Date now = _main.getClock();
						// Going back to today, or before it, shows today from the current time and
						// hides the arrow, so past days are never shown.
						if (_current.before( now) || ClockUtil.isToday(now, _current))
						{
							_current = new Date(now.getTime());
							_prevView.setVisibility(View.INVISIBLE);
						}
						loadDay(_current, false, "" );
					}
					catch ( Exception ex )
					{
						InformationHandler.logException( _main, "MenuCalendarFragment", "_prevView.onClick", ex );
					}
				}
			});
			
			if (data.containsKey("start_time"))
			{
				Calendar c = new GregorianCalendar();
				Date targetTime = new Date(data.getLong("start_time"));
				// In quickbook mode the exact start time is passed on, so the day view opens its
				// free slot at that moment.
				if (_quickBook)
				{
						loadDay(targetTime, _quickBook, "" );
				}
				else
				{	
					c.setTime(targetTime);
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					Date dayStart= c.getTime();
					//if current date is before dayStart, show the previous button
					if ( _main.getClock().before(dayStart) )
					{
						// Start days after the current clock can step back, so the previous arrow
						// is offered.
						_prevView.setVisibility(View.VISIBLE);
					}	
					_current = dayStart;
					loadDay(dayStart, false, "" );	
				}
			}
			else
			{
				// Without start_time, today is shown and the quickbook flag and selected event
				// from the arguments are passed through.
				loadDay(_current, _quickBook, _selectedEventID );			
			}
			
			//for earlier version, for book on other screen
			if (_main.getAppMajorVersion() < 6)
			{		
				// Apps before major version 6 show the book-other button, or its back variant on
				// the book-on-other screen, only when rooms are nearby.
				if (_bookOnOther && _main.hasRoomsNearby())
				{
					_main.showBookOtherBackButton();
				}
				if (!_bookOnOther && _main.hasRoomsNearby())
				{
					_main.showBookOtherButton();
				}
			}
			
			if (_bookOnOther && (_calendarName != null) && (_titleView != null))
			{
				_titleView.setText(_calendarName);
			}
			
			
		}
		catch ( Exception ex )
		{
			InformationHandler.logException( _main, "MenuCalendarFragment", "onActivityCreate", ex );
		}
		
		_main.addLog("MenuCalendarFragment: onActivityCreated: end");
	}
	
	private void loadSettings()
	{
	}
	
	private void loadDay(Date time, boolean quickbook, String selectedEventID)
	{
		_main.addLog("MenuCalendarFragment: loadDay: start");
		try
		{		
			if ( _main instanceof Activity )
			{
				SystemUtils.hideKeyboard(_main);
			}
			
			if ( _dayFragment != null )
			{
				_dayFragment.removeAllFragments();
			}
			_view.postInvalidate();
			_dayView.setText(ClockUtil.getPrettyDateFullNoYear( getActivity(), time) );

			Bundle data = new Bundle();
			// The keys date, quickbook and selectedeventid are the ones MenuCalendarDayFragment
			// reads in onActivityCreated.
			data.putLong("date", time.getTime());
			data.putBoolean("quickbook", quickbook);
			data.putString("selectedeventid", selectedEventID);
			_dayFragment = new MenuCalendarDayFragment();
			_dayFragment.setMenuCalendarFragment(this);
			_dayFragment.setArguments(data);
			_dayFragment.setCustomCalendarFetcher(_calendarWorker);
			_dayFragment.setBookOtherScreen(_bookOnOther);
			
			FragmentManager fm = this.getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Replacing under one tag destroys the previous day fragment, whose onDestroy cancels
			// its pending retry.
			ft.replace( R.id.v4_menucalendar_layout_day, _dayFragment, "MenuCalendarDay" );
			ft.commit();
		}
		catch ( Exception ex )
		{
			InformationHandler.logException( this.getActivity(), "MenuCalendarFragment", "loadDay", ex );
		}
		
		_main.addLog("MenuCalendarFragment: loadDay: end");
	}
	
	public void setCalendarWorker(ICalendarWorker calendarWorker)
	{
		_calendarWorker = calendarWorker;
	}
	
	public void setBookOnOther(boolean bookOnOther)
	{
		_bookOnOther = bookOnOther;
	}
	
	public void setBackToBook(boolean backToBookOnOther)
	{
		_backToBookOnOther = backToBookOnOther;
	}
	
	public void reloadDay()
	{
		try
		{
			// Triggers the activity's clock observable, then rebuilds the shown day without
			// quickbook or selection.
			_main.triggerClockObservable("MenuCalendarFragment: reloadDay");
			loadDay( _current, false, "" );
		}
		catch ( Throwable ex )
		{
			InformationHandler.logException( this.getActivity(), "MenuCalendarFragment", "reloadDay", ex );
		}
	}
	
	public void setCalendarName(String calendarName)
	{
		_calendarName = calendarName;
	}
}
