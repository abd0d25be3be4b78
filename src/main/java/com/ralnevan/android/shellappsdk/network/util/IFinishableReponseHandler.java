package com.ralnevan.android.shellappsdk.network.util;

/**
 * A delegate told when a response handler has finished.
 */
public interface IFinishableReponseHandler {
    /**
     * Called when the response handler this delegate belongs to has finished.
     */
    void onFinish();
}
