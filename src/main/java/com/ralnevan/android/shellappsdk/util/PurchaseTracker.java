package com.ralnevan.android.shellappsdk.util;

/**
 * The purchase-step log under the name the billing activity uses; see {@link EventLogger}.
 */
public class PurchaseTracker {

    /**
     * Logs with no detail, the same as EventLogger.log(orderId, event).
     */
    public static void trackEvent(String orderId, String event) {
        EventLogger.log(orderId, event);
    }
}
