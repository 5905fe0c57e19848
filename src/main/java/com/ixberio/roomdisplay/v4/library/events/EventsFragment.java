package com.ixberio.roomdisplay.v4.library.events;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.warning.WarningEvent;
import com.ixberio.v4.library.R;

import java.util.Observer;

/**
 * Binds the meeting display views declared in EventsLogic to this fragment's layout.
 */
public class EventsFragment extends EventsLogic implements Observer
{
	// Declare class variables.
	private MainV4Activity _main;
	@SuppressWarnings ("unused")
	private boolean 	   _overridePending;
	private LinearLayout   _editIconEventView;

    /**
     * _view is kept for loadViews. loadViews dereferences it, so it must only run after this
     * method has set it.
     */
    @Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		_view = inflater.inflate (R.layout.v4_events_fragment, container, false);

		return _view;
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		// super runs first so the fragment's activity state is in place before getActivity is
		// used.
		super.onActivityCreated (savedInstanceState);

		// We don't want to keep this fragment outside of the activity
		this.setRetainInstance (false);

		// Link the main activity
		_main = (MainV4Activity) getActivity ();

		// Note that the activity is now started
		_main.addLog ("EventsFragment: onActivityCreated: start");

		// Trigger a clock update
		_main.triggerClockObservable ("_stateObservable: onActivityCreated");

		// Note that the activity is now finished
		_main.addLog ("EventsFragment: onActivityCreated: done");
	}

	// Override the load views function and link all of the views
    @Override
	protected void loadViews ()
	{
        // Find and setup the views to be used when the meeting are displayed.
		_batteryView = (TextView) _view
		        .findViewById (R.id.v4_events_text_battery_level);
		_roomNameView = (TextView) _view
		        .findViewById (R.id.v4_events_textview_roomname);
		_eventOrgView = (TextView) _view
		        .findViewById (R.id.v4_events_textview_event_organiser);
		_eventTimeView = (TextView) _view
		        .findViewById (R.id.v4_events_textview_event_time);
		_eventTitleView = (TextView) _view
		        .findViewById (R.id.v4_events_textview_event_title);

        // Find and setup the views to be used when the application is waiting
        _loadingView = (LinearLayout) _view
                .findViewById (R.id.v4_events_layout_loading);
        // The screen starts in loading state. The event, free and current layouts stay hidden
        // until content is decided.
        _loadingView.setVisibility (View.VISIBLE);
        _eventsView = (LinearLayout) _view
                .findViewById (R.id.v4_events_layout_events);
        _eventsView.setVisibility (View.GONE);
        _freeView = (LinearLayout) _view.findViewById (R.id.v4_events_layout_free);
        _freeView.setVisibility (View.GONE);
        _currentView = (LinearLayout) _view
                .findViewById (R.id.v4_events_layout_current);
        _currentView.setVisibility (View.GONE);
        _nextView = (LinearLayout) _view.findViewById (R.id.v4_events_layout_next);
        // INVISIBLE, unlike GONE, keeps the next-meeting row's space in the layout, so the rows
        // above do not shift when it appears.
        _nextView.setVisibility (View.INVISIBLE);
        _eventNextTitleView = (TextView) _view
                .findViewById (R.id.v4_events_textview_next_event_title);
        _eventNextView = (TextView) _view
                .findViewById (R.id.v4_events_textview_next_event);
        _eventNextTimeView = (TextView) _view
                .findViewById (R.id.v4_events_textview_next_event_time);
        _eventsMainView = (LinearLayout) _view
                .findViewById (R.id.v4_events_layout_main);


        // Find and setup the views used for the pending meeting confirmation
        _pendingView = (FrameLayout) _view
                .findViewById (R.id.v4_events_layout_pending);
        _pendingConfirmView = (LinearLayout) _view.findViewById (R.id.v4_events_layout_pending_confirm);
        _pendingTimeView = (TextView) _view.findViewById (R.id.v4_events_text_pending_time);
        _pendingMeetingView = (TextView) _view.findViewById (R.id.v4_events_text_pending_meeting);
        _pendingMeetingTimeView = (TextView) _view.findViewById (R.id.v4_events_text_pending_meeting_time);

        // Find icons
        _quickbookIconView = (LinearLayout) _view.findViewById (R.id.v4_events_layout_quickbook);
        _quickbookIconEventView = (LinearLayout) _view.findViewById (R.id.v4_events_layout_event_quickbook);
        _viewCalendarIconView = (LinearLayout) _view.findViewById (R.id.v4_events_layout_view_calendar);

        // Find version
        _versionView = (FrameLayout) _view.findViewById (R.id.v4_events_layout_rd_version);
        _versionTextView = (TextView) _view.findViewById (R.id.v4_events_text_rd_version);
	}

    /**
     * Setting a null listener drops the action, but the views stay clickable, so taps are still
     * consumed and do nothing.
     */
    private void disableAvailableActions()
    {
        // Remove the click listeners from the quickbook, current and calendar views
        _quickbookIconView.setOnClickListener(null);
        _quickbookIconEventView.setOnClickListener(null);
        _currentView.setOnClickListener(null);
        _viewCalendarIconView.setOnClickListener(null);
    }

	/**
	 * This is the warning source used by the EventsLogic code. The last call replaces any earlier
	 * one.
	 */
	public void registerWarningEvent (WarningEvent warner)
	{
		_warningEvent = warner;
	}
}
