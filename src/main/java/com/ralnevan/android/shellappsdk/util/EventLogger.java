package com.ralnevan.android.shellappsdk.util;

/**
 * The purchase-step log: each step of a purchase (01 to 09) is logged under its order id. Called
 * from background threads too. PurchaseTracker is this log under another name.
 */
public class EventLogger {

    public static void log(String orderId, String event) {
        log(orderId, event, null);
    }

    public static void log(String orderId, String event, String detail) {
        // Detail, when given, follows after one space: orderId A1, event 05, detail paid gives "A1
        // 05 paid".
        Logger.info("EventLogger", orderId + " " + event + (detail == null ? "" : " " + detail));
    }
}
