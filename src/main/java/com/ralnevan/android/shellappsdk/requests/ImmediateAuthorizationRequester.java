/*
 * Runs an authorization with prompt=none: a GET to the session's authorization URL with automatic
 * redirects off, then 302 responses followed by hand until one whose path ends in
 * /android/redirect. The query and fragment of that final URL become either an ErrorResponse for
 * onServerError or an AuthorizationResult for onSuccess. Any other status, including a 2xx, is
 * reported to onFailure as a ProtocolException, and so is a 302 with a missing or empty Location
 * header.
 */
package com.ralnevan.android.shellappsdk.requests;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.dena.nbpfshellappsdk.http.HttpClient;
import jp.dena.nbpfshellappsdk.http.HttpRequest;
import jp.dena.nbpfshellappsdk.http.ResponseHandler;
import jp.dena.nbpfshellappsdk.http.util.HttpResponseException;

import org.json.JSONObject;

public class ImmediateAuthorizationRequester {
    private RalnevanContext context;
    private RalnevanSession session;

    public ImmediateAuthorizationRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    /**
     * The AuthorizationParams entries are sent only on this first hop.
     */
    public void requestAuthorization(AuthorizationParams params, AuthorizationCallback callback) {
        String url = session.getServerConfig().getAuthorizationUrl();
        doRequest(url, params.getParams(), callback);
    }

    private void doRequest(String url, final Map<String, String> queryParams, final AuthorizationCallback callback) {
        HttpClient helper = new HttpClient();
        helper.setHttpClientHelper(context.getHttpClientHelper());
        helper.setUrl(url);

        HttpRequest request = RalnevanUtils.createRequest(session, helper);
        // With redirects off, a 302 reaches the handler with its Location header instead of being
        // followed, which is how the code sees each redirect URL.
        request.setInstanceFollowRedirects(false);
        request.setMethod("GET");

        // Null on later hops, since each redirect URL is requested as it stands.
        if (queryParams != null)
            for (Map.Entry<String, String> entry : queryParams.entrySet())
                request.addQueryParam(entry.getKey(), entry.getValue());

        Logger.verbose("ImmediateAuthorizationRequester", "requesting: " + url + " with queryParams: " + request.getQueryParams());

        helper.execute(request, new ResponseHandler() {
            @Override
            public void onSuccess(String content, int statusCode) {
                super.onSuccess(content);

                Logger.verbose("ImmediateAuthorizationRequester", "received: " + content);

                callback.onFailure(new ProtocolException("unexpected response code: " + statusCode));
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                Logger.verbose("ImmediateAuthorizationRequester", "received error: " + error + ", content: " + content);

                // A 302 arrives on this path as an HttpResponseException carrying the status code
                // and response headers.
                if (error instanceof HttpResponseException) {
                    int statusCode = ((HttpResponseException)error).getStatusCode();
                    Map<String, List<String>> headers = ((HttpResponseException)error).getHeaderFields();

                    // Only 302 is accepted; a 301, 303 or 307 is reported as an unexpected
                    // response code.
                    if (statusCode != HttpURLConnection.HTTP_MOVED_TEMP) {
                        callback.onFailure(new ProtocolException("unexpected response code: " + statusCode));
                    } else {
                        // RalnevanUtils.lastOf picks from the Location values; a null or empty
                        // result is reported as a failure below.
                        String redirectUrl = RalnevanUtils.lastOf(headers.get("Location"));
                        if (redirectUrl == null) {
                            callback.onFailure(new ProtocolException("Location header is missing"));
                        } else if (redirectUrl.isEmpty()) {
                            callback.onFailure(new ProtocolException("Location header has no value"));
                        } else {
                            // query and fragment may carry tokens, so they are not logged
                            Logger.verbose("ImmediateAuthorizationRequester", "received redirect URL: "
                                    + Uri.parse(redirectUrl).buildUpon().clearQuery().encodedFragment(null).build());

                            // Intermediate hops recurse with no extra query parameters and the
                            // same callback, so the callback fires once, when the chain ends.
                            if (!isAndroidRedirect(redirectUrl)) {
                                doRequest(redirectUrl, null, callback);
                            } else {
                                Map<String, String> parsedParams = parseRedirectParams(redirectUrl);
                                // An "error" key in either the query or the fragment makes the
                                // reply an error, whatever else it holds.
                                if (parsedParams.containsKey("error")) {
                                    ErrorResponse errorResponse = new ErrorResponse(parsedParams);
                                    callback.onServerError(errorResponse);
                                } else {
                                    AuthorizationResult authorizationResult = AuthorizationResult.fromMap(parsedParams);
                                    callback.onSuccess(authorizationResult);
                                }
                            }
                        }
                    }
                } else {
                    callback.onFailure(error);
                }
            }

            private boolean isAndroidRedirect(String url) {
                Uri uri = Uri.parse(url);
                // Only the path suffix is checked, so scheme and host do not matter: a path of
                // /a/android/redirect matches, while /android/redirect/x does not.
                return uri.getPath().endsWith("/android/redirect");
            }

            // Fragment entries are added after query entries, so on a shared key the fragment
            // wins: ?state=a#state=b gives state=b.
            private Map<String, String> parseRedirectParams(String url) {
                Uri uri = Uri.parse(url);
                Map<String, String> parsedParams = new HashMap<String, String>();
                if (uri.getEncodedQuery() != null)
                    parsedParams.putAll(RalnevanUtils.parseQuery(uri.getEncodedQuery()));
                if (uri.getEncodedFragment() != null)
                    parsedParams.putAll(RalnevanUtils.parseQuery(uri.getEncodedFragment()));
                return parsedParams;
            }
        });
    }

    public interface AuthorizationCallback {
        void onSuccess(AuthorizationResult result);
        void onServerError(ErrorResponse error);
        void onFailure(Throwable e);
    }

    /**
     * Holds a copy of all redirect parameters, along with the code, id_token, access_token and
     * session_state values picked from them.
     */
    public static class AuthorizationResult {
        private Map<String, String> params;
        private String code, idToken, accessToken, sessionState;

        private AuthorizationResult(Map<String, String> params, String code, String idToken, String accessToken, String sessionState) {
            this.params = new HashMap<String, String>(params);
            this.code = code;
            this.idToken = idToken;
            this.accessToken = accessToken;
            this.sessionState = sessionState;
        }

        public Map<String, String> getParams() {
            return Collections.unmodifiableMap(params);
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getSessionState() {
            return sessionState;
        }

        /**
         * A key absent from the map leaves its field null; the full map, including unrecognised
         * keys, is copied into the result.
         */
        public static AuthorizationResult fromMap(Map<String, String> params) {
            return new AuthorizationResult(params,
                    params.get("code"), params.get("id_token"), params.get("access_token"), params.get("session_state"));
        }
    }

    public static class AuthorizationParams {
        private Map<String, String> params;

        /**
         * Built only through fromJson. The SDK fields and package override any values from the
         * JSON, prompt is always "none", and any client_origin_uri is dropped, so none of these
         * can come from the server JSON.
         */
        private AuthorizationParams(RalnevanContext context, Map<String, String> params) {
            this.params = new HashMap<String, String>(params);
            this.params.put("sdk_name", "ralnevan-shellapp-sdk-android");
            this.params.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            this.params.put("package", context.getDeviceInfo().getPackageName());
            this.params.put("prompt", "none");
            this.params.remove("client_origin_uri");
        }

        public Map<String, String> getParams() {
            return params;
        }

        public static AuthorizationParams fromJson(final RalnevanContext context, JSONObject json) {
            Map<String, String> params = RalnevanUtils.toStringMap(json);
            return new AuthorizationParams(context, params);
        }
    }
}
