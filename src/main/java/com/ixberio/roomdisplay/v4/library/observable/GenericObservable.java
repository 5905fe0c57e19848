/*
 * Wraps java.util.Observable so that one call marks the object changed and notifies every
 * registered observer with no argument. Any failure during notification is logged rather than
 * thrown.
 */
package com.ixberio.roomdisplay.v4.library.observable;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;

import java.util.Observable;

/**
 * This Observable represents a generic Observable with no custom data.
 */
public class GenericObservable extends Observable {
    public GenericObservable() {
        super();
    }

    private static final String TAG = "GenericObservable";

    public void triggerChanged() {

        try {
            setChanged();
            notifyObservers();
        } catch (Throwable ex) {
            InformationHandler.logException(null, TAG, "triggerChanged", ex);
        }

    }
}
