/*
 * Callback contract with one method that receives a date string.
 */
package com.ixberio.roomdisplay.v4.library.interfaces;

public interface IAddEventListener {
    void onEventAdded(String date);
}
