/*
 * Wraps ProductChooserView in a full-screen dialog without a title, owned by an activity, and
 * forwards product clicks to a ProductSelectionListener. The owner activity must be set before the
 * view is built, because initView reads it back. The product list and purchase limit calls simply
 * delegate to the view. The view already filters out disabled products, so the listener only hears
 * about enabled ones.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.ralnevan.android.shellappsdk.LegacyResourceIds;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import java.util.List;

import org.json.JSONObject;

public class ProductDialog extends Dialog {

    public interface ProductSelectionListener {
        public void onProductSelected(BillingProduct product);
    }

    private ProductSelectionListener listener;
    private ProductChooserView productView;

    public ProductDialog(Activity activity, RalnevanWebView webView, JSONObject params) {
        super(activity, LegacyResourceIds.Style.RalnevanSASFullscreenDialog);
        // Must come before initView, which reads the owner back and builds nothing when it is
        // null.
        setOwnerActivity(activity);
        initView(webView, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the content do not close the dialog.
        setCanceledOnTouchOutside(false);
    }

    private void initView(RalnevanWebView webView, JSONObject params) {
        Activity activity = getOwnerActivity();
        if (activity == null) {
            Logger.error("ProductChooserDialog", "Failed to initialize due to an internal error.");
            return;
        }

        productView = new ProductChooserView(activity, webView, params);
        productView.setOnItemClickListener(new ProductChooserView.ProductClickListener() {
            @Override
            public void onProductClick(BillingProduct product) {
                // Clicks that arrive before setListener are dropped.
                if (listener != null) {
                    listener.onProductSelected(product);
                }
            }
        });

        // Android requires window features to be requested before content is added, so this comes
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(productView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setProducts(List<BillingProduct> products) {
        productView.setProducts(products);
    }

    public void setPurchaseLimit(String limit) {
        productView.setPurchaseLimit(limit);
    }

    public void setListener(ProductSelectionListener listener) {
        this.listener = listener;
    }
}
