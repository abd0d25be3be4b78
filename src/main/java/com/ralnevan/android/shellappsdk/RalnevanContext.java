package com.ralnevan.android.shellappsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.util.DeviceCharacteristics;
import com.ralnevan.android.shellappsdk.widget.ConfirmDialogController;

import jp.dena.nbpfshellappsdk.http.util.PersistentCookieStore;

/**
 * RalnevanContext holds the application specific data such as
 * the application context or various controllers (callbacks,
 * billing, device characteristics)
 * It serves as an entry point to the object graph
 */
public class RalnevanContext {
    private Context appContext;
    private ConfirmDialogController widgetManager;
    private CallbackIntentReceiver callbackIntentReceiver;
    private PersistentCookieStore httpClientHelper;
    private DeviceCharacteristics deviceInfo;
    private ClientCredentials clientCredentials;
    private BillingController billingController;
    /**
     * Starts as false in the constructor and changes only through its setter.
     */
    private boolean needExplicitCheckRalnevanNotification;

    /**
     * Constructs a new {@link RalnevanContext}
     *
     * @param activity  the activity instance
     */
    private RalnevanContext(Activity activity) {
        // Only the application context is kept here, so the singleton does not retain the Activity
        // passed in.
        appContext = activity.getApplicationContext();
        // The billing controller is built last and receives this object.
        callbackIntentReceiver = new CallbackIntentReceiver();
        widgetManager = new ConfirmDialogController();
        httpClientHelper = new PersistentCookieStore(appContext);
        clientCredentials = new ClientCredentials();
        deviceInfo = new DeviceCharacteristics(activity);
        // It may read the other collaborators through this object, so they are all assigned before
        // this line.
        billingController = new BillingController(this);
        needExplicitCheckRalnevanNotification = false;
    }

    private static RalnevanContext instance;

    /**
     * Lazy singleton with no synchronization, so the first call should come from one thread. The
     * activity argument is used only on the first call and is ignored on later calls.
     */
    public static RalnevanContext getInstance(Activity activity) {
        if (instance == null) {
            instance = new RalnevanContext(activity);
        }
        return instance;
    }

    public Context getAppContext() {
        return appContext;
    }

    public CallbackIntentReceiver getCallbackIntentReceiver() {
        return callbackIntentReceiver;
    }

    public void setClientCredentials(String key, String secret) {
        clientCredentials.setKey(key);
        clientCredentials.setSecret(secret);
    }

    /**
     * Returns the {@link BillingController} instance
     *
     * @return the {@link BillingController} instance
     */
    public BillingController getBillingController() {
        return billingController;
    }

    public void setNeedExplicitCheckRalnevanNotification(boolean need) {
        needExplicitCheckRalnevanNotification = need;
    }
    public boolean isNeedExplicitCheckRalnevanNotification() {
        return needExplicitCheckRalnevanNotification;
    }

    public ClientCredentials getClientCredentials() {
        return clientCredentials;
    }

    /**
     * Returns the {@link ConfirmDialogController} instance
     *
     * @return the {@link ConfirmDialogController} instance
     */
    public ConfirmDialogController getWidgetManager() {
        return widgetManager;
    }

    /**
     * Returns the {@link PersistentCookieStore} instance
     *
     * @return the {@link PersistentCookieStore} instance
     */
    public PersistentCookieStore getHttpClientHelper() {
        return httpClientHelper;
    }

    /**
     * Returns the {@link DeviceCharacteristics} instance
     *
     * @return the {@link DeviceCharacteristics} instance
     */
    public DeviceCharacteristics getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Returns the current time in seconds since January 1, 1970 (UTC)
     *
     * @return the current time in seconds since January 1, 1970 (UTC)
     */
    public Long getCurrentTimeSeconds() {
        // Integer division truncates the milliseconds, so 1999 ms gives 1 second. The long result
        // is autoboxed into Long.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Opens a URL in the browser via intent.action.VIEW, passing
     * the application id as com.android.browser.application_id
     *
     * @param a the activity for calling the intent.action.VIEW
     * @param uri  the full URL string
     */
    public void openInBrowser(Activity a, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // This extra carries the package name, which lets the browser treat repeated opens from
        // this app as the same caller.
        intent.putExtra("com.android.browser.application_id",
                deviceInfo.getPackageName());
        a.startActivity(intent);
    }

    /**
     * Returns the SDK version. This can be called before
     * RalnevanContext has been instantiated.
     *
     * @return the SDK version
     */
    public static String getSdkVersion() {
        // Static and backed by the eagerly created UserAgentConfig singleton, so it does not touch
        // the RalnevanContext instance.
        return UserAgentConfig.getInstance().getVersion();
    }
}
