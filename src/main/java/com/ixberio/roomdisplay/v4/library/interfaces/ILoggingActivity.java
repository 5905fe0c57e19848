package com.ixberio.roomdisplay.v4.library.interfaces;

/**
 * An activity that keeps a message log. Helpers without an activity of their own write to it
 * through this interface.
 */
public interface ILoggingActivity {
    void addMessage(String msg);

    void addMessage(String msg, Exception ex);
}
