/*
 * Base for bridge actions that keeps the view, params and callback from the latest handle call, so
 * subclass code and its asynchronous callbacks can read them through the getters. Subclasses call
 * super.handle first. Before that the getters return null, and getContext fails when it
 * dereferences the missing view.
 */
package com.ralnevan.android.shellappsdk.actions;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

public abstract class BaseHandler implements BridgeHandler {

  private JSBridgingWebView webView;
  private JSONObject params;
  private ResultCallback callback;

  public JSBridgingWebView getWebView() {
    return webView;
  }

  public RalnevanContext getContext() {
    return webView.getRalnevanContext();
  }

  public JSONObject getParams() {
    return params;
  }

  public ResultCallback getCallback() {
    return callback;
  }

  @Override
  public void handle(JSBridgingWebView view, JSONObject params, ResultCallback callback) {
    this.webView = view;
    this.params = params;
    this.callback = callback;
  }

  /**
   * Runs this handler directly from native code (ProductChooserView), as the bridge would.
   */
  public void execute(JSBridgingWebView view, JSONObject params, ResultCallback callback) {
    handle(view, params, callback);
  }
}
