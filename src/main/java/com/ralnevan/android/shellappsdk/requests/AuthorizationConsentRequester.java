package com.ralnevan.android.shellappsdk.requests;

import android.app.Activity;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.Subscriber;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Obtains an user consent for the connect authorization.
 */
public class AuthorizationConsentRequester {

    /**
     * Represents the authorization response.
     */
    public static class AuthorizationResponse {
        private Map<String, String> params;
        private String code;
        private String idToken;
        private String accessToken;
        private String sessionState;

        private AuthorizationResponse(
                Map<String, String> params,
                String code,
                String idToken,
                String accessToken,
                String sessionState) {
            // The params are copied so that later changes by the caller do not reach this
            // response. The getter below wraps the copy as read-only.
            this.params        = new HashMap<String, String>(params);
            this.code          = code;
            this.idToken       = idToken;
            this.accessToken   = accessToken;
            this.sessionState  = sessionState;
        }

        /**
         * Gets the original authorization params.
         *
         * @return the original params (never null)
         */
        public Map<String, String> getParams() {
            return Collections.unmodifiableMap(this.params);
        }
        /**
         * Gets the ID token from the authorization response.
         *
         * @return the ID token
         */

        public String getIdToken() {
            return idToken;
        }

        /**
         * Gets the access token from the authorization response.
         *
         * @return the access token
         */
        public String getAccessToken() {
            return accessToken;
        }

        /**
         * Gets the session state from the authorization response.
         *
         * @return the session state
         */
        public String getSessionState() {
            return sessionState;
        }

        public static AuthorizationResponse fromParams(Map<String, String> params) {
            // Each field is null when its key is missing. Nothing here checks that the response
            // contains a code or a token.
            String code         = params.get("code");
            String idToken      = params.get("id_token");
            String accessToken  = params.get("access_token");
            String sessionState = params.get("session_state");
            return new AuthorizationResponse(params, code, idToken, accessToken, sessionState);
        }
    }

    /**
     * Represents the authorization request params.
     */
    public static class AuthorizationRequest {
        private Map<String, String> params;

        /**
         * The SDK values are written after the caller's params, so they override any keys with the
         * same names. "client_origin_uri" is always removed.
         */
        private AuthorizationRequest(RalnevanContext ralnevanContext, Map<String, String> params) {
            this.params = new HashMap<String, String>(params);

            this.params.put("sdk_name", "ralnevan-shellapp-sdk-android");
            this.params.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            this.params.put("package", ralnevanContext.getDeviceInfo().getPackageName());
            // Always request the consent UI
            this.params.put("prompt", "consent");
            this.params.remove("client_origin_uri");
        }

        /**
         * Gets the converted authorization params.
         *
         * @return the converted params (never null)
         */
        public Map<String, String> getParams() {
            // This returns the mutable map, so a caller can still change the params before the URL
            // is built.
            return this.params;
        }

        /**
         * Creates an AuthorizationRequest instance.
         *
         * @param params the authorization request params
         * @param nonce the value sent as session_token_kid
         * @return the AuthorizationRequest instance
         */
        public static AuthorizationRequest create(
                RalnevanContext ralnevanContext,
                JSONObject params,
                String nonce) {
            Map<String, String> paramsMap = RalnevanUtils.toStringMap(params);
            // The nonce is added before the constructor runs, so it can still be overwritten by
            // the fixed SDK keys. Those keys never include "session_token_kid".
            paramsMap.put("session_token_kid", nonce);
            return new AuthorizationRequest(ralnevanContext, paramsMap);
        }
    }

    /**
     * Handles callback event of user consent.
     */
    public interface AuthorizationConsentCallback {
        /**
         * Handles a success event.
         *
         * @param response  the response
         */
        void onSuccess(AuthorizationResponse response);
        /**
         * Handles a HTTP error event.
         *
         * @param response  the error response
         */
        void onError(ErrorResponse response);
        /**
         * Handles a failure event.
         *
         * @param e  the exception thrown by the request
         */
        void onFailure(Throwable e);
    }

    private RalnevanContext context;
    private RalnevanSession session;

    public AuthorizationConsentRequester(RalnevanContext ralnevanContext, RalnevanSession session) {
        this.context = ralnevanContext;
        this.session = session;
    }

    /**
     * Obtain an user consent for the connect authorization.
     *
     * @param activity the current activity
     * @param request the authorization request
     * @param callback the authorization callback
     */
    public void requestConsent(final Activity activity, final AuthorizationRequest request,
                               final AuthorizationConsentCallback callback) {

        // A finishing activity cannot start the browser, so the failure is reported at once and
        // nothing is subscribed.
        if (activity.isFinishing()) {
            Logger.error("AuthorizationConsentRequester",
                    "Failed to open url because activity is finishing");
            callback.onFailure(new IllegalStateException("Activity is finishing"));
            return;
        }

        final Uri.Builder urlBuilder = Uri.parse(this.session.getServerConfig().getAuthorizeUrl()).buildUpon();
        RalnevanUtils.appendParams(urlBuilder, request.getParams());

        // The subscription is made before the browser opens, so a fast redirect back to this path
        // is not missed.
        this.context.getCallbackIntentReceiver().subscribe("/authorization_response_callback", new Subscriber() {
            @Override
            public void onPublished(String callback_path, Uri uri) {
                Map<String, String> params = RalnevanUtils.parseQuery(uri.getEncodedQuery());
                // Any "error" key in the redirect query makes it an error, even if a code is also
                // present.
                if (params.containsKey("error")) {
                    ErrorResponse errorResponse = new ErrorResponse(params);
                    callback.onError(errorResponse);
                } else {
                    AuthorizationResponse response = AuthorizationResponse.fromParams(params);
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onCancelled() {
                // A cancel is reported as an OAuth-style error response with "user_canceled", not
                // as onFailure.
                Map<String, String> params = new HashMap<String, String>();
                params.put("error", "user_canceled");
                params.put("error_description", "canceled");
                ErrorResponse errorResponse = new ErrorResponse(params);
                callback.onError(errorResponse);
            }
        });

        Logger.verbose("AuthorizationConsentRequester",
                "launching external browser: " + urlBuilder.build());
        this.context.openInBrowser(activity, urlBuilder.build());
    }
}
