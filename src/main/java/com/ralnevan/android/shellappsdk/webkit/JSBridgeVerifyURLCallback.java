package com.ralnevan.android.shellappsdk.webkit;

/**
 * Decides whether a bridge message from the page at callerUrl may be handled.
 */
public interface JSBridgeVerifyURLCallback {
    /**
     * Returning false keeps the message from callerUrl from being handled.
     */
    boolean verify(String callerUrl);
}
