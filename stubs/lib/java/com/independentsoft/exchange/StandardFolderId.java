// Stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange): only what the app calls.
package com.independentsoft.exchange;

/**
 * A well-known folder of a mailbox; a null mailbox means the caller's own. Only calendars exist here.
 */
public class StandardFolderId {
    Mailbox _mailbox;

    public StandardFolderId(StandardFolder folder, Mailbox mailbox) {
        _mailbox = mailbox;
    }
}
