/*
 * Writes a fixed demo configuration into the given SharedPreferences. It marks the app as demo and
 * registered, switches many features on or off, and stores the demo license, calendar source, room
 * name and remote-user strings. It also sets the numeric time and pending values, picks a text
 * scale by device type, and enables amenity options for app major version 5 and above. Nothing is
 * read back, and existing values for these keys are overwritten.
 */
package com.ixberio.roomdisplay.v4.library.demo;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.v4.library.R;

public class DemoMode {
	
	private SharedPreferences _prefs;
	private Context _context;
		
	/**
	 * Both arguments are kept as given; setupPreferences needs the context for its resource keys
	 * and for the tablet check.
	 */
	public DemoMode(Context context, SharedPreferences prefs){
		_context = context;
		_prefs = prefs;
	}
	
	public void setupPreferences(){
		// Each line opens its own editor and calls apply(), so every value is queued as a separate
		// asynchronous write rather than one batch. Readers still see each new value in memory as
		// soon as apply() returns.
		_prefs.edit().putBoolean(_context.getString(R.string.app_demo), true).apply();
		_prefs.edit().putBoolean(_context.getString(R.string.app_registered), true).apply();
		_prefs.edit().putBoolean(_context.getString(R.string.config_v4_networkcheck_enabled), false).apply();
		_prefs.edit().putBoolean(_context.getString(R.string.config_v4_autostart_enabled), true).apply();
		_prefs.edit().putBoolean(_context.getString(R.string.config_v4_nightscreen_enabled), true).apply();
		_prefs.edit().putBoolean(_context.getString(R.string.config_v4_bootup_enabled), true).apply();
		_prefs.edit().putBoolean(_context.getString(R.string.config_v4_update_enabled), true).apply();
		_prefs.edit().putBoolean(_context.getString(R.string.config_v4_hiddenmenu_enabled), false).apply();
		_prefs.edit().putBoolean(_context.getString(R.string.config_v4_show_title), true).apply();
		_prefs.edit().putBoolean(_context.getString(R.string.config_v4_show_organizer), true).apply();
		_prefs.edit().putBoolean(_context.getString(R.string.config_v4_hiddenmenu_enabled), false).apply();
		_prefs.edit().putBoolean(_context.getString(R.string.config_v4_repair_enabled), false).apply();
		_prefs.edit().putBoolean(_context.getString(R.string.config_v4_quickbook_enabled), true).apply();
		_prefs.edit().putBoolean(_context.getString(R.string.config_v4_title_focus), false).apply();
		// The only v6 key in the list, and it is written regardless of the major-version check
		// below.
		_prefs.edit().putBoolean(_context.getString(R.string.config_v6_pending_notification_mail), false).apply();
		_prefs.edit().putBoolean(_context.getString(R.string.config_led_enabled), true).apply();
		_prefs.edit().putBoolean(_context.getString(R.string.config_v4_showinput), true).apply();
		_prefs.edit().putBoolean(_context.getString(R.string.config_v4_delete_enabled), true).apply();
		_prefs.edit().putBoolean(_context.getString(R.string.config_v4_endearly_enabled), true).apply();
		_prefs.edit().putBoolean(_context.getString(R.string.config_v4_extend_enabled), true).apply();
		_prefs.edit().putBoolean(_context.getString(R.string.config_v4_pending_enabled), true).apply();
		_prefs.edit().putBoolean(_context.getString(R.string.config_v4_minimize_logo), true).apply();
		_prefs.edit().putString(_context.getString(R.string.app_licensekey), "demomode").apply();
		_prefs.edit().putString(_context.getString(R.string.config_v4_calendar_source), "demo").apply();
		_prefs.edit().putString(_context.getString(R.string.config_v4_roomname), "Demo Room").apply();
		_prefs.edit().putString(_context.getString(R.string.pref_v4_remote_username), "demomode").apply();
		_prefs.edit().putInt(_context.getString(R.string.config_v4_settings_version), 1).apply();
		// These 15s match the defaults CheckinHandler falls back to when the keys are absent.
		_prefs.edit().putInt(_context.getString(R.string.config_v4_pending_before), 15).apply();
		_prefs.edit().putInt(_context.getString(R.string.config_v4_pending_after), 15).apply();
		// ScreenUtils.isTablet decides the text scale: 0.6 on other devices, 1.0 on tablets.
		if (!ScreenUtils.isTablet(_context)){
			_prefs.edit().putFloat(_context.getString(R.string.config_v4_textscale), 0.6f).apply();
		} else {
			_prefs.edit().putFloat(_context.getString(R.string.config_v4_textscale), 1f).apply();
		}
		// These four keys are stored as longs, so reading them with getInt would throw
		// ClassCastException.
		_prefs.edit().putLong(_context.getString(R.string.config_v4_booking_available_from), 21600L).apply();
		_prefs.edit().putLong(_context.getString(R.string.config_v4_booking_available_to), 79200L).apply();
		_prefs.edit().putLong(_context.getString(R.string.config_v4_nightscreen_start), 64800L).apply();
		_prefs.edit().putLong(_context.getString(R.string.config_v4_nightscreen_end), 21600L).apply();
		// app_major_number must parse as an integer, or Integer.parseInt throws
		// NumberFormatException and the amenity keys are not written. For example, "5" or "6"
		// enables the block and "4" skips it.
		if (Integer.parseInt(_context.getString(R.string.app_major_number)) >= 5){// V5 only
			_prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_enabled), true).apply();
			_prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_seat_enabled), true).apply();
			// The seat amount is 6; every other amenity key is a boolean set to true.
			_prefs.edit().putInt(_context.getString(R.string.config_v5_amenities_seat_amount), 6).apply();
			_prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_equipment_button_1), true).apply();
			_prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_equipment_button_2), true).apply();
			_prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_equipment_button_3), true).apply();
			_prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_equipment_button_4), true).apply();
			_prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_equipment_button_5), true).apply();
			_prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_equipment_button_6), true).apply();
			_prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_equipment_button_7), true).apply();
			_prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_equipment_button_8), true).apply();
			_prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_service_button_1), true).apply();
			_prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_service_button_2), true).apply();
		}
	}
	
}
