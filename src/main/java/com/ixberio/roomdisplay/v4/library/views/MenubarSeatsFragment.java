/*
 * Shows the room's seat count in the menu bar and opens the main menu when tapped. Once the
 * activity exists it reads obscured shared preferences. If seat display is off, the view is made
 * invisible. Otherwise the count is shown, and the click listener is chosen by whether any amenity
 * button is enabled.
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

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.menu.amenities.AmenitiesButtonInfo;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

public class MenubarSeatsFragment extends Fragment {
    private GoGetActivity _main;
    private View _view;
    private SharedPreferences _prefs;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        _view = inflater.inflate( R.layout.v4_menubar_seats, container, false );

        return _view;
    }

    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        setRetainInstance( false );

        // Preferences are read through ObscuredSharedPreferences layered over the default
        // preferences, the same wrapping QuicktimeButtons uses.
        this._prefs = new ObscuredSharedPreferences( this.getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences( this.getActivity().getApplicationContext() ) );

        // _main stays null when the host is not an IMainActivity. The click listeners then do
        // nothing, because null fails their instanceof check.
        if( this.getActivity() instanceof IMainActivity ) {
            this._main = (GoGetActivity)this.getActivity();
        }

        // Called only after the view exists, because loadSettings touches _view.
        this.loadSettings();
    }

    private void loadSettings() {
        try {
            if( this._prefs != null ) {
                // Ends up true only when amenities are enabled and at least one AmenitiesButtons
                // value reports itself enabled. The loop stops at the first enabled button.
                boolean amenitiesNotEmpty = false;
                if( PreferenceWrapper.getBoolean( this._prefs, this.getActivity().getString( R.string.config_v5_amenities_enabled ), false ) ) {
                    for( AmenitiesButtonInfo.AmenitiesButtons button : AmenitiesButtonInfo.AmenitiesButtons.values() ) {
                        if( amenitiesNotEmpty || button.getEnabled( this._prefs, this._main ) ) {
                            amenitiesNotEmpty = true;
                        } else {
                            amenitiesNotEmpty = false;
                        }
                        if( amenitiesNotEmpty ) {
                            break;
                        }
                    }
                }

                if( !PreferenceWrapper.getBoolean( this._prefs, this.getActivity().getString( R.string.config_v5_amenities_seat_enabled ), false ) ) {
                    // INVISIBLE keeps the view's space in the menu bar, whereas GONE would
                    // collapse it.
                    this._view.setVisibility( View.INVISIBLE );
                } else {
                    // Defaults to 6 when unset. The format uses the grouping separators of the
                    // configured locale, so 1200 shows as "1,200" in English and "1.200" in
                    // German.
                    int seat_amount = PreferenceWrapper.getInt(this._prefs, this.getActivity().getString( R.string.config_v5_amenities_seat_amount ), 6 );
                    String text = String.format( getResources().getConfiguration().locale, "%,d", seat_amount );

                    getSeatCountView().setText( text );

                    if( amenitiesNotEmpty ) {
                        this._view.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                if( _main instanceof MainV4Activity ) {
                                    // Stores "-amenities" under the go-to preference key before
                                    // opening the menu, so that value is already set when showMenu
                                    // runs.
                                    _prefs.edit().putString( getString( R.string.pref_v4_go_to ), "-amenities" ).apply();
                                    ((MainV4Activity) _main).showMenu();
                                }
                            }
                        } );
                    } else {
                        this._view.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                if( _main instanceof MainV4Activity ) {
                                    ((MainV4Activity) _main).showMenu();
                                }
                            }
                        } );
                    }
                }
            }
        } catch( Exception err ) {
            // _main is null for other hosts, which this handler takes.
            InformationHandler.logException( this._main, "MenubarSeatsFragment", "loadSettings", err );
        }
    }

    /**
     * Looked up on every call, so onCreateView must have run first.
     */
    private TextView getSeatCountView() {
        return ( (TextView)this._view.findViewById( R.id.v4_menubar_seat_textview ) );
    }
}
