package com.ralnevan.android.shellappsdk.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product of the product list. The ids are required; price and amount stay as the server's
 * text (null when missing), since callers try Long.valueOf and fall back to the text.
 */
public class BillingProduct {
    private String itemId;
    private String productId;
    private String name;
    private String price;
    private String amount;
    private String unitName;
    private boolean disabled;

    public BillingProduct(JSONObject json) throws JSONException {
        // getString throws JSONException when item_id or product_id is missing, so a product
        // without either cannot be built.
        itemId = json.getString("item_id");
        productId = json.getString("product_id");
        name = json.optString("name");
        // The null fallback keeps a missing price or amount apart from an empty string; name and
        // unitName become empty strings instead.
        price = json.optString("price", null);
        amount = json.optString("amount", null);
        unitName = json.optString("unit_name");
        // optBoolean gives false when disabled is missing.
        disabled = json.optBoolean("disabled");
    }

    public String getItemId() {
        return itemId;
    }

    /**
     * The store SKU, sent to getSkuDetails.
     */
    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getAmount() {
        return amount;
    }

    public String getUnitName() {
        return unitName;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
