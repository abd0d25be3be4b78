/*
 * Contract for one bridge action: it gets the view, JSON params and reply callback.
 */
package com.ralnevan.android.shellappsdk.actions;

import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

public interface BridgeHandler {
    void handle(JSBridgingWebView view, JSONObject params, ResultCallback callback);
}
