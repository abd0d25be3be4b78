/*
 * Applies configuration sent from JavaScript to the session, then seeds cookies. Four SDK
 * identification cookies go on the Ralnevan origin, and a tracking cookie is copied from the web
 * view into the HTTP client's store. The handler then loads the session and sends the LAUNCH
 * notification when the session was not initialized before this call and the context does not ask
 * for an explicit check. No result is sent to the callback.
 */
package com.ralnevan.android.shellappsdk.actions;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.ralnevan.android.shellappsdk.ServerConfig;
import com.ralnevan.android.shellappsdk.api.RalnevanNotification;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.CookieUtils;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.dena.nbpfshellappsdk.http.util.PersistentCookieStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies the Ralnevan SDK configuration settings provided from JavaScript.
 */
public class ProvideConfigsHandler extends SessionBaseHandler {

  @Override
  public void handle(JSBridgingWebView view, JSONObject params, ResultCallback callback) {

    super.handle(view, params, callback);

    RalnevanSession session = getSession();

    String clientId = "";
    // A missing key throws and skips the rest of this block, so later settings such as the device
    // id stay unset. If client_id itself is missing, clientId keeps its empty default.
    try {
      clientId = params.getString("client_id");
      session.setSessionToken(clientId);

      ServerConfig config = session.getServerConfig();
      config.setFromJSONObject(params);

      session.setDeviceId(params.getJSONObject("extra").getString("gcm_sender_id"));
    } catch (JSONException e) {
      Logger.warn("RalnevanProvideConfigs", "invalid parameters: " + params, e);
    }

    List<HttpCookie> cookies = new ArrayList<HttpCookie>();

    // The game id is the client id up to its first hyphen, e.g. "abc-123" gives "abc"; with no
    // hyphen, the whole id is used.
    String gameId = clientId.split("-")[0];
    cookies.add(new HttpCookie("SP_SDK_TYPE", "native-android"));
    cookies.add(new HttpCookie("SP_SDK_VERSION", "1.4.7"));
    cookies.add(new HttpCookie("SP_SDK_SHELLAPP_VERSION", "1.0"));
    cookies.add(new HttpCookie("SP_SDK_GAME_ID", gameId));

    try {
      URI ralnevanOrigin = new URI(session.getServerConfig().getRalnevanOrigin());
      // Thirty years in seconds, as setMaxAge takes.
      long expire = (long) 60 * 60 * 24 * 365 * 30;
      // The expiry works out to 946,080,000 seconds (60 × 60 × 24 × 365 × 30, ignoring leap days).
      // The leading dot on the domain makes the cookies cover the origin host and its subdomains.
      String domain = "." + ralnevanOrigin.getHost();
      for (HttpCookie cookie : cookies) {
        cookie.setVersion(0);
        cookie.setDomain(domain);
        cookie.setSecure(false);
        cookie.setPath("/");
        cookie.setMaxAge(expire);
      }
    } catch (Exception e) {
      // If the origin URI cannot be parsed, the error is only printed, and the cookies below are
      // still set without these attributes.
      e.printStackTrace();
    }
    CookieUtils.setCookies(session.getServerConfig().getRalnevanOrigin(), cookies);
    syncTrackingCookie(session, getContext().getHttpClientHelper());

    // This is read before load, so the LAUNCH decision depends on the state from before this call.
    boolean wasInitialized = session.isInitialized();

    session.load();

    if (!wasInitialized && !getContext().isNeedExplicitCheckRalnevanNotification()) {
      RalnevanWebView webView = (RalnevanWebView) getWebView();
      Logger.info("RalnevanProvideConfigs", "isNeedExplicitCheckRalnevanNotification=false; running RalnevanNotification#checkAndNotify(LAUNCH)");
      RalnevanNotification.notify(getContext(), webView, RalnevanNotification.Event.LAUNCH);
    }
  }

  private void syncTrackingCookie(final RalnevanSession session,
                                  final PersistentCookieStore httpClientCookieStore) {
    final ServerConfig config = session.getServerConfig();
    final String origin = config.getConnectOrigin();
    final String trackingCookieName = config.getTrackingCookieKey();
    // With no connect origin or no cookie key, nothing is synced and the session's tracking cookie
    // stays as it was.
    if (TextUtils.isEmpty(origin) || TextUtils.isEmpty(trackingCookieName)) {
      return;
    }

    final CookieManager cookieManager = CookieManager.getInstance();
    Map<String, String> cookieMap = CookieUtils.getCookieMap(cookieManager, origin);
    String trackingCookieValue = cookieMap.get(trackingCookieName);

    // If the web view has no such cookie, nothing is stored in the HTTP client, but the session's
    // tracking cookie is still set to null below.
    if (trackingCookieValue != null) {
      // The secure flag follows the origin scheme: it is true only for an origin that starts with
      // "https:".
      final List<HttpCookie> trackingCookies = Collections.singletonList(
              createTrackingCookie(trackingCookieName, trackingCookieValue, origin.startsWith("https:")));
      CookieUtils.storeCookies(origin, trackingCookies, httpClientCookieStore);
      Logger.debug("RalnevanProvideConfigs",
              "PersistentCookieStore cookies after synchronizing tracking cookie: " + httpClientCookieStore);
    }

    session.setTrackingCookie(trackingCookieValue);
  }

  /**
   * Creates a tracking cookie.
   *
   * @param trackingCookieName  tracking cookie's name
   * @param trackingCookieValue value of specified cookie
   * @param secure              secure attribute
   * @return a tracking {@link HttpCookie}
   */
  private static HttpCookie createTrackingCookie(String trackingCookieName,
                                                 String trackingCookieValue,
                                                 boolean secure) {
    HttpCookie trackingCookie = new HttpCookie(trackingCookieName, trackingCookieValue);
    trackingCookie.setVersion(0);
    // 100 years in seconds
    trackingCookie.setMaxAge(3153600000L);
    // The max age equals 100 × 365 × 86,400 seconds. The domain is fixed rather than taken from
    // the origin.
    trackingCookie.setDomain(".gameplatform.example");
    trackingCookie.setPath("/");
    trackingCookie.setSecure(secure);
    return trackingCookie;
  }

}
