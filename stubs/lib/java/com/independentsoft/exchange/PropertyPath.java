// Stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange): only what the app calls.
package com.independentsoft.exchange;

/**
 * The appointment properties an update can set.
 */
public enum PropertyPath {
    SUBJECT, BODY, START_TIME, END_TIME
}
