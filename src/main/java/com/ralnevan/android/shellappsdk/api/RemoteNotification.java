package com.ralnevan.android.shellappsdk.api;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.network.RalnevanJsonResponseHandler;
import com.ralnevan.android.shellappsdk.network.RalnevanJsonRpcClient;
import com.ralnevan.android.shellappsdk.remotenotification.GcmIntentService;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.ErrorMap;
import com.ralnevan.android.shellappsdk.util.Hashing;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import jp.dena.nbpfshellappsdk.http.HttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the remotenotification.* JSON-RPC calls for the current session. Each call reports exactly
 * once through its callback, either on success or on error.
 */
public class RemoteNotification
{
    private RalnevanContext context;
    private RalnevanSession session;

    public RemoteNotification(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    /**
     * Sets the RemoteNotificationListener to receive the remote notification events.
     * 
     * @param listener 
     */
    public static void setRemoteNotificationListener(
            RemoteNotificationListener listener) {
        GcmIntentService.setRemoteNotificationListener(listener);
    }

    /**
     * Sets the remote notification client.
     *
     * @param client 
     */
    public static void setRemoteNotificationClient(
            RemoteNotificationClient client) {
        GcmIntentService.setRemoteNotificationClient(client);
    }

    /**
     * Extracts payload from the Intent.
     *
     * @param intent the Intent to extract the payload from
     *
     * @return RemoteNotificationPayload
     */
    public static RemoteNotificationPayload extractPayloadFromIntent(
            Intent intent) {
        return new RemoteNotificationPayload(intent.getExtras());
    }

    /**
     * Displays a status bar notification for the intent.
     *
     * @param context
     * @param intent
     */
    public static void displayStatusBarNotification(Context context,
            Intent intent) {
        GcmIntentService.displayStatusBarNotification(context, intent);
    }

    /**
     * Interface definition for a callback to be invoked once the remote notification config is extracted.
     */
    public interface OnGetRemoteNotificationsEnabledComplete {

        /**
         * Called once the remote notification configuration is extracted successfully.
         * @param enabled indicates whether remote notification is enabled or not.
         */
        public void onSuccess(boolean enabled);

        /**
         *  Called when an error occurred while extracting the information from the server.
         * @param error contains the reason of the failure.
         */
        public void onError(RalnevanError error);
    }

    /**
     * Gets callback to be called once the remote notification configuration has been extracted.
     * @param onComplete
     */
     public void getRemoteNotificationsEnabled(
            final OnGetRemoteNotificationsEnabledComplete onComplete) {

        // The params address the server by its "@app" and "@me" placeholders, so no real app or
        // user ID is sent from here. The session decides who the caller is.
        JSONObject json = new JSONObject();
        try {
            JSONArray fields = new JSONArray();
            fields.put("state");
            json.put("appId", "@app");
            json.put("userId", "@me");
            json.put("fields", fields);
        } catch (JSONException e) {
            // The builder can only fail with a JSONException. That failure is reported through the
            // callback and no request is sent.
            onComplete.onError(new RalnevanError(ErrorMap.BAD_REQUEST, e));
            return;
        }

        final String url = this.session.getServerConfig().getJsonRpcUrl();
        // Each call builds a fresh client that is bound to the session's access token. No client
        // state is shared between the three calls.
        final RalnevanJsonRpcClient client = new RalnevanJsonRpcClient(2,
                this.session.getAccessToken());

        client.setHttpClientHelper(this.context.getHttpClientHelper());
        client.setUrl(url);
        // The request is built after the helper and URL are set on the client, so it should keep
        // that order.
        HttpRequest request = RalnevanUtils.createRequest(this.session, client);
        Logger.verbose("RemoteNotification", "requesting: " + url);

        client.callJsonRpc(request, "remotenotification.getConfig", json,
                new RalnevanJsonResponseHandler() {

            @Override
            public void onUnexpectedObject(JSONObject jsonresponse) {
                Logger.debug("RemoteNotification",
                        "getRemoteNotificationsEnabled response from server: "
                        + jsonresponse);

                boolean enabled = false;
                try
                {
                    // A missing "state" key, or a value that is not a boolean, counts as a server
                    // error. It is not read as false.
                    enabled = jsonresponse.getBoolean("state");
                } catch (JSONException e)
                {
                    // The return keeps onSuccess from also firing after onError.
                    onComplete.onError(
                            new RalnevanError(ErrorMap.SERVER_UNEXPECTED_RESPONSE,
                            e));
                    return;
                }

                onComplete.onSuccess(enabled);
            }

            @Override
            public void onError(RalnevanError error, JSONObject errorObj) {
                Logger.error("RemoteNotification",
                        "getRemoteNotificationsEnabled - request failure: " + error);
                onComplete.onError(error);
            }
        });
    }

    /**
     * Interface definition for a callback to be invoked once the remote notification config is set to the server and successfully updated.
     */
     public interface OnSetRemoteNotificationsEnabledComplete {

        /**
         * Called when the update is success.
         */
        public void onSuccess();
        
        /**
         * Called when the update has failed.
         * @param error contains the reason of the failure.
         */
        public void onError(RalnevanError error);
    };

    /**
     * Sets the remote notification enabled.
     * @param enabled sets the remote notification enabled or not.
     * @param onComplete the callback listener to receive the message when the request is success or not.
     */
    public void setRemoteNotificationsEnabled(final boolean enabled,
            final OnSetRemoteNotificationsEnabledComplete onComplete) {

        JSONObject json = new JSONObject();
        try {
            JSONObject config = new JSONObject();
            // Only the "state" flag goes into config. The server is expected to leave other config
            // fields unchanged.
            config.put("state", enabled);
            json.put("appId", "@app");
            json.put("userId", "@me");
            json.put("config", config);
        } catch (JSONException e) {
            onComplete.onError(new RalnevanError(ErrorMap.BAD_REQUEST, e));
            return;
        }

        final String url = this.session.getServerConfig().getJsonRpcUrl();
        final RalnevanJsonRpcClient client = new RalnevanJsonRpcClient(2,
                this.session.getAccessToken());

        client.setHttpClientHelper(this.context.getHttpClientHelper());
        client.setUrl(url);
        HttpRequest request = RalnevanUtils.createRequest(this.session, client);
        Logger.verbose("RemoteNotification", "requesting: " + url);

        client.callJsonRpc(request, "remotenotification.updateConfig", json,
                new RalnevanJsonResponseHandler() {

                    @Override
                    public void onUnexpectedObject(JSONObject jsonresponse) {
                        Logger.debug("RemoteNotification",
                                "setRemoteNotificationsEnabled response from server: "
                                + jsonresponse);
                        onComplete.onSuccess();
                    }

                    @Override
                    public void onError(RalnevanError error, JSONObject errorObj) {
                        Logger.error("RemoteNotification",
                                "setRemoteNotificationsEnabled - request failure: " + error);
                            onComplete.onError(error);
                    }
                });
        }
        
    /**
     * Interface definition for a callback to be invoked once the token is sent to server and successfully updated.
     */
     public interface RemoteNotificationTokenCallback {

        /**
         * Called when the update is success.
         */
        public void onSuccess();
        
        /**
         * Called when the update has failed.
         * @param error contains the reason of the failure.
         */
        public void onError(RalnevanError error);
    };
     
     
     /**
     * Updates the remote notification token on the server, with revokeAll set.
     *
     * @param token
     * @param remoteNotificationTokenCallback
     */
    public void registerToken(final String token,
            final RemoteNotificationTokenCallback remoteNotificationTokenCallback) {
        // Only a hash of the device ID is used locally. The request body below sends just the
        // token.
        final String deviceId = Hashing.hash(this.context.getDeviceInfo().getDeviceId());
        final String appid = context.getDeviceInfo().getApplicationId();
        // The transport is fixed to "GCM". Of this object only getToken() goes to the server.
        final RemoteNotificationToken remoteNotificationToken = new RemoteNotificationToken(token, deviceId, appid, "GCM");

        JSONObject json = new JSONObject();
        try {
            json.put("appId", "@app");
            json.put("userId", "@me");
            json.put("token", remoteNotificationToken.getToken());
            // With revokeAll set to true, the server is asked to drop the user's other tokens, so
            // only this token stays registered.
            json.put("revokeAll", true);

        } catch (JSONException e) {
            remoteNotificationTokenCallback.onError(
                    new RalnevanError(ErrorMap.BAD_REQUEST, e));
            return;
        }

        final String url = this.session.getServerConfig().getJsonRpcUrl();
        final RalnevanJsonRpcClient client = new RalnevanJsonRpcClient(2,
                this.session.getAccessToken());

        client.setHttpClientHelper(this.context.getHttpClientHelper());
        client.setUrl(url);
        HttpRequest request = RalnevanUtils.createRequest(this.session, client);
        Logger.verbose("RemoteNotification", "requesting: " + url);

        client.callJsonRpc(request, "remotenotification.updateToken", json,
                new RalnevanJsonResponseHandler() {

                    @Override
                    public void onUnexpectedObject(JSONObject jsonresponse) {
                        Logger.debug("RemoteNotification",
                                "updateRemoteNotificationToken response from server: "
                                + jsonresponse);
                            remoteNotificationTokenCallback.onSuccess();
                    }

                    @Override
                    public void onError(RalnevanError error, JSONObject errorObj) {
                        Logger.error("RemoteNotification",
                                "updateRemoteNotificationToken - request failure: " + error);
                        remoteNotificationTokenCallback.onError(error);
                    }
                });

    }


}
