// Stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange): only what the app calls.
package com.independentsoft.exchange;

/**
 * A new value for one property, sent by an item update.
 */
public class Property {
    PropertyPath _path;
    Object _value;

    public Property(PropertyPath path, Object value) {
        _path = path;
        _value = value;
    }
}
