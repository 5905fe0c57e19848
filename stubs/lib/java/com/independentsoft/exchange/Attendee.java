// Stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange): only what the app calls.
package com.independentsoft.exchange;

public class Attendee {
    private Mailbox _mailbox;
    private ResponseType _responseType;

    Attendee(Mailbox mailbox, ResponseType responseType) {
        _mailbox = mailbox;
        _responseType = responseType;
    }

    public Mailbox getMailbox() {
        return _mailbox;
    }

    public ResponseType getResponseType() {
        return _responseType;
    }
}
