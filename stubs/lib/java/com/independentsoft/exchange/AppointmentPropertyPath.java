// Stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange): only what the app calls.
package com.independentsoft.exchange;

import java.util.Arrays;
import java.util.List;

public class AppointmentPropertyPath {
    public static final PropertyPath END_TIME = PropertyPath.END_TIME;

    public static List<PropertyPath> getAllPropertyPaths() {
        return Arrays.asList(PropertyPath.values());
    }
}
