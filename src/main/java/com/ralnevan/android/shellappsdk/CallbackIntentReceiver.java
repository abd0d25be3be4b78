package com.ralnevan.android.shellappsdk;

import android.content.Intent;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Publisher-subscriber dispatch for callback intents.
 *
 * Features:
 * 1. Receive an intent carrying a ralnevan-client URI,
 * 2. Match the path of the URI against the subscribed paths
 * 3. Remove the {@link Subscriber} for the (one-time-only) callback
 */
public class CallbackIntentReceiver {
    /**
     * Keyed by URI path, so each path holds at most one subscriber at a time. A HashMap with no
     * locking, so access is expected from a single thread.
     */
    private Map<String, Subscriber> subscriptions;

    CallbackIntentReceiver() {
        super();
        this.subscriptions = new HashMap<String, Subscriber>();
    }

    /**
     * Subscribe a callback for callback data to the object
     * for a given path
     *
     * @param path  the path
     * @param s     the subscriber
     * @return      false if the path already has a subscriber
     */
    public boolean subscribe(String path, Subscriber s) {
        // A second subscribe for a path that is still pending is refused rather than replacing the
        // first subscriber, and the caller gets false.
        if (subscriptions.containsKey(path)) {
            Logger.error("CallbackIntentReceiver", "subscribe(): already subscribed: " + path);
            return false;
        }

        subscriptions.put(path, s);
        return true;
    }

    /**
     * Unsubscribe a callback from a given path
     *
     * @param path  the path
     */
    public void unsubscribe(String path) {
        subscriptions.remove(path);
    }

    /**
     * Publish a callback to the object for a given path
     *
     * @param path  the path
     * @param intentData  the intent data URI for additional data to be included into the callback
     * @returns     true if the callback was handled
     */
    private boolean publish(final String path, final Uri intentData) {
        // The lookup uses the exact path string, with no prefix or wildcard matching, so "/a" and
        // "/a/" are different subscriptions. The subscriber is dropped before it runs, which makes
        // every callback one-shot; it may subscribe again from onPublished for the next callback.
        Subscriber subscriber = subscriptions.remove(path);

        if (subscriber == null) {
            // A bare "/" path with no subscriber is not logged as an error, since such an intent
            // carries no callback.
            if (!"/".equals(path)) {
                Logger.error("CallbackIntentReceiver", "publish(): no matching subscription found: " + path);
            }
            return false;
        }

        subscriber.onPublished(path, intentData);
        return true;
    }

    /**
     * Identifies and dispatches the callback carried by an intent
     *
     * @param  intent the received intent
     * @return true if callback is handled
     */
    public boolean onReceiveIntent(final Intent intent) {
        Logger.verbose("CallbackIntentReceiver", "onReceiveIntent(): received intent: " + intent);

        Uri intentData = intent.getData();

        if (intentData != null
                && "ralnevan-client".equals(intentData.getScheme())) {
            final String path = intentData.getPath();
            if (path != null) {
                return publish(path, intentData);
            }
        }

        return false;
    }

    /**
     *  Cancels all pending callbacks and clears all callback
     *  subscriptions.
     */
    public void cancel() {
        // Every pending subscriber gets onCancelled before the map is cleared. None of them
        // receives onPublished afterwards.
        for (Subscriber s: subscriptions.values()) {
            s.onCancelled();
        }

        subscriptions.clear();
    }
}
