/*
 * Tries to restore network access over wifi by escalating through steps kept in a preference: a
 * check that finds no connectivity first turns wifi off, the next check turns it on, and the third
 * gives up, marks the repair as failed and asks wifi to reconnect. startWifiFix registers a
 * receiver for wifi state changes and schedules the first check 10 ms later. After that, checks
 * come only from that receiver, each one 10 seconds after the latest state change, and only while
 * the repair is not marked failed. A check that finds connectivity resets the step and tears down
 * the receiver and timer; stopCheck does the same and turns wifi back on. Checks run on the
 * timer's background thread.
 */
package com.ixberio.roomdisplay.v4.library.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.NetworkUtils;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Timer;
import java.util.TimerTask;

public class WifiFixer
{
	private final static String TAG = "WifiFixer";
	/**
	 * Holds the escalation step under the rd4_wifi_status key and the rd4_repair_wifi_failed flag
	 * that doCheck writes.
	 */
	private SharedPreferences _prefs;
	/**
	 * Replaced on every schedule and never reused after cancel, because a cancelled
	 * java.util.Timer rejects new tasks.
	 */
	private Timer _timer;
	private WifiTimerTask _wifiTimerTask;
	/**
	 * Null whenever no receiver is registered, so removeWifiReceiver can be called more than once.
	 */
	private BroadcastReceiver _wifiReciever;
	private GoGetActivity _main;
	/**
	 * Guards startWifiFix so repeated calls register only one receiver; stopCheck clears it, and
	 * so does a check that finds the connection back.
	 */
	private Boolean _checkRunning;
	
	public WifiFixer(GoGetActivity main, SharedPreferences prefs)
	{
		_main = main;
		_prefs = prefs;
		_checkRunning = false;
	}
	
	/**
	 * Does nothing while a check is running; anything thrown is logged, not passed to the caller.
	 */
	public void startWifiFix()
	{
		try
		{
			if(!_checkRunning)
			{
				_checkRunning = true;			
				IntentFilter filter = new IntentFilter();
				filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
				
				_wifiReciever = new BroadcastReceiver() {
				    @Override
				    public void onReceive(Context context, Intent intent) 
				    {	
				    	// The failure flag is read through an obscured wrapper of the default
				    	// preferences on every broadcast.
				    	SharedPreferences obscuredPrefs = new ObscuredSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));
				    	
				        boolean repairFailed = PreferenceWrapper.getBoolean(obscuredPrefs, getString(R.string.rd4_repair_wifi_failed), false);
				        
				        // Once the repair is marked failed, state changes no longer schedule
				        // checks, so escalation stays stopped while the flag is true.
				        if(!repairFailed)
				        {
							cancelTimer();
							_timer = new Timer();
							_wifiTimerTask = new WifiTimerTask();				    
							// Cancelling the pending check first collapses a burst of broadcasts:
							// wifi going off then on gives one check, 10 s after the last
							// broadcast.
							_timer.schedule(_wifiTimerTask, 10000);
				        }
				    }
				};
				_main.registerReceiver(_wifiReciever, filter);
				
				// The first check runs almost at once (10 ms) and on the timer thread, not on the
				// caller's.
				cancelTimer();
				_timer = new Timer();
				_wifiTimerTask = new WifiTimerTask();				    
				_timer.schedule(_wifiTimerTask, 10);		
			}			
		}
		catch(Throwable ex)
		{
			InformationHandler.logException(_main, TAG, "startWifiFix", ex);
		}
	}
	
	class WifiTimerTask extends TimerTask 
	{
		@Override
		public void run() 
		{
			doCheck();
		}
	}	

    private void doCheck()
    {
        _main.addLog("WifiFixer: doCheck: start");
        
        String wifi_status = PreferenceWrapper.getString(_prefs, getString(R.string.rd4_wifi_status), "");

        _main.addLog("WifiFixer: doCheck: status: " + wifi_status);
        
        // Any other active network type abandons the repair: stopCheck runs and the flag is set to
        // failed.
        if(NetworkUtils.isWifiOrDisconnected(_main))
        {
            try 
            {
            	// Connectivity is back, so the step resets to empty so that a later run starts
            	// from the first step. This teardown, unlike stopCheck, leaves wifi as it is.
            	if(NetworkUtils.getConnectivityStatusBool(_main))
            	{
            		_prefs.edit().putString(getString(R.string.rd4_wifi_status), "").apply();
            		removeWifiReceiver();
            		cancelTimer();
            		_checkRunning = false;
            	}
            	else
            	{
	                // Each step is written before the wifi call, so a call that throws still
	                // advances the step. For example, three failing checks give empty to disable
	                // (wifi off), disable to enabled (wifi on), then give up.
	                if(wifi_status.equals(""))
	                {
	                	try
	                	{
	                		_prefs.edit().putString(getString(R.string.rd4_wifi_status), "disable").apply();
	                		NetworkUtils.deactivateWifi(_main);
	                	}
	                	catch(Exception ex)
	                	{
	                		InformationHandler.logException(_main, TAG, "doCheck", ex);
	                	}
	                    
	                    _main.addLog("WifiFixer: doCheck: status: disable wifi");
	                    
	                }
	                else if(wifi_status.equals("disable"))
	                {                
	
	                	try
	                	{
	                		_prefs.edit().putString(getString(R.string.rd4_wifi_status), "enabled").apply();
	                		NetworkUtils.activateWifi(_main);
	                	}
	                	catch(Exception ex)
	                	{
	                		InformationHandler.logException(_main, TAG, "doCheck", ex);
	                	}
	                    
	                    _main.addLog("WifiFixer: doCheck: status: enable wifi");
	                }
	                else
	                {
	                	try
	                	{
			                // stopCheck unregisters the receiver first, so the preference changes
			                // below cannot schedule another check.
			                stopCheck();
	
			                _prefs.edit().putString(getString(R.string.rd4_wifi_status), "").apply();
			                _prefs.edit().putBoolean(getString(R.string.rd4_repair_wifi_failed), true).apply();
			                
			                NetworkUtils.reconnectWifi(_main);
	
			                _main.addLog("WifiFixer: doCheck: status: nothing seems to work");
	                	}
	                	catch(Exception ex)
	                	{
	                		InformationHandler.logException(_main, TAG, "doCheck", ex);
	                	}
	                }
            	}
            } 
            catch (Throwable ex)
            {
            	// Any failure in the steps ends like the last step, but without the reconnect.
            	InformationHandler.logException(_main, TAG, "doCheck", ex);
            
            	stopCheck();
            	
                _prefs.edit().putString(getString(R.string.rd4_wifi_status), "").apply();
                _prefs.edit().putBoolean(getString(R.string.rd4_repair_wifi_failed), true).apply();    
            }
        }
        else
        {
            try 
            {
                stopCheck();

                _prefs.edit().putString(getString(R.string.rd4_wifi_status), "").apply();
                _prefs.edit().putBoolean(getString(R.string.rd4_repair_wifi_failed), true).apply();
            }
            catch (Throwable ex)
            {
            	InformationHandler.logException(_main, TAG, "doCheck", ex);
            }
        }   
        
        _main.addLog("WifiFixer: doCheck: finish");
    }
    
    private void removeWifiReceiver()
    {
        try 
        {
            if(_wifiReciever != null)
            {
                _main.unregisterReceiver(_wifiReciever);
                _wifiReciever = null;
            }
        }
        catch(Exception ex)
        {
        	InformationHandler.logException(_main, TAG, "removeWifiReceiver", ex);
        }
    }
	
	/**
	 * The guard is cleared before the teardown, so startWifiFix can start again even if that
	 * teardown throws.
	 */
	public void stopCheck() 
	{
		_checkRunning = false;
		
        try 
        {
            removeWifiReceiver();
            cancelTimer();
            NetworkUtils.activateWifi(_main);
        }
        catch(Exception ex)
        {
        	InformationHandler.logException(_main, TAG, "stopCheck", ex);
        }
	}
	
	private void cancelTimer()
	{
		// _timer is left pointing at the cancelled timer; each scheduling path replaces it with a
		// new one.
		if(_timer != null) _timer.cancel();
	}
	
	/**
	 * Resolves the resource ids used as preference key names.
	 */
	private String getString(int id)
	{
		return _main.getResources().getString(id);
	}	
}
