/*
 * Updates a calendar event on a worker thread and notifies observers with the result. updateEvent
 * takes the activity's calendar worker, clears _hasError and starts a thread whose boolean result
 * becomes message 0 or 1. The handler, bound to the creating thread's Looper, stores that result,
 * calls setSyncNow(true) and notifies observers.
 */
package com.ixberio.roomdisplay.v4.library.events.loader;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;

import java.util.Observable;

public class EventUpdateLoader extends Observable {
	private MainV4Activity _main;
	private ICalendarWorker _fetcher;
	
	private boolean _hasError;
	
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {  
            switch(msg.what) {
	        	case 0:		_hasError = false;break;
	        	case 1: 	_hasError = true;break;
            }
            
            // Runs for both outcomes, so the sync request is made even when the update failed.
            _main.setSyncNow(true);
            _main.addLog("EventUpdateLoader: handler: error: " + _hasError);
            setChanged();
            notifyObservers();
        }
    };
	
	public EventUpdateLoader(MainV4Activity main) {
		_main = main;
	}
	
    @SuppressLint("NewApi")
	public void updateEvent(CalendarEvent event) {
		_main.addLog("EventUpdateLoader: updateEvent: start");
		
		_fetcher = _main.getCalendarFetcher();
		
		// Reads false while the update is running; the handler later sets the real outcome.
		_hasError = false;
		
    	Thread t = new Thread(new Runnable() {
			public void run() {
				_main.addLog("EventUpdateLoader: updateEvent: Thread: Start");
				Looper.prepare();
				
				if(_fetcher.updateEvent(event))
					handler.sendMessage(Message.obtain(handler, 0));
				else
					handler.sendMessage(Message.obtain(handler, 1));
				
				_main.addLog("EventUpdateLoader: updateEvent: Thread: End");
			}
		});
		// No uncaught-exception handler is set on this thread, so a throw from updateEvent goes to
		// the default handler and no message is posted.
		t.start();
		
		_main.addLog("EventUpdateLoader: updateEvent: end");
	}
	
	public boolean hasErrors() {
		return _hasError;
	}
}
