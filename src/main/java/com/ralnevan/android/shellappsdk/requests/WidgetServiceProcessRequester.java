/*
 * Opens a WidgetDialog page for a named service and reports how it ended to a ResponseListener
 * through onSuccess, onError or onFailure. RequestParams turns JSON into a string map, and
 * showServiceDialog picks an endpoint by its "service" value. For "user_upgrade" it loads the
 * user-upgrade URL and watches navigations for a client callback URI; for any other service it
 * loads the widget endpoint and waits for a JS bridge message. A result is an error when it has an
 * "error" key, and the dialog is dismissed once a result arrives.
 */
package com.ralnevan.android.shellappsdk.requests;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.ServerConfig;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridge;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;
import com.ralnevan.android.shellappsdk.widget.NgcoreWebViewClient;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetServiceProcessRequester {
    public static interface ResponseListener {
        public void onSuccess(SuccessResponse response);

        public void onError(ErrorResponse errorResponse);

        public void onFailure(Exception exception);
    }

    public static class RequestParams {
        private Map<String, String> params;

        /**
         * Copies the mapping, adds the SDK name and version, and drops client_origin_uri so it
         * never reaches the service URL.
         */
        private RequestParams(RalnevanContext context, Map<String, String> mapping) {
            params = new HashMap<String, String>(mapping);
            params.put("sdk_name", "ralnevan-shellapp-sdk-android");
            params.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            params.remove("client_origin_uri");
        }

        public Map<String, String> getParams() {
            return params;
        }

        /**
         * The JSON must hold a "service" key, because showServiceDialog calls equals on that value
         * directly.
         */
        public static RequestParams parse(RalnevanContext context, JSONObject json) {
            Map<String, String> mapping = RalnevanUtils.toStringMap(json);

            return new RequestParams(context, mapping);
        }
    }

    public static class SuccessResponse {
        private JSONObject json;

        private SuccessResponse(JSONObject json) {
            this.json = json;
        }

        public JSONObject getJson() {
            return json;
        }

        public static SuccessResponse of(JSONObject json) {
            return new SuccessResponse(json);
        }
    }

    public static class ErrorResponse {
        private JSONObject json;

        private ErrorResponse(JSONObject json) {
            this.json = json;
        }

        public JSONObject getJson() {
            return json;
        }

        public static ErrorResponse of(JSONObject json) {
            return new ErrorResponse(json);
        }
    }

    private static final String TAG = "WidgetServiceProcessRequester";

    private RalnevanContext context;

    private RalnevanSession session;

    public WidgetServiceProcessRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void showServiceDialog(final Activity activity, final RequestParams requestParams,
            final ResponseListener listener) {
        // A finishing activity cannot host the dialog, so the caller gets only onFailure and no
        // dialog is built.
        if (activity.isFinishing()) {
            Logger.error(TAG, "Failed to show a dialog because activity is finishing");
            listener.onFailure(new IllegalStateException("Activity is finishing"));
            return;
        }

        final WidgetDialog dialog = new WidgetDialog(activity, context);
        dialog.clearHistory();
        dialog.setUserAgent(session.getUserAgent());

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // A cancel is reported as
                // {"extra":{"error":"user_canceled","error_description":"canceled"}}, with the
                // error under extra rather than at the top level as in the two result paths below.
                JSONObject extra = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    extra.put("error", "user_canceled");
                    extra.put("error_description", "canceled");
                    err.put("extra", extra);
                }
                catch (JSONException e) {
                    // If building the JSON fails, onError still runs with whatever was filled in.
                    Logger.warn(TAG, "Failed to create cancel error response", e);
                }
                ErrorResponse response = ErrorResponse.of(err);
                listener.onError(response);
            }
        });

        Map<String, String> params = requestParams.getParams();
        final String service = params.get("service");
        final ServerConfig state = session.getServerConfig();

        // This branch builds its URL on the connect user_upgrade URL rather than the widget endpoint.
        if (service.equals("user_upgrade")) {
            Logger.debug(TAG, "service is user_upgrade, so access to ralnevan connect (not widget)");

            Uri.Builder builder = Uri.parse(state.getUserUpgradeUrl()).buildUpon();
            String url = buildServiceUrl(builder, params);

            dialog.loadUrl(url, new NgcoreWebViewClient.NoOpPageListener() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                    Uri uri = Uri.parse(url);

                    // Only URIs that RalnevanUtils recognises as client URIs for the current
                    // session token are inspected; any other URL loads normally.
                    if (RalnevanUtils.isRalnevanClientUri(session.getSessionToken(), uri)) {
                        String path = uri.getPath();
                        if ("/user_upgrade_response_callback".equals(path)) {
                            // Dismissed before the query is parsed, so the dialog closes whichever
                            // listener method follows.
                            dialog.dismiss();

                            Logger.debug(TAG, "got response via Custom URI, path = " + uri.toString());

                            Map<String, String> responseParams = RalnevanUtils.parseQuery(uri.getEncodedQuery());
                            Logger.debug(TAG, "response params = " + responseParams.toString());

                            // The query becomes flat JSON. For example,
                            // "error=access_denied&error_description=x" goes to onError, while a
                            // query with no error key goes to onSuccess.
                            if (responseParams.containsKey("error")) {
                                ErrorResponse response = new ErrorResponse(RalnevanUtils.toJsonObject(responseParams));
                                listener.onError(response);
                            }
                            else {
                                SuccessResponse response = new SuccessResponse(RalnevanUtils.toJsonObject(responseParams));
                                listener.onSuccess(response);
                            }

                            // Returning true stops the WebView from loading the callback URI
                            // itself.
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        else {

            Uri.Builder builder = Uri.parse(state.getWidgetEndpointUrl(service)).buildUpon();

            // The cast assumes the dialog's web view is a JSBridgingWebView.
            final JSBridgingWebView webView = (JSBridgingWebView) dialog.getWebView();
            final JSBridge jsBridge = webView.getJSBridge();

            // Subscribed before loadUrl, so the handler is in place before the page can send the
            // message.
            jsBridge.subscribe("ralnevan.ui.invokeWidgetServiceCallback", new JSBridgeCallback() {
                @Override
                public void handleMessage(String method, JSONObject parameters, JSBridgeResponse response) {
                    // Treat both success and error response
                    if (parameters.has("error")) {
                        ErrorResponse errorResponse = ErrorResponse.of(parameters);
                        listener.onError(errorResponse);
                    }
                    else {
                        SuccessResponse successResponse = SuccessResponse.of(parameters);
                        listener.onSuccess(successResponse);
                    }

                    // Unsubscribing after the first message means one dialog yields at most one
                    // bridge result.
                    jsBridge.unsubscribe("ralnevan.ui.invokeWidgetServiceCallback");
                    dialog.dismiss();
                }
            });

            String url = buildServiceUrl(builder, params);
            dialog.loadUrl(url);
        }

        // Shown only after the URL is loaded and the listeners are wired, in either branch.
        dialog.show();
    }

    private String buildServiceUrl(Uri.Builder builder, Map<String, String> params) {
        // Works on a copy, so the caller's map keeps its service entry. Example: {service: "s",
        // foo: "1"} yields foo, sdk_name and sdk_version as query parameters, in HashMap order.
        Map<String, String> queryParams = new HashMap<String, String>(params);
        queryParams.remove("service");

        // Set again here, overwriting any SDK name or version values that came in through params.
        queryParams.put("sdk_name", "ralnevan-shellapp-sdk-android");
        queryParams.put("sdk_version", UserAgentConfig.getInstance().getVersion());
        if (params.get("service").equals("user_upgrade")) {
            // Only user_upgrade also sends the app's package name from the device info.
            queryParams.put("package", this.context.getDeviceInfo().getPackageName());
        }
        RalnevanUtils.appendParams(builder, queryParams);
        return builder.toString();
    }

}
