/*
 * Sets up a WebView with JavaScript and DOM storage enabled and its own JSBridge, and wires that
 * bridge into its RalnevanWebViewClient so page messages can reach Java handlers. registerHandler
 * subscribes a name to a handler class. For each message, a fresh handler instance gets this view
 * and the input, and its result goes back through the bridge response. The RalnevanContext is only
 * held here for callers to set and read. Every constructor skips the setup in edit mode.
 */
package com.ralnevan.android.shellappsdk.webkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.actions.BridgeHandler;
import com.ralnevan.android.shellappsdk.actions.ResultCallback;
import com.ralnevan.android.shellappsdk.util.Logger;

import org.json.JSONObject;

/**
 * The basic web view with a javascript bridge that passes messages
 * published from JavaScript to registered Java handlers.
 *
 */
public class JSBridgingWebView extends WebView {
    
    private JSBridge jsBridge;
    
    private RalnevanContext ralnevanContext;

    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context) {

        // The bridge must exist before setWebViewClient below, which hands it to the client;
        // moving this line later would pass null to the client.
        this.jsBridge = new JSBridge();

        // Create the clients and present them to the WebView.
        CookieSyncManager.createInstance(context);
        // These calls go to the overridden setters in this class, so the type checks and the
        // bridge wiring also apply here.
        setWebChromeClient(new RalnevanWebChromeClient());
        setWebViewClient(new RalnevanWebViewClient());
        // Make web page to interact with the client app.
        getSettings().setJavaScriptEnabled(true);
        
        // allow some data to be put in DOM storage
        getSettings().setDomStorageEnabled(true);
        
        // setAcceptThirdPartyCookies is only called on Lollipop (API 21) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            
            // allow third-party cookies to be set for this WebView instance
            cookieManager.setAcceptThirdPartyCookies(this, true);
        }
    }

    public JSBridgingWebView(Context context) {
        super(context);
        // In a layout editor preview the setup is skipped, so the bridge stays null and no clients
        // are set.
        if (isInEditMode()) return;

        init(context);
    }

    public void setRalnevanContext(RalnevanContext ralnevanContext) {
        this.ralnevanContext = ralnevanContext;
    }
    
    public RalnevanContext getRalnevanContext() {
        return this.ralnevanContext;
    }
    
    /* Use dedicated RalnevanWebChromeClient.
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // A chrome client of the wrong type is only logged and still installed, unlike
        // setWebViewClient, which rejects the wrong type.
        if(!(client instanceof RalnevanWebChromeClient)) {
            Logger.error("JSBridgingWebView", "Argument should be an instance of " + RalnevanWebChromeClient.class.getName());
        }
        super.setWebChromeClient(client);
    }
    
    /* Use dedicated RalnevanWebViewClient.
     */
    public void setWebViewClient(WebViewClient client) {
        if(!(client instanceof RalnevanWebViewClient)) {
            // Any other type is refused, including null, because instanceof is false for null.
            throw new ClassCastException("Argument must be an instance of " + RalnevanWebViewClient.class.getName());
        }
        
        RalnevanWebViewClient webViewClient = ((RalnevanWebViewClient) client);
        // Every accepted client gets this view's single bridge, so replacing the client keeps the
        // existing subscriptions.
        webViewClient.setBridge(jsBridge);
        super.setWebViewClient(webViewClient);
    }
    
    
    public JSBridge getJSBridge() {
        return jsBridge;
    }

    public void registerHandler(String handlerName, final Class<? extends BridgeHandler> handlerClazz) {
        // subscribe returns false for a name that is already taken, and that result is ignored
        // here, so registering a name twice keeps the first handler.
        getJSBridge().subscribe(handlerName, new JSBridgeCallback() {
            @Override
            public void handleMessage(String actionName, JSONObject input, final JSBridgeResponse output) {
                // A new handler is built for every message, and whenever the handler reports a
                // result, it is submitted straight to the response.
                createHandler(handlerClazz).handle(JSBridgingWebView.this, input, new ResultCallback() {
                    @Override
                    public void onResult(JSONObject result) {
                        output.submit(result);
                    }
                });
            }
        });
    }
    
    /**
     * The handler class needs an accessible no-argument constructor; reflection failures are
     * rethrown as unchecked RuntimeExceptions inside the message callback.
     */
    private static BridgeHandler createHandler(Class<? extends BridgeHandler> clazz) {
        try {
            return(clazz.newInstance());
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public JSBridgingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) return;
        
        init(context);
    }

    public JSBridgingWebView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) return;

        init(context);
    }
}
