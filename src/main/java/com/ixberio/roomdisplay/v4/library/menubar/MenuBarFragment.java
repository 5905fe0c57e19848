/*
 * Drives a menu bar showing a clock, a date, a logo and a pulsing menu button. onCreateView
 * inflates the layout. onActivityCreated then binds the views through loadViews, sends taps to the
 * host's menu, reads two preferences and subscribes to the host's clock observable. Each clock
 * notification reruns loadClock while the fragment is visible; loadClock truncates the host clock
 * to the minute and redraws only text that changed. loadViews needs _view from onCreateView, and
 * loadClock needs _main, so this call order must hold.
 */
package com.ixberio.roomdisplay.v4.library.menubar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class MenuBarFragment extends Fragment implements Observer
{
	// Fields
	protected View _view;
	protected FrameLayout _interact;
	protected View _interactView;
	protected ImageView _logoView;
	protected ImageView _logoMinimizedView;
	protected TextView _clockView;
	protected TextView _dateView;
	/**
	 * Set in onActivityCreated by casting the host activity, so the host must be a MainV4Activity.
	 */
	protected MainV4Activity _main;

	/**
	 * Last time and date strings shown; loadClock compares new text against them to skip repeated
	 * setText calls and log entries.
	 */
	private String _timeValue = "";
	private String _dateValue = "";
	private Date _time;
	private SharedPreferences _prefs;
	private boolean _minimizeLogo;
	private boolean _hideMenuButton;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		_view = inflater.inflate(R.layout.v4_menubar_fragment, container, false);		
		return _view;
	}
	
	protected void loadViews()
	{
		try
		{
			_interact = (FrameLayout)_view.findViewById(R.id.v4_menu_linearlayout_menu);
			_clockView = (TextView)_view.findViewById(R.id.v4_menu_text_clock);
			_dateView = (TextView)_view.findViewById(R.id.v4_menu_text_date);
		
		
			// Defaults to the menubar button; hosts reporting a major version below 5 use the text
			// view instead.
			int menuButton = R.id.v4_menu_menubar_button;
		
			if(this.getActivity() instanceof IMainActivity)
			{
				if(((GoGetActivity)getActivity()).getAppMajorVersion() < 5)
					menuButton = R.id.v4_menu_text_interact;
			}
			
			_interactView = _view.findViewById(menuButton);
			_logoView = (ImageView)_view.findViewById(R.id.v4_menu_image_logo);
			_logoMinimizedView = (ImageView)_view.findViewById(R.id.v4_menu_image_logo_minimized);
		}
		catch(Exception ex)
		{
			InformationHandler.logException(_main, "MenuBarFragment", "onCreateView", ex);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		_main = (MainV4Activity)getActivity();
		setRetainInstance(false);
		_prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
		
		loadViews();
		
		try
		{	
			_interact.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					_main.showMenu();
				}
	        });
	
			// Alpha pulses from 0.4 to 1.0 over 1600 ms and reverses endlessly, so one
			// bright-dim-bright cycle takes 3200 ms.
			Animation anim = new AlphaAnimation(0.4f, 1.0f);
			anim.setDuration(1600); 
			anim.setStartOffset(20); 
			anim.setRepeatMode(Animation.REVERSE); 
			anim.setRepeatCount(Animation.INFINITE); 
			_interactView.startAnimation(anim);
		
			// Registered before the settings and first clock load; update ignores notifications
			// while the fragment is not visible.
			_main.getClockObservable().addObserver(this);
			
			loadSettings();
			
			loadClock();
			
			// Exactly one of the two logo views is shown, chosen by the minimize preference.
			_logoMinimizedView.setVisibility(this._minimizeLogo ? View.VISIBLE : View.GONE);
			_logoView.setVisibility(this._minimizeLogo ? View.GONE : View.VISIBLE);
			
			_interactView.setVisibility(this._hideMenuButton ? View.GONE : View.VISIBLE);
			// The pulse was started above regardless of the setting, so a hidden button also has
			// its animation stopped.
			if(this._hideMenuButton)
				_interactView.clearAnimation();
		}
		catch(Exception ex)
		{
			InformationHandler.logException(_main, "MenuBarFragment", "onActivityCreate", ex);
		}
	}
	
	private void loadSettings()
	{
		try
		{
			_minimizeLogo = PreferenceWrapper.getBoolean(_prefs, this.getString(R.string.config_v4_minimize_logo), false);	
			_hideMenuButton = PreferenceWrapper.getBoolean(_prefs, this.getString(R.string.config_v4_hide_menu_button), false);	
		}
		catch(Exception ex)
		{
			InformationHandler.logException(_main, "MenuBarFragment", "onActivityCreate", ex);
		}
	}
	
	private void loadClock()
	{ 
		try {
			_time=_main.getClock();
			// Rebuilding the Date drops seconds and milliseconds, e.g. 14:05:37.250 becomes
			// 14:05:00.000; this truncated value is written back to the host clock.
			_time = new Date(_time.getYear(), _time.getMonth(), _time.getDate(), _time.getHours(), _time.getMinutes());
			_main.setClock(_time);
			
			String time =  ClockUtil.getPrettyTime(getActivity().getApplicationContext(), _time);
			String date = getDate(_time);
			
			// Formatted time only changes once per minute, so the clock text is redrawn and logged
			// at most once per minute even if notifications arrive more often.
			if(!time.equals(_timeValue))
			{
				_timeValue = time;
				setClock(_timeValue);
				_main.addLog("MenuBarFragment: loadClock: new minute");
			}
			
			if(!date.equals(_dateValue))
			{
				_dateValue = date;
				_dateView.setText(_dateValue);
			}
			
			_clockView.setVisibility(View.VISIBLE);
			_dateView.setVisibility(View.VISIBLE);
		} 
		catch (Exception ex) {
			InformationHandler.logException(_main, "MenuBarFragment", "loadClock", ex);
		}
	}
	
	protected void setClock(String time) {
		_clockView.setText( time);
	}
	
	protected String getDate(Date time) {
		return ClockUtil.getPrettyDateFull(getActivity().getApplicationContext(), time);
	}
	
	@Override
	public void update(Observable observable, Object data) 
	{
		// isVisible is false when the fragment is hidden or detached, so loadClock never runs then
		// and its getActivity calls are avoided.
		if(isVisible())
			loadClock();
	}
}
