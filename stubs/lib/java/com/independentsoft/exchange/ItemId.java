// Stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange): only what the app calls.
package com.independentsoft.exchange;

public class ItemId {
    private String _id;
    private String _changeKey;

    public ItemId(String id, String changeKey) {
        _id = id;
        _changeKey = changeKey;
    }

    public String getId() {
        return _id;
    }

    public String getChangeKey() {
        return _changeKey;
    }
}
