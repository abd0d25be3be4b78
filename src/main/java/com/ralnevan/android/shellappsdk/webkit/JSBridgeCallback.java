package com.ralnevan.android.shellappsdk.webkit;

import org.json.JSONObject;

/**
 * Handles one bridge method subscribed on the JSBridge.
 */
public interface JSBridgeCallback {
    /**
     * method is the bridge method name; the answer goes back through response.submit.
     */
    void handleMessage(String method, JSONObject params, JSBridgeResponse response);
}
