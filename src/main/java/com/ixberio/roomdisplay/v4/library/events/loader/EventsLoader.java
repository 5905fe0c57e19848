/*
 * Fetches calendar events for a time span on a background thread, keeps the last list and notifies
 * observers when a fetch ends. startFetchEvents guards against overlapping fetches with _isWorking
 * and _skipped. A started fetch stores the result of getEvents in _events and posts HAS_ERRORS or
 * NO_ERRORS according to the fetcher's own error flag. The static handler then sets _hasError,
 * notifies observers and finally clears _isWorking, so a new fetch may start.
 */
package com.ixberio.roomdisplay.v4.library.events.loader;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

public class EventsLoader extends Observable {
	private static final String TAG = "EventsLoader";
	private GoGetActivity _main;
	private ICalendarWorker _fetcher;
	private Thread _thread;
    private ArrayList<CalendarEvent> _events;
    
    private boolean _hasError;
    private boolean _isWorking;
    
    private int _skipped;
    
    
    
    private static final int HAS_ERRORS = 1;
    private static final int NO_ERRORS = 0;
    
    public final EventsLoaderHandler handler = new EventsLoaderHandler(this);
    
    /**
     * Static and holding only a weak reference, so queued messages do not keep the loader alive;
     * messages for a collected loader are dropped.
     */
    static class EventsLoaderHandler extends Handler {
    	private final WeakReference<EventsLoader> _target;
    	EventsLoaderHandler(EventsLoader target) {
    		_target = new WeakReference<EventsLoader>(target);
    	}
        @Override
        public void handleMessage(Message msg)
        {    
        	EventsLoader target = _target.get();
        	try{
        		if(target != null){
		            switch(msg.what) {
			        	case NO_ERRORS:	target.setHasErrors(false);break;
			        	case HAS_ERRORS: target.setHasErrors(true);break;
		            }
		            
		            // Observers run before _isWorking is cleared, so a fetch they start at once is
		            // counted as skipped unless the fetcher reports errors.
		            target.doNotify();
		            
		            target.setIsWorking(false);
	        	}
        	}catch(Exception ex){InformationHandler.logException(null, TAG, "startFetchEvent", ex);}
        }
    };
    
	public EventsLoader(GoGetActivity main,  ICalendarWorker fetcher) {
		_main = main;
		_skipped = 0; 
		_isWorking = false; 
		_fetcher = fetcher;
	}
	
    @SuppressLint("NewApi")
	public void startFetchEvents(Date time, int days) {
    	_main.addLog(TAG + ": startFetchEvents: start fetching");
    	// Skip while a fetch is still running, unless the fetcher reports errors or too many calls were skipped
    	if(_isWorking && !_fetcher.hasErrors() && _skipped <= 100){
    		_skipped++;
    		_main.addLog(TAG + ": startFetchEvents: is working so skipping: " + _skipped);
        }else{
        	_main.addLog(TAG + ": startFetchEvents: is not running");
        	
        	_isWorking = true;
        	_skipped = 0;
        	
        	_hasError = false;
			
        	_thread = new Thread(new Runnable() {
				public void run() {
					
					Looper.prepare();
					
		        	try{
		        		// If getEvents throws, _events keeps the previous list and the message
		        		// still follows the fetcher's hasErrors().
		        		_events = _fetcher.getEvents(time, days);
		        	}catch(Exception ex){
		        		InformationHandler.logException(_main, TAG, "startFetchEvent", ex);
		        	}
		        	
		        	
					
					if(_fetcher.hasErrors())
						handler.sendEmptyMessage(HAS_ERRORS);
					else
						handler.sendEmptyMessage(NO_ERRORS);
				}
			});
        	_thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
    			public void uncaughtException(Thread thread, Throwable ex) {
    				InformationHandler.logException(_main, TAG, "startFetchEvent", ex);
    	        }	
    		});
        	_thread.start();
		}
    	
    	_main.addLog(TAG + ": startFetchEvents: done fetching");
	}
    
	/**
	 * Null until a fetch has assigned a result; otherwise the list from the latest fetch whose
	 * getEvents returned.
	 */
	public ArrayList<CalendarEvent> getEvents() {
		return _events;
	}
	
	public boolean hasErrors() {
		return _hasError;
	}
	
	public void setHasErrors(boolean v) {
		_hasError = v;
		_main.addLog(TAG + ": handleMessage: error: " + _hasError);
	}
	
	public void setIsWorking(boolean v) {
		_isWorking = v;
	}
	
	public void doNotify() {
		try{
			setChanged();
			notifyObservers();
		}catch(Throwable ex){InformationHandler.logException(_main, TAG, "doNotify", ex);}
	}
}
