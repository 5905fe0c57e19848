// Stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange): only what the app calls.
package com.independentsoft.exchange;

public class Mailbox {
    private String _emailAddress;
    private String _name;

    public Mailbox(String emailAddress) {
        _emailAddress = emailAddress;
    }

    Mailbox(String emailAddress, String name) {
        _emailAddress = emailAddress;
        _name = name;
    }

    public String getEmailAddress() {
        return _emailAddress;
    }

    /**
     * The display name the server knows; null for a mailbox built from an address only.
     */
    public String getName() {
        return _name;
    }
}
