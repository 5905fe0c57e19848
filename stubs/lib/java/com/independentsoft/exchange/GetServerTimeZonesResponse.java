// Stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange): only what the app calls.
package com.independentsoft.exchange;

import java.util.List;

public class GetServerTimeZonesResponse {
    private List<TimeZoneDefinition> _timeZoneDefinitions;

    GetServerTimeZonesResponse(List<TimeZoneDefinition> timeZoneDefinitions) {
        _timeZoneDefinitions = timeZoneDefinitions;
    }

    public List<TimeZoneDefinition> getTimeZoneDefinitions() {
        return _timeZoneDefinitions;
    }
}
