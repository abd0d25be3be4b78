/*
 * Bridge action for a logout that also wipes login state. It runs the same LogoutRequester flow as
 * the plain logout, but on success calls LoginUtils.logout with clearSession true. That drops the
 * login flag, session state, user id and connect-origin cookies before the result params are
 * returned. Server errors reply with the error's params and exceptions with internal_error, both
 * leaving the session untouched.
 */
package com.ralnevan.android.shellappsdk.actions;

import android.app.Activity;

import com.ralnevan.android.shellappsdk.requests.ErrorResponse;
import com.ralnevan.android.shellappsdk.requests.LogoutRequester;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import java.util.Map;

import org.json.JSONObject;

public class LogoutWithClearHandler extends SessionBaseHandler {

  @Override
  public void handle(JSBridgingWebView view, JSONObject params, final ResultCallback callback) {
    super.handle(view, params, callback);

    // The cast to Activity means the handler must be bound to a view hosted in an activity.
    Activity activity = (Activity) getWebView().getContext();

    LogoutRequester requester = new LogoutRequester(getContext(), getSession());
    LogoutRequester.LogoutParams logoutParams = LogoutRequester.LogoutParams.fromJson(getContext(), params);
    requester.showLogout(activity, logoutParams, new LogoutRequester.LogoutCallback() {
      @Override
      public void onSuccess(LogoutRequester.LogoutResult result) {
        clearAndReply(result.getParams());
      }

      @Override
      public void onServerError(ErrorResponse error) {
        JSONObject response = RalnevanUtils.toJsonObject(error.getParams());
        getCallback().onResult(response);
      }

      @Override
      public void onFailure(Exception e) {
        getCallback().onResult((RalnevanUtils.errorJson("internal_error", e.toString())));
      }
    });
  }

  /**
   * The reply waits for onDone, so JavaScript sees the result only after the session has been
   * cleared.
   */
  private void clearAndReply(final Map<String, String> queryParameters) {
    LoginUtils.logout(getContext(), getSession(), true, new LoginUtils.SessionClearCallback() {
      @Override
      public void onDone() {
        JSONObject response = RalnevanUtils.toJsonObject(queryParameters);
        getCallback().onResult(response);
      }
    });
  }

}
