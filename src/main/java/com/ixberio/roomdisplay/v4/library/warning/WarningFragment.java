/*
 * Holds the warning banner views and carries out the show, hide, text and progress calls that
 * WarningEvent makes through WarningFragmentInterface. The WarningEvent must be handed over with
 * registerWarningEvent before onActivityCreated, which looks up the views and then registers this
 * fragment back with it; in any other order WarningEvent never gets a fragment. User actions flow
 * the other way: the hide button calls hideWarning(true), and the repair button sets the
 * repair-start preference and calls doRepair.
 */
package com.ixberio.roomdisplay.v4.library.warning;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.events.EventsFragment;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

public class WarningFragment
        extends Fragment
        implements WarningFragmentInterface
{
    private GoGetActivity _main;
    private WarningEvent _warningEvent;
    private EventsFragment _eventsFragment;
    private View _view;

    //Warning view item
    private FrameLayout _warningView;
    private TextView _warningMessage;
    private LinearLayout _hideWarningView;
    private LinearLayout _repairWarningView;
    private LinearLayout _repairProgressView;
    private TextView _repairWarningInfoView;

    private SharedPreferences _prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //-----------------------------------------------------//
        // Set the layout
        //-----------------------------------------------------//

        _view = inflater.inflate(R.layout.v4_warning_fragment, container, false);

        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Not retained, so after the activity is recreated the fragment and its views are built
        // anew, and the new instance needs the WarningEvent handed to it again.
        setRetainInstance(false);

        // Called for its side effect of caching the activity in _main.
        getMain();

        _main.addLog("WarningFragment: onActivityCreated: start");

        // Uses the same wrapper over the default preferences as WarningEvent, so the repair-start
        // flag written by the repair button is visible there.
        _prefs = new ObscuredSharedPreferences(_main.getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(_main.getApplicationContext())); //standard

        //find warning views
        _warningView = (FrameLayout)_view.findViewById(R.id.v4_events_layout_warning);
        _warningMessage = (TextView)_view.findViewById(R.id.v4_events_warning_text_message);
        _hideWarningView = (LinearLayout) _view.findViewById(R.id.v4_events_warning_layout_hide);
        _repairWarningView = (LinearLayout) _view.findViewById(R.id.v4_events_warning_layout_repair);
        _repairWarningInfoView = (TextView)_view.findViewById(R.id.v4_events_warning_text_repair_info);
        _repairProgressView = (LinearLayout) _view.findViewById(R.id.v4_events_warning_progress_repair);

        // Registration comes after the view lookups, so any call WarningEvent makes back into this
        // fragment finds them set.
        if(_warningEvent != null)
        {
            _warningEvent.registerWarningFragment(this);
        }

        _main.addLog("WarningFragment: onActivityCreated: done");
    }

    @Override
    public void hideWarning()
    {
        _warningView.setVisibility(View.GONE);
    }

    @Override
    public void showWarning()
    {
        //Add listener to hide warning
        _hideWarningView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _warningEvent.hideWarning(true);
            }
        });

        _warningView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showProgress()
    {
        // Progress replaces the repair button; hideProgress does not bring the button back, and
        // only showRepairWarning does.
        _repairWarningView.setVisibility(View.GONE);
        _repairProgressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress()
    {
        _repairProgressView.setVisibility(View.GONE);
    }

    @Override
    public void setWarningText(String message)
    {
        _warningMessage.setText(message);
    }

    @Override
    public String getWarningText()
    {
        return _warningMessage.getText().toString();
    }

    @Override
    public void showRepairWarning()
    {
        _repairWarningInfoView.setVisibility(View.VISIBLE);
        _repairWarningView.setVisibility(View.VISIBLE);

        _repairWarningView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The flag is written before doRepair, so showWarning treats later warning
                // notifications as part of the running repair and counts WiFi attempts instead of
                // counting toward the banner.
                _prefs.edit().putBoolean(getString(R.string.rd4_repair_start), true).apply();
                _warningEvent.doRepair();
            }
        });
    }

    @Override
    public void hideRepairWarning()
    {
        //hide repair buttons and text
        _repairWarningInfoView.setVisibility(View.GONE);
        _repairWarningView.setVisibility(View.GONE);
    }

    @Override
    public GoGetActivity getMain()
    {
        //-----------------------------------------------------//
        // Get main Activity
        //-----------------------------------------------------//

        if (_main == null)
        {
            // The hosting activity must be a GoGetActivity; the result stays null until the
            // fragment is attached, and the next call retries.
            _main = (GoGetActivity) getActivity();
        }

        return _main;
    }

    @Override
    public void registerWarningEvent(WarningEvent warningEvent)
    {
        _warningEvent = warningEvent;
    }
}
