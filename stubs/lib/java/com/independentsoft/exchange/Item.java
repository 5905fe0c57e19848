// Stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange): only what the app calls.
package com.independentsoft.exchange;

public class Item {
    String _subject;
    ItemId _itemId;

    public String getSubject() {
        return _subject;
    }

    public void setSubject(String subject) {
        _subject = subject;
    }

    /**
     * Null until the item is stored on the server.
     */
    public ItemId getItemId() {
        return _itemId;
    }
}
