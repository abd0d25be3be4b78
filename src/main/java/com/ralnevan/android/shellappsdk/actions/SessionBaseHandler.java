package com.ralnevan.android.shellappsdk.actions;

import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

/**
 * Base for handlers that need the session; the bridging view must be a RalnevanWebView or the cast
 * throws.
 */
public class SessionBaseHandler extends BaseHandler {

  public RalnevanSession getSession() {
    RalnevanWebView webView = (RalnevanWebView) getWebView();
    return webView.getRalnevanSession();
  }
}
