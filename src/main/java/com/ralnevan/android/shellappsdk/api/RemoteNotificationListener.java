package com.ralnevan.android.shellappsdk.api;

import android.content.Context;
import android.content.Intent;

/**
 * Receives remote notification messages instead of the status bar while it is set
 * (RemoteNotification.setRemoteNotificationListener). It is called on the push service's worker
 * thread, not on the UI thread.
 */
public interface RemoteNotificationListener {

    /**
     * @param context the push service
     * @param intent the message, whose extras RemoteNotification.extractPayloadFromIntent reads
     */
    public void handleReceive(Context context, Intent intent);
}
