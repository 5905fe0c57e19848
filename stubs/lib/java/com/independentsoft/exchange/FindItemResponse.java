// Stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange): only what the app calls.
package com.independentsoft.exchange;

import java.util.List;

public class FindItemResponse {
    private List<Item> _items;

    FindItemResponse(List<Item> items) {
        _items = items;
    }

    public List<Item> getItems() {
        return _items;
    }
}
