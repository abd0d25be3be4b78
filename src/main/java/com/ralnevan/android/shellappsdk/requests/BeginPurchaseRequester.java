package com.ralnevan.android.shellappsdk.requests;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import jp.dena.nbpfshellappsdk.http.HttpClient;
import jp.dena.nbpfshellappsdk.http.HttpRequest;
import jp.dena.nbpfshellappsdk.http.HttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Begins a purchase.
 */
public class BeginPurchaseRequester {

    /**
     * Represents the begin purchase response.
     */
    public static class BeginPurchaseResponse {
        private int status;
        private String message;
        private String productId;
        private String orderId;
        private String unitPrice;

        /**
         * "status" is required, and a missing one throws JSONException. The product, order and
         * price fields are only read, and required, when status is 0. On error they stay null.
         */
        private BeginPurchaseResponse(JSONObject json) throws JSONException {
            this.status    = json.getInt("status");
            this.message   = json.optString("message");

            if (!hasError()) {
                this.productId = json.getString("product_id");
                this.orderId   = json.getString("order_id");
                this.unitPrice = json.getString("unit_price");
            }
        }

        /**
         * Tests whether the response has an error.
         *
         * @return true if the response has an error, false otherwise
         */
        public boolean hasError() {
            // Any status other than zero counts as an error, including negative values.
            return this.status != 0;
        }

        /**
         * Gets the purchase status code.
         *
         * @return the status code
         */
        public int getStatus() {
            return this.status;
        }

        /**
         * Gets the purchase message.
         *
         * @return the message
         */
        public String getMessage() {
            return this.message;
        }

        /**
         * Gets the product ID.
         *
         * @return the product ID
         */
        public String getProductId() {
            return this.productId;
        }

        /**
         * Gets the order ID.
         *
         * @return the order ID
         */
        public String getOrderId() {
            return this.orderId;
        }

        /**
         * Gets the unit price.
         *
         * @return the unit price
         */
        public String getUnitPrice() {
            return this.unitPrice;
        }

        /**
         * Parse a JSON representation of the response.
         *
         * @param result the JSON representation to be parsed
         */
        public static BeginPurchaseResponse parse(String result) throws JSONException {
            JSONObject json = new JSONObject(result);
            return new BeginPurchaseResponse(json);
        }
    }

    /**
     * Handles callback event of the begin purchase response.
     */
    public interface BeginPurchaseCallback {
        /**
         * Handles a success event.
         *
         * @param response  the response
         */
        void onSuccess(BeginPurchaseResponse response);
        /**
         * Handles an error event.
         *
         * @param response  the error response
         */
        void onError(BeginPurchaseResponse response);
        /**
         * Handles a failure event.
         *
         * @param e  the exception thrown by the request
         */
        void onFailure(Throwable e);
    }

    /**
     * Represents the begin purchase request params.
     */
    public static class BeginPurchaseRequest {
        String payload;

        /**
         * Creates the signed request payload.
         *
         * @param ralnevanContext
         * @param ralnevanSession
         * @param key the purchase key
         * @throws JSONException
         * @throws IllegalStateException if the user ID is not set
         */
        public BeginPurchaseRequest(RalnevanContext ralnevanContext, RalnevanSession ralnevanSession,
                                    String key) throws JSONException, IllegalStateException {
            JSONObject json = new JSONObject();

            // Include user ID in the payload.
            String userId = ralnevanSession.getUserId();
            if (userId == null) {
                throw new IllegalStateException("userId is not set");
            }

            // Long.valueOf throws NumberFormatException when the user ID is not a number. That
            // exception is not among the ones declared here.
            json.put("user_id", Long.valueOf(userId));
            json.put("key", key);

            // The user ID and key travel only inside the signed JWT, which becomes the whole POST
            // body below.
            payload = RalnevanUtils.createSignedJwt(ralnevanContext, ralnevanSession, json);
        }

        /**
         * Gets the JWT payload for the request.
         *
         * @return the payload
         */
        public String getPayload() {
            return payload;
        }
    }

    private RalnevanSession session;

    public BeginPurchaseRequester(RalnevanContext ralnevanContext, RalnevanSession ralnevanSession) {
        this.session = ralnevanSession;
    }

    /**
     * Sends the begin purchase request.
     *
     * @param beginPurchaseRequest the purchase request
     * @param beginPurchaseCallback the purchase callback
     */
    public void requestPurchase(BeginPurchaseRequest beginPurchaseRequest,
                                final BeginPurchaseCallback beginPurchaseCallback) {
        final String payload = beginPurchaseRequest.getPayload();

        String url = this.session.getServerConfig().getBeginPurchaseUrl();
        HttpClient client = new HttpClient();
        // No helper is set, unlike the other requesters, so this request does not use the
        // context's HTTP helper.
        client.setHttpClientHelper(null);
        client.setUrl(url);
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.setHeader("Content-Type", "application/jwt");
        request.setBody(payload);

        Logger.verbose("BeginPurchaseRequester", "requesting: " + url);
        client.execute(request, new HttpResponseHandler() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                Logger.verbose("BeginPurchaseRequester", "received: " + result);

                try {
                    BeginPurchaseResponse response = BeginPurchaseResponse.parse(result);
                    // An HTTP success can still carry a purchase error. A non-zero status goes to
                    // onError, and unparsable JSON goes to onFailure.
                    if (response.hasError()) {
                        beginPurchaseCallback.onError(response);
                    } else {
                        beginPurchaseCallback.onSuccess(response);
                    }
                } catch (JSONException e) {
                    beginPurchaseCallback.onFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Logger.verbose("BeginPurchaseRequester", "received error: " + error);
                beginPurchaseCallback.onFailure(error);
            }
        });
    }
}
