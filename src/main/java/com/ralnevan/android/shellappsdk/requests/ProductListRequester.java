/*
 * Posts a signed JWT carrying the user id as an application/jwt body to the session's product-list
 * URL, and parses the JSON reply into a ProductListResponse. The request uses no client helper and
 * is not built from the session. A status of 0 goes to onSuccess and any other status to onError
 * with the parsed response. Malformed JSON and transport failures go to onFailure.
 */
package com.ralnevan.android.shellappsdk.requests;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.billing.BillingProduct;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.dena.nbpfshellappsdk.http.HttpClient;
import jp.dena.nbpfshellappsdk.http.HttpRequest;
import jp.dena.nbpfshellappsdk.http.ResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductListRequester {
    private RalnevanSession session;

    /**
     * The context is not kept; only the session is needed, for the URL.
     */
    public ProductListRequester(RalnevanContext context, RalnevanSession session) {
        this.session = session;
    }

    public void sendRequest(ProductListParams params, final ProductListCallback callback) {
        String body = params.getBody();

        String url = session.getServerConfig().getProductListUrl();

        HttpClient helper = new HttpClient();
        helper.setHttpClientHelper(null); // no client helper for this request
        helper.setUrl(url);

        // A plain HttpRequest rather than one from RalnevanUtils.createRequest as in the other
        // requesters, so the user is identified through the JWT claims.
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.setHeader("Content-Type", "application/jwt");
        request.setBody(body);

        Logger.verbose("ProductListRequester", "requesting: " + url);

        helper.execute(request, new ResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                Logger.verbose("ProductListRequester", "received: " + content);

                try {
                    ProductListResponse response = ProductListResponse.parse(content);
                    // On onError the products list is never filled, so only status, message and
                    // purchasable price are meaningful there.
                    if (response.isError())
                        callback.onError(response);
                    else
                        callback.onSuccess(response);
                } catch (JSONException e) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String content) {
                super.onFailure(throwable, content);

                Logger.verbose("ProductListRequester", "received error: " + throwable);

                callback.onFailure(throwable);
            }
        });
    }

    public interface ProductListCallback {
        void onSuccess(ProductListResponse response);
        void onFailure(Throwable throwable);
        void onError(ProductListResponse response);
    }

    public static class ProductListResponse {
        private int status;
        private String message;
        private String purchasablePrice;
        private List<BillingProduct> products;

        /**
         * status is required, and a missing one throws; message defaults to "" and
         * purchasable_price to null. The product array is read only when status is 0, and if it is
         * missing then, the JSONException reaches onFailure.
         */
        private ProductListResponse(JSONObject json) throws JSONException {
            status = json.getInt("status");
            message = json.optString("message", "");
            purchasablePrice = json.optString("purchasable_price", null);
            if (!isError()) {
                products = new ArrayList<BillingProduct>();
                JSONArray productsJson = json.getJSONArray("product");
                int n = productsJson.length();
                for (int i = 0; i < n; i++) {
                    products.add(new BillingProduct(productsJson.getJSONObject(i)));
                }
            }
        }

        /**
         * Zero is the only success status; a status of 3, for example, is an error.
         */
        public boolean isError() {
            return status != 0;
        }

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public String getPurchasablePrice() {
            return purchasablePrice;
        }

        /**
         * products stays null on an error response, and wrapping null throws, so call this only
         * when isError() is false.
         */
        public List<BillingProduct> getProducts() {
            return Collections.unmodifiableList(products);
        }

        public static ProductListResponse parse(String content) throws JSONException {
            JSONObject json = new JSONObject(content);
            return new ProductListResponse(json);
        }
    }

    public static class ProductListParams {
        String body;

        /**
         * The user id must be set and numeric. It is sent as a JSON number, so "12345" becomes
         * 12345, while a non-numeric id makes Long.valueOf throw NumberFormatException.
         */
        public ProductListParams(RalnevanContext context, RalnevanSession session) throws JSONException, IllegalStateException {
            JSONObject claims = new JSONObject();
            String userId = session.getUserId();
            if (userId == null)
                throw new IllegalStateException("userId is not set");
            claims.put("user_id", Long.valueOf(userId));

            // The body is whatever RalnevanUtils.createSignedJwt returns for these claims, built
            // once at construction.
            body = RalnevanUtils.createSignedJwt(context, session, claims);
        }

        public String getBody() {
            return body;
        }
    }
}
