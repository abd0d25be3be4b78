package com.ralnevan.android.shellappsdk;

import android.net.Uri;

/**
 * Implementations are notified at most once per subscription. Either onPublished or onCancelled
 * runs, after which the receiver has dropped them.
 */
public interface Subscriber {
    /**
     * Called, if the published callback matches the channel for the subscriber.
     *
     * @param path  the path being processed (the callback channel)
     * @param uri   the URI containing the callback data
     */
    void onPublished(final String path, final Uri uri);

    /**
     *  Called, if the operation was cancelled. This is a graceful way to dismiss any
     *  callback subscribers prior to object destruction.
     */
    void onCancelled();
}
