package com.ixberio.roomdisplay.v4.library.calendar;

/**
 * Marker for a receiver of calendar actions, handed to the multi-room EWS worker.
 */
public interface ICalendarAction {
}
