package com.ixberio.roomdisplay.v4.library.events;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.events.loader.EventAddLoader;
import com.ixberio.roomdisplay.v4.library.events.loader.EventDeleteLoader;
import com.ixberio.roomdisplay.v4.library.events.loader.EventUpdateLoader;
import com.ixberio.roomdisplay.v4.library.interfaces.IAddEventListener;
import com.ixberio.roomdisplay.v4.library.interfaces.IPinEventListener;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.pin.PinDBHelper;
import com.ixberio.roomdisplay.v4.library.pin.PinFragment;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.v4.library.R;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Runs end, delete, extend and add actions, asking for a pin first when needed. With a prompt, the
 * action runs from the pin listener. Without one, it runs at once with an empty pin.
 */
public class EventHandler implements Observer
{
	protected SharedPreferences _prefs;
	private MainV4Activity		_main;
	/**
	 * The constructor always overwrites this through loadSettings, where the stored default is
	 * false.
	 */
	private boolean				_isPinProtected	= true;
	private boolean				_defaultTranslation;
	private final PinDBHelper	_pinDb;

	public EventHandler (MainV4Activity main, SharedPreferences prefs)
	{
		// Link to the main activity
		_main = main;
		_prefs = prefs;

		// Setup the area to load the settings
		loadSettings();
		_pinDb = new PinDBHelper(_main.getApplicationContext());
	}

	/*
	 * Local function used to load the saved pin and translation settings
	 * used by the class.
	 */
	private void loadSettings()
	{
		// This read is outside the try, so a failure here propagates out of the constructor. A
		// failure in the translation read is only logged and leaves _defaultTranslation at false.
		_isPinProtected = PreferenceWrapper.getBoolean(_prefs,
				_main.getString(R.string.config_v5_one_time_pin_enabled),
				false);
		try
		{
			_defaultTranslation = PreferenceWrapper.getBoolean(_prefs,
					_main.getString(R.string.config_v4_translation_default),
					true);
		}
		catch (Exception err)
		{
			_main.addLog(err);

		}
	}

	/**
	 * A pin is asked only when pin protection is on and either an admin pin exists or this event
	 * has a stored pin.
	 */
	public void endEventEarly(final CalendarEvent current, final Date endTime)
	{
		// Present a pin first?
		if (_isPinProtected
				&& (_main.getPinFragment().hasAdminPin() || !_pinDb.isPinNull(current.getEventID())))
		{
			// Yes, so set the dialog to show for input
			// Existing-event actions use AUTH_EVENT. addEvent uses NEW_EVENT.
			_main.getPinFragment().setState(PinFragment.AUTH_EVENT);
			_main.getPinFragment().setCalendarEvent(current);
			_main.getPinFragment().setPinEventListener(new IPinEventListener()
			{
				@Override
				public void onPinFinished(String pin)
				{
					endEventEarlyCaller(current, endTime, pin);
				}
			});

			_main.showPin(TranslationUtils.getString(
					_prefs,
					"field_ut_text_11",
					_main.getString(R.string.text_menu_edit),
					_defaultTranslation));
		}
		else
		{
			// Nope, so carry on straight away
			endEventEarlyCaller(current, endTime, "");
		}
	}

	/**
	 * Moves the end on the CalendarEvent and, if present, on its Google event, so both carry the
	 * same time before updateEvent pushes it. The meeting is flagged canceled and reported
	 * deleted, but it is updated, not removed.
	 */
	private void endEventEarlyCaller(CalendarEvent current, Date endTime,
			String pin)
	{
		// Set the new end time
		current.setEnd (endTime);

		// Update the google event time too!
		if (current.getGoogleEvent () != null)
		{
			Event e = current.getGoogleEvent ();
			EventDateTime edt = new EventDateTime ();
			// Built from epoch milliseconds, so the instant is kept as is.
			edt.setDateTime (new DateTime (endTime.getTime()));
			e.setEnd (edt);
			current.setGoogleEvent (e);
		}

		// Flag the meeting as a canceled meeting
		_main.flagCanceledMeeting (current);

		// Let everyone know that the current meeting has been deleted.
		_main.setEventDeleted (current);

		// Trigger an event update
		_main.triggerEventObservable ();

		// Update the event on the calendar
		_main.getCalendarFetcher().updateEvent(current);
		_main.setSyncNow(true);

		// Hide the back button
		_main.hideBackButton (0);
	}

	/**
	 * A null caller means the main screen is the requester. The activity then observes the delete
	 * and the UI is refreshed here. A non-null caller observes instead and gets the plain pin
	 * title.
	 */
	public void deleteEvent(final CalendarEvent current, final Observer caller)
	{
		// Present a pin first?
		if (_isPinProtected
				&& (_main.getPinFragment().hasAdminPin() || !_pinDb.isPinNull(current.getEventID())))
		{
			// Yes, so set the dialog to show for input
			_main.getPinFragment().setState(PinFragment.AUTH_EVENT);
			_main.getPinFragment().setCalendarEvent(current);
			_main.getPinFragment().setAbortObserver(caller);
			_main.getPinFragment().setPinEventListener(new IPinEventListener()
			{
				@Override
				public void onPinFinished(String pin)
				{
					deleteEventCaller(current, caller, pin);
				}
			});

			// If not caller then title is change event
			if (caller == null)
			{
				_main.showPin(TranslationUtils.getString(
						_prefs,
						"field_ut_text_11",
						_main.getString(R.string.text_menu_edit),
						_defaultTranslation));
			}
			else
			{
				// Else title is Pin
				_main.showPin();
			}
		}
		else
		{
			// Nope, so carry on straight away
			deleteEventCaller(current, caller, "");
		}
	}

	private void deleteEventCaller(CalendarEvent current, Observer caller,
			String pin)
	{
		// Create and update the calendar loader
		EventDeleteLoader deleter = new EventDeleteLoader(_main);
		// The observer is registered before deleteEvent runs so the loader's result has someone to
		// reach.
		if (caller == null)
		{
			// Register the main context as the observer
			deleter.addObserver(_main);
		}
		else
		{
			// Register the provided class as the observer
			deleter.addObserver(caller);
		}

		// Flag the meeting as a deleted meeting
		_main.flagDeletedMeeting(current);

		// Delete current event
		deleter.deleteEvent(current);

		// Let everyone know that the current meeting has been deleted.
		_main.setEventDeleted (current);

		// If main caller then update events and back button
		if (caller == null)
		{
			// Hide the back button
			_main.hideBackButton (0);

			// Trigger an event update
			_main.triggerEventObservable ();
		}
	}

	/**
	 * Always passes a null caller, so only the end time can move and only later. The back button
	 * is hidden after either path.
	 */
	public void extendEvent(final CalendarEvent current, final Date endDate,
			final Observer caller)
	{
		// Present a pin first?
		if (_isPinProtected
				&& (_main.getPinFragment().hasAdminPin() || !_pinDb.isPinNull(current.getEventID())))
		{
			// Yes, so set the dialog to show for input
			_main.getPinFragment().setState(PinFragment.AUTH_EVENT);
			_main.getPinFragment().setCalendarEvent(current);
			_main.getPinFragment().setPinEventListener(new IPinEventListener()
			{
				@Override
				public void onPinFinished(String pin)
				{
					extendEventCaller(current, current.getBegin(), endDate, null, pin);
					_main.hideBackButton(0);
				}
			});

			_main.showPin(TranslationUtils.getString(
					_prefs,
					"field_ut_text_11",
					_main.getString(R.string.text_menu_edit),
					_defaultTranslation));
		}
		else
		{
			// Nope, so carry on straight away
			extendEventCaller(current, current.getBegin(), endDate, null, "");
			_main.hideBackButton(0);
		}
	}

	/**
	 * With a non-null caller, both times are rewritten and sent through EventUpdateLoader. With a
	 * null caller, startDate is ignored and the end-only path runs.
	 */
	public void extendEvent(final CalendarEvent current, final Date startDate,
			final Date endDate, final Observer caller)
	{
		// Present a pin first?
		if (_isPinProtected
				&& (_main.getPinFragment().hasAdminPin() || !_pinDb.isPinNull(current.getEventID())))
		{
			// Yes, so set the dialog to show for input
			_main.getPinFragment().setState(PinFragment.AUTH_EVENT);
			_main.getPinFragment().setCalendarEvent(current);
			_main.getPinFragment().setAbortObserver(caller);
			_main.getPinFragment().setPinEventListener(new IPinEventListener()
			{
				@Override
				public void onPinFinished(String pin)
				{
					extendEventCaller(current, startDate, endDate, caller, pin);
				}
			});

			_main.showPin();
		}
		else
		{
			// Nope, so carry on straight away
			extendEventCaller(current, startDate, endDate, caller, "");
		}
	}

	private void extendEventCaller (CalendarEvent current, Date startDate,
	        Date endDate, Observer caller, String pin)
	{
		// Main-screen path: a request that is not later than the current end is dropped silently.
		// For example, an end of 10:30 asked to become 10:15 or 10:30 changes nothing and fires no
		// update.
		if (caller == null)
		{
			// Only extend when the new end time is later than the current one
			if (current.getEnd().before(endDate)) {
				// Set the new end time
				current.setEnd (endDate);

				// Update the google event time too!
				if (current.getGoogleEvent () != null)
				{
					Event e = current.getGoogleEvent ();
					EventDateTime edt = new EventDateTime ();
					edt.setDateTime (new DateTime (endDate.getTime()));
					e.setEnd (edt);
					current.setGoogleEvent (e);
				}

				// Trigger an event update
				_main.triggerEventObservable ();

				// Update the event on the calendar
				_main.getCalendarFetcher().updateEvent(current);
				_main.setSyncNow(true);

				// Flag it is an extended meeting
				_main.flagExtendedMeeting (current);

				// Update the clock to set the button and time remaining correct
				_main.triggerClockObservable ("EventHandler");
			}
		}
		else
		{
			// The observer is added before updateEvent so the caller hears the result.
			EventUpdateLoader updater = new EventUpdateLoader(_main);
			updater.addObserver(caller);

			// Update the event start and end time
			current.setEnd(endDate);
			// This path has no later-than check, so it can shorten or shift the meeting as well as
			// extend it.
			current.setBegin(startDate);
			// Update the google event time too!
			if (current.getGoogleEvent () != null)
			{
				Event e = current.getGoogleEvent ();
				EventDateTime edt = new EventDateTime ();
				edt.setDateTime (new DateTime (endDate.getTime()));
				e.setEnd (edt);

				// A fresh EventDateTime is used because the end object was already handed to the
				// Google event.
				edt = new EventDateTime ();
				edt.setDateTime (new DateTime (startDate.getTime()));
				e.setStart (edt);
				current.setGoogleEvent (e);
			}

			// Flag it is an extended meeting
			_main.flagExtendedMeeting (current);

			// Trigger the event update
			updater.updateEvent(current);
		}
	}

	/**
	 * The pin is asked only when pin protection is on and no calendar worker is given. With a
	 * worker, the event is added with an empty pin.
	 */
	public void addEvent(final ICalendarWorker calendarWorker,
			final Date startDate, final Date endDate, final String eventTitle,
			final Observer caller)
	{
		// Only ask for a pin when no calendar worker is given
		if (_isPinProtected && calendarWorker == null)
		{
			// Yes, so set the dialog to show for input
			_main.getPinFragment().setState(PinFragment.NEW_EVENT);
			_main.getPinFragment().setUserPincode("");
			_main.getPinFragment().setAbortObserver(caller);
			_main.getPinFragment().setPinEventListener(new IPinEventListener()
			{
				@Override
				public void onPinFinished(String pin)
				{
					addEventCaller(calendarWorker, startDate, endDate, eventTitle, caller, pin);
				}
			});

			// The event title should be prompted as 'Pin'
			_main.showPin();
		}
		else
		{
			// Nope, so carry on straight away
			addEventCaller(calendarWorker, startDate, endDate, eventTitle, caller, "");
		}
	}

	private void addEventCaller(final ICalendarWorker calendarWorker,
			final Date startDate, final Date endDate, final String eventTitle,
			final Observer caller, final String pin)
	{
		// This reads the default preferences through an obscuring wrapper rather than using
		// _prefs.
		EventAddLoader adder = new EventAddLoader(
				_main,
				new ObscuredSharedPreferences(_main, PreferenceManager.getDefaultSharedPreferences(_main)),
				calendarWorker,
				_main.getRoomName());
		adder.addObserver(caller);

		final CalendarEvent event = new CalendarEvent();
		event.setBegin(startDate);
		event.setEnd(endDate);
		event.setTitle(eventTitle);

		// Store the pin for the event once it has been added
		adder.setAddEventListener(new IAddEventListener()
		{
			@Override
			public void onEventAdded(String eventId)
			{
				event.setEventID(eventId);
				_pinDb.insertPin(event, pin);
			}
		});

		// Add the events details
		adder.addEvent(event);
	}

	/**
	 * Notifications received here are ignored.
	 */
	@Override
	public void update(Observable observable, Object data)
	{
	}
}
