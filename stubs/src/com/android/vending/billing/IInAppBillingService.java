/*
 * Stand-in for Google Play billing's IInAppBillingService (version 3), written from its callers: a
 * store where nothing is paid. Billing is supported, every asked SKU is known, nothing is owned,
 * and every buy is answered "user canceled". Only a test's own call to
 * Stub.answerNextPurchaseAsPaid makes the next buy paid: its buy intent then carries the store's
 * answer (RESPONSE_CODE 0, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE) as the extras of the intent
 * it starts, which is what the store hands back to onActivityResult; the purchase stays owned
 * (getPurchases lists it) until consumePurchase consumes it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    public static class Stub implements IInAppBillingService {
        private static final int RESULT_OK = 0;
        private static final int RESULT_USER_CANCELED = 1;
        private static final int RESULT_ITEM_NOT_OWNED = 8;

        /** One store for the process, so what is owned outlives a rebinding. */
        private static final Stub store = new Stub();

        /** Set by answerNextPurchaseAsPaid, used up by the next getBuyIntent. */
        private Context paidContext = null;
        /** Paid and not yet consumed, matched by index. */
        private final ArrayList<String> ownedData = new ArrayList<String>();
        private final ArrayList<String> ownedSignatures = new ArrayList<String>();
        private final ArrayList<String> ownedSkus = new ArrayList<String>();
        private final ArrayList<String> ownedTokens = new ArrayList<String>();

        /** The binder is not read: under Robolectric it is null, and the stand-in answers anyway. */
        public static IInAppBillingService asInterface(IBinder binder) {
            // Ignores the binder and returns the one store. Generated AIDL code gives null for a
            // null binder, and a proxy otherwise.
            return store;
        }

        /** For tests only: the next getBuyIntent answers one purchase as paid. */
        public static void answerNextPurchaseAsPaid(Context context) {
            synchronized (store) {
                store.paidContext = context;
            }
        }

        public int isBillingSupported(int apiVersion, String packageName, String type)
                throws RemoteException {
            // Answers 0 for any version and type, unlike the store.
            return RESULT_OK;
        }

        /**
         * Every asked SKU gets details at a fixed ¥100, where the store lists only SKUs defined
         * for the app.
         */
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
                throws RemoteException {
            ArrayList<String> details = new ArrayList<String>();
            try {
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    JSONObject detail = new JSONObject();
                    detail.put("productId", sku);
                    detail.put("type", type);
                    detail.put("price", "\u00a5100");
                    detail.put("price_amount_micros", "100000000");
                    detail.put("price_currency_code", "JPY");
                    detail.put("title", sku);
                    detail.put("description", sku);
                    details.add(detail.toString());
                }
            } catch (JSONException e) {
                throw new RemoteException(e.toString());
            }
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", RESULT_OK);
            response.putStringArrayList("DETAILS_LIST", details);
            return response;
        }

        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
                String type, String developerPayload) throws RemoteException {
            Bundle response = new Bundle();
            if (paidContext == null) {
                response.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
                return response;
            }
            String token = "standin-token-" + UUID.randomUUID();
            String data;
            try {
                JSONObject purchase = new JSONObject();
                purchase.put("orderId", "standin-order-" + UUID.randomUUID());
                purchase.put("packageName", packageName);
                purchase.put("productId", sku);
                purchase.put("purchaseTime", System.currentTimeMillis());
                purchase.put("purchaseState", 0);
                purchase.put("developerPayload", developerPayload);
                purchase.put("purchaseToken", token);
                data = purchase.toString();
            } catch (JSONException e) {
                throw new RemoteException(e.toString());
            }
            String signature = sign(data);
            ownedData.add(data);
            ownedSignatures.add(signature);
            ownedSkus.add(sku);
            ownedTokens.add(token);

            Intent answer = new Intent("com.android.vending.billing.PURCHASE");
            answer.putExtra("RESPONSE_CODE", RESULT_OK);
            answer.putExtra("INAPP_PURCHASE_DATA", data);
            answer.putExtra("INAPP_DATA_SIGNATURE", signature);
            response.putInt("RESPONSE_CODE", RESULT_OK);
            response.putParcelable("BUY_INTENT", PendingIntent.getActivity(paidContext, 0, answer,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            paidContext = null;
            return response;
        }

        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) throws RemoteException {
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", RESULT_OK);
            response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(ownedSkus));
            response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedData));
            response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures));
            return response;
        }

        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
                throws RemoteException {
            int i = ownedTokens.indexOf(purchaseToken);
            if (i < 0) {
                return RESULT_ITEM_NOT_OWNED;
            }
            ownedData.remove(i);
            ownedSignatures.remove(i);
            ownedSkus.remove(i);
            ownedTokens.remove(i);
            return RESULT_OK;
        }

        /** The stand-in's signature: Base64 of the data's SHA-256 digest. */
        private static String sign(String data) {
            try {
                // A bare digest, unlike the store's RSA signature, so a check with the app's
                // public key rejects it.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
                return Base64.encodeToString(digest, Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
