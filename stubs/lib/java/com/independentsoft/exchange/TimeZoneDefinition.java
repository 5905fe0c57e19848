// Stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange): only what the app calls.
package com.independentsoft.exchange;

/**
 * A time zone the server knows, named like "(UTC+01:00) Europe/Berlin".
 */
public class TimeZoneDefinition {
    String _id;
    private String _name;

    TimeZoneDefinition(String id, String name) {
        _id = id;
        _name = name;
    }

    public String getName() {
        return _name;
    }
}
