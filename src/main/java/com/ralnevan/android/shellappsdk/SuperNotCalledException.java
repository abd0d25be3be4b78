package com.ralnevan.android.shellappsdk;

/**
 * Thrown when a subclass does not call through to a super method it must call.
 */
public class SuperNotCalledException extends RuntimeException {

    public SuperNotCalledException(String msg) {
        // The message should name the super method the subclass skipped.
        super(msg);
    }
}
