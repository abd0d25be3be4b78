/*
 * Extends the HTTP client so every executed request carries an Authorization header and an
 * Accept-Language header. callJsonRpc wraps parameters in a JSON-RPC 2.0 envelope, posts it, and
 * passes it through an inner handler that unwraps the reply's "result" before reaching the
 * caller's RalnevanJsonResponseHandler. The access token must be set before execute runs, because
 * the header is built at that moment from the current field value.
 */
package com.ralnevan.android.shellappsdk.network;

import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.util.ErrorMap;
import com.ralnevan.android.shellappsdk.util.Logger;

import java.util.Date;
import java.util.Locale;

import jp.dena.nbpfshellappsdk.http.HttpClient;
import jp.dena.nbpfshellappsdk.http.HttpRequest;
import jp.dena.nbpfshellappsdk.http.HttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class RalnevanJsonRpcClient extends HttpClient {

    private final static String TAG = "RalnevanHttpClient";

    /**
     * Chooses the header scheme in authorizationHeader; version 2 produces a bearer header.
     */
    private int oauthVersion;
    private String accessToken;
    /**
     * Defaults to true, so a client made with the one-argument constructor also builds an
     * Authorization header on execute.
     */
    private boolean authEnabled = true;

    /**
     * Creates this with the given OAuth version.
     *
     * @param oauthVersion
     */
    public RalnevanJsonRpcClient(int oauthVersion) {
        super();
        this.oauthVersion = oauthVersion;
    }

    /**
     * Creates this with OAuth v2. Set oauthVersion 2 and specified accessToken.
     *
     * @param oauthVersion
     * @param accessToken
     */
    public RalnevanJsonRpcClient(int oauthVersion, String accessToken) {
        this(oauthVersion);
        // The version is stored by the one-argument constructor first, so any version other than 2
        // throws before the token is stored.
        if (oauthVersion != 2) {
            throw new IllegalArgumentException("This constructor is for V2.");
        }
        this.setAccessToken(accessToken);
        this.setAuthEnabled(true);
    }

    private String getAccessToken(HttpRequest request) {
        return accessToken;
    }

    public String authorizationHeader(HttpRequest request) {
        if (oauthVersion == 2) {
            // E.g. token "abc" gives "Bearer abc"; the request argument does not change the value.
            return "Bearer " + this.getAccessToken(request);
        }
        if (oauthVersion != 1) {
            Logger.error(TAG, "Unimplemented oauth version used: " + oauthVersion + ". Default to v1");
            oauthVersion = 1;
        }

        throw new RuntimeException("Not implemented.");
    }

    /**
     * Set the access token.
     *
     * @param accessToken
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Set the flag to enable/disable authorization.
     *
     * @param enabled
     */
    public void setAuthEnabled(boolean enabled) {
        this.authEnabled = enabled;
    }

    @Override
    public void execute(HttpRequest request, HttpResponseHandler responseHandler) {
        if (!authEnabled) {
            throw new RuntimeException("Not implemented.");
        } else {
            String authorizationHeader = authorizationHeader(request);
            request.setHeader("Authorization", authorizationHeader);
            Logger.debug(TAG, "Authorization Header: (hidden)");
        }

        // Only the language part of the default locale is sent, e.g. Japanese gives "ja"; an empty
        // language falls back to "en".
        String localeDefault = Locale.getDefault().getLanguage();
        Logger.debug(TAG, "RalnevanHttpClient - Using locale: " + localeDefault);
        if (localeDefault.length() == 0) {
            localeDefault = "en";
            Logger.error(TAG, "RalnevanHttpClient - Unable to get default locale for this device, using en instead");
        }
        request.setHeader("Accept-Language", localeDefault);

        // Headers must be in place before the superclass sends the request, so this call comes
        // last.
        super.execute(request, responseHandler);
    }

    /**
     * Sends a JSON-RPC 2.0 request as POST and passes the "result" of the response to the handler.
     */
    public void callJsonRpc(HttpRequest request, String method, JSONObject params,
            final RalnevanJsonResponseHandler responseHandler) {
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("jsonrpc", "2.0");
            requestBody.put("method", method);
            // The id is the current time in whole seconds as a string, e.g. 1700000000123 ms gives
            // "1700000000", so two calls in the same second share an id.
            requestBody.put("id", Long.toString(new Date().getTime() / 1000L));
            // JSONObject.put with a null value removes the key, so null params leave the body
            // without "params".
            requestBody.put("params", params);
            request.setHeader("Content-type", "application/json; charset=utf-8");
            request.setBody(requestBody.toString());
            request.setMethod("POST");
            Logger.verbose(TAG, "requestBody - " + requestBody.toString());
            // The base onSuccess sends any non-error object to onUnexpectedObject, and this
            // override unwraps "result" there instead of reporting INVALID_DATA.
            execute(request, new RalnevanJsonResponseHandler() {
                @Override
                public void onUnexpectedObject(JSONObject response) {
                    // E.g. {"result":{"a":1}} passes {"a":1}, {"result":null} passes null, and
                    // {"result":5} passes the whole response because the result is not an object.
                    if (response.has("result")) {
                        if (response.isNull("result")) {
                            responseHandler.onUnexpectedObject((JSONObject) null);
                        } else {
                            JSONObject result = response.optJSONObject("result");
                            if (result != null) {
                                responseHandler.onUnexpectedObject(result);
                            } else {
                                responseHandler.onUnexpectedObject(response);
                            }
                        }
                    } else if (response.has("error")) {
                        Logger.debug(TAG, "The request returns some error:" + response.optString("error"));
                        responseHandler.handleErrorObject(response);
                    } else {
                        // A reply with neither key is reported as code 0 with message "no result"
                        // and null JSON.
                        responseHandler.onError(new RalnevanError(0, "no result"), null);
                    }
                }

                @Override
                public void onError(RalnevanError error, JSONObject json) {
                    responseHandler.onError(error, json);
                }

                @Override
                public void onFinish() {
                    // Runs the base completion first, then notifies the caller's handler.
                    super.onFinish();
                    responseHandler.onFinish();
                }
            });
        } catch (JSONException e) {
            // Raised while building the body, before execute is called, so no request is sent and
            // the caller gets BAD_REQUEST.
            responseHandler.onError(new RalnevanError(ErrorMap.BAD_REQUEST, e), null);
        }
    }
}
