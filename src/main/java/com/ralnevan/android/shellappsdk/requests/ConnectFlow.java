/*
 * Obtains the auth code and signing token that start the connect flow. ConnectFlowRequest collects
 * the client id, SDK name and version, and package name. run form-encodes them, posts them to the
 * session token API with the session's request setup, and reports through ConnectFlowCallback. A
 * reply with both code and token reaches onSuccess. parseError turns an HTTP error that carries an
 * OAuth error body into onError, and other failures reach onFailure. parseError is package-private
 * so ConnectFinishFlow can use it too.
 */
package com.ralnevan.android.shellappsdk.requests;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import java.util.HashMap;
import java.util.Map;

import jp.dena.nbpfshellappsdk.http.HttpClient;
import jp.dena.nbpfshellappsdk.http.HttpRequest;
import jp.dena.nbpfshellappsdk.http.ResponseHandler;
import jp.dena.nbpfshellappsdk.http.util.HttpResponseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First step of the login and connect flow: posts the client to the session token API, which
 * answers {"code": ..., "token": ...}. The code goes to the consent page as session_token_kid, and
 * the token signs the connect finish request (ConnectFinishFlow).
 */
public class ConnectFlow {
    private RalnevanContext context;
    private RalnevanSession session;

    public ConnectFlow(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void run(ConnectFlowRequest request, final ConnectFlowCallback callback) {
        // Read from the session's server config on each run, so a config change applies to the
        // next request.
        String url = session.getServerConfig().getSessionTokenApi();

        HttpClient helper = new HttpClient();
        helper.setHttpClientHelper(context.getHttpClientHelper());
        helper.setUrl(url);

        HttpRequest httpRequest = RalnevanUtils.createRequest(session, helper);
        httpRequest.setMethod("POST");
        httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
        httpRequest.setBody(request.getBody());

        Logger.verbose("ConnectFlow", "requesting: " + url);

        helper.execute(httpRequest, new ResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                try {
                    // A body without code or token throws JSONException and goes to onFailure, not
                    // onError.
                    callback.onSuccess(ConnectFlowResult.fromJson(new JSONObject(content)));
                } catch (JSONException e) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                Logger.verbose("ConnectFlow", "received error: " + error);

                ErrorResponse errorResponse = parseError(error, content);
                if (errorResponse != null)
                    callback.onError(errorResponse);
                else
                    callback.onFailure(error);
            }
        });
    }

    /**
     * The OAuth error a non-2xx reply carries as JSON, or null when there is none (no reply, or a
     * body without an "error" key).
     */
    static ErrorResponse parseError(Throwable error, String content) {
        // Only HTTP response errors are parsed; any other throwable returns null and ends up in
        // onFailure.
        if (!(error instanceof HttpResponseException))
            return null;
        try {
            // The body is read as a JSON object, flattened to a string map, and counts only if it
            // has an error key. For example, {"error":"invalid_request"} gives an ErrorResponse,
            // while {"message":"x"} or a non-JSON body gives null.
            Map<String, String> params = RalnevanUtils.toStringMap(new JSONObject(content));
            return params.containsKey("error") ? new ErrorResponse(params) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public interface ConnectFlowCallback {
        void onSuccess(ConnectFlowResult result);
        void onError(ErrorResponse error);
        void onFailure(Throwable throwable);
    }

    /**
     * code is the auth code passed on as session_token_kid; token is the HMAC key for
     * ConnectFinishRequest.
     */
    public static class ConnectFlowResult {
        private String authCode;
        private String token;

        private ConnectFlowResult(String authCode, String token) {
            this.authCode = authCode;
            this.token = token;
        }

        public String getAuthCode() {
            return authCode;
        }

        public String getToken() {
            return token;
        }

        public static ConnectFlowResult fromJson(JSONObject json) throws JSONException {
            return new ConnectFlowResult(json.getString("code"), json.getString("token"));
        }
    }

    /**
     * The params are fixed at construction; getBody encodes them again on each call.
     */
    public static class ConnectFlowRequest {
        private Map<String, String> params;

        public ConnectFlowRequest(RalnevanContext context, RalnevanSession session) {
            params = new HashMap<String, String>();
            // client_id is the session token, the same value ConnectFinishRequest puts in sub.
            params.put("client_id", session.getSessionToken());
            params.put("sdk_name", "ralnevan-shellapp-sdk-android");
            params.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            params.put("package", context.getDeviceInfo().getPackageName());
        }

        /**
         * The params, form-encoded.
         */
        public String getBody() {
            // A Uri is built only to read its encoded query, which gives a percent-encoded a=b&c=d
            // string; because the params are a HashMap, their order in the string is not fixed.
            Uri.Builder builder = new Uri.Builder();
            RalnevanUtils.appendParams(builder, params);
            return builder.build().getEncodedQuery();
        }
    }
}
