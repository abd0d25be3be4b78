/*
 * Logs out with full session clearing when called from JavaScript and never replies; the callback
 * passed to handle is stored but not invoked.
 */
package com.ralnevan.android.shellappsdk.actions;

import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

/**
 * Handle silent logout call from JS.
 */
public class SilentLogoutHandler extends SessionBaseHandler {

  @Override
  public void handle(JSBridgingWebView view, JSONObject params, ResultCallback callback) {
    super.handle(view, params, callback);

    LoginUtils.logout(getContext(), getSession(), true, new LoginUtils.SessionClearCallback() {
      @Override
      public void onDone() {
        // do nothing
      }
    });
  }

}
