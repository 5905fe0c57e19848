// Stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange): only what the app calls.
package com.independentsoft.exchange;

/**
 * The organizer's cancellation of a meeting.
 */
public class CancelItem {
    ItemId _itemId;

    public CancelItem(ItemId itemId) {
        _itemId = itemId;
    }
}
