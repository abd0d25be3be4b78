/*
 * Holds the server endpoint URLs and cookie settings that other SDK code reads, filled either
 * through the setters or by setFromJSONObject from a server JSON document. setFromJSONObject hands
 * the endpoint_urls object to parseEndpointUrls and the cookie_configs object to
 * parseCookieConfigs, and both read values through getJsonString, which turns a missing key into
 * an empty string. Each missing section is logged and skipped, so the fields it would have set
 * keep their earlier values. isProductionStage depends on the tracking cookie key, so it gives a
 * meaningful answer only after cookie_configs has been applied.
 */
package com.ralnevan.android.shellappsdk;

import android.text.TextUtils;

import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ServerConfig {
    private String connectOrigin;
    private String widgetOrigin;
    private String sessionTokenApi;
    private String sessionApi;
    private String authorizeUrl;
    private String uninstallUrl;
    private String logoutUrl;
    private String userUpgradeUrl;
    private String fireInstallApi;
    private String userPurchaseLimitApi;
    private String clientUpdatesApi;
    /**
     * Service-name-to-URL lookup used by getWidgetEndpointUrl; parseEndpointUrls replaces it with
     * the map built from the whole widget object, origin entry included.
     */
    private Map<String, String> endpointUrls;
    private String apiOrigin;
    private String apiJsonrpc;
    private String currencyOrigin;
    private String currencyProduct;
    private String beginPurchase;
    private String purchase;
    private String ralnevanOrigin;
    private String term;
    private String tokushouhou;
    private String notes;
    private String faq;
    private String trackingCookieKey;


    /**
     * Every String field and the map start empty, so getters return empty values rather than null
     * before any configuration arrives, unless a setter is later given null.
     */
    public ServerConfig() {
        connectOrigin = "";
        widgetOrigin = "";
        sessionTokenApi = "";
        sessionApi = "";
        authorizeUrl = "";
        uninstallUrl = "";
        logoutUrl = "";
        userUpgradeUrl = "";
        fireInstallApi = "";
        userPurchaseLimitApi = "";
        clientUpdatesApi = "";
        endpointUrls = new HashMap<String, String>();
        apiOrigin = "";
        apiJsonrpc = "";
        currencyOrigin = "";
        currencyProduct = "";
        beginPurchase = "";
        purchase = "";
        ralnevanOrigin = "";
        term = "";
        tokushouhou = "";
        notes = "";
        faq = "";
        trackingCookieKey = "";
    }

    public void setConnectOrigin(String connectOrigin) {
        this.connectOrigin = connectOrigin;
    }

    public String getConnectOrigin() {
        return connectOrigin;
    }

    /**
     * Returns the same value as getConnectOrigin, because the connect origin also serves as the
     * base URL.
     */
    public String getBaseUrl() {
        return connectOrigin;
    }

    public void setClientUpdatesApi(String clientUpdatesApi) {
        this.clientUpdatesApi = clientUpdatesApi;
    }

    public String getWidgetOrigin() {
        return widgetOrigin;
    }

    public void setWidgetOrigin(String widgetOrigin) {
        this.widgetOrigin = widgetOrigin;
    }

    public void setSessionTokenApi(String sessionTokenApi) {
        this.sessionTokenApi = sessionTokenApi;
    }

    public String getSessionTokenApi() {
        return sessionTokenApi;
    }

    public void setSessionApi(String sessionApi) {
        this.sessionApi = sessionApi;
    }

    public String getSessionApi() {
        return sessionApi;
    }

    public String getAuthorizeUrl() {
        return authorizeUrl;
    }

    /**
     * Alias of getAuthorizeUrl that returns the same field.
     */
    public String getAuthorizationUrl() {
        return authorizeUrl;
    }

    public void setAuthorizeUrl(String authorizeUrl) {
        this.authorizeUrl = authorizeUrl;
    }

    public String getUninstallUrl() {
        return uninstallUrl;
    }

    public void setUninstallUrl(String uninstallUrl) {
        this.uninstallUrl = uninstallUrl;
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }

    public void setLogoutUrl(String logoutUrl) {
        this.logoutUrl = logoutUrl;
    }

    public String getUserUpgradeUrl() {
        return userUpgradeUrl;
    }

    public void setUserUpgradeUrl(String userUpgradeUrl) {
        this.userUpgradeUrl = userUpgradeUrl;
    }

    public String getFireInstallUrl() {
        return fireInstallApi;
    }

    public void setFireInstallApi(String fireInstallApi) {
        this.fireInstallApi = fireInstallApi;
    }

    public String getUserPurchaseLimitApi() {
        return userPurchaseLimitApi;
    }

    public void setUserPurchaseLimitApi(String userPurchaseLimitApi) {
        this.userPurchaseLimitApi = userPurchaseLimitApi;
    }

    public String getClientUpdatesUrl() {
        return clientUpdatesApi;
    }

    public String getJsonRpcUrl() {
        return apiJsonrpc;
    }

    /**
     * The audience value is the currency origin, which is set from currency.origin in the JSON.
     */
    public String getAudience() {
        return currencyOrigin;
    }

    /**
     * Looks up the URL for a service key in endpointUrls. When the lookup returns null, the method
     * logs it and returns an empty string, so callers get "" rather than null; for example, before
     * any widget section is parsed, every lookup returns "".
     */
    public String getWidgetEndpointUrl(String service) {
        String url = endpointUrls.get(service);
        if (url == null) {
            Logger.error("ServerConfig", "getWidgetEndpointUrl: no corresponding endpoint url for service: " + service);
            return "";
        }
        return url;
    }

    /**
     * Keeps the given map object itself as the lookup table, so later changes the caller makes to
     * that map show up in getWidgetEndpointUrl.
     */
    public void setEndpointUrls(Map<String, String> endpointUrls) {
        this.endpointUrls = endpointUrls;
    }

    public void setApiOrigin(String apiOrigin) {
        this.apiOrigin = apiOrigin;
    }

    public String getProductListUrl() {
        return currencyProduct;
    }

    public void setApiJsonrpc(String apiJsonrpc) {
        this.apiJsonrpc = apiJsonrpc;
    }

    public String getBeginPurchaseUrl() {
        return beginPurchase;
    }

    public void setCurrencyOrigin(String currencyOrigin) {
        this.currencyOrigin = currencyOrigin;
    }

    /**
     * The in-app purchase endpoint is the purchase field, which is filled from currency.purchase.
     */
    public String getIapEndpointUrl() {
        return purchase;
    }

    public void setCurrencyProduct(String currencyProduct) {
        this.currencyProduct = currencyProduct;
    }

    public String getRalnevanOrigin() {
        return ralnevanOrigin;
    }

    public void setBeginPurchase(String beginPurchase) {
        this.beginPurchase = beginPurchase;
    }

    public String getTerm() {
        return term;
    }

    public void setPurchase(String purchase) {
        this.purchase = purchase;
    }

    public String getNotes() {
        return notes;
    }

    public void setRalnevanOrigin(String ralnevanOrigin) {
        this.ralnevanOrigin = ralnevanOrigin;
    }

    public String getFaq() {
        return faq;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public String getTrackingCookieKey() {
        return trackingCookieKey;
    }

    public void setTokushouhou(String tokushouhou) {
        this.tokushouhou = tokushouhou;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setFaq(String faq) {
        this.faq = faq;
    }

    public void setTrackingCookieKey(String trackingCookieKey) {
        this.trackingCookieKey = trackingCookieKey;
    }

    /**
     * Applies a parsed server response on top of the current values. Each top-level object is
     * optional: a missing or non-object endpoint_urls or cookie_configs is only logged, nothing is
     * thrown, and its fields stay as they were. Calling this again overwrites only the sections
     * present in the new document, but inside a present section a missing key resets its field to
     * an empty string.
     */
    public void setFromJSONObject(JSONObject obj) {
        JSONObject endpoint_urls_jsobj = obj.optJSONObject("endpoint_urls");
        if (endpoint_urls_jsobj != null) {
            parseEndpointUrls(endpoint_urls_jsobj);
        } else {
            Logger.error("ServerConfig", "setFromJSONObject: missing JSON value for name: endpoint_urls");
        }

        JSONObject cookie_configs_jsobj = obj.optJSONObject("cookie_configs");
        if (cookie_configs_jsobj != null) {
            parseCookieConfigs(cookie_configs_jsobj);
        } else {
            Logger.error("ServerConfig", "setFromJSONObject: missing JSON value for name: cookie_configs");
        }
    }

    /**
     * Reads the connect, widget, api.v2, currency and ralnevan sections independently, so one
     * missing section does not stop the others from being applied. Inside a present section every
     * listed key is set, and an absent key becomes an empty string through getJsonString.
     */
    private void parseEndpointUrls(JSONObject endpoint_urls_jsobj) {
        JSONObject connect_jsobj = endpoint_urls_jsobj.optJSONObject("connect");
        if (connect_jsobj != null) {
            setConnectOrigin(getJsonString(connect_jsobj, "origin"));
            setSessionTokenApi(getJsonString(connect_jsobj, "session_token_api"));
            setSessionApi(getJsonString(connect_jsobj, "session_api"));
            setAuthorizeUrl(getJsonString(connect_jsobj, "authorize"));
            setUninstallUrl(getJsonString(connect_jsobj, "uninstall"));
            setLogoutUrl(getJsonString(connect_jsobj, "logout"));
            setUserUpgradeUrl(getJsonString(connect_jsobj, "user_upgrade"));
            setFireInstallApi(getJsonString(connect_jsobj, "fire_install_api"));
            setUserPurchaseLimitApi(getJsonString(connect_jsobj, "user_purchase_limit_api"));
            setClientUpdatesApi(getJsonString(connect_jsobj, "client_updates_api"));
        } else {
            Logger.error("ServerConfig", "setEndpointUrlsFromJSONObject: missing JSON value for name: connect");
        }

        JSONObject widget_jsobj = endpoint_urls_jsobj.optJSONObject("widget");
        if (widget_jsobj != null) {
            setWidgetOrigin(getJsonString(widget_jsobj, "origin"));
            // The widget section feeds both the widget origin and the whole service-to-URL table,
            // and the new table replaces any earlier one rather than merging into it.
            setEndpointUrls(RalnevanUtils.toStringMap(widget_jsobj));
        } else {
            Logger.error("ServerConfig", "setEndpointUrlsFromJSONObject: missing JSON value for name: widget");
        }

        JSONObject api_jsobj = endpoint_urls_jsobj.optJSONObject("api");
        if (api_jsobj != null) {
            // The api values sit one level deeper, under api.v2; an api object without v2 sets
            // nothing and logs that v2 is missing.
            JSONObject v2_jsobj = api_jsobj.optJSONObject("v2");
            if (v2_jsobj != null) {
                setApiOrigin(getJsonString(v2_jsobj, "origin"));
                setApiJsonrpc(getJsonString(v2_jsobj, "jsonrpc"));
            } else {
                Logger.error("ServerConfig", "setEndpointUrlsFromJSONObject: missing JSON value for name: v2");
            }
        } else {
            Logger.error("ServerConfig", "setEndpointUrlsFromJSONObject: missing JSON value for name: api");
        }

        JSONObject currency_jsobj = endpoint_urls_jsobj.optJSONObject("currency");
        if (currency_jsobj != null) {
            setCurrencyOrigin(getJsonString(currency_jsobj, "origin"));
            setCurrencyProduct(getJsonString(currency_jsobj, "product"));
            setBeginPurchase(getJsonString(currency_jsobj, "begin_purchase"));
            setPurchase(getJsonString(currency_jsobj, "purchase"));
        } else {
            Logger.error("ServerConfig", "setEndpointUrlsFromJSONObject: missing JSON value for name: currency");
        }

        JSONObject ralnevan_jsobj = endpoint_urls_jsobj.optJSONObject("ralnevan");
        if (ralnevan_jsobj != null) {
            setRalnevanOrigin(getJsonString(ralnevan_jsobj, "origin"));
            setTerm(getJsonString(ralnevan_jsobj, "term"));
            setTokushouhou(getJsonString(ralnevan_jsobj, "tokushouhou"));
            setNotes(getJsonString(ralnevan_jsobj, "notes"));
            setFaq(getJsonString(ralnevan_jsobj, "faq"));
        } else {
            Logger.error("ServerConfig", "setEndpointUrlsFromJSONObject: missing JSON value for name: ralnevan");
        }
    }

    /**
     * Only tracking_cookie_key is read from cookie_configs, and that key drives isProductionStage.
     */
    private void parseCookieConfigs(JSONObject cookie_configs_jsobj) {
        setTrackingCookieKey(getJsonString(cookie_configs_jsobj, "tracking_cookie_key"));
    }

    /**
     * Decides the stage from the tracking cookie key's suffix. Before a key is set, it logs and
     * returns false, so callers such as FOXHelper.getAppId treat an unconfigured state as
     * non-production.
     */
    public boolean isProductionStage() {
        if (TextUtils.isEmpty(trackingCookieKey)) {
            Logger.error("ServerConfig", "isProductionStage: serverConfig is not ready");
            return false;
        }

        // Example: a key "abc_P" or "abc_PS" gives true, while "abc_S" or a key with no suffix
        // gives false. The check is case-sensitive, so "abc_p" gives false.
        return trackingCookieKey.endsWith("_P")
                    || trackingCookieKey.endsWith("_PS");
    }

    /**
     * optString with a null fallback separates a missing key from a present empty string: only the
     * missing case is logged. Both cases end up as a String, so parsing never passes null to the
     * setters.
     */
    private static String getJsonString(JSONObject jsObj, String name) {
        String value = jsObj.optString(name, null);
        if (value == null) {
            Logger.error("ServerConfig", "getJsonString: missing JSON value for name: " + name);
            value = "";
        }

        return value;
    }
}
