/*
 * Bridge handler that reads a url string from the request JSON and opens it in a browser through
 * the Ralnevan context, skipping the open when the hosting activity is already finishing.
 */
package com.ralnevan.android.shellappsdk.actions;

import android.app.Activity;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import java.util.Map;

import org.json.JSONObject;

public class OpenUrlInBrowserAction extends SessionBaseHandler {

    @Override
    public void handle(JSBridgingWebView webView, JSONObject json, ResultCallback callback) {
        super.handle(webView, json, callback);

        Map<String, String> jsonMap = RalnevanUtils.toStringMap(json);
        openUrlInBrowser(Uri.parse(jsonMap.get("url")));
    }

    private void openUrlInBrowser(Uri uri) {
        Activity activity = (Activity) getWebView().getContext();

        // A finishing activity can no longer start the browser, so the request is only logged and
        // dropped.
        if (activity.isFinishing()) {
            Logger.error("UIOpenURLInBrowser", "Failed to open url because activity is finishing");
            return;
        }

        getContext().openInBrowser(activity, uri);
    }
}
