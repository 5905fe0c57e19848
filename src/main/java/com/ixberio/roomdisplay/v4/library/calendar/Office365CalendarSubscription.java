/*
 * Pairs a Microsoft Graph subscription ID with its expiry time.
 * Office365CalendarWatcher.startWatching builds it from the Graph response.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import java.util.Date;

public class Office365CalendarSubscription {
    private Date _expire;
    private String _subscriptionId;

    public Office365CalendarSubscription(Date expire, String subscriptionId) {
        this._expire = expire;
        this._subscriptionId = subscriptionId;
    }

    public Date getExpire() {
        return this._expire;
    }

    public String getSubscriptionId() {
        return this._subscriptionId;
    }
}
