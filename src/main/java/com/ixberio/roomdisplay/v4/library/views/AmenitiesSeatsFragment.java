/*
 * Shows the configured seat count for amenities. It reads the count from obscured shared
 * preferences once the host activity exists, and hides the whole view when the feature is
 * disabled.
 */
package com.ixberio.roomdisplay.v4.library.views;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

public class AmenitiesSeatsFragment extends Fragment{

	private View _view;
	private SharedPreferences _prefs;
	private GoGetActivity _main;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.v4_amenities_seats, container, false);		
		return _view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(false);
		// Default preferences are wrapped in ObscuredSharedPreferences, and every read goes
		// through PreferenceWrapper.
		_prefs = new ObscuredSharedPreferences(getActivity()
				.getApplicationContext(), PreferenceManager
				.getDefaultSharedPreferences(getActivity()
						.getApplicationContext()));
		if (getActivity() instanceof GoGetActivity) {
			_main = (GoGetActivity) getActivity();
		}
		// This runs after onCreateView, so _view is already inflated.
		loadSettings();
	}
	
	private void loadSettings() {
		try {
			if (_prefs != null) {
				if(PreferenceWrapper.getBoolean(_prefs, getActivity().getString(R.string.config_v5_amenities_seat_enabled), false)) {
					// If no amount is stored, 6 is used.
					int seat_amount = PreferenceWrapper.getInt(_prefs, getActivity().getString(R.string.config_v5_amenities_seat_amount), 6);
					// The count is formatted with grouping for the current locale, so 1200 shows
					// as "1,200" under an English locale.
					String text = String.format(getResources().getConfiguration().locale, "%,d", seat_amount);
					getSeatCountView().setText(text);
		
				}else{//not enabled so hide
					// INVISIBLE keeps the view's layout space, unlike GONE.
					_view.setVisibility(View.INVISIBLE);
				}
			}			
		} catch (Exception err) {
			_main.addLog(err);
		}
	}
	
	private TextView getSeatCountView() {
		return (TextView) _view.findViewById(R.id.v4_amenities_seat_textview);
	}
}
