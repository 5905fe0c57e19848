// Stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange): only what the app calls.
package com.independentsoft.exchange;

/**
 * An Exchange 2007 meeting time zone: a fixed offset in hours, given the EWS way (UTC minus local time).
 */
public class TimeZone {
    private int _offset;
    private String _name;

    public TimeZone(int offset) {
        _offset = offset;
    }

    public int getOffset() {
        return _offset;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }
}
