package com.ixberio.roomdisplay.v4.library.calendar;

/**
 * An attendee's reply to a meeting. NONE covers no reply and tentative.
 */
public enum AttendeesStatus {
    CONFIRMED,
    DECLINED,
    NONE,
    ORGANIZER
}
