package com.ralnevan.android.shellappsdk.requests;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.api.RalnevanNotification;
import com.ralnevan.android.shellappsdk.network.RalnevanJsonRpcClient;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.DeviceCharacteristics;
import com.ralnevan.android.shellappsdk.util.JsonUtils;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import java.util.HashMap;
import java.util.Map;

import jp.dena.nbpfshellappsdk.http.HttpClient;
import jp.dena.nbpfshellappsdk.http.HttpRequest;
import jp.dena.nbpfshellappsdk.http.HttpResponseHandler;
import jp.dena.nbpfshellappsdk.http.util.HttpResponseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtains client updates.
 */
public class ClientUpdatesRequester {

    /**
     * Represents the client update request params.
     */
    public static class ClientUpdatesRequest {
        private Map<String, String> params;

        public ClientUpdatesRequest(RalnevanContext ralnevanContext, RalnevanNotification.Event event) {
            params = new HashMap<String, String>();
            params.put("event", event.getValue());
            params.put("sdk_name", "ralnevan-shellapp-sdk-android");
            params.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            params.put("package", ralnevanContext.getDeviceInfo().getPackageName());
            params.put("build_version", ralnevanContext.getDeviceInfo().getVersionName());
            params.put("os_version", getOsVersion());
        }

        /**
         * Gets the request params.
         *
         * @return the params (never null)
         */
        public Map<String, String> getParams() {
            return params;
        }

        /**
         * Returns the OS version, appending ".0" when it has only two
         * dot-separated parts.
         *
         * @return the formatted OS version
         */
        private String getOsVersion() {
            String osVersion = DeviceCharacteristics.getOsVersion();
            // Pads two-part versions to three parts. For example "4.4" becomes "4.4.0", and
            // "4.4.2" is left as it is.
            if (osVersion.split("\\.").length == 2) {
                osVersion += ".0";
            }
            return osVersion;
        }
    }

    /**
     * Represents the client updates response.
     */
    public static class ClientUpdates {
        private boolean updateAvailable;
        private boolean updateRequired;
        private String  updateMessage;
        private String  updateUrl;
        private long    updateAppealInterval;
        private String  latestBuildVersion;
        private boolean upgradeAppealRequired;
        private long    upgradeAppealInterval;
        private String  upgradeAppealMessage;
        private boolean purchasedCoin;

        private ClientUpdates() {
        }

        /**
         * Tests whether an update is available.
         *
         * @return true if an update is available, false otherwise
         */
        public boolean isUpdateAvailable() {
            return updateAvailable;
        }

        /**
         * Tests whether an update is required.
         *
         * @return true if an update is required, false otherwise
         */
        public boolean isUpdateRequired() {
            return updateRequired;
        }

        /**
         * Gets the update message.
         *
         * @return the message
         */
        public String getUpdateMessage() {
            return updateMessage;
        }

        /**
         * Gets the update URL.
         *
         * @return the update URL
         */
        public String getUpdateUrl() {
            return updateUrl;
        }

        /**
         * Gets the update appeal interval.

         * @return the update appeal interval
         */
        public long getUpdateAppealInterval() {
            return updateAppealInterval;
        }

        /**
         * Gets the latest build version.
         *
         * @return the latest build version
         */
        public String getLatestBuildVersion() {
            return latestBuildVersion;
        }

        /**
         * Tests whether the user should be appealed for upgrades.
         *
         * @return true if the user should be appealed for upgrades, false otherwise
         */
        public boolean isUpgradeAppealRequired() {
            return upgradeAppealRequired;
        }

        /**
         * Gets the upgrade appeal interval.
         *
         * @return the upgrade appeal interval
         */
        public long getUpgradeAppealInterval() {
            return upgradeAppealInterval;
        }

        /**
         * The upgrade message to be shown to the user.
         *
         * @return the upgrade message
         */
        public String getUpgradeAppealMessage() {
            return upgradeAppealMessage;
        }

        /**
         * Parse a JSON representation of the client updates.
         *
         * @param json the JSON representation to be parsed
         */
        public static ClientUpdates parse(RalnevanContext ralnevanContext, JSONObject json) throws JSONException {
            // A missing "client" or "user" object leaves its fields at the Java defaults, such as
            // false, 0 and null, not the "" fallbacks used below.
            ClientUpdates clientUpdates = new ClientUpdates();

            // client
            JSONObject jsonClient = json.optJSONObject("client");
            if (jsonClient != null) {
                // The API spells this key "updateAvailabled".
                clientUpdates.updateAvailable     = JsonUtils.getBoolean(jsonClient, "updateAvailabled");
                clientUpdates.updateRequired      = JsonUtils.getBooleanOrDefault(jsonClient, "updateRequired", false);
                clientUpdates.updateMessage       = jsonClient.optString("updateMessage", "");
                clientUpdates.updateUrl           = jsonClient.optString("updateUrl", "");
                clientUpdates.updateAppealInterval = jsonClient.optLong("updateAppealInterval", 0);
                clientUpdates.latestBuildVersion  = jsonClient.optString("latestBuildVersion", "");
            }

            // user
            JSONObject jsonUser = json.optJSONObject("user");
            if(jsonUser != null) {
                clientUpdates.upgradeAppealRequired = JsonUtils.getBoolean(jsonUser, "upgradeAppealRequired");
                clientUpdates.upgradeAppealInterval = jsonUser.optLong("upgradeAppealInterval", 0);
                clientUpdates.upgradeAppealMessage  = jsonUser.optString("upgradeAppealMessage", "");
                clientUpdates.purchasedCoin = JsonUtils.getBooleanOrDefault(jsonUser, "isPurchasedCoin", false);
            }

            return clientUpdates;
        }
    }

    /**
     * Handles callback event of the client updates response.
     */
    public interface ClientUpdatesCallback {
        /**
         * Handles a success event.
         *
         * @param clientUpdates  the client updates
         */
        void onSuccess(ClientUpdates clientUpdates);
        /**
         * Handles a HTTP error event.
         *
         * @param response  the error response
         */
        void onError(ErrorResponse response);
        /**
         * Handles a failure event.
         *
         * @param e  the exception thrown by the request
         */
        void onFailure(Throwable e);
    }

    private RalnevanContext context;
    private RalnevanSession session;

    public ClientUpdatesRequester(RalnevanContext ralnevanContext, RalnevanSession session) {
        this.context = ralnevanContext;
        this.session = session;
    }

    /**
     * Obtains client updates.
     *
     * @param request the client updates request
     * @param callback the client updates callback
     */
    public void requestUpdates(ClientUpdatesRequest request, final ClientUpdatesCallback callback) {
        Uri.Builder urlBuilder = Uri.parse(this.session.getServerConfig().getClientUpdatesUrl()).buildUpon();
        RalnevanUtils.appendParams(urlBuilder, request.getParams());

        String url = urlBuilder.toString();
        HttpClient client;
        // Without an access token the plain HttpClient is used. Both are set up the same way
        // afterwards.
        if (this.session.getAccessToken() != null) {
            client = new RalnevanJsonRpcClient(2, this.session.getAccessToken());
        } else {
            client = new HttpClient();
        }
        client.setHttpClientHelper(this.context.getHttpClientHelper());
        client.setUrl(url);
        HttpRequest httpRequest = RalnevanUtils.createRequest(this.session, client);
        // createRequest may set another method, so GET is set after it.
        httpRequest.setMethod("GET");

        Logger.verbose("ClientUpdatesRequester", "requesting: " + url);
        client.execute(httpRequest, new HttpResponseHandler() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                Logger.verbose("ClientUpdatesRequester", "received: " + result);
                try {
                    JSONObject response = new JSONObject(result);
                    ClientUpdates clientUpdates = ClientUpdates.parse(context, response);
                    callback.onSuccess(clientUpdates);
                } catch (JSONException e) {
                    callback.onFailure(e);
                }
            }
            @Override
            public void onFailure(Throwable e, String content) {
                super.onFailure(e, content);
                // Only HTTP status errors whose body is JSON with an "error" key go to onError.
                // Everything else goes to onFailure with the original exception, not the parse
                // error.
                if (e instanceof HttpResponseException) {
                    Logger.verbose("ClientUpdatesRequester", "received error: " + e + ", statusCode=" +
                            ((HttpResponseException) e).getStatusCode() + ", content=" + content);
                    try {
                        JSONObject json = new JSONObject(content);
                        Map<String, String> params = RalnevanUtils.toStringMap(json);
                        if (params.containsKey("error")) {
                            ErrorResponse errorResponse = new ErrorResponse(params);
                            callback.onError(errorResponse);
                        } else {
                            // This throw leads to the same onFailure path as a body that is not
                            // JSON.
                            throw new JSONException("error key is missing");
                        }
                    } catch (JSONException jsone) {
                        callback.onFailure(e);
                    }
                } else {
                    callback.onFailure(e);
                }
            }
        });
    }
}
