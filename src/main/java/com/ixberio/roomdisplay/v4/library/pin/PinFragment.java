/*
 * Shows a numeric keypad that collects a PIN and decides, according to the current state, whether
 * to accept the entry. A caller sets the state (new event, event unlock or screen lock) and,
 * optionally, the event, user code and abort observer, then calls show. Digit keys append to a
 * masked field, and the done key runs donePress. An accepted entry goes to the IPinEventListener,
 * the state returns to NOTHING and the host activity hides the keypad; a rejected entry shows an
 * error and keeps the state so the user can retry.
 */
package com.ixberio.roomdisplay.v4.library.pin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.interfaces.IPinEventListener;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Observable;
import java.util.Observer;

public class PinFragment extends Fragment {

    /**
     * The state selects which check donePress applies and which titles paintTitle shows. NOTHING
     * means no check is pending, and every accepted entry resets the state to it.
     */
    public static final int NOTHING = 0;
    public static final int NEW_EVENT = 2;
    public static final int AUTH_EVENT = 1;
    public static final int SCREEN_LOCK = 3;


    /**
     * Reported by isShowing. show and hide set this flag together with the view's visibility,
     * while setShowing changes only the flag.
     */
    private boolean _showing = false;

    protected int _state;
    private CalendarEvent _calendarEvent;
    /**
     * Admin PIN read once in loadSettings. getAdminPin rereads the preference on every call, so
     * the two values can differ after the setting changes.
     */
    private String _pinCode;
    private Observer _abortObserver;
    protected IMainActivity _main;
    private PinDBHelper _pinDb;
    protected String _userPin;
    /**
     * An extra code accepted only in SCREEN_LOCK state and set through setUserPincode. While it is
     * null, no entry matches it.
     */
    protected String _userPinCode;
    protected View _view;
    protected SharedPreferences _prefs;
    protected PinObservable _pinObservable = new PinObservable();
    protected IPinEventListener _pinListener;

    /**
     * Index i holds the view id of the key for digit i, so a click on buttons[7] appends "7".
     */
    private final int[] buttons = {
            R.id.v4_pin_text_key_0,
            R.id.v4_pin_text_key_1,
            R.id.v4_pin_text_key_2,
            R.id.v4_pin_text_key_3,
            R.id.v4_pin_text_key_4,
            R.id.v4_pin_text_key_5,
            R.id.v4_pin_text_key_6,
            R.id.v4_pin_text_key_7,
            R.id.v4_pin_text_key_8,
            R.id.v4_pin_text_key_9
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.v4_pin_fragment, container, false);
        return _view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(false);
        // Preferences are read through ObscuredSharedPreferences over the default shared
        // preferences. The host activity must implement IMainActivity, and must also be a
        // MainV4Activity because of casts in loadSettings and donePress, or a ClassCastException
        // follows.
        _prefs = new ObscuredSharedPreferences(
                this.getActivity().getApplicationContext(), PreferenceManager
                .getDefaultSharedPreferences(this.getActivity()
                        .getApplicationContext()));
        _main = (IMainActivity) getActivity();
        // Runs after onCreateView, so _view is already inflated for the findViewById calls in
        // loadSettings.
        loadSettings();

    }

    private void loadSettings() {
        EditText textArea = (EditText) _view.findViewById(R.id.v4_pin_edit);

        textArea.setTransformationMethod(new PassTransformation());

        for (int i = 0; i < buttons.length; i++) {
            // Copied into a final local so that each anonymous listener captures its own digit
            // rather than the loop variable.
            final int bNumber = i;
            final View key = _view.findViewById(buttons[bNumber]);
            if (key != null) {
                key.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        addPinKey(Integer.toString(bNumber));
                    }
                });
                // _pinDb is assigned only inside this check, so it stays null if none of the digit
                // keys exists in the layout.
                _pinDb = new PinDBHelper(((MainV4Activity) _main).getApplicationContext());
            }
        }

        final LinearLayout doneKey = (LinearLayout) _view.findViewById(R.id.v4_pin_text_key_done);
        final LinearLayout clearKey = (LinearLayout) _view.findViewById(R.id.v4_pin_text_key_clear);

        doneKey.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                donePress();
            }
        });

        clearKey.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearField();
            }
        });

        _pinCode = PreferenceWrapper.getString(_prefs,
                getString(R.string.config_v4_settings_pin), "");

    }

    private void addPinKey(String digit) {
        EditText textArea = (EditText) _view.findViewById(R.id.v4_pin_edit);
        textArea.append(digit);
    }

    /**
     * Reads the typed text and applies the check for the current state. Each accepting branch
     * clears the field, passes the entry to the listener, hides the error and sets NOTHING; the
     * final block then drops the abort observer and hides the keypad through
     * MainV4Activity.hidePin.
     */
    protected void donePress() {
        _userPin = ((EditText) _view.findViewById(R.id.v4_pin_edit)).getText().toString();
        // In NEW_EVENT, every entry is accepted by this branch or the next one: non-empty input
        // here, empty input below, so an empty entry is passed to the listener as well.
        if (_state == NEW_EVENT && (_userPin.length() > 0 || getAdminPin().equals(_userPin))) {
            this.clearField();
            if (_pinListener != null)
                _pinListener.onPinFinished(_userPin);
            _view.findViewById(R.id.v4_pin_error_text).setVisibility(View.INVISIBLE);
            _state = NOTHING;
        } else if (_state == NEW_EVENT && _userPin.length() == 0) {
            this.clearField();
            if (_pinListener != null)
                _pinListener.onPinFinished(_userPin);
            _view.findViewById(R.id.v4_pin_error_text).setVisibility(View.INVISIBLE);
            _state = NOTHING;
        } else if ((_state == AUTH_EVENT) && ((_userPin.length() > 0 && _pinCode.equals(_userPin)) ||
                (_userPin.length() == 0 && (_pinCode.length() == 0 && _pinDb.isPinNull(_calendarEvent))) ||
                (!_pinDb.isPinNull(_calendarEvent) && _pinDb.checkPin(_calendarEvent, _userPin)))) {
            // Reached in AUTH_EVENT in three cases. A non-empty entry equals the admin PIN
            // snapshot. An empty entry is given while no admin PIN is set and the event has no
            // stored PIN or an empty one. Or the event has a non-empty stored PIN whose hash
            // matches the entry. The last two cases read _calendarEvent's id, so setCalendarEvent
            // must be called first.
            this.clearField();
            if (_pinListener != null)
                _pinListener.onPinFinished(_userPin);
            _view.findViewById(R.id.v4_pin_error_text).setVisibility(View.INVISIBLE);
            _state = NOTHING;
        } else if ((_state == SCREEN_LOCK) && ((_userPin.length() > 0 && getAdminPin().equals(_userPin)) ||
                (_userPin.equals(getScreenLockPin()) ||
                        _userPin.equals(_userPinCode)
                ))) {
            // Reached in SCREEN_LOCK in three cases: a non-empty entry equals the admin PIN, the
            // entry equals the stored screen-lock PIN (an empty entry matches when none is
            // stored), or it equals the code from setUserPincode.
            this.clearField();
            if (_pinListener != null)
                _pinListener.onPinFinished(_userPin);
            _view.findViewById(R.id.v4_pin_error_text).setVisibility(View.INVISIBLE);
            _state = NOTHING;
            Log.d("SCREENLOCK", "TRIGGEREDSC");

        } else {
            // Not a valid pass
            _view.findViewById(R.id.v4_pin_error_text).setVisibility(View.VISIBLE);
            // The state is left unchanged so the same check runs on the next attempt.
            this.clearField();
        }

        // Also runs when the state was already NOTHING before the press: no branch accepted, so
        // the error was shown, but here it is hidden again and the keypad closes.
        if (_state == NOTHING) {
            _abortObserver = null;
            _view.findViewById(R.id.v4_pin_error_text).setVisibility(View.INVISIBLE);
            this.clearField();
            ((MainV4Activity) _main).hidePin();
        }

    }

    protected void clearField() {
        ((EditText) _view.findViewById(R.id.v4_pin_edit)).setText("");
    }

    /**
     * Notifies the abort observer at most once. The field is cleared before update is called, so a
     * re-entrant call from inside update finds it null. The observer receives a fresh Observable
     * and a null argument, and any exception is logged.
     */
    public void abortActions() {

        if (_abortObserver != null) {
            try {
                Observer tempObserver = _abortObserver;
                _abortObserver = null;
                tempObserver.update(new Observable(), null);
            } catch (Exception ex) {
                InformationHandler.logException(_main, "PinFragment", "abortActions", ex);
            }
            _abortObserver = null;
        }
    }

    public void setAbortObserver(Observer observer) {
        _abortObserver = observer;
    }

    public void hide() {
        _showing = false;
        _view.setVisibility(View.GONE);
    }

    /**
     * Resets the error and the field and repaints the titles for the current state, so setState
     * must come before show for the right labels to appear.
     */
    public void show() {
        _showing = true;
        this._view.findViewById(R.id.v4_pin_error_text).setVisibility(View.INVISIBLE);
        this.clearField();
        _view.setVisibility(View.VISIBLE);
        paintTitle();
    }

    public boolean isShowing() {
        return _showing;
    }

    public void setShowing(boolean value) {
        _showing = value;
    }

    public void setState(int state) {
        _state = state;
    }

    public int getState() {
        return _state;
    }

    public String getUserPincode() {
        return _userPinCode;
    }

    public void setUserPincode(String userpincode) {
        _userPinCode = userpincode;
    }

    public CalendarEvent getCalendarEvent() {
        return _calendarEvent;
    }

    public void setCalendarEvent(CalendarEvent calendarEvent) {
        _calendarEvent = calendarEvent;
    }

    public Observable getPinObservable() {
        return _pinObservable;
    }

    public void setPinEventListener(IPinEventListener pinListener) {
        _pinListener = pinListener;
    }

    /**
     * True when the admin PIN preference, read with an empty default, holds a non-empty value.
     */
    public boolean hasAdminPin() {

        return !"".equals(PreferenceWrapper.getString(_prefs,
                getString(R.string.config_v4_settings_pin), ""));
    }

    protected String getAdminPin() {
        return PreferenceWrapper.getString(_prefs,
                getString(R.string.config_v4_settings_pin), "");
    }

    protected String getScreenLockPin() {
        return PreferenceWrapper.getString(_prefs,
                getString(R.string.config_v6_screen_lock_pin), "");
    }

    /**
     * Passes an arbitrary state object to observers obtained through getPinObservable. setState
     * marks the change first because java.util.Observable ignores notifyObservers otherwise.
     */
    class PinObservable extends Observable {

        private Object _state;

        public void setState(Object o) {
            _state = o;
            setChanged();
            notifyObservers(_state);
        }
    }

    // alternative class for pass trasformation method
    class PassTransformation extends PasswordTransformationMethod {


        @NonNull
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PassSequence(source);
        }

        /**
         * The length mirrors the source, so the field's layout and cursor positions match the real
         * entry, while charAt masks what is displayed.
         */
        private class PassSequence implements CharSequence {

            private final char DOT = '\u2022';

            private CharSequence mSource;

            public PassSequence(CharSequence source) {

                mSource = source; // Store source text

            }

            public char charAt(int index) {

                return DOT; // Every character is shown as a dot
            }

            public int length() {
                return mSource.length(); // Return default
            }

            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end); // Return default
            }

        }
    }

    /**
     * Shows only the labels that belong to the current state and hides the others. In NOTHING no
     * branch runs, so the labels keep their previous visibility. A missing view id raises an
     * exception, which is logged.
     */
    private void paintTitle() {
        try {

            // Lock
            if (_state == AUTH_EVENT) {
                _view.findViewById(R.id.v5_pin_locked_label).setVisibility(View.VISIBLE);
                _view.findViewById(R.id.v5_pin_locked_title).setVisibility(View.VISIBLE);
                _view.findViewById(R.id.v5_pin_is_unlock_label).setVisibility(View.VISIBLE);
                _view.findViewById(R.id.v5_pin_new_lock_title).setVisibility(View.GONE);
                _view.findViewById(R.id.v5_pin_is_new_label).setVisibility(View.GONE);
                _view.findViewById(R.id.v6_pin_scren_locked_label).setVisibility(View.GONE);
            }
            // New Event
            else if (_state == NEW_EVENT) {
                _view.findViewById(R.id.v5_pin_locked_label).setVisibility(View.GONE);
                _view.findViewById(R.id.v5_pin_locked_title).setVisibility(View.GONE);
                _view.findViewById(R.id.v5_pin_new_lock_title).setVisibility(View.VISIBLE);
                _view.findViewById(R.id.v5_pin_is_new_label).setVisibility(View.VISIBLE);
                _view.findViewById(R.id.v5_pin_is_unlock_label).setVisibility(View.GONE);
                _view.findViewById(R.id.v6_pin_scren_locked_label).setVisibility(View.GONE);
            } else if (_state == SCREEN_LOCK) {
                _view.findViewById(R.id.v5_pin_locked_label).setVisibility(View.GONE);
                _view.findViewById(R.id.v5_pin_locked_title).setVisibility(View.GONE);
                _view.findViewById(R.id.v5_pin_new_lock_title).setVisibility(View.GONE);
                _view.findViewById(R.id.v5_pin_is_new_label).setVisibility(View.GONE);
                _view.findViewById(R.id.v5_pin_is_unlock_label).setVisibility(View.GONE);
                _view.findViewById(R.id.v6_pin_scren_locked_label).setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            InformationHandler.logException(_main, "PinFragment", "paintTitle", ex);
        }
    }
}
