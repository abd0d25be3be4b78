package com.ralnevan.android.shellappsdk.actions;

import android.app.Activity;

import com.ralnevan.android.shellappsdk.requests.ServiceRequester;
import com.ralnevan.android.shellappsdk.requests.ServiceRequester.ServiceCallback;
import com.ralnevan.android.shellappsdk.requests.ServiceRequester.ServiceError;
import com.ralnevan.android.shellappsdk.requests.ServiceRequester.ServiceParams;
import com.ralnevan.android.shellappsdk.requests.ServiceRequester.ServiceResponse;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

/**
 * Bridge action that calls a named service through ServiceRequester and passes the service's
 * payload back unchanged.
 */
public class OpenServiceAction extends SessionBaseHandler {

    @Override
    public void handle(JSBridgingWebView webView, JSONObject json, ResultCallback callback) {
        super.handle(webView, json, callback);

        Activity activity = (Activity) getWebView().getContext();

        ServiceRequester requester = new ServiceRequester(getRalnevanContext(), getSession());
        // The request parameters come straight from the bridge JSON, so this class adds no keys of
        // its own.
        requester.request(activity, ServiceParams.fromJson(getRalnevanContext(), json), new ServiceCallback() {

            @Override
            public void onSuccess(ServiceResponse response) {
                JSONObject result = response.getPayload();
                getCallback().onResult(result);
            }

            // A service-level error passes on the server's own payload, so the caller must tell
            // errors from successes by what that payload contains.
            @Override
            public void onError(ServiceError error) {
                JSONObject result = error.getPayload();
                getCallback().onResult(result);
            }

            @Override
            public void onFailure(Exception e) {
                getCallback().onResult(RalnevanUtils.errorJson("internal_error", e.toString()));
            }
        });
    }

}
