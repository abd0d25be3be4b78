package com.ralnevan.android.shellappsdk.api;

/**
 * Event with the reserved id "_LAUNCH", which the validating constructor and setter would reject.
 */
public class LaunchEvent extends AnalyticsEvent {
    private static final long serialVersionUID = -6443776101118205769L;

    public LaunchEvent() {
        // placeholder id for the parent constructor, the actual value is not used.
        super("dummy");
        // The id is written to the field directly to get past validateEventId.
        mEventId = "_LAUNCH";
    }

    @Override
    public void setEventId(final String eventId) {
        throw new java.lang.UnsupportedOperationException("Cannot change Event ID");
    }
}
