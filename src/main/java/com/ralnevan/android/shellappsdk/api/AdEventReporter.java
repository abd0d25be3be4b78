/*
 * Reports the app's first launch after install to the server, once per installation.
 * sendLaunchEvent checks that the session has a tracking cookie, reads a SharedPreferences flag,
 * fetches the advertising id, then sends a fire-install request; the flag is cleared only after
 * the server answers with success. Every successful outcome hands the caller a launchBrowser flag
 * and a url: the server's tracking url when it asks for a browser, otherwise an intent uri built
 * from the context and session.
 */
package com.ralnevan.android.shellappsdk.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.requests.ErrorResponse;
import com.ralnevan.android.shellappsdk.requests.FireInstallRequester;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AdvertisingIdHelper;
import com.ralnevan.android.shellappsdk.util.ErrorMap;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

public class AdEventReporter {

    private RalnevanContext context;
    private RalnevanSession session;

    public AdEventReporter(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    private boolean isFirstLaunch() {
        // The preference file name is this class's canonical name plus ".sentLaunchEvents";
        // markFirstLaunchDone must use the same file and key for the flag to be seen.
        SharedPreferences prefs = context.getAppContext().getSharedPreferences(AdEventReporter.class.getCanonicalName() + ".sentLaunchEvents",
                                                                               Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install with nothing stored counts as a first launch.
        return prefs.getBoolean("isFirstLaunch", true);
    }

    private boolean markFirstLaunchDone() {
        SharedPreferences prefs = context.getAppContext().getSharedPreferences(AdEventReporter.class.getCanonicalName() + ".sentLaunchEvents",
                                                                               Context.MODE_PRIVATE);
        // commit writes synchronously and returns whether it succeeded, which the success callback
        // checks and logs.
        return prefs.edit().putBoolean("isFirstLaunch", false).commit();
    }

    public void sendLaunchEvent(final LaunchEvent launchEvent, final OnSendLaunchEventComplete onComplete) {
        final String trackingCookie = session.getTrackingCookie();
        // Without a tracking cookie nothing is sent and the caller gets an ILLEGAL_STATE error.
        if (trackingCookie == null) {
            onComplete.onError(new RalnevanError(ErrorMap.ILLEGAL_STATE.getCode(),
                                               "Tracking cookie is not ready"));
            return;
        }

        // return success without actually sending the request if it is not the first app launch after install
        if (!isFirstLaunch()) {
            // Later launches succeed at once with launchBrowser false and the intent uri, and make
            // no network call.
            onComplete.onSuccess(false, buildLaunchData());
            return;
        }

        // fetch the advertising id before sending the request
        AdvertisingIdHelper.fetchAdvertisingId(
                context.getAppContext(),
                new AdvertisingIdHelper.CompletionCallback() {
                    @Override
                    public void onComplete() {
                        // Reads whatever the helper cached once its fetch finishes and sends it
                        // with the request.
                        String advertisingId = AdvertisingIdHelper.getCachedAdId();
                        sendLaunchEventRequest(launchEvent, trackingCookie, advertisingId, onComplete);
                    }
                });
    }

    private void sendLaunchEventRequest(LaunchEvent launchEvent, final String trackingCookie, String advertisingId,
                                        final OnSendLaunchEventComplete onComplete) {
        new FireInstallRequester(context, session).requestFireInstall(new FireInstallRequester.FireInstallParams(context, session, trackingCookie, advertisingId),
                                                                      new FireInstallRequester.FireInstallCallback() {
            @Override
            public void onSuccess(FireInstallRequester.FireInstallResponse response) {
                Logger.debug("AdEventReporter", "sendLaunchEvent - response from server:" + response);

                // record the sent launch event
                boolean isMarkDone = markFirstLaunchDone();
                // The flag is cleared only here, after server success; on server errors or
                // exceptions it stays true, so the next call sends the request again. If the write
                // fails it is only logged, and the request repeats on a later launch.
                if (!isMarkDone) {
                    Logger.error("AdEventReporter", "sendLaunchEvent - couldn't write result to SharedPreferences");
                }

                boolean launchBrowser = response.getLaunchBrowser();
                String launchData = null;
                // When the server asks for a browser, the url is its tracking url; otherwise it is
                // the same intent uri that later launches get.
                if (launchBrowser) {
                    launchData = response.getTrackingUrl();
                } else {
                    launchData = buildLaunchData();
                }
                if (onComplete != null) {
                    onComplete.onSuccess(launchBrowser, launchData);
                }
            }

            @Override
            public void onServerError(ErrorResponse errorResponse) {
                // Both failure paths convert to a RalnevanError, log its code and description, and
                // pass it to the caller.
                RalnevanError error = RalnevanError.fromErrorResponse(errorResponse);
                Logger.error("AdEventReporter", "sendLaunchEvent - request failure "
                             + error.getCode() + " - " + error.getDescription());
                if (onComplete != null) {
                    onComplete.onError(error);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                RalnevanError error = RalnevanError.fromThrowable(throwable);
                Logger.error("AdEventReporter", "sendLaunchEvent - request exception "
                             + error.getCode() + " - " + error.getDescription());
                if (onComplete != null) {
                    onComplete.onError(error);
                }
            }
        }
        );
    }

    private String buildLaunchData() {
        return RalnevanUtils.buildIntentUri(context, session).toString();
    }

    /**
     * The url argument of onSuccess is read according to launchBrowser.
     */
    public interface OnSendLaunchEventComplete {
        void onSuccess(boolean launchBrowser, String url);
        void onError(RalnevanError error);
    }

}
