/*
 * Drives a room display fragment that shows the current and next calendar event and colours the
 * screen free, pending or busy. Once the activity exists, it reads settings, wires click actions
 * and registers itself with the activity's clock, state and event observables and with its own
 * events loader and cancel loader. Each clock tick refreshes the battery text and, when the
 * fetcher is ready, loadSync either starts a fetch or re-renders the cached list. A finished fetch
 * returns through update, replaces _eventItems and calls setupEvents, which leads into
 * renderEvents and setupNextEvent. Check-in state lives in the activity's CheckinHandler, and a
 * state notification detaches or re-attaches the observers.
 */
package com.ixberio.roomdisplay.v4.library.events;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.checkin.CheckinHandler;
import com.ixberio.roomdisplay.v4.library.events.loader.EventCancelLoader;
import com.ixberio.roomdisplay.v4.library.events.loader.EventsLoader;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.roomdisplay.v4.library.views.GoGetTextView;
import com.ixberio.roomdisplay.v4.library.warning.WarningEvent;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * All notification sources share the single update method, which tells them apart by comparing the
 * Observable passed in against each stored source field.
 */
public class EventsLogic extends Fragment implements Observer{
	/**
	 * Prefix that addLog puts in front of every message it forwards to the activity log.
	 */
	private static final String TAG = "TempEventFragment";
	protected GoGetActivity _gogetMain;
	
	protected View _view;

	protected SharedPreferences _prefs;
	
	protected View _currentView;
	protected TextView _eventOrgView;
	protected TextView _eventTitleView;
	protected TextView _eventTimeView;
	protected FrameLayout _versionView;
	protected TextView _versionTextView;
	protected TextView _batteryView;
	
	protected TextView _roomNameView;
	
	protected TextView _eventNextView;
	protected TextView _eventNextTitleView;
	protected TextView _eventNextTimeView;

	protected boolean _showAttendes;

	protected GoGetTextView _countDownText;

	protected GoGetTextView _countDownCurrentText;

	
	protected CheckinHandler _checkinHandler;

	
	/**
	 * ARGB background colours whose alpha is 0x99, filled by loadSettings and applied to
	 * _eventsMainView by setFreeView, setPendingView and setBusyView.
	 */
	protected int _availableColor;
	protected int _pendingColor;
	protected int _busyColor;
	
	protected TextView _noUpcommingMeetings;

	protected String _roomName;
	/**
	 * _titleFocus swaps the title and organizer text wherever an event is rendered, while
	 * _eventTitleShow and _eventOrgShow decide which of the two texts appear.
	 */
	protected boolean _titleFocus;
	protected boolean _eventTitleShow;
	protected boolean _eventOrgShow;
	protected boolean _defaultTranslation;

	protected boolean _enabledDelete;
	protected boolean _enabledEndEarly;
	protected boolean _enabledExtend;

	protected FrameLayout _pendingView;

	protected View _freeView;

	protected TextView _pendingMeetingView;
	
	protected TextView _pendingMeetingTimeView;
	
	protected TextView _pendingTimeView;
	protected boolean _quickbookEnabled;
	protected EventCancelLoader _eventCancelLoader;

	
	/**
	 * Set from the first event's all-day flag in renderEvents, so an all-day current event is
	 * always shown busy and never pending.
	 */
	protected boolean _overridePending;

	protected LinearLayout _pendingConfirmView;
	
	//Main objects
	protected LinearLayout _eventsView;

	public ImageView _editPen;

	protected EventsLoader _eventsLoader;

	protected MainV4Activity _main;

	protected LinearLayout _quickbookIconView;
	
	protected LinearLayout _nextView;
	protected LinearLayout _loadingView;

	protected GenericObservable _eventObservable;
	protected GenericObservable _clockObservable;
	protected GenericObservable _stateObservable;

	protected Date _now;
	protected Date _time;

	private String _levelBattery;
	protected WarningEvent _warningEvent;

	protected LinearLayout _eventsMainView;

	protected LinearLayout _quickbookIconEventView;

	protected LinearLayout _viewCalendarIconView;
	
	/**
	 * Cached events: index 0 is rendered as the current or upcoming meeting and index 1 as the
	 * next one. The list is replaced on each successful fetch and pruned of ended events by
	 * cleanEventItems.
	 */
	protected ArrayList<CalendarEvent> _eventItems = new ArrayList<CalendarEvent>();

	protected boolean _emailNotificationTrigger = true;
	protected ICalendarWorker _calendarFetcher;
	protected boolean _emailNotificationEnabled = true;

	
	@Override

	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Without retained instance, the fragment is rebuilt on configuration changes, so this
		// whole setup and observer registration runs again for the new instance.
		setRetainInstance(false);

		try{
			// Both casts target the same activity, so a host that is not both a GoGetActivity and
			// a MainV4Activity throws here and falls into the catch below.
			_gogetMain = (GoGetActivity)getActivity();
			_main = (MainV4Activity)getActivity();
			
			_main.addLog("EventsLogic: onActivityCreated: start");

			// Every setting in this class is read through PreferenceWrapper from this obscured
			// wrapper around the default shared preferences, and the navigation clicks write to it
			// as well.
			_prefs = new ObscuredSharedPreferences(_gogetMain.getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(_gogetMain.getApplicationContext()));

			_eventItems = new ArrayList<CalendarEvent>();
			_levelBattery = "";
			
			// Order matters: loadSettings needs _main and _prefs set above, and setupFragment and
			// setupAvilableActions dereference view fields that loadViews is expected to assign.
			loadSettings();
			
			loadViews();
			
			setupFragment();
			
			setupAvilableActions();
			

			_clockObservable = (GenericObservable) ((IMainActivity)_gogetMain).getClockObservable();
			_clockObservable.addObserver(this);

			_stateObservable = (GenericObservable) ((IMainActivity)_gogetMain).getStateObservable();

			_stateObservable.addObserver(this);
			
			_clockObservable = (GenericObservable) ((IMainActivity)_gogetMain).getClockObservable();

			_clockObservable.addObserver(this);

			_eventObservable = (GenericObservable) ((IMainActivity)_gogetMain).getEventObservable();
			_eventObservable.addObserver(this);
			
			// When the cancel loader notifies, update only fires a clock tick, so a cancelled
			// meeting disappears on the reload that follows.
			_eventCancelLoader = new EventCancelLoader((MainV4Activity) _gogetMain);
			_eventCancelLoader.addObserver(this);
			
			_eventsLoader = new EventsLoader(_gogetMain, ((IMainActivity)_gogetMain).getCalendarFetcher());
			
			_eventsLoader.addObserver(this);
			
			// Tapping the version area toggles the version text and the battery text together.
			// Both start from the version text's visibility, so they always end up with the same
			// state.
			if(_versionView != null)
				_versionView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						int visibilityFlag = View.INVISIBLE;
						if(_versionTextView.getVisibility() == View.INVISIBLE){
							visibilityFlag = View.VISIBLE; 
						}
						_versionTextView.setVisibility(visibilityFlag);
						_batteryView.setVisibility(visibilityFlag);
						_versionView.postInvalidate();
						
					}
					
				});
			
			//if qb disabled, disable icons
			if(!_quickbookEnabled){
				_quickbookIconView.setVisibility(View.GONE);
				_quickbookIconEventView.setVisibility(View.GONE);
			}
			
			addLog("EventsLogic: onActivityCreated: done");
		}catch(Throwable ex){
			// Any failure stops the remaining steps, so observers and listeners registered after
			// the failing step stay unregistered for this fragment instance.
			InformationHandler.logException(_gogetMain, "TempEventFragment", "loadBackground", ex);
		}
	}
	

	/***************************************************************************************************
	 * 
	 * Setup the views for this page
	 * 
	 ***************************************************************************************************/

	protected void loadViews() {
	}


	/**
	 * Reads every display and action setting once. Failures are logged and leave later fields at
	 * their defaults, so an exception in the colour parsing also skips the action and title flags
	 * below it.
	 */
	protected void loadSettings() {
		try{
			
			_calendarFetcher = _main.getCalendarFetcher();
			
			
			_roomName = PreferenceWrapper.getString(_prefs, getString(R.string.config_v4_roomname), ""); 
			
			_emailNotificationEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v6_pending_notification_mail), false);
			
			_quickbookEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_quickbook_enabled), true);
			_defaultTranslation = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_translation_default), true);
			
			if(_gogetMain.getAppMajorVersion() == 5){
				// Prefixing "#99" turns a stored RGB colour into ARGB with alpha 0x99, for example
				// "#00CC33" becomes "#9900CC33" and the screen colour is about 60% opaque.
				String aColor = PreferenceWrapper.getString(_prefs, getString(R.string.config_v5_background_color_available),"#00CC33").replace("#", "#99");
				String pColor = PreferenceWrapper.getString(_prefs, getString(R.string.config_v5_background_color_pending),"#F7FE2E").replace("#", "#99");
				String bColor = PreferenceWrapper.getString(_prefs, getString(R.string.config_v5_background_color_busy),"#F10302").replace("#", "#99");
		
				_availableColor = Color.parseColor(aColor);
				_pendingColor = Color.parseColor(pColor);
				_busyColor = Color.parseColor(bColor);
			}else if(_gogetMain.getAppMajorVersion() >= 6){
				String aColor = PreferenceWrapper.getString(_prefs, getString(R.string.config_v5_background_color_available),"#43A047").replace("#", "#99");
				String pColor = PreferenceWrapper.getString(_prefs, getString(R.string.config_v5_background_color_pending),"#FFEB3B").replace("#", "#99");
				String bColor = PreferenceWrapper.getString(_prefs, getString(R.string.config_v5_background_color_busy),"#E53935").replace("#", "#99");
		
				_availableColor = Color.parseColor(aColor);
				_pendingColor = Color.parseColor(pColor);
				_busyColor = Color.parseColor(bColor);
			}else{
				// Versions below 5 ignore the colour settings and always use these fixed
				// translucent colours.
				_availableColor = Color.parseColor("#9900CC33");
				_pendingColor = Color.parseColor("#99F7FE2E");
				_busyColor = Color.parseColor("#99F10302");			
			}
			_enabledDelete = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_delete_enabled), true);
			_enabledEndEarly = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_endearly_enabled), true);
			_enabledExtend = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_extend_enabled), true);
			_titleFocus = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_title_focus), false);
			
			// With title focus, the keys are read crosswise: the organizer key feeds
			// _eventTitleShow and the title key feeds _eventOrgShow, matching the text swap done
			// where events are rendered.
			if(_titleFocus){
				_eventTitleShow = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_show_organizer), false);
				_eventOrgShow = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_show_title), true);
			}else{
				_eventOrgShow = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_show_organizer), true);
				_eventTitleShow = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_show_title), false);
			}
			
			
			_showAttendes = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v6_show_attendees), true);
			
			// Handler shared with the activity; its pending and approved flags decide the pending
			// screen, confirmation and cancellation in renderEvents and setupNextEvent.
			_checkinHandler = ((MainV4Activity)_gogetMain).getCheckinHandler();


		}catch(Exception ex){
			InformationHandler.logException(_gogetMain, "EventsLogic", "loadSettings", ex);
		}
	}
	

	/**
	 * Called on each clock tick once the fetcher is ready. It refreshes _now, which
	 * cleanEventItems and the time spans rely on, then fetches or re-renders from cache.
	 */
	protected void loadSync(){
		_main.addLog("EventsLogic: loadSync: start");
		_now = _main.getClock();

		boolean doSync = true;
		
			// A non-push fetcher always fetches. A push fetcher fetches only when the activity's
			// syncNow flag is set, and a missing fetcher never fetches.
			if(_calendarFetcher != null){
				if(_calendarFetcher.isPush()){ 
					if(_main.syncNow()){
						_main.addLog("EventsLogic: loadSync: Push: Sync");
					}else{
						_main.addLog("EventsLogic: loadSync: Push: No Sync");
						doSync = false;
					}
				}
			}else{
				_main.addLog("EventsLogic: loadSync: Push: No Sync");
				doSync = false;
			}
		

			if(doSync)
				_eventsLoader.startFetchEvents(_now, 2);
			else{
				_main.addLog("EventsLogic: loadSync: No Sync");
				// Without a fetch, ended events are dropped from the cached list so the screen
				// still advances as time passes.
				_eventItems = cleanEventItems(_eventItems);
				setupEvents();
				
			}
		
		_main.addLog("EventsLogic: loadSync: end");
	
	}
	
	
	/**
	 * Removes in place every event whose end is at or before _now and returns the same list.
	 * Example: with _now at 10:00 and ends 9:30, 10:00 and 11:00, indexes 0 and 1 are collected
	 * and removed from the back, leaving only the 11:00 event.
	 */
	protected ArrayList<CalendarEvent> cleanEventItems(ArrayList<CalendarEvent> events) {
		addLog("EventsLogic: cleanEventItems: start: " + events.size());
	
		// Indexes are collected first and removed afterwards, because removing from events inside the
		// for-each would make the iterator throw ConcurrentModificationException.
		ArrayList<Integer> removes = new ArrayList<Integer>();
		int i = 0;
		for(CalendarEvent ce : events){
		
			// An event ending exactly at _now counts as ended, so a meeting disappears at its end
			// minute rather than one tick later.
			if(ce.getEnd().before(_now) || ClockUtil.isEqual(ce.getEnd(), _now)){
				try{removes.add(i);}catch(Exception err){_gogetMain.addLog(err);}
			} 
			i++;
		}
		
		//remove from the back so the collected indexes stay valid
		for(int r = removes.size() - 1; r >= 0; r--){
			Integer index = removes.get(r);
			try{events.remove(index.intValue());}catch(Exception err){_gogetMain.addLog(err);}
		}

		addLog("EventsLogic: cleanEventItems: end: " + events.size());
		return events;
	}


	/**
	 * Renders only while the fragment is attached, since the view and getString calls would fail
	 * otherwise. Exceptions are logged instead of propagating to the observer that triggered the
	 * call.
	 */
	protected void setupEvents(){
		_main.addLog("EventsFragment: setupEvents: start");

		try{
			//check if fragment added
			if(isAdded()){
				_main.addLog("EventsFragment: setupEvents: attached");

				// While the fetcher is still loading, all event content is cleared and only the
				// loading view is shown, so stale data is never displayed beside the spinner.
				if(_calendarFetcher.isLoading()){
					cleanCurrent();
					cleanNext();
					hidePending();
					setFree();
					_eventsView.setVisibility(View.GONE);
					if(_loadingView != null)
						_loadingView.setVisibility(View.VISIBLE);
					_main.addLog("EventsFragment: setupEvents: still loading calendarFetcher");
				}else{
					
					_eventItems = cleanEventItems(_eventItems);
					
					_eventsView.setVisibility(View.VISIBLE);
					_loadingView.setVisibility(View.GONE);
						
					// An empty list shows the free view with no current, next or pending content.
					if(_eventItems.size() == 0){
						hidePending();
						setFree();
						cleanCurrent();
						cleanNext();
						hideAttendees();
						_freeView.setVisibility(View.VISIBLE);
						_main.addLog("EventsFragment: setupEvents: list is empty");
					}
					
					if(_eventItems.size() > 0){
						_main.addLog("EventsFragment: setupEvents: more than 0 events");
						renderEvents();
					}
					// The activity receives the pruned list after each render, so other screens
					// see the same events as this one.
					_main.setEventList(_eventItems);
				}
				
			}else _main.addLog("EventsFragment: setupEvents: detached");
		}catch(Exception err){
			_main.addLog(err);
		}

		_main.addLog("EventsFragment: handleMessage: end");
	
	}
	
	/**
	 * Decides the screen state from the first event and the current clock, then fills the
	 * next-event slot. It can call itself again after auto-confirming a check-in.
	 */
	protected void renderEvents() {

		setupAvilableActions();

		Date time = _main.getClock();

		_main.setEventList(_eventItems);

		if(_eventItems.size() == 0){
			setFree();
			hidePending();
		}else{

			CalendarEvent firstEvent = _eventItems.get(0);
			CalendarEvent nextEvent = null;
			if(_eventItems.size() > 1)
				nextEvent = _eventItems.get(1);
			boolean pendingEnabled = _checkinHandler.getPendingEnabled();
			int minutes = ClockUtil.getTimeLeft(time, firstEvent.getBegin());
			// An event that is not yet running and starts more than 15 minutes away leaves the
			// room free. For example, at 9:00 a 9:20 meeting gives 20 minutes and shows free,
			// while a 9:10 meeting falls through to the pending check.
			if(!CalendarUtils.isCurrent(firstEvent, time) && minutes > 15){
				// In the free case, the first event moves into the next slot instead of the
				// current one.
				nextEvent = firstEvent;
				hidePending();
				setFree();
				_freeView.setVisibility(View.VISIBLE);
				_currentView.setVisibility(View.GONE);
				_currentView.setOnClickListener(null);
			}
			else{

				String organizer = firstEvent.getOrganizer();
				String title = firstEvent.getTitle();
				firstEvent.getAttendees();
				boolean showOrg = _eventOrgShow;
				//check if title is focus
				if(_titleFocus){
					title = firstEvent.getOrganizer(); //use the organizer as the title if focus
					organizer = firstEvent.getTitle(); //use the title as the organizer if focus
				}
					
				if(showOrg){
					_eventOrgView.setText(organizer);
					_eventOrgView.setVisibility(View.VISIBLE);
				}
				else _eventOrgView.setVisibility(View.GONE);
				
				// The title is hidden when it equals the organizer text, so the same words are not
				// shown twice.
				if(_eventTitleShow && !title.equals(organizer)){
					_eventTitleView.setText(title);
					_eventTitleView.setVisibility(View.VISIBLE);
				}
				else _eventTitleView.setVisibility(View.GONE);
			
				toggleAttendees();
				
				String newTime = ClockUtil.getPrettyTimeSpan(_main.getApplicationContext(), firstEvent, CalendarUtils.dateToCalendar(_now), TranslationUtils.getString(_prefs, "field_ut_text_46", getString(R.string.text_event_allday),_defaultTranslation), false);
				_eventTimeView.setText(newTime);

				_overridePending = firstEvent.getAllDay();


				// A running event is busy when it is all-day, when check-in is off, or when the
				// handler does not report it pending. Otherwise it depends on where the clock
				// falls relative to its start.
				if(CalendarUtils.isCurrent(firstEvent, time)){
					if(_overridePending || !pendingEnabled || !_checkinHandler.isPending(firstEvent)){
						setBusy(firstEvent);
				
					}else{
						// Inside the check-in span, the pending screen asks for confirmation.
						if(CalendarUtils.isInCheckinSpan(CalendarUtils.dateToCalendar(time), CalendarUtils.dateToCalendar(firstEvent.getBegin()), _checkinHandler)){
							setPending(firstEvent);
							showPending(firstEvent, true);
						}else{

							// Just past the check-in span, within pendingAfter plus 5 minutes of
							// the start, the event is confirmed automatically and the screen is
							// rendered again with the new approval state.
							if(CalendarUtils.isWithinIgnoreSpan(time, firstEvent.getBegin(),_checkinHandler.getPendingAfter() + 5)){
								doConfirm(firstEvent, true);
								hidePending();
								renderEvents();
							}else{
								hidePending();
								// Later than that, the unconfirmed meeting is flagged as expired
								// and cancelled. The cancel loader's notification then triggers a
								// clock tick that reloads the list.
								_main.flagExpiredMeeting(firstEvent);
								_eventCancelLoader.cancelEvent(firstEvent);
							}
						}
					}
				}else{
					// An upcoming event inside its check-in span can already show the pending
					// screen. Otherwise the room shows free, passing the event to the activity.
					if(pendingEnabled && _checkinHandler.isPending(firstEvent) && CalendarUtils.isInCheckinSpan(CalendarUtils.dateToCalendar(time), CalendarUtils.dateToCalendar(firstEvent.getBegin()), _checkinHandler)){
						setPending(firstEvent);
						showPending(firstEvent, true);
					}else{
						hidePending();
						setFree(firstEvent);
					}
				}
				_freeView.setVisibility(View.GONE);
				_currentView.setVisibility(View.VISIBLE);
			}

			// Runs in every non-empty case. nextEvent is either the second list item or, in the
			// free case, the first event itself.
			setupNextEvent(time, firstEvent, nextEvent,pendingEnabled);
			
		}
	}

	/*****************************************************************************************

	 * Setup the onclick actions for the views depending on which available actions the user has

	 *****************************************************************************************/
	protected void setupAvilableActions() {
		// Every navigation listener stores a target in pref_v4_go_to and then opens the menu, so
		// the menu reads that key to know which page to show.
		if(_quickbookEnabled){
			_quickbookIconView.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View source) {
							_prefs.edit().putString(EventsLogic.this.getString(R.string.pref_v4_go_to), "-quickbook").apply();
							_main.showMenu();
						}
					});

			_quickbookIconEventView.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View source) {
							_prefs.edit().putString(EventsLogic.this.getString(R.string.pref_v4_go_to), "-quickbook").apply();
							_main.showMenu();
						}
					});
		}

		_viewCalendarIconView.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View source) {
						_prefs.edit().putString(EventsLogic.this.getString(R.string.pref_v4_go_to), "-viewcalendar").apply();
						_main.showMenu();
					}
				});

		// add click event to view next event page

		_nextView.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View source) {
						_prefs.edit().putString(EventsLogic.this.getString(R.string.pref_v4_go_to), "-nextmeeting").apply();
						_main.showMenu();
					}
				});
		
		// The current-event tap and the edit icon are wired only when at least one of delete, end
		// early or extend is enabled.
		if(_enabledDelete || _enabledEndEarly || _enabledExtend){
			_currentView.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View source) {	
							_prefs.edit().putString(EventsLogic.this.getString(R.string.pref_v4_go_to), "-editevent").apply();
							_main.showMenu();
						}
					});
		
			View editIcon = _view.findViewById(R.id.v4_events_layout_event_edit);
			
			if(editIcon != null)
				editIcon.setVisibility(View.VISIBLE);
		}
			
	}


	/*****************************************************************************************

	 * Fill the view with data from the next event

	 *****************************************************************************************/

	protected void setupNextEvent(Date time, CalendarEvent firstEvent, CalendarEvent nextEvent,boolean pendingEnabled) {
		// When the first event is approved, the next event gets its own pending prompt if it is
		// unapproved and inside its check-in span. Otherwise, the first event is auto-confirmed
		// when the clock is within pendingAfter plus 5 minutes of its start and the next event is
		// unapproved.
		if(nextEvent != null){
			if(pendingEnabled && _checkinHandler.isApproved(firstEvent)){
				if(!_checkinHandler.isApproved(nextEvent))
					if(CalendarUtils.isInCheckinSpan(CalendarUtils.dateToCalendar(time), CalendarUtils.dateToCalendar(nextEvent.getBegin()), _checkinHandler)){
						showPending(nextEvent, false);
					}
			}else 
				if(CalendarUtils.isWithinIgnoreSpan(time, firstEvent.getBegin(), _checkinHandler.getPendingAfter() + 5) && !_checkinHandler.isApproved(nextEvent)) doConfirm(firstEvent, true);

			// titleText collects the text for the main next-event line: the organizer when shown,
			// then possibly " - " and the title.
			String title = "", organizer="", titleText="";	
			
			if(_titleFocus)
				title = nextEvent.getOrganizer();
			else title = nextEvent.getTitle();
			
			if(_titleFocus)
				organizer = nextEvent.getTitle();
			else organizer = nextEvent.getOrganizer();
			
			if(_eventOrgShow){
				titleText = organizer; 
			}
			
			// The two next-event views swap roles depending on orientation and organizer
			// visibility, so text is written through these locals rather than the fields.
			TextView eventNextTitleView = getNextEventTitleView(_eventNextTitleView, _eventNextView);
			TextView eventNextOrgView = getNextEventView(_eventNextView, _eventNextTitleView);
			
			
			// The title is added only when it is shown, non-empty and different from the
			// organizer.
			if(_eventTitleShow && !title.equals(organizer) && !title.equals("") ){
				// Unless the screen is in portrait or the major version is 6, title and organizer
				// are joined on one line as "organizer - title" and the separate title view is
				// hidden.
				if(ScreenUtils.getDeviceOrientation(getContext())!=Configuration.ORIENTATION_PORTRAIT && _main.getAppMajorVersion() != 6){
					if(_eventOrgShow){
						titleText += " - ";
					}
					titleText += title;
					eventNextTitleView.setText("");
					eventNextTitleView.setVisibility(View.GONE);
				}else{
					if(_eventOrgShow){
						eventNextTitleView.setText(title);
						eventNextTitleView.setVisibility(View.VISIBLE);
					}else{
						titleText = title;
						eventNextTitleView.setText("");
						eventNextTitleView.setVisibility(View.GONE);
					}	
				}
				
				
			}
			else if(_eventTitleShow && !_eventOrgShow) titleText = title;
			else {
				eventNextTitleView.setText("");
				eventNextTitleView.setVisibility(View.GONE);
			}
			
			// With neither organizer nor title shown, the main next-event line is blanked and
			// hidden, leaving only the time.
			if(!_eventOrgShow && !_eventTitleShow){
				eventNextOrgView.setText("");
				eventNextOrgView.setVisibility(View.GONE);
			}else{
				eventNextOrgView.setText(titleText);
				eventNextOrgView.setVisibility(View.VISIBLE);
			}	
			
			toggleAttendees();
			
			// The span is computed against _now from the last loadSync, not the clock value passed
			// in, and all-day events use the translated all-day label.
			String newNextTime = ClockUtil.getPrettyTimeSpan(_main.getApplicationContext(), nextEvent, CalendarUtils.dateToCalendar(_now), TranslationUtils.getString(_prefs, "field_ut_text_46", getString(R.string.text_event_allday),_defaultTranslation), false);

			_eventNextTimeView.setText(newNextTime);

			_nextView.setVisibility(View.VISIBLE);

		}else cleanNext();
	}


	/**
	 * The title and next views swap roles unless the organizer is shown and the screen is in
	 * portrait. Without the swap, the "title" slot is _eventNextView and the organizer slot is
	 * _eventNextTitleView.
	 */
	protected TextView getNextEventTitleView(TextView eventNextTitleView, TextView eventNextView){
		return !shouldSwitchEventNext() ? eventNextView : eventNextTitleView;
	}

	/**
	 * Swapping happens only when the organizer is shown and the device is in portrait.
	 */
	protected boolean shouldSwitchEventNext(){
		return _eventOrgShow && ScreenUtils.getDeviceOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT;
	}

	protected TextView getNextEventView(TextView eventNextView, TextView eventNextTitleView){
		return !shouldSwitchEventNext() ? eventNextTitleView : eventNextView;
	}

	/***************************************************************************************************
	 * 
	 * What to do depending on which update
	 * 
	 ***************************************************************************************************/


	@Override
	public void update(Observable observable, Object data) {
		// Each clock tick refreshes the battery text even when the fetcher is not ready, which is
		// when no sync or render happens.
		if(observable.equals(_clockObservable)){
			_levelBattery = _main.getBatteryInfo();
			_batteryView.setText(_levelBattery);
			_batteryView.postInvalidate();
			if(_main.isFetcherReady()){
				_main.addLog("EventsLogic: update: fetcher ready: true");
				loadSync();
			}else{
				_main.addLog("EventsLogic: update: fetcher not ready");
			}

		}else if(observable.equals(_eventObservable)){
			// Only the first event equal to the deleted one is removed, followed by a re-render.
			if(_main.isEventDeleted()){
				int i = 0;
				for(CalendarEvent e : _eventItems){
					if(e.equals(_main.getDeletedEvent())){
						// Breaking right after the removal keeps the for-each iterator from being
						// used on a modified list, which would throw
						// ConcurrentModificationException.
						_eventItems.remove(i);
						hidePending();
						setupEvents();
						break;
					}
					i++;
				}
			}
		}else if(observable.equals(_eventCancelLoader)){
			_main.triggerClockObservable("EventsLogic: update: _eventCancelLoader");
		}else if(observable.equals(_eventsLoader)){
			// On success, a non-push fetcher keeps syncNow set while a push fetcher clears it, so
			// push fetchers do not fetch again until the activity sets the flag. Warning "101" is
			// cleared.
			if(!_eventsLoader.hasErrors()){	
				if(!_calendarFetcher.isPush()){
					_main.setSyncNow(true);
					try{
						_main.getClock();
					}catch (Exception ex){
						InformationHandler.logException(_main, "EventsLogic", "update", ex);
					}
				}
				else _main.setSyncNow(false);
				_main.addLog("EventsLogic: update: new events: no errors");
				_eventItems = _eventsLoader.getEvents();
				_main.triggerWarningObservable("101", true);
			}
				
			else{
				// On failure, the cached list is kept minus ended events, syncNow is set so the
				// next tick retries, and warning "101" is raised.
				_main.setSyncNow(true);
				_main.addLog("EventsLogic: update: new events: has errors");
				_eventItems = cleanEventItems(_eventItems);
				_main.triggerWarningObservable("101", false);
			}
			
			setupEvents();
		}else if(observable.equals(_stateObservable)){
												
			// A true state detaches this fragment from the clock, event and loader sources and
			// clears any warning. False re-attaches them, but only while the fragment is added, so
			// a detached fragment stays silent.
			if(_main.getState()){
				if(_warningEvent != null ){
					_warningEvent.cleanWarning();
					_warningEvent.cancelWarningTimerTask();
				}
				_eventObservable.deleteObserver(this);
				_clockObservable.deleteObserver(this);
				_eventCancelLoader.deleteObserver(this);
				_eventsLoader.deleteObserver(this);
				if(_warningEvent != null){
					_warningEvent.hideWarning(true);
				}
			
			}
			else { 
				if(isAdded()){
					_eventObservable.addObserver(this);
					_clockObservable.addObserver(this);
					_eventCancelLoader.addObserver(this);
					_eventsLoader.addObserver(this);
				}
			}
		}
	}

	/**
	 * Besides hiding the pending panel, this re-arms _emailNotificationTrigger for the next
	 * pending episode.
	 */
	protected void hidePending() {
		_emailNotificationTrigger = true;
		_pendingView.setVisibility(View.GONE);
	}



	/**
	 * Both overloads paint the free colour. This one tells the activity there is no related event,
	 * while the other passes the upcoming event.
	 */
	protected void setFree() {
		try{
			setFreeView();
			_main.setFree(null);
		}catch(Exception ex){
			InformationHandler.logException(_main, "EventsFragment", "setFree", ex);
		}
	}
	
	protected void setFree(CalendarEvent current) {
		try{
			setFreeView();
			_main.setFree(current);
		}catch(Exception ex){
			InformationHandler.logException(_main, "EventsFragment", "setFree", ex);
		}
	}
	
	protected void setFreeView() {
		_eventsMainView.setBackgroundColor(_availableColor);
	}

	protected void setPending(CalendarEvent current) {
		try{
			setPendingView();
			_main.setPending(current);
		}catch(Exception ex){
			InformationHandler.logException(_main, "EventsFragment", "setPending", ex);
		}
	}
	
	protected void setPendingView() {
		_eventsMainView.setBackgroundColor(_pendingColor);
	}
	
	/**
	 * Busy also sets the counter label, which only shows on app versions 6 and later.
	 */
	protected void setBusy(CalendarEvent current) {
		try{
			
			setBusyView();
			_main.setBusy(current);
			setCounterText("Vacant in:");
		}catch(Exception ex){
			InformationHandler.logException(_main, "EventsFragment", "setBusy", ex);
		}
	}

	protected void setBusyView() {
		_eventsMainView.setBackgroundColor(_busyColor);
	}

	/**
	 * For the first event, approval happens only while the handler reports it pending. For a next
	 * event (firstEvent false), it is approved unconditionally.
	 */
	protected void doConfirm(CalendarEvent event, boolean firstEvent) {
		if(!firstEvent || _checkinHandler.isPending(event)){
			_checkinHandler.setApproved(event);
			_emailNotificationTrigger = true;
		}
	}
	

	protected void triggerNotificationMailSender() {}
	
	/**
	 * The current view is GONE so it frees its space, while cleanNext uses INVISIBLE so the next
	 * slot keeps its layout space.
	 */
	protected void cleanCurrent() {
		_currentView.setVisibility(View.GONE);
		_eventOrgView.setText("");
		_eventTimeView.setText("");

	}

	protected void cleanNext() {
		_nextView.setVisibility(View.INVISIBLE);
		_eventNextView.setText("");
		_eventNextTimeView.setText("");

	}

	/**************************************************************************************

	 * Show the pending screen for an upcoming meeting

	 **************************************************************************************/	
	protected void showPending(final CalendarEvent event, final boolean first) {


		// The pending panel is filled only when no warning is on screen. The current-event tap is
		// removed so only the confirm button acts while pending.
		if(_warningEvent != null && !_warningEvent.isWarningShowing() || _warningEvent == null ){
			_currentView.setOnClickListener(null);

			// Confirming approves the event, hides the panel and re-renders, so the screen moves
			// straight to busy or free.
			_pendingConfirmView.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View source) {	
							doConfirm(event, first);
							hidePending();
							renderEvents();
						}	
					});

			String title;
			//check if title is focus
			if(_titleFocus)
				title = event.getOrganizer(); //use the organizer as the title if focus
			else title = event.getTitle();

			String organizer;
			if(_titleFocus)
				organizer = event.getTitle(); //use the title as the organizer if focus


			else organizer = event.getOrganizer();

			// Built like the next-event line, for example "Organizer - Title" when both are shown
			// and differ, or just the title when the organizer is hidden.
			String meetingText = "";
			
			if(_eventOrgShow)
				meetingText = organizer; 
			
			if(!organizer.equals(title) && _eventTitleShow){
				if(_eventOrgShow)
					meetingText += " - ";
				meetingText += title;
			}
			_pendingMeetingView.setText(meetingText);


			String spanTime = ClockUtil.getPrettyTimeSpan(_main.getApplicationContext(), event, CalendarUtils.dateToCalendar(_now), TranslationUtils.getString(_prefs, "field_ut_text_46", getString(R.string.text_event_allday),_defaultTranslation), false);
			_pendingMeetingTimeView.setText(spanTime);
			// The check-in deadline is the event start plus pendingAfter minutes.
			Date checkinDeadline = new Date(event.getBegin().getTime() + (60000L * _checkinHandler.getPendingAfter()));
			// The time left is treated as milliseconds, truncated to whole minutes, reduced modulo
			// 60 and rounded up by one. For example, a 10:00 start with pendingAfter 10 viewed at
			// 10:03:30 leaves 390000 ms, which gives 6, shown as 7 minutes.
			int minutes = (int) ((CalendarUtils.getTimeLeft(_main.getClock(),checkinDeadline)/ (1000 * 60)) % 60) + 1;

			String msg = "("+ TranslationUtils.getString(_prefs, "field_ut_text_50", getString(R.string.text_events_pending_message_time),_defaultTranslation);
			msg += " " + minutes;
			msg += " " +  TranslationUtils.getString(_prefs, "field_ut_text_51", getString(R.string.text_time_minutes),_defaultTranslation) +  ")";

			_pendingTimeView.setText(msg);
			
			setCounterText("Meeting starts in:");

			_pendingView.setVisibility(View.VISIBLE);
		}
	}

	
	protected void showAttendees() {

	}
	
	protected void hideAttendees() {

	}
	
	protected void toggleAttendees() {
		
	}

	/**
	 * Re-reads the three action flags from preferences and returns true when any of them is
	 * enabled, updating the cached fields as a side effect.
	 */
	protected boolean toggleEditView() {
		//start check if edit view needed
		_enabledDelete = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_delete_enabled), true);
		_enabledEndEarly = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_endearly_enabled), true);
		_enabledExtend = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_extend_enabled), true);
		
		if(!_enabledDelete && !_enabledEndEarly && !_enabledExtend)
			return false;
		else return true;
		
	}
	

	/**
	 * Requires _roomNameView to be set by loadViews before it runs.
	 */
	protected void setupFragment() {
		_roomNameView.setText(_roomName);
	}
	

	
	/**
	 * Logs through the activity with the TAG prefix, unlike the direct _main.addLog calls
	 * elsewhere in this class.
	 */
	private void addLog(String msg){
		_gogetMain.addLog(String.format("%s: %s", TAG,msg));
	}


	
	/**
	 * The countdown label is only changed on app versions 6 and later, so older versions keep
	 * whatever text the layout provides.
	 */
	protected void setCounterText(String counterText) {
		if(_gogetMain.getAppMajorVersion() >= 6){
			_countDownCurrentText.setText(counterText);
		}		
	}


}
