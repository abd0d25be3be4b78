/*
 * Answers an OAuth authorization request from JavaScript by choosing among three inner handlers
 * from the "prompt" parameter and the session's login and connect flags. ImmediateHandler asks the
 * server for authorization without UI. When allowed, it falls back to LoginHandler or
 * LoginAndConnectHandler depending on the flags its outcome leaves behind. Each inner handler
 * rebinds the same view, params and callback through super.handle, chains asynchronous requests,
 * and writes tokens and flags to the shared RalnevanSession. Every branch ends in one reply
 * through the callback.
 */
package com.ralnevan.android.shellappsdk.actions;

import android.app.Activity;

import com.ralnevan.android.shellappsdk.ServerConfig;
import com.ralnevan.android.shellappsdk.requests.AuthorizationConsentRequester;
import com.ralnevan.android.shellappsdk.requests.ConnectFinishFlow;
import com.ralnevan.android.shellappsdk.requests.ConnectFlow;
import com.ralnevan.android.shellappsdk.requests.ConnectRequester;
import com.ralnevan.android.shellappsdk.requests.ErrorResponse;
import com.ralnevan.android.shellappsdk.requests.ImmediateAuthorizationRequester;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.session.SessionStatus;
import com.ralnevan.android.shellappsdk.util.CookieUtils;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OAuth authorization request.
 *
 * This is a compound Handler that actually composes one or more of the lower level handlers.
 * Depending on the "prompt" parameter and the current login and connect status,
 * it runs the immediate flow, the login flow or the login and connect flow.
 */
public class OAuthAuthorizationHandler extends SessionBaseHandler {

  /**
   * Executes the "OAuth Authorization" API operation.
   *
   */
  @Override
  public void handle(final JSBridgingWebView view, final JSONObject params, final ResultCallback callback) {

    super.handle(view, params, callback);

    // This check runs before the prompt is read: a config without a session API is answered with
    // internal_error, and no flow starts.
    ServerConfig config = getSession().getServerConfig();
    if (config.getSessionApi() == null) {
      callback.onResult(RalnevanUtils.errorJson("internal_error", "ServerConfig is not prepared"));
      return;
    }

    // With a null fallback, a missing "prompt" yields null, which matches neither branch, so the
    // reply says "invalid prompt value = null". The comparison is case-sensitive, so "None" is
    // rejected as well.
    String prompt = params.optString("prompt", null);
    if ("none".equals(prompt)) {
      // With allowFallback=false, an auth error is returned as it is instead of falling back to an
      // interactive flow.
      new ImmediateHandler(false).handle(view, params, callback);

    } else if ("consent".equals(prompt)) {
      // For "consent": with neither flag set, the full login-and-connect flow runs. When logged
      // in, ImmediateHandler runs with fallback whether or not the session is connected. Connected
      // without being logged in is answered with "unexpected status".
      SessionStatus status = getSession().getStatus();
      if (!status.isLoggedIn() && !status.isConnected()) {
        Logger.debug("OAuthAuthorizationProcess",
          "login = false, connected = false, so invoke LoginAndConnectFlow");
        new LoginAndConnectHandler().handle(view, params, callback);
      } else if (status.isLoggedIn() && !status.isConnected()) {
        Logger.debug("OAuthAuthorizationProcess",
          "login = true, connected = false, so at first invoke ImmediateFlow to check login status");
        new ImmediateHandler(true).handle(view, params, callback);
      } else if (status.isLoggedIn() && status.isConnected()) {
        Logger.debug("OAuthAuthorizationProcess",
          "login = true, connected = true, so invoke ImmediateFlow");
        new ImmediateHandler(true).handle(view, params, callback);
      } else {
        callback.onResult(RalnevanUtils.errorJson("internal_error", "unexpected status"));
      }

    } else {
      callback.onResult(RalnevanUtils.errorJson("internal_error",
        "invalid prompt value = " + prompt));
    }
  }

  /**
   * OAuth Login flow
   *
   */
  private class LoginHandler extends SessionBaseHandler {

    /**
     * Carries the connect dialog's params from onSuccess to finishLogin, which builds the reply
     * from them.
     */
    private Map<String, String> resultParams;

    @Override
    public void handle(JSBridgingWebView view, JSONObject params, ResultCallback callback) {
      super.handle(view, params, callback);
      startLoginFlow();
    }

    /**
     * Shows the connect dialog in the hosting activity. Push registration and notification
     * enabling start here without being awaited. Errors reply with the error's params and
     * exceptions with internal_error, and in both cases the flags stay as they were.
     */
    public void startLoginFlow() {
      Activity activity = (Activity) getWebView().getContext();
      ConnectRequester connector = new ConnectRequester(getContext(), getSession());
      connector.showConnectDialog(activity,
        ConnectRequester.ConnectRequest.create(getContext(), getParams()),
        new ConnectRequester.ConnectCallback() {
          @Override
          public void onSuccess(ConnectRequester.ConnectResponse response) {
            resultParams = response.getParams();
            RalnevanSession session = getSession();
            // The login result is saved on the session and persisted by save() before the flag
            // change in finishLogin.
            session.setAccessToken(response.getAccessToken());
            session.setSessionState(response.getSessionState());
            session.save();

            LoginUtils.registerRemoteNotification(getContext(), getSession());
            LoginUtils.updateRemoteNotificationsEnabled(getContext(), getSession(), true);

            finishLogin();
          }

          @Override
          public void onError(ErrorResponse error) {
            JSONObject response = RalnevanUtils.toJsonObject(error.getParams());
            getCallback().onResult(response);
          }

          @Override
          public void onFailure(Throwable throwable) {
            getCallback()
              .onResult(RalnevanUtils.errorJson("internal_error", throwable.toString()));
          }
        });
    }

    private void finishLogin() {
      // Only the connected flag is set here; the logged-in flag keeps whatever value it already
      // had.
      getSession().getStatus().setConnected(true);
      getSession().save();

      JSONObject response = RalnevanUtils.toJsonObject(resultParams);
      getCallback().onResult(response);
    }
  }

  private class ImmediateHandler extends SessionBaseHandler {

    /**
     * Read by fallbackOrReply to decide whether an auth failure may start an interactive flow
     * instead of being returned as it is.
     */
    private boolean allowFallback;

    public ImmediateHandler(boolean allowFallback) {
      this.allowFallback = allowFallback;
    }

    @Override
    public void handle(JSBridgingWebView view, JSONObject params, ResultCallback callback) {
      super.handle(view, params, callback);
      startImmediateFlow();
    }

    private void startImmediateFlow() {
      ImmediateAuthorizationRequester requester = new ImmediateAuthorizationRequester(getContext(), getSession());
      ImmediateAuthorizationRequester.AuthorizationParams param = ImmediateAuthorizationRequester.AuthorizationParams.fromJson(getContext(), getParams());
      requester.requestAuthorization(param, new ImmediateAuthorizationRequester.AuthorizationCallback() {
        @Override
        public void onSuccess(ImmediateAuthorizationRequester.AuthorizationResult result) {
          // finishImmediate sets and saves both flags before the checks below run. The two error
          // branches then overwrite the flags through handleAuthError.
          finishImmediate();

          RalnevanSession session = getSession();
          String current = session.getSessionState();
          // When the stored session state differs from the returned one, the session is logged out
          // with clearing. Only in onDone is a synthetic login_required error applied and then
          // replied or used for fallback. A null stored state skips this check.
          if (current != null && !current.equals(result.getSessionState())) {
            Logger.debug("OAuthAuthorizationProcess", "session_state has changed, so clear session");
            LoginUtils.logout(getContext(), session, true,
              new LoginUtils.SessionClearCallback() {
                @Override
                public void onDone() {
                  Map<String, String> map = RalnevanUtils.toStringMap(RalnevanUtils.errorJson("login_required", "session_state has changed"));
                  ErrorResponse error = new ErrorResponse(map);
                  handleAuthError(error);
                  fallbackOrReply(map);
                }
              });
          } else if (getSession().getUserId() == null) {
            Logger.warn("OAuthAuthorizationProcess","Login was successful, but userId have not been persisted. In most case this is caused by app being killed during browser login.");
            // This case is treated as login_required too, but without a logout first.
            // handleAuthError clears both flags, so with fallback LoginAndConnectHandler runs.
            Map<String, String> map = RalnevanUtils.toStringMap(RalnevanUtils.errorJson("login_required", "userId is not set"));
            ErrorResponse error = new ErrorResponse(map);
            handleAuthError(error);
            fallbackOrReply(map);
          } else {
            // Because finishImmediate already set both flags, fallbackOrReply takes its last
            // branch and replies with the result params, even when fallback is allowed.
            session.setAccessToken(result.getAccessToken());
            session.setSessionState(result.getSessionState());
            session.save();

            LoginUtils.registerRemoteNotification(getContext(), getSession());
            LoginUtils.updateRemoteNotificationsEnabled(getContext(), getSession(), true);
            LoginUtils.checkOrphanedReceipt((RalnevanWebView) getWebView());

            fallbackOrReply(result.getParams());
          }
        }

        @Override
        public void onServerError(ErrorResponse error) {
          // The flags are updated from the error code first, so the fallback routes on the new
          // values. For example, login_required clears both flags and, with fallback, starts
          // LoginAndConnectHandler.
          handleAuthError(error);
          fallbackOrReply(error.getParams());
        }

        @Override
        public void onFailure(Throwable throwable) {
          // Transport failures reply with internal_error directly, with no fallback and no flag
          // change.
          getCallback()
            .onResult(RalnevanUtils.errorJson("internal_error", throwable.toString()));
        }
      });
    }

    /**
     * The fallback passes the original params and callback to the interactive flow, so that flow's
     * reply takes the place of this one. When both flags are set, or when neither fallback case
     * matches, the given params are replied as they are.
     */
    private void fallbackOrReply(Map<String, String> params) {
      if (allowFallback) { // Do fallback to recover
        SessionStatus status = getSession().getStatus();
        if (!status.isLoggedIn() && !status.isConnected()) {
          new LoginAndConnectHandler().handle(getWebView(), getParams(), getCallback());
        } else if (status.isLoggedIn() && !status.isConnected()) {
          new LoginHandler().handle(getWebView(), getParams(), getCallback());
        } else {
          getCallback().onResult(RalnevanUtils.toJsonObject(params));
        }

      } else { // No fallback, reply as is
        getCallback().onResult(RalnevanUtils.toJsonObject(params));
      }
    }

    private void finishImmediate() {
      getSession().getStatus().set(true, true);
      getSession().save();
    }

    private void handleAuthError(ErrorResponse error) {
      SessionStatus status = getSession().getStatus();
      String code = error.getError();
      // login_required clears both flags and consent_required sets the pair to (true, false). Any
      // other code leaves the flags unchanged.
      if ("login_required".equals(code)) {
        status.set(false, false);
        getSession().save();
      } else if ("consent_required".equals(code)) {
        status.set(true, false);
        getSession().save();
      }
    }

  }

  private class LoginAndConnectHandler extends SessionBaseHandler {

    /**
     * These fields carry values across three asynchronous steps: authCode and token come from
     * ConnectFlow, and state from the consent response. All three are then passed to
     * ConnectFinishFlow.
     */
    private String authCode;
    private String token;
    private String state;

    private Map<String, String> resultParams;

    @Override
    public void handle(JSBridgingWebView view, JSONObject params, ResultCallback callback) {
      super.handle(view, params, callback);
      startConnectFlow();
    }

    /**
     * Step one of three. Its errors are replied as JSON built only from the error code and
     * description.
     */
    private void startConnectFlow() {
      ConnectFlow connectFlow = new ConnectFlow(getContext(), getSession());
      ConnectFlow.ConnectFlowRequest request = new ConnectFlow.ConnectFlowRequest(getContext(), getSession());

      connectFlow.run(request, new ConnectFlow.ConnectFlowCallback() {
        @Override
        public void onSuccess(ConnectFlow.ConnectFlowResult result) {
          authCode = result.getAuthCode();
          token = result.getToken();

          startTokenExchange();
        }

        @Override
        public void onError(ErrorResponse error) {
          getCallback().onResult(
            RalnevanUtils.errorJson(error.getError(), error.getErrorDescription()));
        }

        @Override
        public void onFailure(Throwable throwable) {
          getCallback().onResult(
            RalnevanUtils.errorJson("internal_error", throwable.toString()));
        }
      });
    }

    private void startTokenExchange() {
      Activity activity = (Activity) getWebView().getContext();

      AuthorizationConsentRequester requester = new AuthorizationConsentRequester(getContext(), getSession());
      // The auth code set by startConnectFlow goes into the consent request, so this step depends
      // on step one having succeeded.
      AuthorizationConsentRequester.AuthorizationRequest request = AuthorizationConsentRequester.AuthorizationRequest.create(getContext(), getParams(), authCode);
      requester.requestConsent(activity, request, new AuthorizationConsentRequester.AuthorizationConsentCallback() {
        @Override
        public void onSuccess(AuthorizationConsentRequester.AuthorizationResponse response) {
          resultParams = response.getParams();
          // The field named state receives the ID token, which ConnectFinishFlow later takes as
          // its last argument.
          state = response.getIdToken();
          RalnevanSession session = getSession();
          session.setAccessToken(response.getAccessToken());
          session.setSessionState(response.getSessionState());
          session.save();

          LoginUtils.registerRemoteNotification(getContext(), getSession());
          LoginUtils.updateRemoteNotificationsEnabled(getContext(), getSession(), true);

          startConnectFinish();
        }

        @Override
        public void onError(ErrorResponse error) {
          // Unlike the other two steps, consent errors reply with all of the error's params.
          JSONObject response = RalnevanUtils.toJsonObject(error.getParams());
          getCallback().onResult(response);
        }

        @Override
        public void onFailure(Throwable throwable) {
          getCallback()
            .onResult(RalnevanUtils.errorJson("internal_error", throwable.toString()));
        }
      });
    }

    private void startConnectFinish() {
      ConnectFinishFlow connectFinishFlow = new ConnectFinishFlow(getContext(), getSession());
      ConnectFinishFlow.ConnectFinishRequest request = new ConnectFinishFlow.ConnectFinishRequest(getContext(), getSession(), authCode, token, state);
      connectFinishFlow.run(request, new ConnectFinishFlow.ConnectFinishCallback() {
        @Override
        public void onSuccess(ConnectFinishFlow.ConnectFinishResult result) {
          RalnevanSession session = getSession();
          // This session state replaces the one saved after consent, and it is the value
          // finishConnect adds to the reply.
          session.setSessionState(result.getSessionState());
          session.setUserId(result.getUserId());
          session.save();

          // The returned cookies are written both through setCookies and into the store from the
          // context's HTTP client helper.
          CookieUtils.setCookies(result.getOrigin(), result.getCookies());
          CookieUtils.storeCookies(result.getOrigin(),
            result.getCookies(),
            getContext().getHttpClientHelper());

          finishConnect();
        }

        @Override
        public void onError(ErrorResponse error) {
          getCallback().onResult(
            RalnevanUtils.errorJson(error.getError(), error.getErrorDescription()));
        }

        @Override
        public void onFailure(Throwable throwable) {
          getCallback().onResult(
            RalnevanUtils.errorJson("internal_error", throwable.toString()));
        }
      });

    }

    private void finishConnect() {
      LoginUtils.checkOrphanedReceipt((RalnevanWebView) getWebView());

      RalnevanSession session = getSession();
      // The flags are set only after all three steps succeed, so an earlier error leaves them as
      // they were before the flow.
      session.getStatus().set(true, true);
      session.save();

      JSONObject response = RalnevanUtils.toJsonObject(resultParams);
      try {
        // The reply is the consent response params with session_state added, or overwritten, by
        // the final session state.
        response.put("session_state", session.getSessionState());
      } catch (JSONException e) {
        throw new RuntimeException(e);
      }
      getCallback().onResult(response);
    }
  }
}
