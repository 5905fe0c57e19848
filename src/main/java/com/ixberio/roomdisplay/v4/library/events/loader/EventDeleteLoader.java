/*
 * Deletes a calendar event off the calling thread and reports success or failure to observers.
 * Each deleteEvent call takes the activity's current calendar worker, resets _hasError and runs
 * the fetcher's deleteEvent on a new thread, which posts 0 for true and 1 for false. handleMessage
 * then runs on the thread that created this loader, records the flag, calls setSyncNow(true) and
 * notifies observers without an argument.
 */
package com.ixberio.roomdisplay.v4.library.events.loader;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;

import java.util.Observable;

public class EventDeleteLoader extends Observable {
	private MainV4Activity _main;
	private ICalendarWorker _fetcher;
	
	private boolean _hasError;
	
    /**
     * No Looper is passed, so this handler uses the creating thread's Looper and the result is
     * applied on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {  
            switch(msg.what) {
	        	case 0:	_hasError = false;break;
	        	case 1: _hasError = true;break;
            }
            
            _main.setSyncNow(true);
            _main.addLog("EventDeleteLoader: handler: error: " + _hasError);
            setChanged();
            notifyObservers();
        }
    };
    
    public EventDeleteLoader(MainV4Activity main) {
		_main = main;
	}
	
    @SuppressLint("NewApi")
	public void deleteEvent(CalendarEvent event) {
		_main.addLog("EventDeleteLoader: deleteEvent: Start");
		
		// Fetched again on every call, so a calendar worker swapped on the activity is picked up
		// by the next delete.
		_fetcher = _main.getCalendarFetcher();
		
		_hasError = false;
		
    	Thread t = new Thread(new Runnable() {
			public void run() {
				_main.addLog("EventDeleteLoader: deleteEvent: Thread: Start");
				Looper.prepare();
				
				if(_fetcher.deleteEvent(event))
					handler.sendMessage(Message.obtain(handler, 0));
				else
					handler.sendMessage(Message.obtain(handler, 1));
				
				_main.addLog("EventDeleteLoader: deleteEvent: Thread: End");
			}
		});
		// A throw from deleteEvent is only logged; no message follows, so observers hear nothing
		// for that call.
		t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				InformationHandler.logException(_main, "EventDeleteLoader", "deleteEvent", ex);
	        }	
		});
		t.start();
		
		_main.addLog("EventDeleteLoader: deleteEvent: End");
	}
	
	public boolean hasErrors() {
		return _hasError;
	}
}
