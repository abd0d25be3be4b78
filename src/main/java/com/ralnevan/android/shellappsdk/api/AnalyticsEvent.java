/*
 * Adds a per-instance request id to an ad event, taken from a random UUID when the object is built
 * and unchanged after.
 */
package com.ralnevan.android.shellappsdk.api;

import java.util.UUID;

public class AnalyticsEvent extends AdEvent {
    private static final long serialVersionUID = -1521149137871260703L;

    private String mRequestId = generateUUID();

    public AnalyticsEvent(String eventId) {
        super(eventId);
    }

    String getRequestId() {
        return mRequestId;
    }

    protected String generateUUID() {
        return UUID.randomUUID().toString();
    }
}
