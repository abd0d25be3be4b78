/*
 * Extends the bridging web view with a session and a fixed set of bridge handlers, all registered
 * by name at construction. It wraps the WebView's default user agent through UserAgentConfig and
 * stores the result in both the settings and the session. It also tracks window visibility: every
 * time the window becomes visible again after the first time, it may send a RESUME notification
 * through RalnevanNotification, depending on the RalnevanContext. dispatchWindowVisibilityChanged
 * checks that onWindowVisibilityChanged ran through to its end.
 */
package com.ralnevan.android.shellappsdk.webkit;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ralnevan.android.shellappsdk.SuperNotCalledException;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.actions.LogoutHandler;
import com.ralnevan.android.shellappsdk.actions.LogoutWithClearHandler;
import com.ralnevan.android.shellappsdk.actions.OAuthAuthorizationHandler;
import com.ralnevan.android.shellappsdk.actions.OpenServiceAction;
import com.ralnevan.android.shellappsdk.actions.OpenUrlInBrowserAction;
import com.ralnevan.android.shellappsdk.actions.OpenUrlInPrivilegedWebViewAction;
import com.ralnevan.android.shellappsdk.actions.ProvideConfigsHandler;
import com.ralnevan.android.shellappsdk.actions.PurchaseAction;
import com.ralnevan.android.shellappsdk.actions.SessionResetHandler;
import com.ralnevan.android.shellappsdk.actions.SilentLogoutHandler;
import com.ralnevan.android.shellappsdk.api.RalnevanNotification;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;

public class RalnevanWebView extends JSBridgingWebView {

    private RalnevanSession ralnevanSession;
    
    public RalnevanWebView(Context context) {
        super(context);
        if (isInEditMode()) return;

        // The parent constructor has already built the bridge, so registerHandlers can subscribe
        // here; in edit mode both setups are skipped.
        init(context);
    }

    public RalnevanWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) return;

        init(context);
    }

    public RalnevanWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) return;

        init(context);
    }

    private void init(Context context) {
        // The session is looked up with the application context rather than the view's own
        // context.
        this.ralnevanSession = RalnevanSession.getInstance(context.getApplicationContext());
        this.registerHandlers();
        // The current settings value is passed back through setUserAgentString, so the default
        // user agent gets wrapped and the session learns the result.
        this.setUserAgentString(this.getSettings().getUserAgentString());
    }

    /**
     * Add Ralnevan specific user agent strings.
     * 
     * @param userAgent
     *            The user agent string to be hidden behind ralnevan user agent (passed by webview by default).
     */
    public void setUserAgentString(String userAgent) {
        // Null or empty input is rejected before any setting or session value changes.
        if (TextUtils.isEmpty(userAgent)) {
            throw new IllegalArgumentException("userAgent should not be null nor empty");
        }
        
        // The wrapped string replaces the argument and is written to both the settings and the
        // session, so the two hold the same value.
        userAgent = UserAgentConfig.getInstance().getUserAgent(userAgent);
        this.getSettings().setUserAgentString(userAgent);
        this.ralnevanSession.setUserAgent(userAgent);
    }

    public RalnevanSession getRalnevanSession() {
        return ralnevanSession;
    }

    /**
     * Each name can hold only one handler, so a name listed twice here would keep its first class.
     */
    private void registerHandlers() {
        registerHandler("ralnevan.provideConfigs", ProvideConfigsHandler.class);
        registerHandler("ralnevan.oauth.invokeAuthorizationProcess", OAuthAuthorizationHandler.class);
        registerHandler("ralnevan.oauth.invokeDisconnectProcess", LogoutHandler.class);
        registerHandler("ralnevan.oauth.invokeLogoutProcess", LogoutWithClearHandler.class);
        registerHandler("ralnevan.oauth.sessionStateChange", SilentLogoutHandler.class);
        registerHandler("ralnevan.oauth.revokeToken", SessionResetHandler.class);
        registerHandler("ralnevan.ui.invokeWidgetServiceProcess", OpenServiceAction.class);
        registerHandler("ralnevan.ui.openURLInBrowser", OpenUrlInBrowserAction.class);
        registerHandler("ralnevan.ui.openURLInPrivilegedWebView", OpenUrlInPrivilegedWebViewAction.class);
        registerHandler("ralnevan.ui.invokeInAppPurchaseProcess", PurchaseAction.class);
    }
    
    private boolean superVisibilityCalled = false;
    /**
     * Starts true so that no RESUME is sent the first time the window is shown; only later returns
     * to visible trigger the check.
     */
    private boolean firstVisibilityChange = true;
    
    // Check NOTIFICATIONS!
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            if (firstVisibilityChange) {
                firstVisibilityChange = false;
            } else {
                // setRalnevanContext must be called before the window becomes visible a second
                // time, because the context is read here.
                if(!getRalnevanContext().isNeedExplicitCheckRalnevanNotification()) {
                    Logger.info("RalnevanWebView", "isNeedExplicitCheckRalnevanNotification=false; running RalnevanNotification#checkAndNotify(RESUME)");
                    RalnevanNotification.notify(getRalnevanContext(), this, RalnevanNotification.Event.RESUME);
                }
            }
        }
        // Set last, so an exception above, or a subclass override that never reaches this method,
        // leaves the flag false.
        superVisibilityCalled = true;
    }
    
    @Override
    public void dispatchWindowVisibilityChanged(int visibility) {
        // The flag is cleared before dispatch and checked after it, so an override of
        // onWindowVisibilityChanged that does not call through to this class's version raises
        // SuperNotCalledException.
        superVisibilityCalled = false;
        super.dispatchWindowVisibilityChanged(visibility);
        if (!superVisibilityCalled)
           throw new SuperNotCalledException(
                    getClass().getSimpleName() +
                    " did not call through to super.onWindowVisibilityChanged(int)");
    }
}
