/*
 * Stand-in for the PartyTrack SDK's Track, written from its callers: a plain ad-tracking stand-in
 * that only logs what it is given.
 */
package it.partytrack.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Track {
    private static final String TAG = "Track";

    public static void start(Context context, int appId, String appKey, Intent intent) {
        Log.i(TAG, "start appId=" + appId + " appKey=" + appKey + " intent=" + intent);
    }

    public static void event(int eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void payment(String itemName, float itemPrice, String itemPriceCurrency, int itemNum) {
        Log.i(TAG, "payment " + itemName + " " + itemPrice + " " + itemPriceCurrency + " x" + itemNum);
    }
}
