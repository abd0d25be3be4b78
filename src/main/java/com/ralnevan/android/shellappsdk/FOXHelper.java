/*
 * Derives identifiers for FOX from a RalnevanSession, and logs and returns an empty string when
 * the session lacks the value it needs.
 */
package com.ralnevan.android.shellappsdk;

import android.text.TextUtils;

import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;

/**
 * Provides common functionality for initializing or handling
 * data for use with FOX
 *
 */
public class FOXHelper {
    public static String getAppId(RalnevanSession session) {
        String appId = session.getSessionToken();
        if (TextUtils.isEmpty(appId)) {
            Logger.error("FOXHelper", "getAppId: appId is empty!");
            return "";
        }

        // Keeps the token text before the first "-" and appends "a" in production or "a.dev"
        // otherwise, e.g. token "x12-y" gives "x12a" or "x12a.dev"; a token with no "-" is kept
        // whole.
        appId = appId.split("-")[0]
                + (session.getServerConfig().isProductionStage()?"a":"a.dev");

        return appId;
    }

    public static String getTrackingCookie(RalnevanSession session) {
        String trackingCookie = session.getTrackingCookie();
        if (TextUtils.isEmpty(trackingCookie)) {
            Logger.error("FOXHelper", "getAppId: trackingCookie is empty!");
            return "";
        }

        return trackingCookie;
    }

}
