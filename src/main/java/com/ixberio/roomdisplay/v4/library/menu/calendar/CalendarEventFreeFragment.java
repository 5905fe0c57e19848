/*
 * Shows one free time slot in a calendar day list and lets the user book it. The caller hands over
 * the slot event, the calendar worker and the parent list through setters, and passes row, now and
 * quickbook in the arguments. onCreateView binds the views and reads those arguments.
 * onActivityCreated then, only when an event was set, loads preferences, fills in the time text
 * and row colours, wires the listeners and builds the start/end controls in setupBook. Save checks
 * the inputs and passes start, end and title to the activity's event handler, with this fragment
 * as the Observer. update then either hides the back button or reloads the parent day.
 */
package com.ixberio.roomdisplay.v4.library.menu.calendar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.StringUtils;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.roomdisplay.v4.library.views.EventLengthUpdateView;
import com.ixberio.roomdisplay.v4.library.views.GoGetTextView;
import com.ixberio.roomdisplay.v4.library.views.QuicktimeButtons;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class CalendarEventFreeFragment extends Fragment implements Observer {
    /**
     * Counter shared by every instance and read only through getUniqueId.
     */
    private static int fragmentId = 0;
    private MainV4Activity _main;
    private SharedPreferences _prefs;
    private View _view;

    private LinearLayout _rowView;
    private TextView _timeView;
    private LinearLayout _bookView;
    private LinearLayout _bookTextView;
    private LinearLayout _addView;
    private LinearLayout _startSpinnerView;
    private LinearLayout _endSpinnerView;
    private LinearLayout _seekBarView;
    private LinearLayout _saveView;
    private LinearLayout _savingView;
    private LinearLayout _cancelLayout;
    private QuicktimeButtons _quickTime;

    /**
     * Must be set through setCalendarEvent before onActivityCreated runs; otherwise no listeners,
     * settings or booking controls are set up.
     */
    private CalendarEvent _event;
    private EventLengthUpdateView _eventUpdateView;
    private ICalendarWorker _calendarWorker;
    private Date _now;
    private int _row;
    private boolean _defaultTranslation;
    private MenuCalendarFragment _parentFragment;
    /**
     * _quickBook is assigned only from the arguments bundle and is unboxed in onActivityCreated
     * and update, so callers must pass the quickbook argument.
     */
    private Boolean _quickBook;
    private Boolean _showTitle;
    /**
     * The defaults of true for _showName and _requireName only last until loadSettings overwrites
     * them with the stored preferences.
     */
    private Boolean _showName = true;
    private Boolean _requireTitle;
    private Boolean _requireName = true;
    private Boolean _quickbookEnabled;
    private EditText _newEventTitle;
    private TextView _newEventTitleText;
    private TextView _noTitleView;
    private EditText _newEventName;
    private TextView _newEventNameText;
    private TextView _noNameView;


    public void setCalendarWorker(ICalendarWorker calendarWorker) {
        _calendarWorker = calendarWorker;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is not attached to the container here; the fragment manager attaches
        // the returned view.
        _view = inflater.inflate(R.layout.v4_calendar_day_event_free_fragment, container, false);
        _rowView = (LinearLayout) _view.findViewById(R.id.v4_calendardayeventfree_layout_row);
        _timeView = (TextView) _view.findViewById(R.id.v4_calendardayeventfree_text_time);
        _bookView = (LinearLayout) _view.findViewById(R.id.v4_calendardayeventfree_layout_bookview);
        _bookTextView = (LinearLayout) _view.findViewById(R.id.v4_calendardayeventfree_layout_text);
        _addView = (LinearLayout) _view.findViewById(R.id.v4_calendardayeventfree_layout_addview);
        _startSpinnerView = (LinearLayout) _view.findViewById(R.id.v4_calendardayeventfree_layout_book_start);
        _endSpinnerView = (LinearLayout) _view.findViewById(R.id.v4_calendardayeventfree_layout_book_end);
        _seekBarView = (LinearLayout) _view.findViewById(R.id.v4_calendardayeventfree_layout_adjust_bar);
        _saveView = (LinearLayout) _view.findViewById(R.id.v4_calendardayeventfree_layout_book_save);
        _cancelLayout = (LinearLayout) _view.findViewById(R.id.v4_calendardayeventfree_layout_book_cancel);
        _savingView = (LinearLayout) _view.findViewById(R.id.v4_calendardayeventfree_layout_save);
        _newEventTitle = (EditText) _view.findViewById(R.id.v4_calendardayeventfree_edit_title);
        _newEventTitleText = (TextView) _view.findViewById(R.id.v4_calendardayeventfree_text_title);
        _newEventName = (EditText) _view.findViewById(R.id.v4_calendardayeventfree_edit_name);
        _newEventNameText = (TextView) _view.findViewById(R.id.v4_calendardayeventfree_text_name);
        _noTitleView = (TextView)_view.findViewById(R.id.v4_calendardayeventfree_text_notitle);
        _noNameView = (TextView)_view.findViewById(R.id.v4_calendardayeventfree_text_noname);

        Bundle bundle = this.getArguments();
        // Without arguments, _row stays 0 and _now stays null, and setupEvent then formats the
        // time against a null date.
        if (bundle != null && !bundle.isEmpty()) {
            _row = bundle.getInt("row");
            _now = new Date(bundle.getLong("now"));
            _quickBook = bundle.getBoolean("quickbook");
        }

        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment is rebuilt rather than kept across configuration changes, so every field is
        // set up again on recreation.
        this.setRetainInstance(false);
        if (_event != null) {
            // Preferences are read through ObscuredSharedPreferences wrapping the default shared
            // preferences of the application context.
            _prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
            _main = (MainV4Activity) getActivity();

            _main.addLog("CalendarEventFreeFragment: CalendarEventFreeFragment: hasevent");

            // loadSettings must run first, because setupEvent reads _defaultTranslation and
            // setupBook reads the show and require flags.
            loadSettings();
            setupEvent();
            // With quick booking enabled, tapping the add row hides it, opens the booking panel
            // and scrolls this row into view.
            if (_quickbookEnabled) {
                _bookTextView.setVisibility(View.VISIBLE);
                _addView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (_main instanceof Activity)
                        {
                            SystemUtils.hideKeyboard(_main);
                        }
                        _addView.setVisibility(View.GONE);
                        _bookView.setVisibility(View.VISIBLE);
                        requestScrollFocus();
                    }
                });
            } else {
                _bookTextView.setVisibility(View.GONE);
            }
            // Tapping the booking panel background only dismisses the keyboard, so the keyboard
            // closes when the user taps outside the text fields.
            _bookView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_main instanceof Activity)
                    {
                        SystemUtils.hideKeyboard(_main);
                    }
                }
            });
            // The keyboard is shown explicitly whenever a text field gains focus.
            _newEventTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus){
                        if (_main instanceof Activity)
                        {
                            SystemUtils.showKeyboard(_main);
                        }
                    }
                }
            });

            _newEventName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus){
                        if (_main instanceof Activity)
                        {
                            SystemUtils.showKeyboard(_main);
                        }
                    }
                }
            });

            // Once validation passes, both the add and booking panels are hidden behind the saving
            // view before the request is sent. Start and end come from _eventUpdateView, which
            // setupBook creates further down this method, before any click can arrive.
            _saveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_main instanceof Activity)
                    {
                        SystemUtils.hideKeyboard(_main);
                    }
                    if (isOkToSaveEvent()) {
                        _savingView.setVisibility(View.VISIBLE);
                        _bookView.setVisibility(View.GONE);
                        _addView.setVisibility(View.GONE);
                        _main.getEventHandler().addEvent(_calendarWorker, _eventUpdateView.getNewStart(), _eventUpdateView.getNewEnd(), getEventTitle(), CalendarEventFreeFragment.this);
                    }
                }
            });

            // Cancel only swaps the panels back and keeps any typed text and chosen times for the
            // next time the panel opens.
            _cancelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_main instanceof Activity)
                    {
                        SystemUtils.hideKeyboard(_main);
                    }
                    _bookView.setVisibility(View.GONE);
                    _addView.setVisibility(View.VISIBLE);
                }
            });


            // setupBook must run before the quickbook branch, so that the booking panel holds its
            // controls when it is shown straight away.
            setupBook();
            // In quickbook mode with the setting enabled, the fragment opens directly on the
            // booking panel; otherwise it starts on the add row.
            if (_quickBook && _quickbookEnabled) {
                _addView.setVisibility(View.GONE);
                _bookView.setVisibility(View.VISIBLE);
                _view.postInvalidate();
                requestScrollFocus();
            } else {
                _addView.setVisibility(View.VISIBLE);
                _bookView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A required field fails when it is hidden or blank after trimming; for example, a required
     * title of "   " fails. Both warning labels are set on every call, so a warning from an
     * earlier attempt is cleared once the field is filled.
     */
    private boolean isOkToSaveEvent() {
        boolean titleOk = true;
        boolean nameOk = true;

        if (_requireTitle && (!_showTitle || StringUtils.isEmpty(_newEventTitle.getText().toString().trim())))
            titleOk = false;

        if (_requireName && (!_showName || StringUtils.isEmpty(_newEventName.getText().toString().trim())))
            nameOk = false;

        _noTitleView.setVisibility(titleOk ? View.GONE : View.VISIBLE);
        _noNameView.setVisibility(nameOk ? View.GONE : View.VISIBLE);

        return titleOk && nameOk;
    }

    /**
     * Title "Meeting" with name "Sales" gives "Meeting - Sales". An empty title with name "Sales"
     * gives "Sales", and an empty name leaves the title as typed. When the name field is hidden,
     * its text is ignored.
     */
    @NonNull
    private String getEventTitle() {
        String titleString = _newEventTitle.getText().toString().trim();

        if (_showName) {
            String nameString = _newEventName.getText().toString().trim();
            if (!StringUtils.isEmpty(titleString) && !StringUtils.isEmpty(nameString))
                titleString = String.format("%s - %s", titleString, nameString);
            else if (StringUtils.isEmpty(titleString) && !StringUtils.isEmpty(nameString))
                titleString = nameString;
        }
        return titleString;
    }

    /**
     * A field that is hidden can never be required, so both require flags are cleared when their
     * show flag is off. If reading any setting throws, the error is logged and the fields not yet
     * read keep their earlier values.
     */
    private void loadSettings() {
        try {
            _defaultTranslation = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_translation_default), true);
            _showTitle = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_showinput), false);
            _requireTitle = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_requireinput), false);
            _showName = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_show_inputname), false);
            _requireName = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_require_inputname), false);
            if (!_showName)
                _requireName = false;

            _quickbookEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_quickbook_enabled), true);
            if (!_showTitle)
                _requireTitle = false;
        } catch (Exception err) {
            _main.addLog(err);

        }
    }

    /**
     * Builds the booking panel: it shows or hides the title and name inputs, marks required labels
     * with an asterisk, creates the start/end controls and connects the quick-time buttons.
     */
    private void setupBook() {
        _main.addLog("CalendarEventFreeFragment: setupBook: start");
        if (_showTitle) {
            _newEventTitle.setVisibility(View.VISIBLE);
            _newEventTitleText.setVisibility(View.VISIBLE);
            _newEventTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done or Next on the keyboard closes it and consumes the action, so focus
                    // does not move to the next field.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        if (_main instanceof Activity)
                        {
                            SystemUtils.hideKeyboard(_main);
                        }
                        return true;
                    }
                    return false;
                }
            });
        } else {
            _newEventTitle.setVisibility(View.GONE);
            _newEventTitleText.setVisibility(View.GONE);
        }
        // The asterisk is appended to the current label text, so this must run only once for each
        // inflated view.
        if (_requireTitle)
        {
            String text = _newEventTitleText.getText().toString();
            _newEventTitleText.setText(text + "*");
        }

        if (_showName) {
            _newEventName.setVisibility(View.VISIBLE);
            _newEventNameText.setVisibility(View.VISIBLE);
            _newEventName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        if (_main instanceof Activity) {
                            SystemUtils.hideKeyboard(_main);
                        }
                        return true;
                    }
                    return false;
                }
            });
        } else {
            _newEventName.setVisibility(View.GONE);
            _newEventNameText.setVisibility(View.GONE);
        }
        if (_requireName)
        {
            String text = _newEventNameText.getText().toString();
            _newEventNameText.setText(text + "*");
        }

        // Initial end: half an hour after the start, snapped to a quarter hour, but not past the free slot
        Date firstStop = CalendarUtils.findCloses15(new Date(_event.getBegin().getTime() + 1800000));

        // Clamping keeps the initial end inside the free slot when the slot is shorter than the
        // snapped half hour.
        if (firstStop.after(_event.getEnd()))
            firstStop = _event.getEnd();

        // EventLengthUpdateView is bounded by the slot's begin and end. setupView must run before
        // its seek bar and spinners are read and placed into the placeholder layouts.
        _eventUpdateView = new EventLengthUpdateView(_main , _event.getBegin(), _event.getEnd(), firstStop, false, false, false);
        _eventUpdateView.setSpinnerTextResource(R.layout.v4_timeslot_spinner_free);
        _eventUpdateView.setupView();
        _seekBarView.addView(_eventUpdateView.getSeekBar());
        _startSpinnerView.addView(_eventUpdateView.getStartSpinner());
        _endSpinnerView.addView(_eventUpdateView.getEndSpinner());

        try {
            // The quick-time buttons are a child fragment declared in the layout. If it is
            // missing, the exception is logged and booking still works through the spinners and
            // seek bar.
            final QuicktimeButtons quickTimeButtons = (QuicktimeButtons) getChildFragmentManager().findFragmentById(R.id.v4_calendardayeventfree_quick_time);
            quickTimeButtons.setOnButtonPressListener(new QuicktimeButtons.IButtonPressListener() {

                @Override
                public void onButtonValuePress(int value) {
                    // Each quick-time button only moves the end through _eventUpdateView, which
                    // keeps the value inside the slot bounds it was built with.
                    _eventUpdateView.setValue(value);
                }

                @Override
                public void onButtonIncreasePress() {
                    _eventUpdateView.increaseValue();
                }

                @Override
                public void onButtonDecreasePress() {
                    _eventUpdateView.decreaseValue();
                }
            });
        } catch (Exception ex) {
            InformationHandler.logException(_main, "CalendarEventFreeFragment", "setupBook", ex);
        }
        _main.addLog("CalendarEventFreeFragment: setupBook: end");
    }

    /**
     * Walks the view tree depth first and sets the colour on every GoGetTextView leaf; other leaf
     * views are left alone. When isWhite is true, the subtree with id
     * v4_calendardayeventfree_layout_adjust is skipped, so its text keeps its own colour.
     * Exceptions are logged and stop the walk.
     */
    private void recursiveSetColor(ViewGroup group, final int color, boolean isWhite) {
        try {
            if (group.getId() == R.id.v4_calendardayeventfree_layout_adjust && isWhite) {
                return;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof ViewGroup) {
                    recursiveSetColor((ViewGroup) child, color, isWhite);
                } else if (child instanceof GoGetTextView) {
                    ((GoGetTextView) child).setTextColor(color);
                    _view.postInvalidate();
                }
            }
        } catch (Exception ex) {
            InformationHandler.logException(_main, "CalendarEventFreeFragment", "recursiveSetColor", ex);
        }
    }

    /**
     * The all-day label is looked up by key through TranslationUtils with
     * R.string.text_event_allday as fallback, and then passed to the time-span formatter along
     * with _now.
     */
    private void setupEvent() {
        try {
            setupRowColor();
            String newTime = ClockUtil.getPrettyTimeSpan(getActivity().getApplicationContext(), _event, CalendarUtils.dateToCalendar(_now), TranslationUtils.getString(_prefs, "field_ut_text_46", getString(R.string.text_event_allday), _defaultTranslation), true);
            _timeView.setText(newTime);
        } catch (Exception ex) {
            InformationHandler.logException(_main, "CalendarEventFreeFragment", "setupEvent", ex);
        }
    }

    /**
     * Row striping applies only when the app major version is 5 or lower. Row 0 (even) gets a gray
     * background with white text outside the adjust area, and row 1 (odd) gets light gray with
     * black text everywhere.
     */
    private void setupRowColor() {
        if (_main.getAppMajorVersion() <= 5) {
            if (_row % 2 == 0) {
                _rowView.setBackgroundColor(this.getResources().getColor(R.color.v4_color_gray));
                if (_view instanceof ViewGroup) {
                    recursiveSetColor((ViewGroup) _view, getResources().getColor(R.color.v4_color_white), true);
                }
                _view.postInvalidate();
            } else {
                _rowView.setBackgroundColor(this.getResources().getColor(R.color.v4_color_light_gray));
                if (_view instanceof ViewGroup) {
                    recursiveSetColor((ViewGroup) _view, getResources().getColor(R.color.v4_color_black), false);
                }
                _view.postInvalidate();
            }
        }

    }

    /**
     * Gives the add row a fixed height: the value from CalendarUtils.getMeetingLength divided by
     * 15, clamped to between 2 and 3, times 100. For example, 60 gives 4, which is clamped to 3,
     * for a height of 300; 15 gives 1, which is raised to 2, for a height of 200.
     */
    private void setFixedSize() {
        final ViewGroup.LayoutParams params = _addView.getLayoutParams();
        final int startTotalSize = (int) (100.0F * Math.max(Math.min(3, CalendarUtils.getMeetingLength(_event.getBegin(), _event.getEnd()) / 15), 2));

        // Set the layout height to fixed size
        params.height = startTotalSize;
        _addView.setLayoutParams(params);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (_quickBook) {
            _main.hideBackButton(0);
        } else {
            _parentFragment.reloadDay();
        }
    }

    public void setParentFragment(MenuCalendarFragment parentFragment) {
        _parentFragment = parentFragment;
    }

    public void setCalendarEvent(CalendarEvent calendarEvent) {
        _event = calendarEvent;
    }

    /**
     * The counter is incremented before it is returned, so the first call gives 1 and each later
     * call gives the next integer.
     */
    public static int getUniqueId() {
        return ++fragmentId;
    }

    /**
     * Works only when the fragment's view sits two levels below a ScrollView. Focus is requested
     * along that chain, and the scroll view then moves so that the top of this row is at its top
     * edge. Any other layout is a no-op, and exceptions are logged.
     */
    public void requestScrollFocus() {
        try {
            ViewParent parentOne = _view.getParent();
            if (parentOne != null) {
                ViewParent parentTwo = parentOne.getParent();
                if (parentTwo != null) {
                    if (parentTwo instanceof ScrollView) {
                        ScrollView scroll = (ScrollView) parentTwo;
                        parentOne.requestChildFocus(_view, _view);
                        scroll.requestChildFocus((View) parentOne, _view);
                        scroll.requestChildFocus(_view, _view);
                        scroll.scrollTo(0, _view.getTop());
                    }
                }
            }
        } catch (Exception ex) {
            InformationHandler.logException(getActivity(), "CalendarEventFreeFragment", "requestScrollFocus", ex);
        }
    }
}
