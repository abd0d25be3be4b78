/*
 * Bridge handler that starts a purchase through PurchaseController for the request JSON and turns
 * each of the controller's five outcomes into one JSON result for the page.
 */
package com.ralnevan.android.shellappsdk.actions;

import com.ralnevan.android.shellappsdk.billing.BillingErrors;
import com.ralnevan.android.shellappsdk.billing.PurchaseController;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import org.json.JSONObject;

public class PurchaseAction extends SessionBaseHandler {

    @Override
    public void handle(JSBridgingWebView webView, JSONObject json, final ResultCallback callback) {
        super.handle(webView, json, callback);

        // The web view must be a RalnevanWebView; any other JSBridgingWebView type throws
        // ClassCastException here.
        PurchaseController purchaseController =
                new PurchaseController((RalnevanWebView)webView, json);

        purchaseController.purchase(new PurchaseController.PurchaseListener() {

            @Override
            public void onSuccess() {
                // Success and restore both answer with an empty object, so the page cannot tell
                // them apart.
                JSONObject result = new JSONObject();
                getCallback().onResult(result);
            }

            @Override
            public void onRestored() {
                JSONObject result = new JSONObject();
                getCallback().onResult(result);
            }

            @Override
            public void onErrorCode(int errorCode) {
                // The numeric billing code is turned into text by BillingErrors.describe and sent
                // under internal_error, as an exception is below.
                getCallback().onResult(RalnevanUtils.errorJson("internal_error",
                        "purchase error: " + BillingErrors.describe(errorCode)));
            }

            @Override
            public void onException(Throwable e) {
                getCallback().onResult(RalnevanUtils.errorJson("internal_error",
                        "exception: " + e.toString()));
            }

            @Override
            public void onCancelled() {
                // Cancellation gets its own user_canceled code, so the page can separate it from
                // failures.
                JSONObject result = RalnevanUtils.errorJson(
                    "user_canceled", "canceled");
                getCallback().onResult(result);
            }
        });
    }

}
