/*
 * Runs the two network steps of setup on background threads and reports each outcome to observers.
 * doLoginAndFetch loads a map of strings that getUnits returns sorted by value. doLoadSettings
 * registers a chosen key, loads its settings and records the registration in the shared
 * preferences. Each worker posts message 0 for success or 1 for failure to a Handler, which sets
 * _hasError and then notifies observers, so observers should read hasErrors and isLaststep only
 * once notified.
 */
package com.ixberio.roomdisplay.v4.library.setup;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.drupal.DrupalActions;
import com.ixberio.roomdisplay.v4.library.drupal.DrupalLicenseManager;
import com.ixberio.roomdisplay.v4.library.drupal.DrupalSettingsStorer;
import com.ixberio.v4.library.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class RDCSetupLoader extends Observable {
	private SharedPreferences _prefs;
	private Thread _thread;
	private Setup2Activity _setup;

	private boolean _hasError;
	/**
	 * True while the settings step runs or after it succeeds; false before it and after it fails.
	 */
	private boolean _lastStep;
	
	private Map<String,String> _units;

	public RDCSetupLoader(Setup2Activity setup, SharedPreferences prefs){
		_prefs = prefs;
		_setup = setup;
		_lastStep = false;
	}

	@SuppressLint("NewApi")
	public void doLoginAndFetch (){
		_hasError = false;
		_thread = new Thread(new Runnable(){
		    public void run() {
		    	
				Looper.prepare();
				
				try{
					_units = DrupalActions.retriveKeys(_prefs,_setup, false);
				
					handler.sendMessage(Message.obtain(handler, 0)); 
				}catch (Exception e){
					// Any exception from the fetch, not only a network error, ends as message 1.
					handler.sendMessage(Message.obtain(handler, 1)); 
				}

		   }
		});
		_thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
		    public void uncaughtException(Thread thread, Throwable exception) {
		    	Log.e("RDCSetupLoader", "doLoginAndFetch", exception);
		    }
		});
		_thread.start();
	}
	@SuppressLint("NewApi")
	public void doLoadSettings(final String key){
		_hasError = false;
		// Set before the thread starts, so observers notified about this step already see it as
		// the last one.
		_lastStep = true;
		_thread = new Thread(new Runnable(){
		    public void run() {

				Looper.prepare();

				String result = DrupalLicenseManager.doRegistration(_prefs, _setup, key, false);
				
				if(result.equals("success")){
					boolean finish = DrupalSettingsStorer.loadSettings(_setup,_prefs,key);
					if(finish){
						// All three preferences are written before the success message, so an
						// observer reacting to it finds the app marked as registered.
						_prefs.edit().putBoolean(_setup.getString(R.string.app_registered), true).apply();
						_prefs.edit().putString(_setup.getString(R.string.app_licensekey), key).apply();
						_prefs.edit().putBoolean(_setup.getString(R.string.settings_updated), true).apply();
						handler.sendMessage(Message.obtain(handler, 0)); 
					}else{
						_lastStep = false;
						handler.sendMessage(Message.obtain(handler, 1)); 
					}
				}else{
					_lastStep = false;
					handler.sendMessage(Message.obtain(handler, 1)); 
				}

		   }
		});
		// Exceptions in this worker are not caught inside run, so they are only logged here and no
		// message reaches the observers.
		_thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
		    public void uncaughtException(Thread thread, Throwable exception) {
		    	Log.e("RDCSetupLoader", "doLoginAndFetch", exception);
		    }
		});
		_thread.start();
	}

	public Map<String,String> getUnits(){
		return sortByValues(_units);
	}

	public boolean hasErrors(){
		return _hasError;
	}

	public boolean isLaststep(){
		return _lastStep;
	}
	
	public static <K extends Comparable,V extends Comparable> Map<K,V> sortByValues(Map<K,V> map){
        List<Map.Entry<K,V>> entries = new LinkedList<Map.Entry<K,V>>(map.entrySet());
      
        // Collections.sort is stable, so entries with equal values keep the map's iteration order;
        // for example {x=B, y=A} becomes y=A, then x=B.
        Collections.sort(entries, new Comparator<Map.Entry<K,V>>() {

			@Override
			public int compare(Map.Entry<K, V> lhs, Map.Entry<K, V> rhs) {
				  return lhs.getValue().compareTo(rhs.getValue());
			}
        });
      
        //LinkedHashMap will keep the keys in the order they are inserted
        //which is currently sorted by value
        Map<K,V> sortedMap = new LinkedHashMap<K,V>();
      
        for(Map.Entry<K,V> entry: entries){
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }
	
	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that constructs
	 * the loader, and handleMessage runs on that thread.
	 */
	private Handler handler = new Handler() {
		
		@Override 
		public void handleMessage(Message msg) {
		    switch (msg.what) { 
		        case 0:             
		        	_hasError = false;
		            break; 

		        case 1: 
		            _hasError = true; 
		            break; 
		    } 
			
			setChanged();
			notifyObservers();
		} 
	}; 

}
