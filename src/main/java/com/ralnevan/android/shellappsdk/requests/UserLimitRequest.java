/*
 * Reads whether the user's purchase limit is temporary, and holds the failure routing it shares
 * with SetLimitRequest. send issues a GET to the purchase limit API with user_id as a query
 * parameter, using a new HttpClient and the session's request setup. A reply with an is_temporary
 * boolean becomes a Result for onSuccess. Content that cannot be parsed, or that lacks the key,
 * goes to onFailure. handleFailure splits errors between onApiError and onFailure, and is
 * package-private so SetLimitRequest can use it.
 */
package com.ralnevan.android.shellappsdk.requests;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import java.util.Map;

import jp.dena.nbpfshellappsdk.http.HttpClient;
import jp.dena.nbpfshellappsdk.http.HttpRequest;
import jp.dena.nbpfshellappsdk.http.ResponseHandler;
import jp.dena.nbpfshellappsdk.http.util.HttpResponseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the user's purchase limit from user_purchase_limit_api, with the session cookies.
 */
public class UserLimitRequest {
    private RalnevanContext context;
    private RalnevanSession session;

    public UserLimitRequest(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void send(final Callback callback) {
        String url = session.getServerConfig().getUserPurchaseLimitApi();

        HttpClient helper = new HttpClient();
        helper.setHttpClientHelper(context.getHttpClientHelper());
        helper.setUrl(url);

        HttpRequest request = RalnevanUtils.createRequest(session, helper);
        request.setMethod("GET");
        // user_id goes in the query string, since a GET has no body.
        request.addQueryParam("user_id", session.getUserId());

        Logger.verbose("UserLimitRequest", "requesting: " + url);

        helper.execute(request, new ResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                try {
                    // Result throws JSONException when is_temporary is missing or cannot be read
                    // as a boolean, and that is reported through onFailure.
                    callback.onSuccess(new Result(new JSONObject(content)));
                } catch (JSONException e) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                handleFailure(error, content, callback);
            }
        });
    }

    /**
     * An HTTP error whose body is JSON with an "error" key goes to onApiError; anything else goes to
     * onFailure with the original exception.
     */
    static void handleFailure(Throwable error, String content, ErrorCallback callback) {
        Logger.verbose("UserLimitRequest", "received error: " + error);
        // Only an HTTP response error can carry an API error body; other throwables go straight to
        // onFailure.
        if (error instanceof HttpResponseException) {
            try {
                Map<String, String> params = RalnevanUtils.toStringMap(new JSONObject(content));
                // For example, a 400 with {"error":"invalid_user"} reaches onApiError, while a 500
                // with an HTML page fails to parse and reaches onFailure with the original
                // exception.
                if (params.containsKey("error")) {
                    callback.onApiError(new ErrorResponse(params));
                    return;
                }
            } catch (JSONException e) {
                // body is not a JSON error response
            }
        }
        // Reached both for non-HTTP errors and for HTTP errors without a JSON error body.
        callback.onFailure(error);
    }

    /**
     * The failure half of the callbacks, shared by UserLimitRequest.Callback and
     * SetLimitRequest.Callback.
     */
    public interface ErrorCallback {
        void onApiError(ErrorResponse error);
        void onFailure(Throwable e);
    }

    public interface Callback extends ErrorCallback {
        void onSuccess(Result result);
    }

    public static class Result {
        private boolean temporary;

        /**
         * Private, so a Result is only ever built from a server reply.
         */
        private Result(JSONObject json) throws JSONException {
            temporary = json.getBoolean("is_temporary");
        }

        /**
         * True while the user has not chosen an age, so the limit is only a temporary one.
         */
        public boolean isTemporary() {
            return temporary;
        }
    }
}
