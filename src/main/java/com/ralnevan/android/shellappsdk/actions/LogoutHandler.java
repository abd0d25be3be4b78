/*
 * Bridge action for a plain logout. It shows the LogoutRequester flow in the hosting activity and,
 * on success, resets the local session through LoginUtils.logout without clearing the login flag,
 * session state, user id or cookies. It then replies with the flow's result params. Server errors
 * reply with the error's params and exceptions with internal_error, both without touching the
 * session.
 */
package com.ralnevan.android.shellappsdk.actions;

import android.app.Activity;

import com.ralnevan.android.shellappsdk.requests.ErrorResponse;
import com.ralnevan.android.shellappsdk.requests.LogoutRequester;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import java.util.Map;

import org.json.JSONObject;

public class LogoutHandler extends SessionBaseHandler {

  @Override
  public void handle(JSBridgingWebView view, final JSONObject params, final ResultCallback callback) {
    super.handle(view, params, callback);

    // The view's context must be an Activity, or this cast throws.
    Activity activity = (Activity) getWebView().getContext();
    LogoutRequester logoutFlow = new LogoutRequester(getContext(), getSession());
    LogoutRequester.LogoutParams request = LogoutRequester.LogoutParams.fromJson(getContext(), params);
    logoutFlow.showLogout(activity, request, new LogoutRequester.LogoutCallback() {
      @Override
      public void onSuccess(LogoutRequester.LogoutResult result) {
        logoutAndReply(result.getParams());
      }

      @Override
      public void onServerError(ErrorResponse error) {
        JSONObject response = RalnevanUtils.toJsonObject(error.getParams());
        getCallback().onResult(response);
      }

      @Override
      public void onFailure(Exception e) {
        getCallback().onResult(RalnevanUtils.errorJson("internal_error", e.toString()));
      }
    });
  }

  /**
   * The reply is sent only from onDone, after LoginUtils has finished resetting the session.
   */
  private void logoutAndReply(final Map<String, String> resultParams) {
    LoginUtils.logout(getContext(), getSession(), false,
      new LoginUtils.SessionClearCallback() {
        @Override
        public void onDone() {
          JSONObject response = RalnevanUtils.toJsonObject(resultParams);
          getCallback().onResult(response);
        }
      });
  }
}
