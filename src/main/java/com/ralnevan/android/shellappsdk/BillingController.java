package com.ralnevan.android.shellappsdk;

import android.content.Context;

import com.ralnevan.android.shellappsdk.billing.GoogleInAppBillingV3Controller;

/**
 * Creates and initializes the billing controller singleton and hands the billing service binding
 * on to it.
 */
public class BillingController {
    private GoogleInAppBillingV3Controller controller;

    public BillingController(RalnevanContext ralnevanContext) {
        // The controller is created and initialized in the constructor, so bind and unbind always
        // reach an initialized controller.
        controller = GoogleInAppBillingV3Controller.createInstance();
        controller.initialize(ralnevanContext);
    }

    public void bindBillingService(Context context) {
        controller.bindBillingService(context);
    }

    public void unbindBillingService(Context context) {
        controller.unbindBillingService(context);
    }
}
