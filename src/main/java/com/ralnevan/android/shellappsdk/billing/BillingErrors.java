/*
 * Keeps a fixed table from integer billing result codes to English messages and formats any code
 * for logs or display. Server result codes are first translated by mapServerCode into local codes,
 * and describe can then print their entries. Codes from -1001 downwards name failures found on the
 * device or reported by the server.
 */
package com.ralnevan.android.shellappsdk.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists billing error codes and their messages.
 */
public class BillingErrors {
    /**
     * Filled only by the static initializer below and afterwards only read through describe; a
     * repeated put for the same key would replace the earlier message.
     */
    private static final Map<Integer, String> messages = new HashMap<Integer, String>();

    static {
        messages.put(0, "OK");
        messages.put(1, "User Canceled");
        messages.put(2, "Service Unavailable");
        messages.put(3, "Billing Unavailable");
        messages.put(4, "Item unavailable");
        messages.put(5, "Developer Error");
        messages.put(6, "Error");
        messages.put(7, "Item Already Owned");
        messages.put(8, "Item not owned");
        messages.put(-1, "Complete Success");
        messages.put(-2, "OK, Purchase already processed");
        messages.put(-3, "OK, Purchase already processed and consumed successfully");
        messages.put(-4, "OK, Item not owend");

        // Gaps in this sequence, such as -1003, have no entry, so describe reports them as
        // Unknown.
        messages.put(-1001, "Remote exception during initialization");
        messages.put(-1002, "Bad response received");
        messages.put(-1004, "Send intent failed");
        messages.put(-1006, "Unknown purchase response");
        messages.put(-1008, "Bad response received from Ralnevan server");
        messages.put(-1009, "Some server error in Ralnevan server");
        messages.put(-1010, "Failed signature validation in Ralnevan server");
        messages.put(-1011, "Cannot start sequence because another sequence is running");
        messages.put(-1012, "Google in-app billing V3 is not supported in this device");
        messages.put(-1013, "Unknown error in Ralnevan server");
        messages.put(-1014, "Unknown error");
        messages.put(-1015, "Lack of balance");
        messages.put(-1016, "Restricted");
        messages.put(-1017, "Invalid JWT sign");
        messages.put(-1018, "Not found product");
        messages.put(-1019, "Caonnot play account");
        messages.put(-1020, "Force stop charge");
        messages.put(-1021, "Restricted user");
        messages.put(-1022, "Exceed monthly limit");
        messages.put(-1023, "Already processed");
        messages.put(-1024, "Under maintenance");
    }

    /**
     * Returns the code, a colon and its message, e.g. describe(3) gives "3:Billing Unavailable"; a
     * code with no entry keeps its number, e.g. 42 gives "42:Unknown", so the result is never
     * null.
     */
    public static String describe(int errorCode) {
        String message = messages.get(errorCode);
        if (message != null) {
            return String.valueOf(errorCode) + ":" + message;
        } else {
            return String.valueOf(errorCode) + ":Unknown";
        }
    }

    /**
     * Converts a Ralnevan server result code into a local code from the map above; any code not
     * listed here, including negatives, becomes -1013.
     */
    public static int mapServerCode(int code) {
        // Each listed server code maps to one local code; for example server code 101 becomes
        // -1015, which describe renders as "-1015:Lack of balance". Server code 103 maps to -1010,
        // whose table entry is the signature validation failure.
        switch (code) {
        case 0:
            return 0; // OK
        case 100:
            return -1009; // Server error
        case 101:
            return -1015; // Lack of balance
        case 102:
            return -1016; // Resticted
        case 103:
            return -1010; // Validation error
        case 104:
            return -1017; // Invalid JWT sign
        case 105:
            return -1018; // Not found product
        case 106:
            return -1019; // Can not play account
        case 107:
            return -1020; // Force stop charge
        case 108:
            return -1021; // Restricted user
        case 109:
            return -1022; // Exceed monthly limit
        case 200:
            return -1023; // Already processed
        case 300:
            return -1024; // Under maintenance
        }
        return -1013;
    }
}
