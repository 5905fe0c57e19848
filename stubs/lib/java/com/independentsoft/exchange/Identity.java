// Stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange): only what the app calls.
package com.independentsoft.exchange;

/**
 * The user a service account acts as (EWS impersonation).
 */
public class Identity {
    String _user;

    public Identity(String user) {
        _user = user;
    }
}
