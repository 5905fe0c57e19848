package com.ixberio.roomdisplay.v4.library.nightscreen;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.interfaces.ILoggingActivity;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.ClockLoader;
import com.ixberio.roomdisplay.v4.library.utils.PowerUtil;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import me.pushy.sdk.Pushy;

@SuppressWarnings("deprecation")
public class NightScreenFragmentActivity extends GoGetActivity implements ILoggingActivity
{
	private static final String TAG = "NightScreenFragmentA";
	// Fields
	private PowerUtil _powerUtil;
	private ClockLoader _clockLoader;
	private Context _context;
	private View _mainView;
	
	private Handler mHandler = new Handler();
	private SPTimerTask _spTimerTask;
	private Timer _timer;

	// Times for the night screen start and end
	// Hours and minutes only
	private Date _starttime;
	private Date _endtime;
	
	// Protection Mode Fields
	// Protection Mode changes the colours from time to time
	// To prevent burn on the screen (from still images)
	private boolean _protectionActive;
	private boolean _protectionEnabled;
	private boolean _protectionRunning;
	
	private int _color;
	
	private BroadcastReceiver _syncReciever;
	
	private Runnable mUpdateEvent = new Runnable() 
	{
		public void run() 
		{
			try
			{
				setClock(_clockLoader.getClock());

				// Call the GC to keep the memory down
				Runtime.getRuntime().gc();
			
				_powerUtil.setBatteryInfo(false);

				Log.i("Room Display Foundation", "Night: mUpdateEvent: new minute: " + getClock().toString() + " battery level: " + _powerUtil.getBatteryInfo());
				addMessage("Night: mUpdateEvent: new minute: " + getClock().toString() + " battery level: " + _powerUtil.getBatteryInfo());
			
				// Only the hour and minute of _endtime are compared; its date is ignored. With the
				// default 06:00, any tick from 06:00 to 06:59 ends the night screen. This branch
				// does not reschedule, so ticks stop here.
				if(getClock().getHours() == _endtime.getHours() && getClock().getMinutes() >= _endtime.getMinutes())
				{
					// Make the screen bright and goback to the main activity
					setLight();
					goBack();
				}
				else
				{
					try
					{
						Date protect = new Date(_starttime.getTime() + 7200000 );
						Date clear = new Date(protect.getTime() + 3600000 );
					
						if(_protectionEnabled && protect.before(getClock()) && clear.after(getClock()))
						{
							addLog("Night: mUpdateEvent: protection enabled");
														
							_protectionActive = true;
							
							if(!_protectionRunning)
							{
								addLog("Night: mUpdateEvent: protection enabled: running");
								
								_protectionRunning = true;
								nextColor();
							}
						}
						else
						{
							if(_protectionActive)
								_mainView.setBackgroundColor(Color.BLACK);
							
							_protectionActive = false;
						}			
					}
					catch(Throwable ex)
					{
						InformationHandler.logException(this, "NightScreenFragmentA", "mUpdateEvent", ex);
					}
			
					// schedule the mUpdate event to occur again in one minute
					mHandler.removeCallbacks(mUpdateEvent);				
					// Removing first keeps at most one pending tick, so the update does not run
					// twice per minute.
					mHandler.postDelayed(mUpdateEvent, 1000*60);
				}
			}
			catch(Throwable ex)
			{
				InformationHandler.logException(NightScreenFragmentActivity.this, "NightScreenFragmentA", "run", ex);
			}			
		}
	};
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		try
		{
			_context = this;
			
			// Window features must be requested before any content view is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			super.onCreate(savedInstanceState);
		
			Log.i("Room Display Foundation", "Night: onCreate: Start");

			SystemUtils.disableStrictMode();
			
			// Dim the screen
			WindowManager.LayoutParams param;
			param = getWindow().getAttributes();			
			// Dims to 10% brightness; setLight restores 1.0.
			param.screenBrightness= (float) 0.1;
			getWindow().setAttributes(param);
		
			setContentView(R.layout.v4_nightscreen_actitivy);
		
			_prefs = new ObscuredSharedPreferences(this, PreferenceManager.getDefaultSharedPreferences(this));
		
			setVersionInformation();
		
		
			// Setup the Debug log
			resetDebug();
			addMessage("Night: onCreate: start");
			
			_clockLoader = new ClockLoader(isStrictOfflineMode());
			
			setClock(_clockLoader.getClock());
		
			_powerUtil = new PowerUtil(this);
		
			// Get the hours and minutes from the seconds stored in the shared prefs
			final int minTot = (int)(PreferenceWrapper.getLong(_prefs, this.getString(R.string.config_v4_nightscreen_start), 64800) / 60);
			final int minFrom = minTot % 60;
			final int hourFrom = minTot / 60;
		
			// get the date part from the system and the time from the shared prefs
			_starttime = new Date(getClock().getTime()); 
			_starttime.setSeconds(0);		
			_starttime.setMinutes(minFrom);
			_starttime.setHours(hourFrom);
		
			// Get the hours and minutes from the seconds stored in the shared prefs
			final int endTot = (int)(PreferenceWrapper.getLong(_prefs, this.getString(R.string.config_v4_nightscreen_end), 21600) / 60);
			final int minTo = endTot % 60;
			final int hourTo = endTot / 60;
		
			// get the date part from the system and the time from the shared prefs
			_endtime = new Date(getClock().getTime() + 86400000);
			_endtime.setSeconds(0);
			_endtime.setMinutes(minTo);
			_endtime.setHours(hourTo);
		
			// Button used to goBack to the main activity
			TextView button = (TextView) findViewById(R.id.v4_nightscreen_button);
			if(getFont() != null)
				button.setTypeface(getFont());

			_mainView = findViewById(R.id.v4_nightscreen_layout_main);
		
			_mainView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View _clicked)
				{
					// The pending tick is cancelled so it cannot run after the activity leaves.
					mHandler.removeCallbacks(mUpdateEvent);	
					goBack(); // return to the main activity	
				}
			});

			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View _clicked)
				{
					mHandler.removeCallbacks(mUpdateEvent);
					goBack(); // return to the main activity
				}
			});
	
			// turn off the protection mode until the time is correct
			_protectionActive = false;
			_protectionEnabled = PreferenceWrapper.getBoolean(_prefs, this.getString(R.string.config_v4_screenprotection_enabled), true);
		
			// Tell the device to reset the night screen stuff after they quit the screen
			_prefs.edit().putBoolean(this.getString(R.string.rd4_update_nightscreen), true).apply();
		
			// In strict offline mode no receiver is registered. _syncReciever stays null and
			// deleteSyncReceiver does nothing.
			if(!isStrictOfflineMode())
			{
				setupPushy();
			}
		
			// Schedule the mUpdateEvent to run
			mHandler.removeCallbacks(mUpdateEvent);				
			// The first tick runs one minute after creation, then each tick schedules the next.
			mHandler.postDelayed(mUpdateEvent, 1000*60);
		}
		catch(Throwable ex)
		{
			InformationHandler.logException(this, "NightScreenFragmentA", "onCreate", ex);
		}
		
		Log.i("Room Display Foundation", "Night: onCreate: End");
		addMessage("Night: onCreate: End");
	}
	
	protected void setVersionInformation()
	{
		setAppVersion(this.getString(R.string.app_version_number));
		setAppMajorVersion(Integer.parseInt(this.getString(R.string.app_major_number)));
	}

	/* Finds the next one of the colours and calls timer task to display it briefly */
	private void nextColor()
	{
		try
		{
			// Cycles through indices 0 to 3. Since _color starts at 0, the order is 1, 2, 3, 0,
			// which is red, blue, white, green.
			_color++; // Go to the next colour index
			// Check to make sure that the colour exists
			if(_color > 3)
				_color = 0; // if not go back to the first one

			// Each call gets a fresh Timer whose task fires once after 1 s. The chain continues
			// only through SPTimerTask calling nextColor.
			_timer = new Timer(); // Reset the timer

			// Call the timer task and pass the view
			// so that it can show the colour
			_spTimerTask = new SPTimerTask(this, _mainView, _color, _protectionActive);
			_timer.schedule(_spTimerTask, 1000);	
		}
		catch(Throwable ex)
		{
			InformationHandler.logException(this, "NightScreenFragmentA", "nextColor", ex);
		}
	}
	
	// **** Start Timer Task Class //////////////////////////////////////////////////
	class SPTimerTask extends TimerTask // Timer task which sets the background colour of the main view
	{
		private View _mainView;
		private NightScreenFragmentActivity _main;
		private int _color;
		private boolean _runProtection;

		public SPTimerTask(NightScreenFragmentActivity main, View mainView, int color, boolean runProtection) 
		{
			_mainView = mainView;
			_main = main;
			_color = color;
			_runProtection = runProtection;
		}

		public void run() // Applies the colour on the UI thread
		{
			_main.runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					// Indices outside 0 to 3 leave the background unchanged.
					switch(_color)
					{
						case 0:
							_mainView.setBackgroundColor(Color.GREEN);
							break;
						case 1:
							_mainView.setBackgroundColor(Color.RED);
							break;
						case 2:
							_mainView.setBackgroundColor(Color.BLUE);
							break;
						case 3:
							_mainView.setBackgroundColor(Color.WHITE);
							break;
						default:
							break;
					}
					
					_mainView.postInvalidate();
					
					if(_runProtection)
						nextColor(); // continue running with the next colour
				}								
			});
		}
	}
	// ***** End Timer Task Class ///////////////////////////////////////////////////

	/* Restores full screen brightness */
	protected void setLight() 
	{
		WindowManager.LayoutParams param = getWindow().getAttributes();		
		param.screenBrightness= (float) 1.0;
		getWindow().setAttributes(param);
	}

	protected void goBack()
	{
		try
		{
			_clockLoader.cancelClock();
		
			deleteSyncReceiver();
			
			restartFirstActivity();
		}
		catch(Throwable ex)
		{
			InformationHandler.logException(this, "NightScreenFragmentA", "goBack", ex);
		}
	}
	
	public void restartFirstActivity()
	{
		Log.i("Room Display Foundation", "Night: restartFirstActivity");
		addMessage("Night: restartFirstActivity");

		Intent mStartActivity = getIntent(getApplicationContext());

		// Relaunches the main activity in a new, cleared task that is kept out of recents.
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
				mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// Start the main activity shortly after this one finishes
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Fires 500 ms from now on wall-clock time, after finish() below has run. RTC does not
		// wake a sleeping device.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
		
		finish();
	}
	
	/**
	 * Subclasses can override this to return a different main activity.
	 */
	protected Intent getIntent(Context context)
	{
		return new Intent(context, MainV4Activity.class);
	}
	
	private void setupPushy()
	{
		// Create a receiver that handles incoming push notifications
		IntentFilter pushyFilter = new IntentFilter();
		pushyFilter.addAction("pushy.me");
		
		_syncReciever = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				try
				{
					String group = intent.getExtras().getString("category");
					String action = intent.getExtras().getString("type");
					String syncMsg = intent.getExtras().getString("target");

					// Stored as "category:type:target", e.g. "a:b:c". Missing extras throw, and
					// the exception is logged instead.
					_prefs.edit().putString(getString(R.string.rd4_parse_offline), group + ":" + action + ":" + syncMsg).apply();
					Toast.makeText(_context, getString(R.string.text_parse_offline), Toast.LENGTH_LONG).show();
				}
				catch(Exception err)
				{
					addLog(err);
				}
			}
		};
		
		// Only the app itself (the push SDK broadcasts to this package) may send these commands
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(_syncReciever, pushyFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(_syncReciever, pushyFilter, getPackageName() + ".permission.PUSH", null);
		}
		
		//Start Pushy
		startPushy();
	}
	
	public void startPushy()
	{
		addLog("Night: startPushy: start");
		
		try
		{
			// Enable Pushy direct connectivity
			Pushy.toggleDirectConnectivity(true, this);

			// Start Pushy service
			Pushy.listen(this);
		}
		catch(Throwable ex)
		{
			InformationHandler.logException(this, "NightScreenFragmentA", "startPushy", ex);
		}
	}
	
	@Override
	protected void onResume()
	{
		addMessage("Night: onResume: start");
		
		addMessage("Night: onResume: end");
		
		super.onResume();	
	}	
	
	@Override
	protected void onPause()
	{
		addMessage("Night: onPause: start");
		
		addMessage("Night: onPause: end");
		
		super.onPause();	
	}	
	
	@Override
	protected void onDestroy() 
	{
		addMessage("Night: onDestroy: start");
		
		// Ends the protection's colour cycling: the colour now pending is its last.
		_protectionActive = false;
		
		try
		{
			deleteSyncReceiver();
		}
		catch(Exception ex)
		{
			InformationHandler.logException(this, "NightScreenFragmentActivity", "onDestroy", ex);
		}
		
		addMessage("Night: onDestroy: end");
		
		super.onDestroy();
	}
	
	private void deleteSyncReceiver()
	{
		// The null check lets both goBack and onDestroy call this; the second call does nothing.
		if(_syncReciever != null)
		{
			unregisterReceiver(_syncReciever);
			_syncReciever = null;
		}
	}
	
	@Override
	public int getMainContentView()
	{
		return R.id.v4_nightscreen_layout_main;
	}
}
