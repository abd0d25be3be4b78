package com.ralnevan.android.shellappsdk.actions;

import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

/**
 * Clears only the access token and persists it, leaving the login flags alone. No result is sent
 * to the callback.
 */
public class SessionResetHandler extends SessionBaseHandler {

  @Override
  public void handle(JSBridgingWebView view, JSONObject params, ResultCallback callback) {
    super.handle(view, params, callback);

    RalnevanSession session = getSession();
    session.clearAccessToken();
    session.save();
  }
}
