/*
 * Cancels a calendar event on a background thread and tells observers when it finishes.
 * cancelEvent takes the activity's current calendar worker, clears _hasError and starts a worker.
 * The worker posts message 0 if the fetcher's cancelEvent returned true, else 1. The handler,
 * bound to the thread that built this loader, stores the outcome, calls setSyncNow(true) and
 * notifies observers.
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

public class EventCancelLoader extends Observable {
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
            
            
            _main.setSyncNow(true);
            _main.addLog("EventCancelLoader: handler: error: " + _hasError);
            setChanged();
            notifyObservers();
        }
    };
	
	public EventCancelLoader(MainV4Activity main) {
		_main = main;
	}
	
    @SuppressLint("NewApi")
	public void cancelEvent(CalendarEvent event) {
		_main.addLog("EventCancelLoader: cancelEvent: start");
		
		// Fetched again on every call, so a calendar worker swapped on the activity is used by the
		// next cancel.
		_fetcher = _main.getCalendarFetcher();
		
		// Reads false while the cancel is still running; only the handler sets the real outcome.
		_hasError = false;
		
    	Thread t = new Thread(new Runnable() {
			public void run() {
				_main.addLog("EventCancelLoader: cancelEvent: Thread: Start");
				
				Looper.prepare();
				
				if(_fetcher.cancelEvent(event))
					handler.sendMessage(Message.obtain(handler, 0));
				else
					handler.sendMessage(Message.obtain(handler, 1));
				
				_main.addLog("EventCancelLoader: cancelEvent: Thread: End");
			}
		});
		// If the worker throws, the exception is logged and no message is posted, so observers are
		// not notified and _hasError stays false.
		t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				InformationHandler.logException(_main, "EventCancelLoader", "cancelEvent", ex);
			}	
		});
		t.start();
		
		_main.addLog("EventCancelLoader: cancelEvent: end");
	}
	
	public boolean hasErrors() {
		return _hasError;
	}
}
