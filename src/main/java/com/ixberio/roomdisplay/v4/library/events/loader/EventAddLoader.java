/*
 * Adds a calendar event on a background thread and reports the result to observers. addEvent
 * resolves the no-title text on the calling thread. A worker thread then calls the fetcher's
 * addEvent, hands the returned id to the optional listener, and posts message 0 (an id came back)
 * or 1 (null id). The handler stores that outcome in _hasError, calls setSyncNow(true) and
 * notifies observers with no argument, so observers read hasErrors() to learn the result.
 */
package com.ixberio.roomdisplay.v4.library.events.loader;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.interfaces.IAddEventListener;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.v4.library.R;

import java.util.Observable;

public class EventAddLoader extends Observable {
	private MainV4Activity _main;
	private ICalendarWorker _fetcher;
	private Thread _thread;
	
	private SharedPreferences _prefs;
	
	private String _roomName;
	
	private boolean _hasError;
	
    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that constructs this
     * loader, and handleMessage runs there rather than on the worker.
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
            _main.addLog("EventAddLoader: handler: error: " + _hasError);
            setChanged();
            notifyObservers();
        }
    };
	
	
	public EventAddLoader(MainV4Activity main, SharedPreferences prefs) {
		// The room name is null here, so addEvent takes the main activity's.
		this(main, prefs, main.getCalendarFetcher(), null);
	}
		
	public EventAddLoader(MainV4Activity main, SharedPreferences prefs, ICalendarWorker fetcher, String roomName) {
		_main = main;
		_prefs = prefs;
		_fetcher = fetcher;
		_roomName = roomName;
	}
	
	@SuppressLint("NewApi")
	public void addEvent(CalendarEvent event) {
		final boolean translation = PreferenceWrapper.getBoolean(_prefs, _main.getResources().getString(R.string.config_v4_translation_default), true);
		// Captured at call time, so a later setAddEventListener does not change which listener
		// this add reports to.
		final IAddEventListener listener = _eventListener;
		
		_main.addLog("EventAddLoader: addEvent: start");
		
		if(_fetcher == null)_fetcher = _main.getCalendarFetcher();
		
		// Reads false while the add is still running; only the handler sets the real outcome.
		_hasError = false;
		
		final String noTitleText = TranslationUtils.getString(_prefs, "field_ut_text_57", _main.getString(R.string.text_event_notitle), translation);
		
		_thread = new Thread(new Runnable() {
			public void run() {
				_main.addLog("EventAddLoader: addEvent: Thread: Start");
				
				// Gives the new worker thread its own Looper; each call makes a new thread, so
				// prepare runs once per thread.
				Looper.prepare();
				
				// Looked up on the worker on first use and then kept in the field for later adds.
				if(_roomName == null)_roomName = _main.getRoomName();
				
				String id = _fetcher.addEvent(event, _roomName, noTitleText);
				
				// Called on the worker thread before the handler message is posted, and also when
				// the id is null.
				if(listener != null)listener.onEventAdded(id);
				
				if(id != null)
					handler.sendMessage(Message.obtain(handler, 0));
				else
					handler.sendMessage(Message.obtain(handler, 1));
				
				_main.addLog("EventAddLoader: addEvent: Thread: End");
			}
		});
		// If the worker throws, the exception is logged and no message is posted, so observers are
		// not notified for that call.
		_thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				if(_main != null && _main.getLogger() != null){
					_main.getLogger().add(ex instanceof Exception ? (Exception) ex : new Exception(ex));
				}
	        }	
		});
		_thread.start();
		
		_main.addLog("EventAddLoader: addEvent: done");
	}
	
	public boolean hasErrors() {
		return _hasError;
	}
	
	private IAddEventListener _eventListener;
	
	public void setAddEventListener(IAddEventListener l) {
		_eventListener = l;
	}
	
}
