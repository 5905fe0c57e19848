// Stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange): only what the app calls.
package com.independentsoft.exchange;

/**
 * A mailbox's Outlook Web App settings.
 */
public class OwaOptions {
    private String _timeZone;

    OwaOptions(String timeZone) {
        _timeZone = timeZone;
    }

    /**
     * The id of the mailbox's time zone, as getServerTimeZones(String) takes it.
     */
    public String getTimeZone() {
        return _timeZone;
    }
}
