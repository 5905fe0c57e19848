// Stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange): only what the app calls.
package com.independentsoft.exchange;

/**
 * An attendee's reply to a meeting request.
 */
public enum ResponseType {
    ACCEPTED, DECLINED, TENTATIVE, NO_RESPONSE_RECEIVED, ORGANIZER
}
