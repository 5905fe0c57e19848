/*
 * Shows a confirmation screen for one edit to a calendar event: delete, end early or extend,
 * chosen by the "action" string in the fragment's arguments. The event arrives through the
 * constructor. onCreateView binds the layout's views. onActivityCreated then builds the
 * preferences, reads the translation setting, shows the back button at level 2 with a translated
 * title, and dispatches to one load method. Each load method sets the message and wires the yes
 * and no layouts; confirming hands the event to the activity's event handler, and every cancel
 * only hides the back button at level 2.
 */
package com.ixberio.roomdisplay.v4.library.menu.edit;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.FragmentUtil;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.roomdisplay.v4.library.views.EventLengthUpdateView;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.ArrayList;
import java.util.Date;

public class MenuEditActionFragment extends Fragment {
  //View Variables
  private View _view;
  private TextView _messageView;
  private LinearLayout _yesView;
  private TextView _yesTextView;
  private LinearLayout _noView;
  private TextView _noTextView;
  private LinearLayout _startSpinnerView;
  private LinearLayout _endSpinnerView;
  private LinearLayout _seekBarView;
  private LinearLayout _extenView;
  private LinearLayout _parentExtenView;
  private LinearLayout _actionView;
  
  //General Variables
  private GoGetActivity _main;
  /**
   * Set only by the event constructor; when it is null, onActivityCreated does no setup at all.
   */
  private CalendarEvent _event;
  private EventLengthUpdateView _eventUpdateView;
  
  //Settings
  private SharedPreferences _prefs;
  /**
   * Passed to every TranslationUtils.getString call; loadSettings reads it with a default of true,
   * and it stays false if that read throws.
   */
  private boolean _defaultTranslation;
  
  /**
   * Leaves _event null, so a fragment built this way shows the inflated layout with no message or
   * listeners.
   */
  public MenuEditActionFragment(){}
  @SuppressLint("ValidFragment")
  public MenuEditActionFragment(CalendarEvent event){
    _event = event;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState) {
    _view = inflater.inflate(R.layout.v4_menu_edit_action_fragment,container,false);
    _messageView = (TextView)_view.findViewById(R.id.v4_menueditaction_text_message);
    _yesView = (LinearLayout)_view.findViewById(R.id.v4_menueditaction_layout_yes);
    _yesTextView = (TextView)_view.findViewById(R.id.v4_menueditaction_text_yes);
    _noView = (LinearLayout)_view.findViewById(R.id.v4_menueditaction_layout_no);
    _noTextView = (TextView)_view.findViewById(R.id.v4_menueditaction_text_no);
    _startSpinnerView = (LinearLayout)_view.findViewById(R.id.v4_menueditaction_layout_book_start);
    _endSpinnerView  = (LinearLayout)_view.findViewById(R.id.v4_menueditaction_layout_book_end);
    _seekBarView  = (LinearLayout)_view.findViewById(R.id.v4_menueditaction_layout_adjust_bar);
    _extenView  = (LinearLayout)_view.findViewById(R.id.v4_menueditaction_layout_adjust);
    _parentExtenView  = (LinearLayout)_view.findViewById(R.id.v4_menueditaction_layout_adjust_parent);
    _actionView  = (LinearLayout)_view.findViewById(R.id.v4_menueditaction_layout_action);
    
    return _view;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setRetainInstance(false);
    
    if(_event != null){
      // The preferences must exist before loadSettings and the translated lookups below, which all
      // read _prefs.
      _prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
      // The hosting activity must be a MainV4Activity, or this cast throws ClassCastException.
      _main = (MainV4Activity)getActivity();
      _main.addLog("MenuEditActionFragment: onActivityCreated: hasEvent");
      
      loadSettings();
      
      ((IMainActivity)_main).showBackButton(2, this,TranslationUtils.getString(_prefs, "field_ut_text_11", getString(R.string.text_menu_edit), _defaultTranslation));
      // Requires arguments holding an "action" string; a value other than the three below loads
      // nothing and leaves the layout as inflated.
      String action = getArguments().getString("action");

      if(action.equals("delete")){
        loadDelete();
      }else if(action.equals("endearly")){
        loadEndEarly();
      }else if(action.equals("extend")){
        loadExtend();
      }
    }
  }
  
  private void loadExtend(){
    _main.addLog("MenuEditActionFragment: loadExtend");
    ArrayList<CalendarEvent> events = _main.getEventList();
    // The stored limit is treated as seconds after midnight and converted to minutes; the default
    // 61200 s gives 1020 minutes, so hourTo 17 and minTo 0.
    int bookingToMinutes = (int)(PreferenceWrapper.getLong(_prefs, getString(R.string.config_v4_booking_available_to), 61200) / 60);
    int minTo = bookingToMinutes % 60;
    int hourTo = bookingToMinutes / 60;
    // bookingTo is the event's start day with its clock set to the limit, for example 17:00:00 on
    // that day, using the deprecated Date setters.
    Date bookingTo = new Date(_event.getBegin().getTime());
    bookingTo.setSeconds(0);
    bookingTo.setMinutes(minTo);
    bookingTo.setHours(hourTo);

    // Zero is taken to mean no room to extend, which shows the no-time message instead of the
    // controls.
    int min = CalendarUtils.getTimeToNextEvent(_event, events, true, bookingTo);
    if(min != 0){
      _messageView.setText(TranslationUtils.getString(_prefs, "field_ut_text_8", getString(R.string.text_edit_extend_message), _defaultTranslation));
      // Latest allowed end is the current end plus min minutes; an event ending at 10:00 with min
      // 30 gives 10:30.
      Date end = new Date(_event.getEnd().getTime() + (1000L * 60L * min));
      // The update view is built from the event's start, that latest end and the current end; its
      // seek bar and two spinners are then placed into the placeholder layouts.
      _eventUpdateView = new EventLengthUpdateView(_main,_event.getBegin(), end, _event.getEnd(), true ,false,false );
      _eventUpdateView.setSpinnerTextResource(R.layout.v4_timeslot_spinner );
      _eventUpdateView.setupView();
      _seekBarView.addView(_eventUpdateView.getSeekBar());
      _startSpinnerView.addView(_eventUpdateView.getStartSpinner());
      _endSpinnerView.addView(_eventUpdateView.getEndSpinner());
      // Only the extend case makes the adjust section visible.
      _extenView.setVisibility(View.VISIBLE);      
      _yesTextView.setText(TranslationUtils.getString(_prefs, "field_ut_text_56", getString(R.string.text_edit_extend_update), _defaultTranslation));
      // The confirm reads getNewEnd at click time, so it uses whatever end the user picked on the
      // seek bar or spinners.
      _yesView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ((IMainActivity)_main).hideBackButton(2);
          ((MainV4Activity)_main).getEventHandler().extendEvent(_event, _eventUpdateView.getNewEnd(),null);
        }
      });
      _noTextView.setText(TranslationUtils.getString(_prefs, "field_ut_text_31", getString(R.string.text_calendardayeventfree_book_cancel), _defaultTranslation));
      _noView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ((IMainActivity)_main).hideBackButton(2);
        }
      });
    }else{
      // Without free time both buttons are hidden, so only the message remains.
      _messageView.setText(TranslationUtils.getString(_prefs, "field_ut_text_55", getString(R.string.text_edit_extend_no_time), _defaultTranslation));
      _yesView.setVisibility(View.GONE);
      _noView.setVisibility(View.GONE);
    }
  }
  
  private void loadDelete(){
    _main.addLog("MenuEditActionFragment: loadDelete");
    _messageView.setText(TranslationUtils.getString(_prefs, "field_ut_text_4", getString(R.string.text_edit_delete_message), _defaultTranslation));
    _yesView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Unlike the other confirms, delete removes this fragment itself before asking the event
        // handler to delete the event.
        FragmentUtil.removeFragment(getActivity(), MenuEditActionFragment.this,R.anim.v4_slide_out_left);
        ((MainV4Activity)_main).getEventHandler().deleteEvent(_event,null);
      }
    });
    // Cancel does not remove the fragment here; it only hides the back button at level 2.
    _noView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((IMainActivity)_main).hideBackButton(2);
      }
    });
    
  }
  
  private void loadEndEarly(){
    _main.addLog("MenuEditActionFragment: loadEndEarly");
    // The clock is read once, so the time shown in the question and the time passed to
    // endEventEarly are the same even if the click comes later.
    final Date endTime = _main.getClock();
    final CalendarEvent current = _event;
    // Only an event in progress at that moment can be ended early; otherwise a no-meeting message
    // is shown without buttons.
    if(CalendarUtils.isCurrent(current, endTime)){
      String text = TranslationUtils.getString(_prefs, "field_ut_text_6", getString(R.string.text_edit_endearly_message), _defaultTranslation);
      String when = ClockUtil.getTime(getActivity().getApplicationContext(), endTime);
      text += " " + when + "?";
      _messageView.setText(text);
      _yesView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ((MainV4Activity)_main).getEventHandler().endEventEarly(current,endTime);
        }
      });
      _noView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ((IMainActivity)_main).hideBackButton(2);
        }
      });
      _yesView.setVisibility(View.VISIBLE);
      _noView.setVisibility(View.VISIBLE);
    }else{
      _messageView.setText(TranslationUtils.getString(_prefs, "field_ut_text_7", getString(R.string.text_edit_endearly_message_no_meeting), _defaultTranslation));
      _yesView.setVisibility(View.GONE);
      _noView.setVisibility(View.GONE);
    }
    
  }
  
  private void loadSettings(){
    // A failing read is logged through the activity, and the flag keeps its previous value.
    try{
      _defaultTranslation = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_translation_default), true);
    }catch(Exception err){
      _main.addLog(err);
    }
  }
}
