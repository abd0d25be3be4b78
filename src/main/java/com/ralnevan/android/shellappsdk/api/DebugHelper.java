/*
 * Debug call that asks the server to expire the current session and then expires the matching
 * local cookies. The GET goes to the base url plus "/debug/session/expire"; on success the cookies
 * for that base url are cleared through the same HTTP client helper the request used. The caller's
 * optional OnComplete hears the outcome.
 */
package com.ralnevan.android.shellappsdk.api;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.CookieUtils;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import jp.dena.nbpfshellappsdk.http.AsyncHttpClient;
import jp.dena.nbpfshellappsdk.http.AsyncHttpResponseHandler;
import jp.dena.nbpfshellappsdk.http.HttpRequest;

public class DebugHelper {

    public interface OnComplete {
        void onSuccess(String response);

        void onError(RalnevanError error);
    }

    public static void expireSession(final RalnevanContext context, final RalnevanSession session, final OnComplete onComplete) {
        String url = session.getServerConfig().getBaseUrl() + "/debug/session/expire";
        AsyncHttpClient client = new AsyncHttpClient();
        // The request goes through the context's HTTP client helper, the same one whose cookies
        // are expired after success.
        client.setHttpClientHelper(context.getHttpClientHelper());
        client.setUrl(url);
        HttpRequest request = RalnevanUtils.createRequest(session, client);
        request.setMethod("GET");

        Logger.verbose("DebugHelper", "requesting: " + url);
        client.send(request, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(final String response) {
                super.onSuccess(response);

                String baseUrl = session.getServerConfig().getBaseUrl();
                try {
                    // If expiring the cookies fails, the caller gets an error with code 0 and the
                    // exception message, even though the server call itself succeeded.
                    CookieUtils.expireCookies(baseUrl, context.getHttpClientHelper());
                    if (onComplete != null) {
                        onComplete.onSuccess(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (onComplete != null) {
                        onComplete.onError(new RalnevanError(0, e.getMessage()));
                    }
                }
            }

            @Override
            public void onFailure(final Throwable e, final String content) {
                super.onFailure(e, content);
                if (onComplete != null) {
                    // Transport failures are mapped from the throwable; onComplete may be null on
                    // every path.
                    onComplete.onError(RalnevanError.fromThrowable(e));
                }
            }
        });
    }
}
