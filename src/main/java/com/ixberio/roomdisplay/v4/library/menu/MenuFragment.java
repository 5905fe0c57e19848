/*
 * Builds the room display's start menu, whose rows open edit, calendar, quick-book, settings and
 * amenities screens as fragments that slide into the main activity's content view. onCreateView
 * caches the row layouts. onActivityCreated then reads feature flags from obscured shared
 * preferences and decides, by app major version and by those flags, which rows are shown and what
 * each opens. It then starts a five-minute timer that hides the back button and finally runs
 * checkGoTo. checkGoTo consumes a navigation command stored in preferences and opens the matching
 * screen directly.
 */
package com.ixberio.roomdisplay.v4.library.menu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.menu.amenities.AmenitiesButtonInfo;
import com.ixberio.roomdisplay.v4.library.menu.amenities.AmenitiesClass;
import com.ixberio.roomdisplay.v4.library.menu.calendar.MenuCalendarFragment;
import com.ixberio.roomdisplay.v4.library.menu.edit.MenuEditFragment;
import com.ixberio.roomdisplay.v4.library.menu.settings.MenuSettingsFragment;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.FragmentUtil;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.roomdisplay.v4.library.views.GoGetTextView;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Must be hosted by MainV4Activity, since onActivityCreated casts the activity to it and every
 * handler calls back into it.
 */
public class MenuFragment extends Fragment {
	protected static final String TAG 		= "MenuFragment";

	protected MainV4Activity	_main;
	protected View 				_view;

	protected LinearLayout 		_editView;
	protected LinearLayout 		_calendarView;
	protected LinearLayout 		_quickBookView;
	protected LinearLayout 		_settingsView;
	protected LinearLayout 		_amenetiesView;
	
	
	protected MenuEditFragment 		_editFrag;
	protected MenuCalendarFragment 	_calendarFrag;
	protected Fragment 				_bookFrag;
	protected MenuSettingsFragment 	_settingsFrag;

	/**
	 * Edit action flags set by loadSettings; the edit row and the -editevent command are offered
	 * only when at least one of them is true.
	 */
	private boolean 			_enabledEndEarly;
	private boolean 			_enabledExtend;
	private boolean 			_enabledDelete;
	/**
	 * Boxed Boolean, unboxed where the quick-book row and the -quickbook command are decided.
	 */
	private Boolean 			_quickbookEnabled;
	protected AmenitiesClass   			_ameneties;

	private boolean 			_amenetiesEnabled;
	
	/**
	 * Obscured wrapper over the default shared preferences, created in onActivityCreated; all
	 * flags and the go-to command are read and written through it.
	 */
	private SharedPreferences _prefs;
	/**
	 * Also handed to the activity through setHideMenuTimer once scheduled.
	 */
	private Timer _hideMenuTimer;
	private HideMenuTimerTask _hideMenuTimerTask;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only inflates and looks up the row views; listeners and visibility are set in
		// onActivityCreated, which needs the hosting activity.
		_view 				= inflater.inflate(R.layout.v4_menu_fragment, container, false);
		_editView 			= (LinearLayout)_view.findViewById(R.id.v4_menustart_layout_edit);
		_calendarView 		= (LinearLayout)_view.findViewById(R.id.v4_menustart_layout_calendar);
		_quickBookView 		= (LinearLayout)_view.findViewById(R.id.v4_menustart_layout_quickbook);
		_settingsView 		= (LinearLayout)_view.findViewById(R.id.v4_menustart_layout_settings);
		_amenetiesView 		= (LinearLayout)_view.findViewById(R.id.v4_menustart_layout_amenities);
		return _view;
	}
	
	/**
	 * Amenities navigation command; unlike the other go-to commands it is stripped with
	 * removeCommand, which repeats until no occurrence is left.
	 */
	public static final String AMENITIES_COMMAND = "-amenities";
	
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setRetainInstance(false);

		_prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
		_main = (MainV4Activity)getActivity();
		_main.addLog("MenuFragment: onActivityCreated: start");
		
		try {
			// Flags must be loaded before the rows below are configured, because every visibility
			// and listener decision reads them.
			loadSettings();
			
			_editFrag = new MenuEditFragment();

			// Calendar and settings fragments are first looked up by tag, so an instance the
			// fragment manager already holds is reused.
			_calendarFrag = getOrCreateCalendarFragment();
			
			_settingsFrag =  getMenuSettingsFragment();
            _ameneties =new AmenitiesClass();

			// from version 6 on, the edit option is hidden when there are no rooms nearby
			boolean editEnabled = true;
			if (!_main.hasRoomsNearby() && _main.getAppMajorVersion() >= 6) {
				editEnabled = false;
			}
			if (editEnabled) {
				_editView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							String tag = "";
							if (_main.getAppMajorVersion() >= 6) {
								// Guard shared by every row handler: nothing opens while any of
								// the five sub-fragments is added, so repeated taps cannot stack
								// screens. From major version 6 this row opens _bookFrag under tag
								// showBook instead of the edit fragment.
								if (!(_editFrag.isAdded() || _calendarFrag.isAdded() || _settingsFrag.isAdded() || _ameneties.isAdded() || (_bookFrag != null && _bookFrag.isAdded()))) {
									tag = "showBook";
									// Second check against the fragment manager by tag; when a
									// fragment with that tag already exists, only a message is
									// logged.
									if (_main.getSupportFragmentManager().findFragmentByTag(tag) == null)
									FragmentUtil.addFragment(getActivity(), _bookFrag, tag, _main.getMainContentView(), R.anim.v4_slide_in_right, true);
									else
										_main.addMessage(String.format("%s: Trying to add an already existing fragment. Tag: %s", TAG, tag));
								}
							} else {
								tag = "MenuEdit";
								if (!(_editFrag.isAdded() || _calendarFrag.isAdded() || _settingsFrag.isAdded() || _ameneties.isAdded() || (_bookFrag != null && _bookFrag.isAdded()))) {
									if (_main.getSupportFragmentManager().findFragmentByTag(tag) == null)
									FragmentUtil.addFragment(getActivity(), _editFrag, tag, _main.getMainContentView(), R.anim.v4_slide_in_right, true);
									else
										_main.addMessage(String.format("%s: Trying to add an already existing fragment. Tag: %s", TAG, tag));
								}
							}
						} catch (Throwable ex) {
							InformationHandler.logException(_main, TAG, "onClick", ex);
						}
					}
				});
				_editView.setVisibility(View.VISIBLE);
			} else {
				_editView.setVisibility(View.GONE);
			}

			_settingsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    try {
						String tag = "MenuSettings";
						if (!(_editFrag.isAdded() || _calendarFrag.isAdded() || _settingsFrag.isAdded() || _ameneties.isAdded() || (_bookFrag != null && _bookFrag.isAdded()))) {
							if (_main.getSupportFragmentManager().findFragmentByTag(tag) == null)
							FragmentUtil.addFragment(getActivity(), _settingsFrag, tag, _main.getMainContentView(), R.anim.v4_slide_in_right, true);
							else
								_main.addMessage(String.format("%s: Trying to add an already existing fragment. Tag: %s", TAG, tag));
						}
                    }
                    catch (Exception ex) {
                        InformationHandler.logException(getActivity(), TAG, "_settingsView.onClick", ex);
                    }
				}
			});

			try {

                // Major version 5 and up gives amenities their own row; older versions reuse that
                // row as the settings entry.
                if (_main.getAppMajorVersion() >= 5) {
					boolean hasAmenities=false;
                    // hasAmenities turns true once any button reports enabled, and after that the
                    // short-circuit skips further getEnabled calls. Example: flags false, true,
                    // false make the first pass continue, the second set the flag, and the third
                    // set it again without asking the button.
                    for ( AmenitiesButtonInfo.AmenitiesButtons button : AmenitiesButtonInfo.AmenitiesButtons.values()) {
						if (!(hasAmenities||button.getEnabled(_prefs,_main))) continue;
						hasAmenities=true;
					}

					// Unless both the amenities preference and an enabled button hold, the row
					// gets no listener and is made invisible, which keeps its layout space.
					if (_amenetiesEnabled&& hasAmenities) {

						_amenetiesView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								String tag = "";
								if (!(_editFrag.isAdded() || _calendarFrag.isAdded() || _settingsFrag.isAdded() || _ameneties.isAdded() || (_bookFrag != null && _bookFrag.isAdded()))) {
									tag = "MenuAmeneties";
									FragmentUtil.addFragment(getActivity(), _ameneties, tag, _main.getMainContentView(), R.anim.v4_slide_in_right, true);
								}
							}
						});
					} else _amenetiesView.setVisibility(View.INVISIBLE);
				} else {
					// On older versions the amenities row opens the settings fragment under the
					// same MenuSettings tag, and the separate settings row is removed below.
					_amenetiesView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							try {
								String tag = "MenuSettings";
								if (!(_editFrag.isAdded() || _calendarFrag.isAdded() || _settingsFrag.isAdded() || _ameneties.isAdded() || (_bookFrag != null && _bookFrag.isAdded()))) {
									if (_main.getSupportFragmentManager().findFragmentByTag(tag) == null)
										FragmentUtil.addFragment(getActivity(), _settingsFrag, tag, _main.getMainContentView(), R.anim.v4_slide_in_right, true);
									else
										_main.addMessage(String.format("%s: Trying to add an already existing fragment. Tag: %s", TAG, tag));
								}
							} catch (Exception ex) {
								InformationHandler.logException(getActivity(), TAG, "_settingsView.onClick", ex);
							}
						}
					});
					_settingsView.setVisibility(View.GONE);
					// Icon and label are switched to settings ones; both lookups are null-checked,
					// so a layout without these views is skipped rather than failing.
					ImageView icon = (ImageView) _view.findViewById(R.id.v4_menustart_image_amenities);
					if (icon != null) {
						icon.setImageResource(R.drawable.icon_settings_old);
					}

					// The translation default flag and key field_ut_text_15 choose the label,
					// falling back to the text_menu_settings string resource.
					boolean defaultTranslation = PreferenceWrapper.getBoolean(_prefs, getActivity().getString(R.string.config_v4_translation_default), true);
					GoGetTextView textView = (GoGetTextView) _view.findViewById(R.id.v4_menustart_text_amenities);
					if (textView != null) {
						String newText = TranslationUtils.getString(_prefs, "field_ut_text_15", getActivity().getString(R.string.text_menu_settings), defaultTranslation);
						textView.setText(newText);

					}
				}
			} catch (Exception ex) {
				// Catching here keeps a failure in the amenities setup from skipping the calendar,
				// quick-book and timer setup below.
				InformationHandler.logException(_main, TAG, "onActivityCreate", ex);
			}

			// Calendar and quick-book rows open the same _calendarFrag under tag MenuCalendar and
			// differ only in the quickbook argument. setArguments is called only after the guard
			// has found the fragment not added.
			_calendarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String tag = "";
						if (!(_editFrag.isAdded() || _calendarFrag.isAdded() || _settingsFrag.isAdded() || _ameneties.isAdded() || (_bookFrag != null && _bookFrag.isAdded()))) {
							tag = "MenuCalendar";
							Bundle data = new Bundle();
							data.putBoolean("quickbook", false);
							_calendarFrag.setArguments(data);
							FragmentUtil.addFragment(getActivity(), _calendarFrag, tag, _main.getMainContentView(), R.anim.v4_slide_in_right, true);
						}
					} catch (Throwable ex){
						InformationHandler.logException(_main, TAG, "onClick", ex);
					}
				}
			});
			if (_quickbookEnabled) {
				_quickBookView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							String tag = "";
							if (!(_editFrag.isAdded() || _calendarFrag.isAdded() || _settingsFrag.isAdded() || _ameneties.isAdded() || (_bookFrag != null && _bookFrag.isAdded()))) {
								tag = "MenuCalendar";
								Bundle data = new Bundle();
								data.putBoolean("quickbook", true);
								_calendarFrag.setArguments(data);
								FragmentUtil.addFragment(getActivity(), _calendarFrag, tag, _main.getMainContentView(), R.anim.v4_slide_in_right, true);
							}
						} catch (Throwable ex){
							InformationHandler.logException(_main, TAG, "onClick", ex);
						}
					}
				});
			} else {
				// With quick-book disabled the row is removed and has no listener; checkGoTo also
				// ignores -quickbook in that case.
				_quickBookView.setVisibility(View.GONE);
			}

			// Runs after the version check, and keeps the edit view hidden where that check hid it.
			if (editEnabled && (_enabledDelete || _enabledEndEarly || _enabledExtend)) {
				_editView.setVisibility(View.VISIBLE);
			} else {
				_editView.setVisibility(View.GONE);
			}

			// Shows the back button for this fragment; the timer below hides it again.
			_main.showBackButton(0,this);

			// Start a new hide menu timer
			_hideMenuTimer = new Timer();
			_hideMenuTimerTask = new HideMenuTimerTask();
			// 300000 ms is five minutes, after which HideMenuTimerTask hides the back button.
			_hideMenuTimer.schedule(_hideMenuTimerTask, 300000L);
			_main.setHideMenuTimer(_hideMenuTimer);
			// Runs last, so a pending go-to command opens its screen only after the menu rows are
			// set up.
			checkGoTo();
			_main.addLog("MenuFragment: onActivityCreated: done");
		} catch(Exception ex) {
            InformationHandler.logException(_main, TAG, "onActivityCreate", ex);
        }
	}
	
	/**
	 * Prefers the field, then a fragment already registered under MenuCalendar, and creates a new
	 * one only when both are null.
	 */
	private MenuCalendarFragment getOrCreateCalendarFragment() {
		if (_calendarFrag==null) {
			_calendarFrag = (MenuCalendarFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MenuCalendar");
		} 
		if (_calendarFrag==null) {
			_calendarFrag = new MenuCalendarFragment();
		}
		return _calendarFrag;
	}
	

	/**
	 * Reads the pref_v4_go_to string and handles only the first command it contains, checked in
	 * the order viewcalendar, quickbook, nextmeeting, book_timeslot, editevent, settings,
	 * amenities. Each branch strips its command, writes the remainder back with apply and then
	 * opens the screen, so a command is consumed once. An empty or unmatched value opens nothing.
	 */
	private void checkGoTo() {
		try {
			String goTo = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_go_to), "");
			_main.addLog("MenuFragment: checkGoTo: " + goTo);
			if (goTo.contains("-viewcalendar")) {
				goTo = goTo.replace("-viewcalendar", "");
				_prefs.edit().putString(getString(R.string.pref_v4_go_to), goTo).apply();
				Bundle data = new Bundle();
				data.putBoolean("quickbook", false);
				// getEventIDGoTo reads the stored value again and turns it into the selected event
				// id, clearing the preference as it does so.
				data.putString("selectedeventid", getEventIDGoTo());
				_calendarFrag.setArguments(data);
				FragmentUtil.addFragment(getActivity(), _calendarFrag, "MenuCalendar", _main.getMainContentView(), R.anim.v4_slide_in_right, true);
			}  else if (_quickbookEnabled && goTo.contains("-quickbook")) {
				goTo = goTo.replace("-quickbook", "");
				_prefs.edit().putString(getString(R.string.pref_v4_go_to), goTo).apply();
				Bundle data = new Bundle();
				data.putBoolean("quickbook", true);
				data.putString("selectedeventid", "");
				_calendarFrag.setArguments(data);
				FragmentUtil.addFragment(getActivity(), _calendarFrag, "MenuCalendar", _main.getMainContentView(), R.anim.v4_slide_in_right, true);
			} else if (_main.getEventList() != null && goTo.contains("-nextmeeting")) {
				// Uses the begin time of the second event when the list has two or more, or of the
				// only event when it has one. With an empty list startTime stays 0, and no
				// start_time argument is passed.
				long startTime=0;
				if (_main.getEventList().size() > 1 ) startTime =_main.getEventList().get(1).getBegin().getTime();
				else if (_main.getEventList().size()==1) startTime =_main.getEventList().get(0).getBegin().getTime();
				
				goTo = goTo.replace("-nextmeeting", "");
				_prefs.edit().putString(getString(R.string.pref_v4_go_to), goTo).apply();
				Bundle data = new Bundle();
				data.putBoolean("quickbook", false);
				data.putString("selectedeventid", "");
				if (startTime!=0)data.putLong("start_time", startTime);
				_calendarFrag.setArguments(data);
				FragmentUtil.addFragment(getActivity(), _calendarFrag, "MenuCalendar", _main.getMainContentView(), R.anim.v4_slide_in_right, true);
				
			} else if (goTo.contains("-book_timeslot")) {
				// The time comes from pref_v4_go_to_time; 0, the default when that key is unset,
				// means no start_time argument is passed.
				long startTime=_prefs.getLong(getString(R.string.pref_v4_go_to_time), 0);
				goTo = goTo.replace("-book_timeslot", "");
				_prefs.edit().putString(getString(R.string.pref_v4_go_to), goTo).apply();
				Bundle data = new Bundle();
				data.putBoolean("quickbook", true);
				data.putString("selectedeventid", "");
				if (startTime!=0)data.putLong("start_time", startTime);
				_calendarFrag.setArguments(data);
				FragmentUtil.addFragment(getActivity(), _calendarFrag, "MenuCalendar", _main.getMainContentView(), R.anim.v4_slide_in_right, true);
				
			} else if ((_enabledDelete || _enabledEndEarly || _enabledExtend) && goTo.contains("-editevent")) {
				goTo = goTo.replace("-editevent", "");
				_prefs.edit().putString(getString(R.string.pref_v4_go_to), goTo).apply();
				FragmentUtil.addFragment(getActivity(), _editFrag, "MenuEdit", _main.getMainContentView(), R.anim.v4_slide_in_right, true);
				
			} else if (goTo.contains("-settings")) {
				goTo = goTo.replace("-settings", "");
				_prefs.edit().putString(getString(R.string.pref_v4_go_to), goTo).apply();
				FragmentUtil.addFragment(getActivity(), _settingsFrag, "MenuSettings", _main.getMainContentView(), R.anim.v4_slide_in_right, true);
			}else if (goTo.contains(AMENITIES_COMMAND)) {
				goTo = removeCommand(goTo,AMENITIES_COMMAND);
				_prefs.edit().putString(getString(R.string.pref_v4_go_to), goTo).apply();
				FragmentUtil.addFragment(getActivity(), _ameneties, "MenuAmeneties", _main.getMainContentView(), R.anim.v4_slide_in_right, true);
			}
		} catch (Throwable ex) {
			InformationHandler.logException(_main, TAG, "checkGoTo", ex);
		}
	}
	
	/**
	 * Strips every hyphen from the stored go-to value and returns the remainder as the event id.
	 * Replacing that value with itself leaves an empty string, which is then stored. Example: a
	 * stored -42 returns 42 and clears the preference. An empty value returns an empty id and
	 * writes nothing.
	 */
	private String getEventIDGoTo() {
		String eventid = "";
		String goTo = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_go_to), "");
		if (!goTo.isEmpty()) {
			goTo = goTo.replace("-", "");
			eventid = goTo;
			goTo = goTo.replace(eventid, "");
			_prefs.edit().putString(getString(R.string.pref_v4_go_to), goTo).apply();
		}
		return eventid;
	}
	
	
	/**
	 * Loops because one removal can join characters into a new occurrence. Example:
	 * --amenitiesamenities becomes -amenities after the first pass and an empty string after the
	 * second.
	 */
	private String removeCommand(String text, String command) {
		String txt=text;
		while (txt.contains(command)) {
			txt=txt.replace(command, "");
		}
		return txt;
	}
	
	/**
	 * Timer callbacks run on the Timer's own background thread, so the back button is hidden
	 * through runOnUiThread.
	 */
	class HideMenuTimerTask extends TimerTask {
		@Override
		public void run() {
			_main.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_main.hideBackButton(0);
				}
			});
		}
	}
	
	/**
	 * Same lookup order as the calendar fragment: field, then the fragment registered under
	 * MenuSettings, then a new instance.
	 */
	protected MenuSettingsFragment getMenuSettingsFragment() {
		if (_settingsFrag == null) {
			_settingsFrag = (MenuSettingsFragment)getActivity().getSupportFragmentManager().findFragmentByTag("MenuSettings");
		}
		if (_settingsFrag == null) {
			_settingsFrag = new MenuSettingsFragment();
		}
		return _settingsFrag;
	}

	/**
	 * Defaults are true for delete, end-early, extend and quick-book, and false for amenities. Any
	 * exception is logged, and fields not yet assigned keep their previous values.
	 */
	private void loadSettings() {
		try {
			_enabledDelete 		= PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_delete_enabled), true);
			_enabledEndEarly 	= PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_endearly_enabled), true);
			_enabledExtend   	= PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_extend_enabled), true);
			_quickbookEnabled   = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_quickbook_enabled), true);
			_amenetiesEnabled   	= PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v5_amenities_enabled), false);
		}
		catch (Exception err) {_main.addLog(err);}
	}


	
}
