/*
 * Shows the logout page in a WidgetDialog over the given activity, loading the session's logout
 * URL with the LogoutParams entries added as query parameters. The dialog's web view is watched
 * for a client URI, as judged by RalnevanUtils.isRalnevanClientUri with the session token, whose
 * path is /logout_response_callback. That URI's query becomes an ErrorResponse for onServerError
 * or a LogoutResult for onSuccess. Cancelling the dialog reports a user_canceled error, and a
 * finishing activity fails at once through onFailure.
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

public class LogoutRequester {
    private RalnevanContext context;
    private RalnevanSession session;

    public LogoutRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void showLogout(Activity activity, LogoutParams params, final LogoutCallback callback) {
        // A dialog cannot be shown on a finishing activity, so the call fails before any URL or
        // dialog is built.
        if (activity.isFinishing()) {
            Logger.error("LogoutRequester", "Failed to show a dialog because activity is finishing");
            callback.onFailure(new IllegalStateException("Activity is finishing"));
            return;
        }

        Uri.Builder builder = Uri.parse(session.getServerConfig().getLogoutUrl()).buildUpon();
        RalnevanUtils.appendParams(builder, params.getParams());

        final WidgetDialog widgetDialog = new WidgetDialog(activity, context);
        widgetDialog.clearHistory();
        widgetDialog.setUserAgent(session.getUserAgent());
        widgetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancellation is reported as error=user_canceled through onServerError, so
                // callers handle it like a server error reply, and the "error" key keeps the
                // ErrorResponse assertion satisfied.
                JSONObject json = new JSONObject();
                try {
                    json.put("error", "user_canceled");
                    json.put("error_description", "canceled");
                } catch (JSONException e) {
                    // With string keys and values these puts do not throw, so this branch only
                    // logs.
                    Logger.error("LogoutRequester", "Failed to create cancel error response", e);
                }

                ErrorResponse errorResponse = new ErrorResponse(RalnevanUtils.toStringMap(json));
                callback.onServerError(errorResponse);
            }
        });
        widgetDialog.loadUrl(builder.toString(), new NgcoreWebViewClient.NoOpPageListener() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Uri uri = Uri.parse(url);

                // Pages that are not client URIs return false, so the web view loads them
                // normally.
                if (!RalnevanUtils.isRalnevanClientUri(session.getSessionToken(), uri))
                    return false;

                // Other client URIs fall through to false and load in the web view.
                if ("/logout_response_callback".equals(uri.getPath())) {
                    // The dialog is dismissed, not cancelled, so the cancel listener does not also
                    // fire for this result.
                    widgetDialog.dismiss();

                    // Only the query is read here; unlike the authorization redirect, a fragment
                    // is ignored.
                    Map<String, String> parsedParams = RalnevanUtils.parseQuery(uri.getEncodedQuery());
                    if (parsedParams.containsKey("error")) {
                        ErrorResponse errorResponse = new ErrorResponse(parsedParams);
                        callback.onServerError(errorResponse);
                    } else {
                        LogoutResult logoutResult = LogoutResult.create(parsedParams);
                        callback.onSuccess(logoutResult);
                    }

                    // Returning true stops the web view from loading the callback URI itself.
                    return true;
                }

                return false;
            }
        });
        widgetDialog.show();
    }

    public interface LogoutCallback {
        void onSuccess(LogoutResult result);
        void onServerError(ErrorResponse error);
        void onFailure(Exception e);
    }

    public static class LogoutResult {
        private Map<String, String> params;

        private LogoutResult(Map<String, String> params) {
            this.params = new HashMap<String, String>(params);
        }

        public Map<String, String> getParams() {
            return Collections.unmodifiableMap(params);
        }

        public static LogoutResult create(Map<String, String> params) {
            return new LogoutResult(params);
        }
    }

    public static class LogoutParams {
        private Map<String, String> params;

        /**
         * Built only through fromJson; the SDK fields and package override any values from the
         * JSON, and client_origin_uri is dropped.
         */
        private LogoutParams(RalnevanContext context, Map<String, String> params) {
            this.params = new HashMap<String, String>(params);
            this.params.put("sdk_name", "ralnevan-shellapp-sdk-android");
            this.params.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            this.params.put("package", context.getDeviceInfo().getPackageName());
            this.params.remove("client_origin_uri");
        }

        public Map<String, String> getParams() {
            return params;
        }

        public static LogoutParams fromJson(final RalnevanContext context, JSONObject json) {
            Map<String, String> params = RalnevanUtils.toStringMap(json);
            return new LogoutParams(context, params);
        }
    }
}
