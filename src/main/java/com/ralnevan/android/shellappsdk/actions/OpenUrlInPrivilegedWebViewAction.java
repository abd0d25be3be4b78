/*
 * Bridge handler that opens the request's url in a WidgetDialog over the hosting activity, using
 * the session's user agent, unless that activity is already finishing.
 */
package com.ralnevan.android.shellappsdk.actions;

import android.app.Activity;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import java.util.Map;

import org.json.JSONObject;

public class OpenUrlInPrivilegedWebViewAction extends SessionBaseHandler {

    @Override
    public void handle(JSBridgingWebView webView, JSONObject json, ResultCallback callback) {
        super.handle(webView, json, callback);

        Map<String, String> jsonMap = RalnevanUtils.toStringMap(json);
        // Uses the web view passed in rather than the one read back through getWebView.
        openUrlInPrivilegedWebView(webView, Uri.parse(jsonMap.get("url")));
    }

    private void openUrlInPrivilegedWebView(JSBridgingWebView webView, Uri uri) {
        Activity activity = (Activity) webView.getContext();

        if (activity.isFinishing()) {
            Logger.error("UIOpenURLInPrivilegedWebView",
                    "Failed to open url because activity is finishing");
            return;
        }

        WidgetDialog popup = new WidgetDialog(activity, webView.getRalnevanContext());
        // History is cleared and the user agent set before loadUrl, so the page loads with them in
        // place, and show runs only after the load has started.
        popup.clearHistory();
        popup.setUserAgent(getSession().getUserAgent());
        popup.loadUrl(uri.toString());
        popup.show();
    }

}
