/*
 * Shows one calendar event as a row of a day list and lets the user delete the event or extend its
 * end time. Before onActivityCreated runs, the host must supply the event, the day fragment and
 * the book-on-other flag through the public setters, and the row index, reference time and edit
 * flag through the arguments bundle. onActivityCreated then reads the preferences, fills the texts
 * and colours, wires the edit buttons and may open the edit panel at once. Click listeners switch
 * visibility among the normal, edit, delete-confirm, extend and save panels. Delete and extend
 * requests go to the activity's event handler with this fragment as the Observer, and update
 * reloads the day.
 */
package com.ixberio.roomdisplay.v4.library.menu.calendar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.roomdisplay.v4.library.views.EventLengthUpdateView;
import com.ixberio.roomdisplay.v4.library.views.GoGetTextView;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that this fragment can be passed as the callback target of delete and
 * extend requests.
 */
public class CalendarEventFragment extends Fragment implements Observer {
    /**
     * Row index from the arguments bundle; its parity picks the background and text colours in
     * setupEvent, and it stays 0 when no bundle is given.
     */
    private int _row;
    /**
     * Reference time from the arguments bundle, used to format the event's time span; it stays
     * null when no bundle is given.
     */
    private Date _now;

    private CalendarEvent _event;
    private TextView _titleView;
    private TextView _titleViewEdit;
    private TextView _timeView;
    private TextView _timeViewEdit;
    private TextView _organizerView;

    private LinearLayout _currentView;
    private LinearLayout _editView;

    private LinearLayout _editIconView;
    private LinearLayout _rowView;
    private LinearLayout _editDeleteView;
    private LinearLayout _editExtendView;
    private LinearLayout _editOptionView;
    private LinearLayout _saveView;
    private LinearLayout _editButtonDeleteNoView;
    private LinearLayout _editButtonDeleteYesView;
    private LinearLayout _editButtonDeleteView;
    private LinearLayout _editButtonExtendView;
    private LinearLayout _editButtonExtendUpdateView;
    private LinearLayout _editButtonExtendCancelView;
    private LinearLayout _editButtonCancelView;

    private LinearLayout _seekBarView;
    private LinearLayout _startSpinnerView;
    private LinearLayout _endSpinnerView;

    private TextView _extendMessageView;

    /**
     * When true, the edit panel opens as soon as the fragment is set up.
     */
    private Boolean _selectedForEdit = false;

    /**
     * Formatted time span built in setupEvent and reused as the time text of the edit panel.
     */
    private String _eventTime;

    private boolean _enabledDelete;
    private boolean _enabledExtend;
    private boolean _titleFocus;
    /**
     * When true, showEditButton hides the edit icon and wires no listeners, so the row cannot be
     * edited.
     */
    private boolean _bookOnOther = false;
    private Boolean _eventTitleShow;
    private Boolean _eventOrgShow;
    private MainV4Activity _main;
    /**
     * Built each time the extend panel opens and timeToNextEvent is non-zero; it is null until
     * then, and the update listener reads the new start and end from it.
     */
    private EventLengthUpdateView _eventUpdateView;
    private MenuCalendarDayFragment _dayFrag;
    private Boolean _defaultTranslation;

    /**
     * Obscured wrapper over the default shared preferences; it is created only when an event is
     * set, and every later preference and translation lookup reads it.
     */
    private SharedPreferences _prefs;
    private View _view;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.v4_calendar_day_event_fragment, container, false);
        _rowView = (LinearLayout) _view.findViewById(R.id.v4_calendardayevent_layout_row);
        _organizerView = (TextView) _view.findViewById(R.id.v4_calendardayevent_text_organizer);
        _titleView = (TextView) _view.findViewById(R.id.v4_calendardayevent_text_title);
        _titleViewEdit = (TextView) _view.findViewById(R.id.v4_calendardayevent_text_title_edit);
        _timeView = (TextView) _view.findViewById(R.id.v4_calendardayevent_text_time);
        _timeViewEdit = (TextView) _view.findViewById(R.id.v4_calendardayevent_text_time_edit);
        _editExtendView = (LinearLayout) _view.findViewById(R.id.v4_calendardayevent_layout_edit_extend);
        _editDeleteView = (LinearLayout) _view.findViewById(R.id.v4_calendardayevent_layout_edit_delete);
        _editOptionView = (LinearLayout) _view.findViewById(R.id.v4_calendardayevent_layout_edit_options);
        _editButtonCancelView = (LinearLayout) _view.findViewById(R.id.v4_calendardayevent_layout_edit_button_cancel);
        _editButtonExtendView = (LinearLayout) _view.findViewById(R.id.v4_calendardayevent_layout_edit_button_extend);
        _editButtonDeleteView = (LinearLayout) _view.findViewById(R.id.v4_calendardayevent_layout_edit_button_delete);
        _editButtonDeleteYesView = (LinearLayout) _view.findViewById(R.id.v4_calendardayevent_layout_edit_delete_yes);
        _editButtonDeleteNoView = (LinearLayout) _view.findViewById(R.id.v4_calendardayevent_layout_edit_delete_no);
        _editButtonExtendUpdateView = (LinearLayout) _view.findViewById(R.id.v4_calendardayevent_layout_edit_extend_update);
        _editButtonExtendCancelView = (LinearLayout) _view.findViewById(R.id.v4_calendardayevent_layout_edit_extend_cancel);
        _extendMessageView = (TextView) _view.findViewById(R.id.v4_calendardayevent_text_edit_extend);
        _editIconView = (LinearLayout) _view.findViewById(R.id.v4_calendardayevent_layout_edit_icon);
        _startSpinnerView = (LinearLayout) _view.findViewById(R.id.v4_calendardayevent_layout_book_start);
        _endSpinnerView = (LinearLayout) _view.findViewById(R.id.v4_calendardayevent_layout_book_end);
        _seekBarView = (LinearLayout) _view.findViewById(R.id.v4_calendardayevent_layout_adjust_bar);
        _saveView = (LinearLayout) _view.findViewById(R.id.v4_calendardayevent_layout_save);
        _currentView = (LinearLayout) _view.findViewById(R.id.v4_calendardayevent_layout_current);
        _editView = (LinearLayout) _view.findViewById(R.id.v4_calendardayevent_layout_edit);

        // Missing or empty arguments leave row, reference time and edit flag at their defaults.
        Bundle bundle = getArguments();
        if (bundle != null && !bundle.isEmpty()) {
            _row = bundle.getInt("row");
            _now = new Date(bundle.getLong("now"));
            _selectedForEdit = bundle.getBoolean("selectedforedit");
        }

        return  _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views were inflated in onCreateView, so every lookup below can assume they exist.
        setRetainInstance(false);
        // Nothing is set up without an event, so setCalendarEvent must come before this callback;
        // the row then keeps its inflated defaults.
        if (_event != null) {
            _prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(),
                    PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
            _main = (MainV4Activity)getActivity();
            _main.addLog("CalendarEventFragment: onActivityCreated: has event");
            // Settings load first because setupEvent and showEditButton read the flags it fills.
            loadSettings();
            setupEvent();
            showEditButton();
            if (_selectedForEdit) {
                expandForEdit();
            }
        }
    }

    /**
     * Switches the row into edit mode, but only when deleting or extending is enabled; otherwise
     * only the edit texts are refreshed and the row is scrolled into view.
     */
    private void expandForEdit() {
        if (_main instanceof Activity)
        {
            // Hide any soft keyboard
            SystemUtils.hideKeyboard(_main);
        }

        if (_enabledDelete || _enabledExtend) {
            _currentView.setVisibility(View.GONE);
            _editView.setVisibility(View.VISIBLE);
            _editOptionView.setVisibility(View.VISIBLE);
        }

        // Uses the time string cached by setupEvent, so this must run after setupEvent.
        _timeViewEdit.setText(_eventTime);
        _titleViewEdit.setText(_event.getTitle());
        _view.postInvalidate();
        requestScrollFocus();
    }

    /**
     * Wires all edit listeners once; with both actions disabled or book-on-other set, the icon is
     * INVISIBLE rather than GONE, so it still takes its layout space.
     */
    private void showEditButton() {
        if ((_enabledDelete || _enabledExtend ) && !_bookOnOther) {
            _editIconView.setVisibility(View.VISIBLE);
            _currentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    expandForEdit();
                }
            });

            // Cancel returns from the option list to the normal row view.
            _editButtonCancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _currentView.setVisibility(View.VISIBLE);
                    _editView.setVisibility(View.GONE);
                    _editOptionView.setVisibility(View.GONE);
                }
            });
            showDeleteButton();
            showExtendButton();
        } else {
            _editIconView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Delete is a two-step flow: the delete button opens a confirmation panel, Yes hides
     * everything but the save panel and sends the request, No returns to the normal row.
     */
    private void showDeleteButton() {
        if (_enabledDelete) {
            _editButtonDeleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _editOptionView.setVisibility(View.GONE);
                    _editDeleteView.setVisibility(View.VISIBLE);
                    _editExtendView.setVisibility(View.GONE);
                }
            });
            _editButtonDeleteYesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _currentView.setVisibility(View.GONE);
                    _editView.setVisibility(View.GONE);
                    _editOptionView.setVisibility(View.GONE);
                    _editDeleteView.setVisibility(View.GONE);
                    _editExtendView.setVisibility(View.GONE);
                    _saveView.setVisibility(View.VISIBLE);
                    // Passes this fragment as the observer, so update runs when the handler
                    // notifies it and the day list is reloaded.
                    _main.getEventHandler().deleteEvent(_event, CalendarEventFragment.this);
                }
            });
            _editButtonDeleteNoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _editOptionView.setVisibility(View.VISIBLE);
                    _editDeleteView.setVisibility(View.GONE);
                    _editExtendView.setVisibility(View.GONE);
                    _editView.setVisibility(View.GONE);
                    _currentView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // With delete disabled, only its button is hidden; the confirmation listeners are
            // never set.
            _editButtonDeleteView.setVisibility(View.GONE);
        }
    }

    private void showExtendButton() {
        if (_enabledExtend) {
            _editButtonExtendView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _currentView.setVisibility(View.GONE);
                    _editView.setVisibility(View.VISIBLE);
                    _editDeleteView.setVisibility(View.GONE);
                    _editOptionView.setVisibility(View.GONE);
                    loadExtend();
                    _editExtendView.setVisibility(View.VISIBLE);
                }
            });
            _editButtonExtendUpdateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new end later than the current one shows the save panel while the request
                    // is sent; otherwise the editor's views are removed and the row returns to
                    // normal view before the handler is called.
                    if (_event.getEnd().before(_eventUpdateView.getNewEnd()))
                    {
                        _currentView.setVisibility(View.GONE);
                        _editView.setVisibility(View.GONE);
                        _editOptionView.setVisibility(View.GONE);
                        _editExtendView.setVisibility(View.GONE);
                        _saveView.setVisibility(View.VISIBLE);
                        _main.getEventHandler().extendEvent(_event, _eventUpdateView.getNewStart(),
                                _eventUpdateView.getNewEnd(), CalendarEventFragment.this);
                    } else {
                        _editOptionView.setVisibility(View.VISIBLE);
                        _editExtendView.setVisibility(View.GONE);
                        // Removing the editor's views keeps the next loadExtend from adding a
                        // second seek bar and second spinners next to the old ones.
                        _seekBarView.removeAllViews();
                        _startSpinnerView.removeAllViews();
                        _endSpinnerView.removeAllViews();
                        _editView.setVisibility(View.GONE);
                        _currentView.setVisibility(View.VISIBLE);
                        _main.getEventHandler().extendEvent(_event, _eventUpdateView.getNewStart(),
                                _eventUpdateView.getNewEnd(), CalendarEventFragment.this);
                    }
                }
            });
            _editButtonExtendCancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel discards the editor's views and returns to the normal row without
                    // calling the handler.
                    _editOptionView.setVisibility(View.VISIBLE);
                    _editExtendView.setVisibility(View.GONE);
                    _seekBarView.removeAllViews();
                    _startSpinnerView.removeAllViews();
                    _endSpinnerView.removeAllViews();
                    _editView.setVisibility(View.GONE);
                    _currentView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            _editButtonExtendView.setVisibility(View.GONE);
        }
    }

    /**
     * Works out how far the event can be extended: up to the next event of the day or the
     * configured end of bookings, whichever the utility returns, in minutes.
     */
    private void loadExtend() {
        ArrayList<CalendarEvent> events = _dayFrag.getTodaysEvents();
        // The stored value is divided by 60 and then split into hours and minutes, so it is read
        // as seconds after midnight; the default 61200 gives 1020 minutes, that is 17 hours and 0
        // minutes.
        int endOfDay = (int)(PreferenceWrapper.getLong(_prefs, getString(R.string.config_v4_booking_available_to), 61200L) / 60L);
        int minute = endOfDay % 60;
        int hours = endOfDay / 60;

        // The cut-off takes the event's start date with its clock time replaced by the end of
        // bookings, so it falls on the event's own day.
        Date lastTime = new Date(_event.getBegin().getTime());
        lastTime.setSeconds(0);
        lastTime.setMinutes(minute);
        lastTime.setHours(hours);

        // Needs the day fragment set through setDayFragment, since today's events come from it.
        int timeToNextEvent = CalendarUtils.getTimeToNextEvent(_event, events, true, lastTime);

        if (timeToNextEvent != 0) {
            _extendMessageView.setText(TranslationUtils.getString(_prefs, "field_ut_text_8",
                    getString(R.string.text_edit_extend_message), _defaultTranslation));
            // The gap is in minutes: a gap of 30 moves the end 1,800,000 ms past the current end,
            // which becomes the upper bound of the editor.
            Date newEnd = new Date(_event.getEnd().getTime() + (60000L * timeToNextEvent));
            _eventUpdateView = new EventLengthUpdateView(_main, _event.getBegin(),
                    newEnd, _event.getEnd(), false, false, false);
            _eventUpdateView.setSpinnerTextResource(R.layout.v4_timeslot_spinner);
            _eventUpdateView.setupView();

            // The editor's seek bar and spinners are placed into the row's own containers, which
            // the cancel and update paths empty again.
            _seekBarView.addView(_eventUpdateView.getSeekBar());
            _startSpinnerView.addView(_eventUpdateView.getStartSpinner());
            _endSpinnerView.addView(_eventUpdateView.getEndSpinner());
        } else {
            _extendMessageView.setText(TranslationUtils.getString(_prefs, "field_ut_text_55",
                    getString(R.string.text_edit_extend_no_time), _defaultTranslation));
            // The time bar is looked up here and hidden only if the layout has it.
            View timebar = _view.findViewById(R.id.v4_calendardayevent_timebar_edit_extend);
            if (timebar != null) {
                timebar.setVisibility(View.GONE);
            }
            // With no free time the update button is hidden, so only cancel can leave the panel.
            _editButtonExtendUpdateView.setVisibility(View.GONE);
        }
    }

    /**
     * Each flag defaults to the value given in its call; an exception leaves later flags unset and
     * is only logged.
     */
    private void loadSettings() {
        try {
            _enabledDelete = PreferenceWrapper.getBoolean(_prefs,getString(R.string.config_v4_delete_enabled),true);
            _enabledExtend = PreferenceWrapper.getBoolean(_prefs,getString(R.string.config_v4_extend_enabled),true);
            _titleFocus = PreferenceWrapper.getBoolean(_prefs,getString(R.string.config_v4_title_focus),false);

            // With title focus on, the show-title flag reads the organizer key and the
            // show-organizer flag reads the title key, matching setupEvent, which swaps the two
            // texts.
            if (_titleFocus) {
               _eventTitleShow = PreferenceWrapper.getBoolean(_prefs,getString(R.string.config_v4_show_organizer),false);
               _eventOrgShow = PreferenceWrapper.getBoolean(_prefs,getString(R.string.config_v4_show_title),true);
            } else {
               _eventOrgShow = PreferenceWrapper.getBoolean(_prefs,getString(R.string.config_v4_show_organizer),true);
               _eventTitleShow = PreferenceWrapper.getBoolean(_prefs,getString(R.string.config_v4_show_title),false);
            }

            _defaultTranslation = PreferenceWrapper.getBoolean(_prefs,getString(R.string.config_v4_translation_default),true);
        } catch (Exception err) {
            _main.addLog(err);
        }
    }

    /**
     * Walks the view tree depth first and recolours only GoGetTextView leaves; other text views
     * keep their colours, and errors are logged, not thrown.
     */
    private void recursiveSetColor(ViewGroup group, int color, boolean isWhite) {
        try {
	        for (int i = 0, count = group.getChildCount(); i < count; ++i) {
	            View child = group.getChildAt(i);
	            if (child instanceof ViewGroup) {
                    recursiveSetColor((ViewGroup) child, color, isWhite);
	            } else if (child instanceof GoGetTextView) {
                    ((GoGetTextView)child).setTextColor(color);
                    child.postInvalidate();
	            }
	        }
	        group.postInvalidate();
        } catch (Exception ex) {
            InformationHandler.logException(_main, "CalendarEventFragment","recursiveSetColor",ex);
        }
    }


    private void setupEvent() {
		_main.addLog("CalendarEventFragment: setupEvent: start");
        try {
            // Alternating row colours only apply up to app major version 5
            if (_main.getAppMajorVersion() <= 5) {
                if (_row %2  ==  0) {
                    _rowView.setBackgroundColor(getResources().getColor(R.color.v4_color_gray));
                    if (_view instanceof ViewGroup) {
                        recursiveSetColor((ViewGroup)_view, getResources().getColor(R.color.v4_color_white),true);
                    }
                    _view.postInvalidate();
                } else {
                    _rowView.setBackgroundColor(getResources().getColor(R.color.v4_color_light_gray));
                    if (_view instanceof ViewGroup) {
                        recursiveSetColor((ViewGroup)_view, getResources().getColor(R.color.v4_color_black),false);
                    }
                    _view.postInvalidate();
                }

            }
	        // The all-day label is looked up through the translation settings, so setupEvent must
	        // run after loadSettings.
	        _eventTime = ClockUtil.getPrettyTimeSpan(getActivity().getApplicationContext(), _event,
	                CalendarUtils.dateToCalendar(_now), TranslationUtils.getString(_prefs,
	                "field_ut_text_46", getString(R.string.text_event_allday), _defaultTranslation),true);
	        _timeView.setText(_eventTime);
	        String organizer = _event.getOrganizer();
	        String title = _event.getTitle();
	        
	        // With title focus on, the title text is shown in the organizer view and the organizer
	        // text in the title view.
	        if (_titleFocus) {
	        	title = _event.getOrganizer();
	        	organizer = _event.getTitle();
	        }
	        _organizerView.setText(organizer);
	        if (_eventOrgShow) {
	            _organizerView.setText(organizer);
	            _organizerView.setVisibility(View.VISIBLE);
	        } else {
	            _organizerView.setVisibility(View.GONE);
	        }
			
			// The title view is hidden when its text equals the organizer text, so the same string
			// is never shown twice in one row.
			if (_eventTitleShow && !title.equals(organizer)) {
	            _titleView.setText(title);
	            _titleView.setVisibility(View.VISIBLE);
	        } else {
	            _titleView.setVisibility(View.GONE);
	        }
        } catch (Exception ex) {
            InformationHandler.logException(_main, "CalendarEventFragment","setupEvent",ex);
        }
		_main.addLog("CalendarEventFragment: setupEvent: end");
    }

    /* PUBLIC METHODS */

    @Override
    public void update(Observable observable, Object data) {
        // Reloads the whole day list, then lets the activity notify its own observers of the
        // changed events.
        _dayFrag.reloadDay();
        _main.triggerEventObservable();
    }

    /**
     * Read only by showEditButton during onActivityCreated, so it must be set before that.
     */
    public void setBookOnOther(boolean on) {
    	_bookOnOther = on;
    }
    
    /**
     * Needed by loadExtend for today's events and by update to reload the day.
     */
    public void setDayFragment(MenuCalendarDayFragment day_fragment) {
        _dayFrag = day_fragment;
    }

    /**
     * Must be set before onActivityCreated; without an event the fragment skips all setup.
     */
    public void setCalendarEvent(CalendarEvent calendarEvent) {
        _event = calendarEvent;
    }

    /**
     * Acts only when the row's grandparent is a ScrollView; getTop is relative to the direct
     * parent, so the scroll target matches only when that parent sits at the top of the scroll
     * content.
     */
    public void requestScrollFocus() {
        try {
            // Scroll the enclosing ScrollView so this event is in view
            ViewParent parentOne = _view.getParent();
            if (parentOne != null) {
                ViewParent parentTwo = parentOne.getParent();
                if (parentTwo != null && parentTwo instanceof ScrollView) {
                    ScrollView scroll = (ScrollView) parentTwo;
                    parentOne.requestChildFocus(_view, _view);
                    scroll.requestChildFocus((View) parentOne, _view);
                    scroll.requestChildFocus(_view, _view);
                    scroll.scrollTo(0, _view.getTop());
                }
            }
        } catch(Exception ex) {
            InformationHandler.logException(getActivity(), "CalendarEventFragment", "requestScrollFocus", ex);
        }
    }
}
