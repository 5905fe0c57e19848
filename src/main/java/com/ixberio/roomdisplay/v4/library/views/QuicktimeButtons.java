/*
 * Holds five quick-time buttons whose meaning comes from the label in each button's first child.
 * setOnButtonPressListener reads these labels and routes taps to one of three listener callbacks:
 * increase, decrease or a fixed value. It must be called after onCreateView, since it searches the
 * inflated view.
 */
package com.ixberio.roomdisplay.v4.library.views;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Date;

public class QuicktimeButtons extends Fragment {
    private ImageView _logoView;
    private ImageView _logoMinimizedView;
    private TextView _clockView;
    private TextView _dateView;
    private TextView _interactView;
    private MainV4Activity _main;
    private SharedPreferences _prefs;
    private View _view;
    private boolean _minimizeLogo;
    private Date _time;
    private String _timeValue = "";
    private String _dateValue = "";

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        this._view = inflater.inflate( R.layout.v4_quicktime_buttons, container, false );

        return this._view;
    }

    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        setRetainInstance( false );

        this._prefs = new ObscuredSharedPreferences( this.getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences( this.getActivity().getApplicationContext() ) );

        // The cast requires the host to be a MainV4Activity. Here _main is used only for error
        // logging.
        this._main = (MainV4Activity)this.getActivity();

        this.loadSettings();
    }

    private void loadSettings() {
    }

    /**
     * Reads each label once, at call time, so changing a label later does not change its routing.
     * Calling this again replaces the earlier listeners.
     */
    public void setOnButtonPressListener(final IButtonPressListener listener) {
        int[] buttons = new int[] {
                R.id.v4_quick_button_1,
                R.id.v4_quick_button_2,
                R.id.v4_quick_button_3,
                R.id.v4_quick_button_4,
                R.id.v4_quick_button_5
                };
        for( int button_id : buttons ) {
            LinearLayout button = (LinearLayout)this._view.findViewById( button_id );
            // A button with no children, or whose first child is not a TextView, gets no listener.
            if( button.getChildCount() >= 1 ) {
                try {
                    if( button.getChildAt( 0 ) instanceof TextView) {

                        String textview_value = ((TextView) button.getChildAt( 0 )).getText().toString();
                        // "+" and "-" map to the step callbacks, and every other label is treated
                        // as a number.
                        if( textview_value.equals("+") ) {
                            button.setOnClickListener( new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listener.onButtonIncreasePress();
                                }
                            } );
                        } else if( textview_value.equals("-") ) {
                            button.setOnClickListener( new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listener.onButtonDecreasePress();
                                }
                            } );
                        } else {
                            // A label such as "15" produces onButtonValuePress(15). A non-numeric
                            // label throws NumberFormatException, which is logged below. That
                            // button is left without a listener, and the loop continues with the
                            // next one.
                            final int time_value = Integer.parseInt( textview_value );
                            button.setOnClickListener( new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listener.onButtonValuePress( time_value );
                                }
                            } );
                        }
                    }
                } catch( Exception ex ) {
                    InformationHandler.logException( _main, "QuicktimeButtons", "setOnButtonPressListener", ex );
                }
            }
        }
    }

    /**
     * Callbacks for the quick buttons. timeValue is the integer parsed from the pressed button's
     * label.
     */
    public interface IButtonPressListener {
        void onButtonIncreasePress();
        void onButtonDecreasePress();
        void onButtonValuePress( int timeValue );
    }
}
