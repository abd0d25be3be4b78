/*
 * Bridge handler that takes a service request from the page, shows the service through
 * WidgetServiceProcessRequester over the hosting activity, and answers the page's callback with
 * one JSON object per outcome: the success payload, the error payload, or a locally built
 * internal_error entry when the request fails outright.
 */
package com.ralnevan.android.shellappsdk.actions;

import android.app.Activity;

import com.ralnevan.android.shellappsdk.requests.WidgetServiceProcessRequester;
import com.ralnevan.android.shellappsdk.requests.WidgetServiceProcessRequester.ResponseListener;
import com.ralnevan.android.shellappsdk.requests.WidgetServiceProcessRequester.ErrorResponse;
import com.ralnevan.android.shellappsdk.requests.WidgetServiceProcessRequester.RequestParams;
import com.ralnevan.android.shellappsdk.requests.WidgetServiceProcessRequester.SuccessResponse;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

/**
 * Bridge action that calls a named service through WidgetServiceProcessRequester and passes the service's
 * payload back unchanged.
 */
public class OpenServiceAction extends SessionBaseHandler {

    @Override
    public void handle(JSBridgingWebView webView, JSONObject json, ResultCallback callback) {
        super.handle(webView, json, callback);

        // The web view's context is cast to Activity, so this handler works only in a web view
        // hosted directly by an activity; any other context throws ClassCastException.
        Activity activity = (Activity) getWebView().getContext();

        WidgetServiceProcessRequester requester = new WidgetServiceProcessRequester(getContext(), getSession());
        // The whole request JSON is parsed into the service parameters, and each of the three
        // listener paths below calls onResult once.
        requester.showServiceDialog(activity, RequestParams.parse(getContext(), json), new ResponseListener() {

            @Override
            public void onSuccess(SuccessResponse response) {
                JSONObject result = response.getJson();
                getCallback().onResult(result);
            }

            @Override
            public void onError(ErrorResponse error) {
                JSONObject result = error.getJson();
                getCallback().onResult(result);
            }

            @Override
            public void onFailure(Exception e) {
                // A thrown exception becomes an internal_error entry carrying its toString text,
                // so the page still gets a result.
                getCallback().onResult(RalnevanUtils.errorJson("internal_error", e.toString()));
            }
        });
    }

}
