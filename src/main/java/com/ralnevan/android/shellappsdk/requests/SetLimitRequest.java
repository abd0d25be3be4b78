/*
 * Writes the user's purchase limit level. Params captures user_id and level at construction. send
 * form-encodes them into a POST to the purchase limit API, using a new HttpClient and the
 * session's request setup. Success carries no data. Failures go through
 * UserLimitRequest.handleFailure, so Callback gets the same onApiError and onFailure split as
 * reads do.
 */
package com.ralnevan.android.shellappsdk.requests;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.billing.UserPurchaseLimitLevel;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import java.util.HashMap;
import java.util.Map;

import jp.dena.nbpfshellappsdk.http.HttpClient;
import jp.dena.nbpfshellappsdk.http.HttpRequest;
import jp.dena.nbpfshellappsdk.http.ResponseHandler;

/**
 * Saves the user's purchase limit level to user_purchase_limit_api (form POST, session cookies).
 */
public class SetLimitRequest {
    private RalnevanContext context;
    private RalnevanSession session;

    public SetLimitRequest(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void send(Params params, final Callback callback) {
        String url = session.getServerConfig().getUserPurchaseLimitApi();

        HttpClient helper = new HttpClient();
        helper.setHttpClientHelper(context.getHttpClientHelper());
        helper.setUrl(url);

        Uri.Builder body = new Uri.Builder();
        // Uri.Builder is used only to percent-encode the map into a query string for the body.
        RalnevanUtils.appendParams(body, params.getParams());

        HttpRequest request = RalnevanUtils.createRequest(session, helper);
        request.setMethod("POST");
        request.setHeader("Content-Type", "application/x-www-form-urlencoded");
        request.setBody(body.build().getEncodedQuery());

        Logger.verbose("SetLimitRequest", "requesting: " + url);

        helper.execute(request, new ResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The reply body is ignored; any successful response counts.
                callback.onSuccess();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                UserLimitRequest.handleFailure(error, content, callback);
            }
        });
    }

    /**
     * Extends UserLimitRequest.ErrorCallback so both requests can share handleFailure.
     */
    public interface Callback extends UserLimitRequest.ErrorCallback {
        void onSuccess();
    }

    public static class Params {
        private Map<String, String> params;

        /**
         * The context is not stored; only the user id and the level's wire value are kept.
         */
        public Params(RalnevanContext context, RalnevanSession session, UserPurchaseLimitLevel level) {
            params = new HashMap<String, String>();
            params.put("user_id", session.getUserId());
            params.put("level", level.getValue());
        }

        public Map<String, String> getParams() {
            return params;
        }
    }
}
