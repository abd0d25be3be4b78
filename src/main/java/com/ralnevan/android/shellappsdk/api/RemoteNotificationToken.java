package com.ralnevan.android.shellappsdk.api;

/**
 * A push registration token with the device, app and transport it was issued for.
 */
public class RemoteNotificationToken {

    private String token;
    private String deviceId;
    private String appId;
    private String transport;

    /**
     * @param token     the registration id
     * @param deviceId  the hashed device id
     * @param appId     the application id
     * @param transport the push transport, e.g. "GCM"
     */
    public RemoteNotificationToken(String token, String deviceId, String appId, String transport) {
        // Values are stored as given, with no null or empty check, so getToken returns null if the
        // token passed in was null.
        this.token = token;
        this.deviceId = deviceId;
        this.appId = appId;
        this.transport = transport;
    }

    public String getToken() {
        return token;
    }
}
