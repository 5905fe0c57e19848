// Stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange): only what the app calls.
package com.independentsoft.exchange;

/**
 * NONE: an appointment nobody was invited to; MEETING: one with attendees; CANCELED: cancelled by its organizer.
 */
public enum MeetingStatus {
    NONE, MEETING, CANCELED
}
