/*
 * Sends a GET to the session's fire-install URL with the FireInstallParams entries added as query
 * parameters, and reports the outcome through FireInstallCallback. A successful body is parsed as
 * JSON into a FireInstallResponse, and malformed JSON goes to onFailure. An HTTP error whose body
 * is a JSON object with an "error" key becomes an ErrorResponse for onServerError. Any other
 * failure reaches onFailure with the original throwable.
 */
package com.ralnevan.android.shellappsdk.requests;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.JsonUtils;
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

public class FireInstallRequester {
    private RalnevanContext context;
    private RalnevanSession session;

    public FireInstallRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void requestFireInstall(FireInstallParams params, final FireInstallCallback callback) {
        // The parameters are added to the configured URL through a Uri.Builder, so the request
        // built below carries no separate query parameters.
        Uri.Builder builder = Uri.parse(session.getServerConfig().getFireInstallUrl()).buildUpon();
        RalnevanUtils.appendParams(builder, params.getParams());
        String url = builder.toString();

        HttpClient helper = new HttpClient();
        helper.setHttpClientHelper(context.getHttpClientHelper());
        helper.setUrl(url);

        HttpRequest request = RalnevanUtils.createRequest(session, helper);
        request.setMethod("GET");

        Logger.verbose("FireInstallRequester", "requesting: " + url);

        helper.execute(request, new ResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                Logger.verbose("FireInstallRequester", "received: " + content);

                try {
                    JSONObject json = new JSONObject(content);

                    // A response with isLaunchBrowser true but no trackingUrl makes fromJson
                    // throw, and that lands in onFailure just like unparseable JSON.
                    FireInstallResponse response = FireInstallResponse.fromJson(context, json);
                    callback.onSuccess(response);
                } catch (JSONException e) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                // Only an HttpResponseException carries a server reply worth parsing; every other
                // error goes straight to onFailure.
                if (error instanceof HttpResponseException) {
                    Logger.verbose("FireInstallRequester", "received error: " + error + ", statusCode=" + ((HttpResponseException) error).getStatusCode());

                    // If the body cannot be read as an error object, onFailure receives the HTTP
                    // error itself, not the JSONException.
                    try {
                        JSONObject json = new JSONObject(content);
                        Map<String, String> paramsMap = RalnevanUtils.toStringMap(json);
                        // Throwing here sends a JSON body without "error" to the same fallback as
                        // a non-JSON body, instead of letting the ErrorResponse assertion fail.
                        if (!paramsMap.containsKey("error"))
                            throw new JSONException("error key is missing");

                        ErrorResponse errorResponse = new ErrorResponse(paramsMap);
                        callback.onServerError(errorResponse);
                    } catch (JSONException e) {
                        // body is not a JSON error response
                        callback.onFailure(error);
                    }
                } else {
                    callback.onFailure(error);
                }
            }
        });
    }

    public interface FireInstallCallback {
        void onSuccess(FireInstallResponse response);
        void onServerError(ErrorResponse errorResponse);
        void onFailure(Throwable e);
    }

    /**
     * Result of a fire-install call: whether a browser should be launched and, only in that case,
     * the tracking URL.
     */
    public static class FireInstallResponse {
        private boolean launchBrowser;
        private String trackingUrl;

        private FireInstallResponse(boolean launchBrowser, String trackingUrl) {
            this.launchBrowser = launchBrowser;
            this.trackingUrl = trackingUrl;
        }

        public boolean getLaunchBrowser() {
            return launchBrowser;
        }

        public String getTrackingUrl() {
            return trackingUrl;
        }

        public static FireInstallResponse fromJson(RalnevanContext context, JSONObject json) throws JSONException {
            boolean launchBrowser = JsonUtils.getBoolean(json, "isLaunchBrowser");
            // trackingUrl is read only when launchBrowser is true and is null otherwise, so a
            // reply with isLaunchBrowser false yields a null URL even if the JSON holds one.
            String trackingUrl = launchBrowser ? json.getString("trackingUrl") : null;
            return new FireInstallResponse(launchBrowser, trackingUrl);
        }
    }

    /**
     * Query parameters for the fire-install GET; client_id is the session token, and visitId and
     * idfa are stored as given, including null.
     */
    public static class FireInstallParams {
        private Map<String, String> params;

        public FireInstallParams(RalnevanContext context, RalnevanSession session, String visitId, String idfa) {
            params = new HashMap<String, String>();
            params.put("client_id", session.getSessionToken());
            params.put("sdk_name", "ralnevan-shellapp-sdk-android");
            params.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            params.put("package", context.getDeviceInfo().getPackageName());
            params.put("tracking_cookie_in_app_webview", visitId);
            params.put("idfa", idfa);
        }

        /**
         * Returns the internal map, not a copy, so changes made by the caller affect the next
         * request built from it.
         */
        public Map<String, String> getParams() {
            return params;
        }
    }
}
