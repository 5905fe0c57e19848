/*
 * Callback contract with one method that receives a pin string.
 */
package com.ixberio.roomdisplay.v4.library.interfaces;

public interface IPinEventListener {
    void onPinFinished(String pin);
}
