package com.ralnevan.android.shellappsdk.webkit;

import org.json.JSONObject;

/**
 * Sends the result of a bridge call back to the page that made it.
 */
public interface JSBridgeResponse {
    /**
     * result becomes the answer for the page that made the call.
     */
    void submit(JSONObject result);
}
