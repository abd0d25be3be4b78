/*
 * Routes named method calls from web pages to subscribed callbacks, one callback per method name,
 * after an optional check of the caller's URL. A callback stays registered until unsubscribe
 * removes it, and the map is a plain HashMap.
 */
package com.ralnevan.android.shellappsdk.webkit;

import com.ralnevan.android.shellappsdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSBridge {

    private Map<String, JSBridgeCallback> callbacks = new HashMap<String, JSBridgeCallback>();
    
    public boolean invoke(String method, JSONObject message, JSBridgeResponse response, String callerUrl) {
        // With no verify callback set, every caller URL passes; with one set, a rejected URL stops
        // the call before any lookup and false is returned.
        if(verifyUrlCallback != null && !verifyUrlCallback.verify(callerUrl)) {
            Logger.error("JSBridge", "publish(): callerUrl is not allowed: " + callerUrl);
            return false;
        }
        
        JSBridgeCallback callback = callbacks.get(method);
        if(callback == null) {
            Logger.error("JSBridge", "publish(): no matching subscription found: " + method);
            return false;
        }
        
        // True only means a callback was found and called; the callback answers later through the
        // response object.
        callback.handleMessage(method, message, response);
        
        return true;
    }
    
    public boolean subscribe(String method, JSBridgeCallback callback) {
        // A second subscribe for a taken name fails instead of replacing the first callback, so a
        // caller must unsubscribe before swapping it.
        if(callbacks.containsKey(method)) {
            Logger.error("JSBridge", "subscribe(): already subscribed: " + method);
            return false;
        }
        
        callbacks.put(method, callback);
        
        return true;
    }
    
    public void unsubscribe(String method) {
        callbacks.remove(method);
    }
    
    private JSBridgeVerifyURLCallback verifyUrlCallback;
    
    // Set a callback which handles filtering out some urls from being handled correctly.
    public void setVerifyURLCallback(JSBridgeVerifyURLCallback callback) {
        verifyUrlCallback = callback;
    }
    
}
