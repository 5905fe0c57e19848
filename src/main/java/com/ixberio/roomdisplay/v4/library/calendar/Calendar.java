package com.ixberio.roomdisplay.v4.library.calendar;

/**
 * One calendar of the Android calendar provider: its row id and display name.
 */
public class Calendar
{
    private String _id;
    private String _displayName;

    public Calendar(String id, String displayName)
    {
        _id = id;
        _displayName = displayName;
    }

    public String getId()
    {
        return _id;
    }

    public String getDisplayName()
    {
        return _displayName;
    }
}
