/*
 * Runs a connect authorization inside an in-app web dialog rather than an external browser.
 * ConnectRequest.create turns caller JSON into string params and adds SDK, package and
 * consent-prompt entries. showConnectDialog appends those params to the session's authorize URL
 * and loads it in a WidgetDialog. A navigation to a client URI with path
 * /authorization_response_callback dismisses the dialog, and its query becomes either an
 * ErrorResponse or a ConnectResponse. Cancelling the dialog reports a user_canceled error through
 * the same onError path.
 */
package com.ralnevan.android.shellappsdk.requests;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.widget.NgcoreWebViewClient;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtains an user consent for the connect authorization.
 */
public class ConnectRequester {

    /**
     * Represents the connect response.
     */
    public static class ConnectResponse {
        /**
         * Holds every callback query param, including the ones also pulled out into the fields
         * below.
         */
        private Map<String, String> params;
        private String code;
        private String idToken;
        private String accessToken;
        private String sessionState;

        /**
         * Private, so instances come only from fromParams.
         */
        private ConnectResponse(
                Map<String, String> params,
                String code,
                String idToken,
                String accessToken,
                String sessionState) {
            // Copying means later changes to the caller's map do not reach this response.
            this.params        = new HashMap<String, String>(params);
            this.code          = code;
            this.idToken       = idToken;
            this.accessToken   = accessToken;
            this.sessionState  = sessionState;
        }

        /**
         * Gets the original connect params.
         *
         * @return the original params (never null)
         */
        public Map<String, String> getParams() {
            // A read-only view, so writes through it throw UnsupportedOperationException instead
            // of altering the stored copy.
            return Collections.unmodifiableMap(this.params);
        }

        /**
         * Gets the access token from the connect response.
         *
         * @return the access token
         */
        public String getAccessToken() {
            return accessToken;
        }

        /**
         * Gets the session state from the connect response.
         *
         * @return the session state
         */
        public String getSessionState() {
            return sessionState;
        }

        /**
         * Creates a ConnectResponse instance.
         *
         * @param params the connect response params
         * @return the ConnectResponse instance
         */
        public static ConnectResponse fromParams(Map<String, String> params) {
            // Missing keys simply give null fields; for example, a callback query of
            // code=abc&session_state=s leaves idToken and accessToken null.
            String code         = params.get("code");
            String idToken      = params.get("id_token");
            String accessToken  = params.get("access_token");
            String sessionState = params.get("session_state");
            return new ConnectResponse(params, code, idToken, accessToken, sessionState);
        }
    }

    /**
     * Represents the connect request params.
     */
    public static class ConnectRequest {
        private Map<String, String> params;

        private ConnectRequest(RalnevanContext ralnevanContext, Map<String, String> params) {
            // The fixed entries below are written after the copy, so caller values for sdk_name,
            // sdk_version, package or prompt are overwritten.
            this.params = new HashMap<String, String>(params);

            this.params.put("sdk_name", "ralnevan-shellapp-sdk-android");
            this.params.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            this.params.put("package", ralnevanContext.getDeviceInfo().getPackageName());
            // Always request the consent UI
            this.params.put("prompt", "consent");
            // client_origin_uri is dropped even if the caller supplied it, so it never reaches the
            // authorize URL.
            this.params.remove("client_origin_uri");
        }

        /**
         * Gets the converted connect params.
         *
         * @return the converted params (never null)
         */
        public Map<String, String> getParams() {
            // Returns the live map, so edits made before showConnectDialog end up in the URL.
            return this.params;
        }

        /**
         * Creates a ConnectRequest instance.
         *
         * @param params the connect request params
         * @return the ConnectRequest instance
         */
        public static ConnectRequest create(
                RalnevanContext ralnevanContext,
                JSONObject params) {
            // The caller's JSON is flattened to a string map before the fixed SDK entries are
            // merged in by the constructor.
            Map<String, String> paramsMap = RalnevanUtils.toStringMap(params);
            return new ConnectRequest(ralnevanContext, paramsMap);
        }
    }

    /**
     * Handles callback event of user consent.
     */
    public interface ConnectCallback {
        /**
         * Handles a success event.
         *
         * @param response  the response
         */
        void onSuccess(ConnectResponse response);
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

    public ConnectRequester(RalnevanContext ralnevanContext, RalnevanSession session) {
        this.context = ralnevanContext;
        this.session = session;
    }

    /**
     * Reports its outcome only through the callback: onFailure when the activity is finishing,
     * onError on cancel or an error redirect, and onSuccess otherwise.
     */
    public void showConnectDialog(final Activity activity, final ConnectRequest request,
                                         final ConnectCallback callback) {
        // A finishing activity cannot host the dialog, so the request fails early instead of
        // showing a window on it.
        if (activity.isFinishing()) {
            Logger.error("ConnectRequester",
                    "Failed to show a dialog because activity is finishing");
            callback.onFailure(new IllegalStateException("Activity is finishing"));
            return;
        }

        final Uri.Builder urlBuilder = Uri.parse(this.session.getServerConfig().getAuthorizeUrl()).buildUpon();
        RalnevanUtils.appendParams(urlBuilder, request.getParams());

        final WidgetDialog dialog = new WidgetDialog(activity, this.context);
        // Clear the web view history before loading.
        dialog.clearHistory();
        // The session's user agent is applied before loading, so the authorize page request
        // carries it.
        dialog.setUserAgent(session.getUserAgent());
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The error is built as JSON and converted, so cancel errors reach onError as the
                // same string map that server errors use.
                JSONObject cancelError = new JSONObject();
                try {
                    cancelError.put("error", "user_canceled");
                    cancelError.put("error_description", "canceled");
                } catch (JSONException e) {
                    Logger.warn("ConnectRequester", "Failed to create cancel error response", e);
                }

                Map<String, String> params = RalnevanUtils.toStringMap(cancelError);
                ErrorResponse errorResponse = new ErrorResponse(params);
                callback.onError(errorResponse);
            }
        });
        dialog.loadUrl(urlBuilder.toString(), new NgcoreWebViewClient.NoOpPageListener() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView widgetWebView, String url) {
                // Only URIs that isRalnevanClientUri accepts for the current session token are
                // inspected; every other page loads normally because handled stays false.
                Uri uri = Uri.parse(url);
                boolean handled = false;
                if (RalnevanUtils.isRalnevanClientUri(session.getSessionToken(), uri)) {
                    if ("/authorization_response_callback".equals(
                            uri.getPath())) {
                        // Dismissing rather than cancelling keeps the cancel listener from also
                        // sending a user_canceled error.
                        dialog.dismiss();
                        Map<String, String> params =
                                RalnevanUtils.parseQuery(uri.getEncodedQuery());
                        // Only the presence of an error key decides the branch; for example,
                        // error=access_denied goes to onError even if a code is also present.
                        if (params.containsKey("error")) {
                            ErrorResponse errorResponse = new ErrorResponse(params);
                            callback.onError(errorResponse);
                        } else {
                            ConnectResponse response = ConnectResponse.fromParams(params);
                            callback.onSuccess(response);
                        }
                        // Returning true stops the WebView from trying to load the callback URI
                        // itself.
                        handled = true;
                    }
                }
                return handled;
            }
        });
        // The dialog is shown only after the listeners are attached and the load has started, so
        // no navigation or cancel is missed.
        dialog.show();
    }
}
