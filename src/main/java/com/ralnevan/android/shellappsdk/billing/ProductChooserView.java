/*
 * Builds the product list screen shown inside the purchase dialog. A layout inflated by resource
 * name holds a purchase-limit label, a product list and four buttons that open server-configured
 * pages through the web view. setProducts stores a copy of the list and rebuilds the adapter, and
 * the same list backs both row rendering and click handling, so each row position maps straight to
 * a product. Disabled products are drawn in a muted color, their rows are disabled, and clicks on
 * them never reach the ProductClickListener.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevan.android.shellappsdk.ServerConfig;
import com.ralnevan.android.shellappsdk.actions.OpenServiceAction;
import com.ralnevan.android.shellappsdk.actions.OpenUrlInPrivilegedWebViewAction;
import com.ralnevan.android.shellappsdk.actions.ResultCallback;
import com.ralnevan.android.shellappsdk.util.JsonUtils;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductChooserView extends FrameLayout {

    private RalnevanWebView webView;
    /**
     * Base parameters for service pages; when null, the notes, FAQ and tokushouhou buttons do
     * nothing.
     */
    private JSONObject params;
    private TextView purchaseLimitView;
    /**
     * Resource id of a format string with one slot that receives the formatted limit.
     */
    private int purchaseLimitStringId;
    private ListView productList;
    /**
     * Row layout handed to ArrayAdapter's resource-only constructor, which requires the layout
     * root to be a TextView.
     */
    private int itemLayoutId;
    private Button termButton;
    private Button notesButton;
    private Button tokushouhouButton;
    private Button faqButton;
    private ProductClickListener listener;
    /**
     * Set only through setProducts and indexed by list position in both the adapter and the click
     * handler.
     */
    private List<BillingProduct> products;

    public interface ProductClickListener {
        public void onProductClick(BillingProduct product);
    }

    public ProductChooserView(Context context, RalnevanWebView webView, JSONObject params) {
        super(context);
        this.webView = webView;
        this.params = params;
        initViews(context);
    }

    private void initViews(Context context) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        // Resources are found by name through getIdentifier, which yields 0 when the host app
        // lacks them; every view below comes from this layout.
        int layoutId = resources.getIdentifier("ralnevan_sas_product_chooser_view", "layout",
                packageName);
        View view = LayoutInflater.from(context).inflate(layoutId, null);

        purchaseLimitView = (TextView) view.findViewById(getViewId(context,
                "ralnevan_sas_product_chooser_purchase_limit"));
        purchaseLimitStringId = resources.getIdentifier(
                "ralnevan_sas_product_chooser_purchase_limit", "string", packageName);

        productList = (ListView) view.findViewById(getViewId(context,
                "ralnevan_sas_product_chooser_list"));
        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    BillingProduct product = products.get(position);
                    // The adapter disables only the row view, not the adapter position, so
                    // ListView still reports the click; this check is what blocks disabled
                    // products.
                    if (!product.isDisabled()) {
                        listener.onProductClick(product);
                    }
                }
            }
        });

        termButton = (Button) view.findViewById(getViewId(context,
                "ralnevan_sas_product_chooser_button_term"));
        termButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ServerConfig is read from the session at click time rather than at construction,
                // so the current URL is used.
                ServerConfig serverConfig = webView.getRalnevanSession().getServerConfig();
                String url = serverConfig.getTerm();
                // Terms open in the privileged web view and need no params, unlike the other three
                // buttons.
                openUrl(url);
            }
        });

        notesButton = (Button) view.findViewById(getViewId(context,
                "ralnevan_sas_product_chooser_button_notes"));
        notesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerConfig serverConfig = webView.getRalnevanSession().getServerConfig();
                String url = serverConfig.getNotes();
                openWidgetUrl(url);
            }
        });

        tokushouhouButton = (Button) view.findViewById(getViewId(context,
                "ralnevan_sas_product_chooser_button_tokushouhou"));
        tokushouhouButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openTokushouhou();
            }
        });

        faqButton = (Button) view.findViewById(getViewId(context,
                "ralnevan_sas_product_chooser_button_faq"));
        faqButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerConfig serverConfig = webView.getRalnevanSession().getServerConfig();
                String url = serverConfig.getFaq();
                openWidgetUrl(url);
            }
        });

        addView(view);

        itemLayoutId = resources.getIdentifier("ralnevan_sas_product_chooser_list_item",
                "layout", packageName);
    }

    public void setProducts(List<BillingProduct> products) {
        // Copying the list keeps later changes to the caller's list from shifting positions out of
        // step with the adapter built below.
        this.products = new ArrayList<BillingProduct>(products);

        populateList();
    }

    public void setPurchaseLimit(String limit) {
        if (limit != null) {
            Resources resources = purchaseLimitView.getResources();
            // Uses the default locale's grouping, so "12000" becomes "12,000" under an English
            // locale. A value that Long.valueOf rejects, such as "1.5", is shown unchanged.
            NumberFormat formatter = NumberFormat.getNumberInstance();
            String formattedLimit = limit;
            try {
                formattedLimit = formatter.format(Long.valueOf(limit));
            }
            catch (NumberFormatException e) {
                // not a number: show the value as given
            }
            String formattedText = String.format(
                    resources.getString(purchaseLimitStringId), formattedLimit);
            purchaseLimitView.setText(formattedText);
        }
        else {
            // A null limit hides the label instead of showing an empty format.
            purchaseLimitView.setVisibility(View.GONE);
        }
    }

    public void setOnItemClickListener(ProductClickListener listener) {
        this.listener = listener;
    }

    private void populateList() {
        // Spannables are built in the same order as products, so adapter position i shows
        // products.get(i).
        List<Spannable> list = new ArrayList<Spannable>(products.size());
        for (BillingProduct product : products) {
            list.add(formatProduct(product));
        }

        ArrayAdapter<Spannable> adapter = new ArrayAdapter<Spannable>(getContext(), itemLayoutId,
                list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Keeps ArrayAdapter's text binding and only sets the enabled state; because this
                // runs for every row, a recycled view never carries another product's disabled
                // state.
                view.setEnabled(!products.get(position).isDisabled());
                return view;
            }
        };

        productList.setAdapter(adapter);
    }

    private static Spannable formatProduct(BillingProduct product) {

        NumberFormat formatter = NumberFormat.getNumberInstance();
        String amount;
        String yenPrice;
        try {
            amount = formatter.format(Long.valueOf(product.getAmount()));
            yenPrice = formatter.format(Long.valueOf(product.getPrice()));
        }
        catch (NumberFormatException e) {
            amount = product.getAmount();
            yenPrice = product.getPrice();
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(amount + product.getUnitName());
        // A disabled product's name uses the same color as every price, so only enabled names
        // stand out.
        builder.setSpan(new ForegroundColorSpan(
                product.isDisabled() ? 0xFF9A9A9A : 0xFF0088DF), 0, builder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Start offset of the price part, so its two spans cover only the parenthesised text;
        // EXCLUSIVE_EXCLUSIVE keeps text appended later outside them.
        int yenPriceStart = builder.length();
        builder.append("(" + yenPrice + "\u5186)");
        builder.setSpan(new ForegroundColorSpan(0xFF9A9A9A), yenPriceStart,
                builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.8f), yenPriceStart, builder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

    private static int getViewId(Context context, String name) {
        // View ids are looked up by name in the app's own package, the same way the layouts are.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    private void openUrl(String url) {
        JSONObject urlParams = new JSONObject();
        try {
            urlParams.put("url", url);
        }
        catch (JSONException e) {
            // A JSONException is rethrown unchecked, so a failure here surfaces from the click
            // handler instead of being silently ignored.
            throw new RuntimeException(e);
        }

        OpenUrlInPrivilegedWebViewAction action = new OpenUrlInPrivilegedWebViewAction();
        // The action's result is ignored; nothing on this view changes after the page is opened.
        action.execute(webView, urlParams, new ResultCallback() {
            @Override
            public void onResult(JSONObject result) {
            }
        });
    }

    private void openWidgetUrl(String url) {
        // Nothing opens without params, because the service request is built on top of them.
        if (params != null) {
            JSONObject urlParams = JsonUtils.copyJson(params);
            try {
                urlParams.put("url", url);
                // Overwrites any url, service, display or format already present, so the page
                // requested is the one from ServerConfig.
                urlParams.put("service", "arbitrarily");
                urlParams.put("display", "touch");
                urlParams.put("format", "html");
            }
            catch (JSONException e) {
                throw new RuntimeException(e);
            }

            new OpenServiceAction().execute(webView, urlParams, new ResultCallback() {
                @Override
                public void onResult(JSONObject response) {
                }
            });
        }
    }

    private void openTokushouhou() {
        if (params != null) {
            JSONObject serviceParams = JsonUtils.copyJson(params);
            try {
                // Unlike openWidgetUrl, this sets no url; the page is chosen by the
                // "commercial_transaction" service name, and any url already in params passes
                // through.
                serviceParams.put("service", "commercial_transaction");
                serviceParams.put("display", "touch");
                serviceParams.put("format", "html");
            }
            catch (JSONException e) {
                throw new RuntimeException(e);
            }

            new OpenServiceAction().execute(webView, serviceParams, new ResultCallback() {
                @Override
                public void onResult(JSONObject response) {
                }
            });
        }
    }
}
