/*
 * Shows the event that can be edited, with its organiser, title and time, and offers delete,
 * end-early and extend options that each open a MenuEditActionFragment. onActivityCreated creates
 * the preferences, reads settings, picks the event in setupEvent, then builds the three action
 * fragments up front with their "action" arguments. It wires each enabled option layout to add its
 * fragment to the main content view. Options switched off in settings are hidden; if none is
 * enabled, the back button at level 1 is hidden right after being shown.
 */
package com.ixberio.roomdisplay.v4.library.menu.edit;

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
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.FragmentUtil;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.ArrayList;

public class MenuEditFragment extends Fragment{
  //View Variables
  protected View _view;
  protected LinearLayout _meetingView;
  protected LinearLayout _noMeetingView;
  protected TextView _eventOrgView;
  protected TextView _eventTimeView;
  protected TextView _eventTitleView;
  private LinearLayout _deleteView;
  private LinearLayout _endEarlyView;
  private LinearLayout _extendView;
  

  protected SharedPreferences _prefs;
  protected boolean _defaultTranslation;
  protected CalendarEvent _event;
  protected MainV4Activity _main;
  /**
   * When set, organiser and title swap roles: both which settings key controls each line's
   * visibility and which text each line shows.
   */
  protected boolean _titleFocus;
  protected boolean _eventOrgShow;
  protected boolean _eventTitleShow;
  /**
   * Written by setupEvent; true means there is no event, and no option layout gets a listener.
   */
  protected boolean _noEvent;
  private boolean _enabledDelete;
  private boolean _enabledEndEarly;
  private boolean _enabledExtend;

  
  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState) {
    _view = inflater.inflate(R.layout.v4_menu_edit_fragment,container,false);

    _meetingView = (LinearLayout)_view.findViewById(R.id.v4_menuedit_layout_meeting);
    _noMeetingView = (LinearLayout)_view.findViewById(R.id.v4_menuedit_layout_no_meeting);
    _eventOrgView = (TextView)_view.findViewById(R.id.v4_menuedit_textview_event_organiser);
    _eventTimeView = (TextView)_view.findViewById(R.id.v4_menuedit_textview_event_time);
    _eventTitleView = (TextView)_view.findViewById(R.id.v4_menuedit_textview_event_title);
    
    _deleteView = (LinearLayout)_view.findViewById(R.id.v4_menuedit_layout_delete);
    _endEarlyView = (LinearLayout)_view.findViewById(R.id.v4_menuedit_layout_endearly);
    _extendView = (LinearLayout)_view.findViewById(R.id.v4_menuedit_layout_extend);
    return _view;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
     super.onActivityCreated(savedInstanceState);
     setRetainInstance(false);
     
     // Must come before loadSettings, which reads every flag from _prefs.
     _prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
     _main = (MainV4Activity)getActivity();
     _main.addLog("MenuEditFragment: onActivityCreated: start");
     
     loadSettings();
     // setupEvent must run after loadSettings, since it uses _titleFocus and the show flags, and
     // before the action fragments are built, since they capture _event.
     setupEvent();
     Bundle args = new Bundle();
     args.putString("action", "delete");
     // All three fragments are created here sharing the same event; with no event they hold null,
     // but then no listener can open them.
     final MenuEditActionFragment deletAction = new MenuEditActionFragment(_event);
     deletAction.setArguments(args);
     
     args = new Bundle();
     args.putString("action", "endearly");
     final MenuEditActionFragment endEarlyAction = new MenuEditActionFragment(_event);
     endEarlyAction.setArguments(args);

     args = new Bundle();
     args.putString("action", "extend");
     final MenuEditActionFragment extendAction = new MenuEditActionFragment(_event);
     extendAction.setArguments(args);
     
     // With no event, the option layouts keep their inflated visibility and get no listeners.
     if(!_noEvent){
       if(!_enabledDelete){
         _deleteView.setVisibility(View.GONE);
         // A disabled option is hidden and also loses its listener.
         _deleteView.setOnClickListener(null);
       }else{
         _deleteView.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
             // Checking all three fragments allows only one action screen at a time; a tap while
             // any of them is added does nothing.
             if(!endEarlyAction.isAdded() && !deletAction.isAdded() && !extendAction.isAdded()){
               FragmentUtil.addFragment(getActivity(), deletAction, "MenuEditActionDelete", _main.getMainContentView(),R.anim.v4_slide_in_left, true);
             }
           }
         });
       }

       if(!_enabledEndEarly){
         _endEarlyView.setVisibility(View.GONE);
         _endEarlyView.setOnClickListener(null);
       }else{
         _endEarlyView.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
             if(!endEarlyAction.isAdded() && !deletAction.isAdded() && !extendAction.isAdded()){
               FragmentUtil.addFragment(getActivity(), endEarlyAction, "MenuEditActionEndEarly", _main.getMainContentView(),R.anim.v4_slide_in_left, true);
             }
           }
         });
       }
       
       if(!_enabledExtend){
         _extendView.setVisibility(View.GONE);
         _extendView.setOnClickListener(null);
       }else{
         _extendView.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
             if(!endEarlyAction.isAdded() && !deletAction.isAdded() && !extendAction.isAdded()){
               FragmentUtil.addFragment(getActivity(), extendAction, "MenuEditActionExtend", _main.getMainContentView(),R.anim.v4_slide_in_left, true);
             }
           }
         });
       }
     }
     
     _main.showBackButton(1, this);
     // Decided by the enabled flags alone, whether or not an event exists.
     if(!_enabledDelete && !_enabledEndEarly && !_enabledExtend){_main.hideBackButton(1);}
     _main.addLog("MenuEditFragment: onActivityCreated: end");
  }
  
  
  protected void loadSettings(){
    try{
      _defaultTranslation = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_translation_default), true);
      _titleFocus = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_title_focus), false);
      
      
      // With title focus, the show-organizer key fills _eventTitleShow and the show-title key
      // fills _eventOrgShow, with defaults swapped. With nothing stored, _eventOrgShow is true and
      // _eventTitleShow false, and setupEvent then puts the title in the organiser view.
      if(_titleFocus){
        _eventTitleShow = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_show_organizer), false);
        _eventOrgShow = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_show_title), true);
      }else{
        _eventOrgShow = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_show_organizer), true);
        _eventTitleShow = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_show_title), false);
      }
      
      _enabledDelete = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_delete_enabled), true);
      _enabledEndEarly = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_endearly_enabled), true);
      _enabledExtend = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_extend_enabled), true);
    }catch(Exception err){
      _main.addLog(err);
    }


  }

  private void setupEvent(){
    _main.addLog("MenuEditFragment: setupEvent: start");
    ArrayList<CalendarEvent> events = _main.getEventList();
    _event = _main.getCurrentEvent();
    // Falls back to the first listed event when nothing is current; an empty list leaves _event
    // null. The list itself must not be null.
    if(_event == null && events.size() >= 1){
      _event = events.get(0);
    }
    
    if(_event != null){
      String organizer = _event.getOrganizer();
      String title = _event.getTitle();
      
      if(_titleFocus){
        title = _event.getOrganizer();
        organizer = _event.getTitle();
      }
      
      if(_eventOrgShow){
        _eventOrgView.setText(organizer);
        _eventOrgView.setVisibility(View.VISIBLE);
      }else{
        _eventOrgView.setVisibility(View.GONE);
      }
      
      // The title line is hidden when its text equals the organiser text, so the same text is not
      // shown twice; title must be non-null for this check.
      if(_eventTitleShow && !title.equals(organizer)){
        _eventTitleView.setText(title);
        _eventTitleView.setVisibility(View.VISIBLE);
      }else{
        _eventTitleView.setVisibility(View.GONE);
      }
      
      // The time span is formatted against the activity's clock, with the translated all-day text
      // supplied for all-day events.
      String newTime = ClockUtil.getPrettyTimeSpan(getActivity().getApplicationContext(), _event, CalendarUtils.dateToCalendar(_main.getClock()),TranslationUtils.getString(_prefs, "field_ut_text_46", getString(R.string.text_event_allday), this._defaultTranslation), false);
      _eventTimeView.setText(newTime);
      _meetingView.setVisibility(View.VISIBLE);
      _noMeetingView.setVisibility(View.GONE);
      // onActivityCreated reads this flag right after setupEvent returns to decide whether to wire
      // the options.
      _noEvent = false;
    }else{
      _meetingView.setVisibility(View.GONE);
      _noMeetingView.setVisibility(View.VISIBLE);
      _noEvent = true;
    }
    
    _main.addLog("MenuEditFragment: setupEvent: end");
  }
}
