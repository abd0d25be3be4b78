package com.ralnevan.android.shellappsdk.api;

/**
 * The SDK caller's remote notification client, kept by
 * RemoteNotification.setRemoteNotificationClient. The SDK calls nothing on it.
 */
public interface RemoteNotificationClient {
}
