/*
 * Static helpers shared by the login and logout handlers: registering the push token, toggling
 * server-side notifications, restoring orphaned purchases and clearing session state. Each remote
 * call reports only to the log, except logout, which hands control back through
 * SessionClearCallback once the local session has been reset. On the connected path, logout first
 * disables notifications on the server while the session still holds its access token, and only
 * then runs clearSession.
 */
package com.ralnevan.android.shellappsdk.actions;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.ServerConfig;
import com.ralnevan.android.shellappsdk.api.RemoteNotification;
import com.ralnevan.android.shellappsdk.billing.BillingErrors;
import com.ralnevan.android.shellappsdk.billing.PurchaseController;
import com.ralnevan.android.shellappsdk.remotenotification.GcmRegistrationManager;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.session.SessionStatus;
import com.ralnevan.android.shellappsdk.util.CookieUtils;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

public class LoginUtils {

  /**
   * Executed when logging in successfully.
   * Registers to receive push notification using GCM.
   *
   * @param context ralnevan context
   * @param session ralnevan session
   */
  public static void registerRemoteNotification(final RalnevanContext context,
                                                final RalnevanSession session) {
    final GcmRegistrationManager manager = new GcmRegistrationManager(context);

    // A stored non-empty registration id is sent as it is. Otherwise a new registration runs
    // first, and the token is sent only from its success callback, so a failed registration sends
    // no token.
    final String registrationId = manager.getRegistrationId();
    final RemoteNotification remoteNotification = new RemoteNotification(context, session);
    if (!registrationId.isEmpty()) {
      remoteNotification.registerToken(registrationId, new LoggingTokenCallback());
    } else {
      // The device id passed here is the value ProvideConfigsHandler stores from the
      // "gcm_sender_id" entry of the config.
      manager.register(session.getDeviceId(), new GcmRegistrationManager.RegistrationCallback() {
        @Override
        public void onSuccess() {
          // The id is read again from the manager because the callback itself carries none.
          String newRegistrationId = manager.getRegistrationId();
          remoteNotification.registerToken(newRegistrationId, new LoggingTokenCallback());
        }

        @Override
        public void onFailure(Throwable throwable) {
          Logger.warn(LoginUtils.class.getSimpleName(),
                  "Error on GCM registration", throwable);
        }
      });
    }
  }

  /**
   * Updates whether remote notifications are enabled.
   *
   * @param context          ralnevan context
   * @param session          ralnevan session
   */
  public static void updateRemoteNotificationsEnabled(final RalnevanContext context,
                                                   final RalnevanSession session,
                                                   final boolean enabled) {
    final RemoteNotification remoteNotification = new RemoteNotification(context, session);

    // The outcome is only logged, and the caller goes on without waiting for it.
    remoteNotification.setRemoteNotificationsEnabled(enabled, new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {
      @Override
      public void onSuccess() {
        Logger.verbose(LoginUtils.class.getSimpleName(), "Updated remote notification config: " + enabled);
      }

      @Override
      public void onError(RalnevanError error) {
        Logger.error(LoginUtils.class.getSimpleName(), error.toString());
      }

    });

  }

  /** Logs the result of a remote notification token update. */
  public static class LoggingTokenCallback implements RemoteNotification.RemoteNotificationTokenCallback {
    @Override
    public void onSuccess() {
      Logger.verbose(LoginUtils.class.getSimpleName(), "Updated remote notification token.");
    }

    @Override
    public void onError(RalnevanError error) {
      Logger.error(LoginUtils.class.getSimpleName(), error.toString());
    }
  }

  public static void checkOrphanedReceipt(RalnevanWebView webView) {
    // Each listener outcome is only logged, and cancellation is ignored.
    PurchaseController controller = new PurchaseController(webView, null);

    controller.restoreOrphanedPurchases(new PurchaseController.PurchaseListener() {
      @Override
      public void onSuccess() {
        Logger.info(LoginUtils.class.getSimpleName(), "doCheckOrphanedReceipt: success");
      }

      @Override
      public void onRestored() {
        Logger.info(LoginUtils.class.getSimpleName(), "doCheckOrphanedReceipt: already processed");
      }

      @Override
      public void onErrorCode(int errorCode) {
        Logger.error(LoginUtils.class.getSimpleName(), "doCheckOrphanedReceipt: error: " + BillingErrors.describe(errorCode));
      }

      @Override
      public void onException(Throwable error) {
        Logger.error(LoginUtils.class.getSimpleName(), "doCheckOrphanedReceipt: exception: " + error.toString());
      }

      @Override
      public void onCancelled() {
        // do nothing
      }
    });
  }

  public static interface SessionClearCallback {
    void onDone();
  }

  /**
   * The connected flag and access token are always reset and saved. The login flag, session state,
   * user id and the connect-origin cookies are only cleared when clearSession is true.
   */
  private static void clearSession(final RalnevanContext context,
                                   final RalnevanSession session,
                                   final boolean clearSession) {
    SessionStatus status = session.getStatus();
    if (clearSession) {
      status.setLoggedIn(false);
      session.clearSessionState();
      session.setUserId(null);
    }
    status.setConnected(false);
    session.setAccessToken(null);
    // The save comes before the cookie cleanup, so the persisted session is already reset if
    // clearing cookies throws.
    session.save();
    if (clearSession) {
      ServerConfig config = session.getServerConfig();
      String connectOrigin = config.getConnectOrigin();
      // Connect-origin cookies are removed in two calls: clearCookies, and then expireCookies
      // against the context's HTTP client helper.
      CookieUtils.clearCookies(connectOrigin);
      CookieUtils.expireCookies(connectOrigin, context.getHttpClientHelper());
    }
  }

  /**
   * Executed when log out.
   * If called with clearSession parameter, also clears the session state, the user id
   * and the cookies of the connect origin.
   *
   * @param context ralnevan context
   * @param session ralnevan session
   * @param clearSession calls additional operations.
   */
  public static void logout(final RalnevanContext context,
                            final RalnevanSession session,
                            final boolean clearSession,
                            final SessionClearCallback callback) {
    SessionStatus status = session.getStatus();
    // When not connected, no server request is made: local state is cleared and the callback runs
    // synchronously before logout returns.
    if (!status.isConnected()) {
      clearSession(context, session, clearSession);
      callback.onDone();
      return;
    }

    // On the connected path the flags are saved as disconnected before the request starts. The
    // access token stays set until clearSession runs in the callback.
    if (clearSession) {
      status.setLoggedIn(false);
      session.clearSessionState();
      session.setUserId(null);
    }
    status.setConnected(false);
    session.save();

    RemoteNotification remoteNotification = new RemoteNotification(context, session);
    // Success and error both end in clearSession and callback.onDone, so however the request
    // answers, the session is cleared and the caller is notified.
    remoteNotification.setRemoteNotificationsEnabled(false, new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {
      @Override
      public void onSuccess() {
        Logger.verbose(LoginUtils.class.getSimpleName(),
                "Updated remote notification config: " + false);
        clearSession(context, session, clearSession);
        callback.onDone();
      }

      @Override
      public void onError(RalnevanError error) {
        Logger.error(LoginUtils.class.getSimpleName(), error.toString());
        clearSession(context, session, clearSession);
        callback.onDone();
      }
    });
  }
}
