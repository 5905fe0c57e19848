// Stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange): only what the app calls.
package com.independentsoft.exchange;

import java.util.Date;

/**
 * The items of a calendar that overlap [start, end).
 */
public class CalendarView {
    Date _start;
    Date _end;

    public CalendarView(Date start, Date end) {
        _start = start;
        _end = end;
    }
}
