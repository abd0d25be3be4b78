/*
 * Hosts a Google Play purchase screen. It reads a PendingIntent from the "BUY_INTENT" extra of its
 * launching or new intent, starts it for a result, and passes that result to the
 * GoogleInAppBillingV3Controller singleton. The purchaseFinished flag records whether the
 * controller has already been told how the flow ended: a launch resets it, a handled result sets
 * it and finishes the activity, and onDestroy sends a dummy result while it is still false. Each
 * controller call is guarded by isInstanceCreated().
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.PurchaseTracker;

public class GoogleInAppBillingV3Activity extends Activity {
    /**
     * False from each launch until the controller accepts a result; onDestroy reads it to decide
     * whether a dummy result is still owed.
     */
    private boolean purchaseFinished;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("GoogleInAppBillingV3Activity", "onCreate()");
        super.onCreate(savedInstanceState);

        launchBuyIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug("GoogleInAppBillingV3Activity", "onNewIntent()");

        // A buy intent delivered to an already running instance starts a new flow, which resets
        // purchaseFinished.
        launchBuyIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("GoogleInAppBillingV3Activity", "IABv3 onActivityResult()");

        if (GoogleInAppBillingV3Controller.isInstanceCreated()) {
            boolean isHandled = GoogleInAppBillingV3Controller.getInstance().handleActivityResult(
                    requestCode, resultCode, data);

            if (isHandled) {
                // Mark that this purchase flow is finished without being
                // canceled.
                purchaseFinished = true;

                Logger.debug(
                        "GoogleInAppBillingV3Activity",
                        "onActivityResult handled by GoogleInAppBillingV3Controller.");
                finish();
            }
            else {
                Logger.warn("GoogleInAppBillingV3Activity",
                        "could not handle onActivityResult by GoogleInAppBillingV3Controller.");
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void launchBuyIntent(Intent intent) {
        purchaseFinished = false;

        try {
            // launch the Google Play buy intent
            final PendingIntent buyIntent = intent.getParcelableExtra("BUY_INTENT");

            int requestCode = 0;
            Logger.debug("GoogleInAppBillingV3Activity", "Launching buy intent. Request code: "
                    + requestCode);

            PurchaseTracker.trackEvent(intent.getStringExtra("mbgaOrderId"), "03:invokeIAB");

            // The fill-in Intent is empty and all flag arguments are 0, so the PendingIntent is
            // sent as built; its result comes back to onActivityResult with request code 0.
            startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(),
                    0, 0, 0);
        }
        catch (IntentSender.SendIntentException e) {
            Logger.warn("GoogleInAppBillingV3Activity",
                    "SendIntentException while launching purchase flow", e);

            if (GoogleInAppBillingV3Controller.isInstanceCreated()) {
                // A failed send is reported to the controller through onPurchaseFinished instead
                // of as an activity result, and purchaseFinished is left false.
                GoogleInAppBillingV3Controller.getInstance().onPurchaseFinished(
                        -1004, "Failed to send intent.",
                        null);
            }
            else {
                Logger.warn("GoogleInAppBillingV3Activity",
                        "GoogleInAppBillingV3Controller is not created yet.");
            }
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug("GoogleInAppBillingV3Activity", "onDestroy()");
        super.onDestroy();
        // super.onDestroy runs first; when no controller instance exists, nothing is reported.
        if (!purchaseFinished && GoogleInAppBillingV3Controller.isInstanceCreated()) {
            // The purchase flow was not completed before this Activity got
            // destroyed.
            // Send a dummy onActivityResult to the controller.
            Intent dummyResultIntent = new Intent();
            // The dummy has the shape of a real result: request code 0 as used in launchBuyIntent,
            // RESULT_CANCELED, and an Intent with a RESPONSE_CODE extra.
            dummyResultIntent.putExtra("RESPONSE_CODE", Integer.valueOf(1));
            GoogleInAppBillingV3Controller.getInstance().handleActivityResult(0, RESULT_CANCELED,
                    dummyResultIntent);
            Logger.debug("GoogleInAppBillingV3Activity",
                    "Sent dummy onActivityResult to GoogleInAppBillingV3Controller on finish.");
            purchaseFinished = true;
        }
    }

}
