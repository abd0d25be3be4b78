/*
 * Drives in-app purchases through the bound billing service, always with API version 3 and item
 * type "inapp". It lists product details, opens the buy screen, and forwards the returned receipt
 * to the app's server as a signed JWT over HTTP. Once the server accepts the receipt, it consumes
 * the item. A single process-wide instance keeps the caller's ActivityProvider, session and
 * PurchaseListener from launchPurchase or checkOrphanedReceipts until onPurchaseFinished reports
 * the result and clears them. A begin/end sequence flag lets only one operation run at a time, so
 * an overlapping request is answered with -1012 or -1011. The expected order is createInstance,
 * initialize, bindBillingService, then the operations; the buy result must be passed back through
 * handleActivityResult.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.DeviceCharacteristics;
import com.ralnevan.android.shellappsdk.util.EventLogger;
import com.ralnevan.android.shellappsdk.util.Either;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.widget.ConfirmDialogController;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote calls for queries, orphan checks and receipt sending run in an AsyncTask's
 * doInBackground, and their outcome is handled in onPostExecute, so the listener callbacks for
 * those flows arrive on the UI thread.
 */
public class GoogleInAppBillingV3Controller {

    private static String TAG = "GoogleInAppBillingV3Controller";
    /**
     * Set only by createInstance; each call there replaces the stored object, so later getInstance
     * calls no longer see an earlier object's connection or flow state.
     */
    private static GoogleInAppBillingV3Controller instance = null;
    private boolean enabled = true;

    private Context context;
    private ConfirmDialogController dialogHelper;
    private DeviceCharacteristics appInfo;
    
    /**
     * True from beginSequence until endSequence or forceExitSequence; while it is set, canPurchase
     * answers false and every start method throws -1011.
     */
    private boolean sequenceRunning = false;
    /**
     * Name of the running sequence, which endSequence compares against to log an end that does not
     * match its begin; after any end it holds the text "null".
     */
    private String sequenceName = "";
    
    /**
     * Key passed to every EventLogger.log call and put into the buy intent as mbgaOrderId;
     * launchPurchase sets it from the caller, and checkOrphanedReceipts sets it to an empty
     * string.
     */
    private String orderId = null;
 
    /**
     * Supplies the session token, user id and IAP endpoint URL that PurchaseTask reads in the
     * background, so it must stay set until the receipt has been sent; onPurchaseFinished clears
     * it.
     */
    private RalnevanSession session;
    
    private RalnevanContext ralnevanContext;

    //connection-bind related stuff
    private ServiceConnection billingServiceConnection;
    /**
     * Set by onServiceConnected and nulled by onServiceDisconnected; every billing call goes
     * through it, and canPurchase refuses to start while it is null.
     */
    private IInAppBillingService billingService;
    /**
     * True only after isBillingSupported returned 0; a disconnect does not reset it, but the null
     * billingService left by the disconnect still blocks canPurchase.
     */
    private boolean billingSupported;
    
    //provider and listener for client
    private ActivityProvider activityProvider;
    /**
     * Callback for the current purchase or orphan check; onPurchaseFinished reads it once and then
     * clears it.
     */
    private PurchaseListener listener;
    
    /**
     * Receives one outcome per flow from onPurchaseFinished, which picks the method by result
     * code. Codes 0 and -1 go to onSuccess, 1 goes to onCancelledWithPurchase, -2, -3 and -4 go to
     * onFailure, and every other code goes to onResultWithPurchase.
     */
    public interface PurchaseListener {
        void onResultWithPurchase(int response, String message, boolean hasReceipt);
        void onSuccess(int response, String message);
        void onFailure(int response, String message);
        void onCancelledWithPurchase(int response, String message, boolean hasReceipt);
    }
    
    /**
     * Gets queryInventory's outcome from the task's onPostExecute: either the parsed detail list,
     * or the response code and message of the IabException that ended the query.
     */
    public interface QueryListener {
        void onQuerySuccess(List<SkuDetails> readyItems);
        void onQueryError(int response, String message);
    }
    
    /**
     * Asked for the current activity each time the buy screen must start or a dialog must appear;
     * a null or finishing activity makes each caller take its own fallback path.
     */
    public interface ActivityProvider {
        Activity getActivity();
    }
    
    /**
     * Exception used in internal Exception.
     *
     */
    public class IabException extends Exception {
        private static final long serialVersionUID = 5124269356870952682L;
        
        /**
         * Carries either a billing response code or one of the negative codes used here, such as
         * -1001 for a remote error or -1002 for a malformed response. Callers read these public
         * fields, because getMessage() stays null: no detail text is passed to Exception.
         */
        public int response;
		public String message;
		
		public IabException(int response, String message) {
			this.response = response;
			this.message = message;
		}
	}
    
    /**
     * Result code and message of a receipt sending task.
     *
     */
    public static class BillingResult {
        /**
         * A code of -1008 makes PurchaseTask.onPostExecute offer a retry instead of finishing; any
         * other code goes straight to onPurchaseFinished.
         */
        public int code;
        public String message;

        public static BillingResult create(int resultCode, String message) {
            BillingResult r = new BillingResult();
            r.code = resultCode;
            r.message = message;
            return r;
        }
    }

    /**
     * For SkuDetails object in Google receiptdata.
     *
     */
    public class SkuDetails {
        private String productId;
        private String price;
        private String title;
        private String description;
        
        private String priceAmountMicros;
        private String priceCurrencyCode;
        
        /**
         * Only malformed JSON throws; a missing key becomes an empty string because each optString
         * call is given an empty default.
         */
        public SkuDetails(String receiveData) throws JSONException {
        	JSONObject obj = new JSONObject(receiveData);
            productId = obj.optString("productId", "");
            price = obj.optString("price", "");
            
            priceAmountMicros = obj.optString("price_amount_micros", "");
            priceCurrencyCode = obj.optString("price_currency_code", "");
            
            title = obj.optString("title", "");
            description = obj.optString("description", "");
        }
		public String getProductId() {
			return productId;
		}
    }
    
    public static class Purchase {
		public String orderId;
		public String packageName;
		public String productId;
		public long purchaseTime;
		public int purchaseState;
		public String developerPayload;
		public String purchaseToken;
        public String signedData = null;
        public String signature = null;
        
        /**
         * Returns null when either argument is null, or when signedData lacks one of the seven
         * keys, since getString, getLong and getInt throw JSONException on a missing key. Any
         * other Throwable is only logged, and the partly filled Purchase is still returned.
         */
        public static Purchase parse(String signedData, String signature) {
        	if (signedData == null || signature == null) {
        		Logger.warn(TAG, "Invalid receipt data found.");
        		return null;
        	}
        	Purchase purchase = new Purchase();
        	purchase.signedData = signedData;
        	purchase.signature = signature;
        	try {
                JSONObject obj = new JSONObject(purchase.signedData);
                purchase.orderId = obj.getString("orderId");
                purchase.packageName = obj.getString("packageName");
                purchase.productId = obj.getString("productId");
                purchase.purchaseTime = obj.getLong("purchaseTime");
                purchase.purchaseState = obj.getInt("purchaseState");
                purchase.developerPayload = obj.getString("developerPayload");
                purchase.purchaseToken = obj.getString("purchaseToken");
            } catch (JSONException e) {
                Logger.warn(TAG, "Invalid receipt data found.", e);
                Logger.error(TAG, "SignedData :" + (signedData == null ? "null" : signedData));
                Logger.error(TAG, "Signature  :" + (signature == null ? "null" : signature));
                return null;
            } catch (Throwable t) {
                Logger.warn(TAG, "Unknown error.", t);
            }
			return purchase;
		}    	
    }
    

    /**
     * Private, so instances come only from createInstance.
     */
    private GoogleInAppBillingV3Controller() {
    }
    
    /**
     * Creates the singleton instance.
     * @return the singleton instance
     */
    public static GoogleInAppBillingV3Controller createInstance() {
        instance = new GoogleInAppBillingV3Controller();
        return instance;
    }
    
    public static boolean isInstanceCreated() {
        return instance != null;
    }

    /**
     * You have to call createInstance() before calling this method.
     * @return the singleton instance
     */
    public static GoogleInAppBillingV3Controller getInstance() {
        if (instance == null) {
            // A missing instance is only logged, with a new IllegalStateException to record the
            // caller's stack, and null is still returned.
            Logger.info(TAG, "GoogleInAppBillingV3Controller's instance is not created yet.", new IllegalStateException());
        }
        return instance;
    }
    
	/**
	 * You have to call this before the other public methods.
	 */
	public void initialize(RalnevanContext pRalnevanContext) {
		Logger.debug(TAG, "GoogleInAppBillingV3Controller.initialize()");
		// Must run before any flow: appInfo supplies the package name for every billing call,
		// context builds the buy intent, and dialogHelper shows the confirm dialogs.
		ralnevanContext = pRalnevanContext;
		context = ralnevanContext.getAppContext();
		appInfo = ralnevanContext.getDeviceInfo();
		dialogHelper = ralnevanContext.getWidgetManager();
	}

    /**
     * query the purchaseable items and its detail.
     * @param selectedIds (in)
     * @param listener (out-callback)
     */
    public void queryInventory(final List<String> selectedIds, final QueryListener listener) {
        // Checked first, so a busy, unbound or unsupported controller answers -1012 without
        // touching the sequence flag.
        if (!canPurchase()) {
            listener.onQueryError(-1012, "BillingService is not supported in this console.");
            return;
        }
        try {
            // Takes the sequence flag on the calling thread before the task starts; both branches
            // of handleQueryResult release it after calling the listener.
            startGetSkuDetails();
        } catch (IabException e) {
            Logger.warn(TAG, e.message + "\nDesc: " + BillingErrors.describe(e.response), e);
            listener.onQueryError(e.response, e.message);
            return;
        }

        AsyncTask<List<String>, Integer, Either<List<SkuDetails>, IabException>> task =
                new AsyncTask<List<String>, Integer, Either<List<SkuDetails>, IabException>>() {
            protected Either<List<SkuDetails>, IabException> doInBackground(List<String>... params) {
                try {
                    // The remote getSkuDetails call runs here, off the UI thread; an IabException
                    // is returned as the right side of Either rather than thrown across threads.
                    return Either.left(querySkuDetails(params[0]));
                } catch (IabException e) {
                    return Either.right(e);
                }
            }
            protected void onPostExecute(Either<List<SkuDetails>, IabException> result) {
                handleQueryResult(result);
            }
            protected void handleQueryResult(Either<List<SkuDetails>, IabException> result) {
                if (result.isLeft()) {
                    List<SkuDetails> skuDetailList = result.getLeft();
                    listener.onQuerySuccess(skuDetailList);
                    endGetSkuDetails();
                } else {
                    IabException e = result.getRight();
                    Logger.warn(TAG, e.message + "\nDesc: " + BillingErrors.describe(e.response), e);
                    listener.onQueryError(e.response, e.message);
                    endGetSkuDetails();
                }
            }
        };
        // The list is passed as the task's single parameter and read back as params[0].
        task.execute(selectedIds);
    }
    
    private List<SkuDetails> querySkuDetails(List<String> selectedIds) throws IabException {

        
        Bundle querySkus = new Bundle();
        // Copied into an ArrayList because Bundle.putStringArrayList accepts only that type.
        querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(selectedIds));

        Bundle responseBundle = null;
        try {
            // 3 is the billing API version and "inapp" the item type, the same pair used by every
            // other billingService call here.
            responseBundle = billingService.getSkuDetails(3, appInfo.getPackageName(), "inapp", querySkus);
        } catch (RemoteException e) {
            Logger.warn(TAG, "Remote error on getPurchases().", e);
            throw new IabException(-1001, "Remote exception while consuming.");
        }

        // A bundle without RESPONSE_CODE counts as 0 here, following the rules in getResponseCode.
        int response = getResponseCode(responseBundle);
        Logger.debug(TAG, "sku details response: " + String.valueOf(response));
        if (response != 0) {
            Logger.warn(TAG, "getSkuDetails() failed: " + BillingErrors.describe(response));
            throw new IabException(response, "getSkuDetails() failed.");
        }
        
        // Even with response 0 the DETAILS_LIST key must be present; otherwise the query fails as
        // corrupted with -1002.
        if (!responseBundle.containsKey("DETAILS_LIST")) {
            Logger.error(TAG, "Bundle returned from getSkuDetails() doesn't contain required fields.");
        	throw new IabException(-1002, "Corrupted response received on getSkuDetails().");
        }

        // parse the sku details.
        List<SkuDetails> skuList = new ArrayList<SkuDetails>();
        // One malformed JSON entry fails the whole query with -1002. For example, three ids that
        // yield two valid entries and one bad one produce an error, not a two-item list.
        for (String skuJsonData : responseBundle.getStringArrayList("DETAILS_LIST")) {
        	SkuDetails sku = null;
        	try {
        		sku = new SkuDetails(skuJsonData);
        	} catch(JSONException e) {
        		Logger.error(TAG, "Sku details is not right json:" + skuJsonData);
        		throw new IabException(-1002, "Corrupted response received on getSkuDetails().");
        	}
            skuList.add(sku);
        }
        
        return skuList;
    }

    /**
     * Check the unconsumed receipt and send to server if any.
     * @param activityProvider
     * @param session
     * @param pListener
     */
    public void checkOrphanedReceipts(final ActivityProvider activityProvider, RalnevanSession session, PurchaseListener pListener) {
    	// These three fields stay set until onPurchaseFinished clears them; the orphan dialog and
    	// PurchaseTask read them later.
    	this.activityProvider = activityProvider;
    	this.session = session;
    	this.listener = pListener;
    	
        // Replaces any previous purchase's key, so this check's events are not logged under it.
        orderId = "";

        EventLogger.log(orderId, "08:checkIABOrphanedReceipt");
        
        // When billing is unavailable or a sequence is running, the listener gets -1012 through
        // onPurchaseFinished, which lands in onResultWithPurchase with hasReceipt false.
        if (!canPurchase()) {
        	onPurchaseFinished(-1012, "BillingService is not supported in this console.", null);
            return;
        }

        // Continues asynchronously; the result reaches the listener later through
        // onPurchaseFinished.
        consumeUnconsumedItems();
    }

    /**
     * buy the item!
     * @param activityProvider (in)
     * @param session (in)
     * @param orderId (in)
     * @param prodId (in)
     * @param appInfo (in)
     * @param price (in)
     * @param pListener (out-callback)
     */
    public void launchPurchase(final ActivityProvider activityProvider, RalnevanSession session, String orderId, String prodId, String appInfo, String price, PurchaseListener pListener) {
    	
    	this.activityProvider = activityProvider;
    	this.session = session;
    	this.listener = pListener;
    	// Six values are joined with colons, for example
    	// device:operator:abi:os:versionCode:sdkVersion. URL encoding turns each colon into %3A
    	// and each space into +, so the whole string travels as one log value.
    	String deviceInfoParam = DeviceCharacteristics.getDevice() 
        + ":" + this.appInfo.getOperatorName()
        + ":" + DeviceCharacteristics.getCpuAbi()
        + ":" + DeviceCharacteristics.getOsVersion()
        + ":" + this.appInfo.getVersionCode()
        + ":" + UserAgentConfig.getInstance().getVersion();
		String encodedDeviceInfoParam = "";
		try {
			// The UTF-8 encoding is always available in Java, so the empty fallback stays only if
			// encoding throws.
			encodedDeviceInfoParam = URLEncoder.encode(deviceInfoParam, "UTF-8");
		} catch (UnsupportedEncodingException ignore) {
		}
		
		// The order id doubles as the event-log key for this purchase. It is also sent to the buy
		// activity as mbgaOrderId.
		this.orderId = orderId;

		// Logged before canPurchase, so even a refused purchase leaves this event under the
		// caller's order id.
		EventLogger.log(orderId, "01:ngCommandReceived", encodedDeviceInfoParam);

		if (!canPurchase()) {
			onPurchaseFinished(-1012, "BillingService is not supported in this console.", null);
			return;
		}

        // The JSON built by buildPurchaseRequest becomes the developer payload handed to
        // getBuyIntent.
        String requestBody = buildPurchaseRequest(orderId, appInfo, price);
        launchPurchaseFlow(prodId, requestBody);
    }


	/**
     * show the unconsumed receipt processing dialog and send to server if did agree.
     */
    private void consumeUnconsumedItems() {
        Logger.debug(TAG, "launching Consume unconsumed item flow");

        try {
            // Takes the sequence flag synchronously; if another sequence holds it, the listener
            // gets -1011 and no task starts.
            startGetPurchases();
        } catch (IabException e) {
            Logger.warn(TAG, e.message + "\nDesc: " + BillingErrors.describe(e.response), e);
            onPurchaseFinished(e.response, e.message, null);
            return;
        }

        AsyncTask<Void, Integer, Either<List<Purchase>, IabException>> task =
                new AsyncTask<Void, Integer, Either<List<Purchase>, IabException>>() {
            protected Either<List<Purchase>, IabException> doInBackground(Void ... params) {
                try {
                    // getPurchases may be called for several pages inside this method, all on the
                    // background thread.
                    return Either.left(getUnconsumedPurchases());
                } catch (IabException e) {
                    return Either.right(e);
                }
            }
            protected void onPostExecute(Either<List<Purchase>, IabException> result) {
                handleUnconsumedResult(result);
            }
            protected void handleUnconsumedResult(Either<List<Purchase>, IabException> result) {
                if (result.isLeft()) {
                    List<Purchase> unconsumedList = result.getLeft();
                    // Released before the receipt is resent, so sendReceiptToServer can take the
                    // Coin Purchase sequence.
                    endGetPurchases();
                    // An empty result reports -4, which onPurchaseFinished routes to onFailure.
                    if (unconsumedList == null || unconsumedList.isEmpty()) {
                        onPurchaseFinished(-4, "No unconsumed item found.", null);
                    } else {
                        if (unconsumedList.size() > 1) {
                            Logger.warn(TAG, "There are more than 1 unconsumed items...Processing the first one.");
                        }
                        // Only the first receipt is handled per call. For example, with two
                        // unconsumed items the second stays owned until a later check.
                        Purchase unconsumed = unconsumedList.get(0);
                        resendOrphanedReceipt(unconsumed);
                    }
                } else {
                    IabException e = result.getRight();
                    Logger.warn(TAG, e.message + "\nDesc: " + BillingErrors.describe(e.response), e);
                    onPurchaseFinished(e.response, e.message, null);
                    endGetPurchases();
                }
            }
        };
        task.execute();
    }

    private void resendOrphanedReceipt(final Purchase unconsumed) {
        //show alert
        String title = localize("注文データ再送");
        String message = localize("購入処理が完了していない注文データがあるため、注文データを再送します。");
        String confirm = localize("送信");
        // Without a usable activity the receipt is sent at once with no confirmation, so the
        // orphan is still processed when no dialog can be shown.
        Activity context = getCurrentActivity();
            if (context == null || context.isFinishing()) {
            Logger.error(TAG, "show resending dialog failed.");
            sendReceiptToServer(unconsumed);
        } else {
            // Confirming sends the receipt. Cancelling finishes with code 1 and the purchase,
            // which reaches onCancelledWithPurchase with hasReceipt true and leaves the item
            // unconsumed.
            dialogHelper.showConfirmOnUiThread(context, title, message, confirm,
                    new ConfirmDialogController.ConfirmListener() {
                public void onConfirm() {
                    Logger.info(TAG, "Resend orphaned receipt.");
                    sendReceiptToServer(unconsumed);
                }
            }, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    Logger.info(TAG, "Cancel resend orphaned receipt.");
                    onPurchaseFinished(1, "No unconsumed item found.", unconsumed);
                }
            });
        }
    }

    /**
     * get the not-consumed-receipt items.
     * @return
     * @throws IabException
     */
    private List<Purchase> getUnconsumedPurchases() throws IabException {

        // Accumulates receipts across every page returned by getPurchases.
        ArrayList<Purchase> unconsumedList = new ArrayList<Purchase>();
        // A null token on the first request asks for the first page.
        String continuationToken = null;
        do {
            Logger.debug(TAG, "Calling getPurchases with continuation token: " + continuationToken);
            Bundle ownedItems = null;
            try {
                ownedItems = billingService.getPurchases(3, appInfo.getPackageName(), "inapp", continuationToken);
            } catch (RemoteException e) {
                Logger.warn(TAG, "Remote error on getPurchases().", e);
                throw new IabException(-1001, "Remote exception while consuming.");
            }

            int response = getResponseCode(ownedItems);
            Logger.debug(TAG, "Owned items response: " + String.valueOf(response));
            if (response != 0) {
                Logger.warn(TAG, "getPurchases() failed: " + BillingErrors.describe(response));
            	throw new IabException(response, "getPurchases() failed.");
            }
            // All three lists must be present even when the response is 0; otherwise the whole
            // fetch fails with -1002.
            if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                    || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                    || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                Logger.error(TAG, "Bundle returned from getPurchases() doesn't contain required fields.");
            	throw new IabException(-1002, "Corrupted response received on getPurchases().");
            }

            // Collect the purchase data and signatures of this page.
            List<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are paired by index, so entry i of one belongs to entry
            // i of the other.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                String purchaseData = purchaseDataList.get(i);
                unconsumedList.add(Purchase.parse(purchaseData, signatureList.get(i)));
                Logger.debug(TAG, "Added unconsumed receipt: " + purchaseData);
            }
            // Fetch the next page if there is a continuation token.
            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            Logger.debug(TAG, "Continuation token: " + continuationToken);
        } while(!TextUtils.isEmpty(continuationToken));
        return unconsumedList;
    }

    /**
     * buy the item. It uses Intent flow for buy.
     * @param sku sku name
     * @param developerPayload developer payload sent with the purchase
     */
    private void launchPurchaseFlow(String sku, String developerPayload) {
        Logger.debug(TAG, "launching IAB purchase flow: " + sku + " : " + developerPayload);

        try {
            // Taken before the remote call; the IAB Purchase sequence stays held while the buy
            // screen is open and is released by handleActivityResult.
            startIabPurchase();
        } catch (IabException e) {
            Logger.warn(TAG, e.message + "\nDesc: " + BillingErrors.describe(e.response), e);
            onPurchaseFinished(e.response, e.message, null);
            return;
        }

        Intent buyIntent = null;
        try {
        	// getBuyIntent runs synchronously on the thread that called launchPurchase.
        	buyIntent = createBuyIntent(sku, developerPayload);
        } catch (IabException e) {
        	Logger.warn(TAG, e.message + "\nDesc: " + BillingErrors.describe(e.response), e);
            onPurchaseFinished(e.response, e.message, null);
            return;
        }

		EventLogger.log(orderId, "02:launchingIABActivity");

		Activity currentActivity = getCurrentActivity();
		// A missing or finishing activity finishes with -1014 instead of starting the buy screen;
		// when a listener is set, onPurchaseFinished also clears the sequence.
		if ((currentActivity == null) || currentActivity.isFinishing()) {
			IabException exception = new IabException(-1014, "Failed to get current Activity");
			Logger.warn(TAG, exception.message + "\nDesc: " + BillingErrors.describe(exception.response), exception);
			onPurchaseFinished(exception.response, exception.message, null);
		}
		else {
			// The intent carries the BUY_INTENT parcelable and the mbgaOrderId extra; the outcome
			// is expected back through handleActivityResult.
			currentActivity.startActivity(buyIntent);
		}
    }

    /**
     * Handle the receipt response from IAB application activity.
     * This is an event handler of client activity.(client activity propagate receipt to IAP module using this method).
     * @param requestCode
     * @param resultCode
     * @param data
     * @return
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        EventLogger.log(orderId, "04:invokeIABGotReceipt");
        // Ended first on every path, so the sendReceiptToServer call below can begin the Coin
        // Purchase sequence.
        endIabPurchase();

        // The method returns true on every path, including this one, which finishes with -1002.
        if (data == null) {
            Logger.error(TAG, "Null data in IAB activity result.");
            EventLogger.log(orderId, "04-1:invokeIABGotReceiptFailed", "Null data in IAB result");
            onPurchaseFinished(-1002, "Null data in IAB result", null);
            return true;
        }

        // A missing RESPONSE_CODE extra counts as 0, so RESULT_OK without that extra is treated as
        // a successful purchase.
        int responseCode = getResponseCode(data);
        // There are four outcomes. RESULT_OK with response 0 sends the receipt; RESULT_OK with any
        // other response reports that response; RESULT_CANCELED reports the response code; any
        // other result code reports -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == 0) {
            // If either extra is missing, or the signed data lacks a required key, parse returns
            // null and the flow ends with -1014.
            Purchase receiptData = Purchase.parse(data.getStringExtra("INAPP_PURCHASE_DATA"),
                                                    data.getStringExtra("INAPP_DATA_SIGNATURE"));
            if (receiptData == null) {
            	Logger.error(TAG, "BUG: either signedData or signature is null.");
            	Logger.debug(TAG, "Extras: " + data.getExtras().toString());
            	EventLogger.log(orderId, "04-2:invokeIABGotReceiptFailed", "IAB returned null purchaseData or dataSignature");
            	onPurchaseFinished(-1014, "IAB returned null purchaseData or dataSignature", null);
            } else {
                Logger.debug(TAG, "Successful receiving resultCode from purchase activity.");
                Logger.debug(TAG, "Signed data: " + receiptData.signedData);
                Logger.debug(TAG, "Signature: " + receiptData.signature);
                Logger.debug(TAG, "Extras: " + data.getExtras());
                EventLogger.log(orderId, "04-3:invokeIABGotReceiptSuccess");

                // send receipt to the server and consume the item
                sendReceiptToServer(receiptData);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            String message = "Result code was OK but in-app billing response was not OK: "
                    + BillingErrors.describe(responseCode);
            Logger.warn(TAG, message);
            EventLogger.log(orderId, "04-4:invokeIABFailed", message);
            onPurchaseFinished(responseCode, "Problem purchashing item.", null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            String message = "Purchase canceled - Response: " + BillingErrors.describe(responseCode);
            Logger.debug(TAG, message);
            EventLogger.log(orderId, "04-5:invokeIABCanceled", message);
            onPurchaseFinished(responseCode, "Purchase canceled.", null);
        } else {
            String message = "Purchase failed. Result code: " + Integer.toString(resultCode)
                    + ". Response: " + BillingErrors.describe(responseCode);
            Logger.error(TAG, message);
            EventLogger.log(orderId, "04-6:invokeIABFailed", message);
            onPurchaseFinished(-1006, "Unknown purchase response.", null);
        }
        return true;
    }

    /**
     * launch the coin purchase flow. consume the item automatically when successful.
     * @param receiptData (in)
     */
    private void sendReceiptToServer(Purchase receiptData) {
        Logger.debug(TAG, "launching MobaCoin purchase flow: " + receiptData.signedData + " : " + receiptData.signature);
        EventLogger.log(orderId, "05:invokeIABSendReceipt");
        try {
            // If another sequence still holds the flag, the failure is reported with this receipt
            // attached, so the listener sees hasReceipt true.
            startCoinPurchase();

            PurchaseTask task = new PurchaseTask();
            // Must be executed on the UI thread; the task's onPostExecute releases the Coin
            // Purchase sequence.
            task.execute(receiptData);

        } catch (IabException e) {
        	Logger.warn(TAG, e.message + "\nDesc: " + BillingErrors.describe(e.response), e);
            onPurchaseFinished(e.response, e.message, receiptData);
            return;
        }
    }
    
    /**
     * Purchase finished. Reports the result to the listener and resets the state.
     * @param response (in) result code
     * @param message
     */
    public void onPurchaseFinished(int response, String message, Purchase receiptData) {
    	// Read once into a local, so clearing the field below does not change the callback being
    	// invoked.
    	PurchaseListener currentListener = listener;
        Logger.debug(TAG, "onPurchaseFinished: " + response + ", " + message + ", " + receiptData);
        // tracking errors
        EventLogger.log(orderId, "09:IABFinished", response + ", " + message + ", " + receiptData);
        // With no listener, nothing else happens: activityProvider, session and the sequence flag
        // keep their values.
        if (currentListener == null) {
        	Logger.warn(TAG, "onPurchaseFinished callback listener is null.");
        } else {
            // hasReceipt is true whenever a Purchase is passed, consumed or not. For example,
            // server status 100 reports -1009 with the receipt, so onResultWithPurchase gets true.
            boolean hasReceipt = (receiptData != null);
            switch (response) {
                case 0:
                    currentListener.onSuccess(response, message);
                    break;
                case -1:
                	currentListener.onSuccess(response, message);
                	break;
                case 1:
                    currentListener.onCancelledWithPurchase(response, message, hasReceipt);
                    break;
                case -2:
                case -3:
                case -4:
                    currentListener.onFailure(response, message);
                    break;
                default:
                    currentListener.onResultWithPurchase(response, message, hasReceipt);
                    break;
            }
            // Cleared after the callback and followed by forceExitSequence, so the controller is
            // idle again for the next flow.
            this.activityProvider = null;
            this.session = null;
            this.listener = null;
            forceExitSequence();
        }
    }

    /**
     * IAP module calls this method on receipt data sending to server is successful.
     */
    private void onReceiptSent() {
    	// Nothing to do.
    }

    private boolean canPurchase() {
        if (billingService == null) {
            Logger.warn(TAG, "not binded to billing service.");
        }
        if (!billingSupported) {
            Logger.warn(TAG, "cannot purchase in the device.");
        }
        
        if (sequenceRunning) {
            Logger.warn(TAG, "Can't start purchase sequence because " + sequenceName + " is in progress.");
        }
        // Each failing condition is logged separately, but the answer is one boolean: the service
        // is bound, billing was reported supported, and no sequence is running.
        return (billingService != null && billingSupported && !sequenceRunning);
    }

    /**
     * 
     * @param orderId (in)
     * @param appInfo (in)
     * @param price (in)
     * @return
     */
    private String buildPurchaseRequest(String orderId, String appInfo, String price) {
        // Developer payload passed to getBuyIntent(), for example
        // {"key":"<orderId>","unitPrice":"<price>"}. A serialization error is only logged, and
        // whatever was put so far is returned.
        JSONObject request = new JSONObject();
        try {
            request.put("key", orderId);
            request.put("unitPrice", price);

        } catch (JSONException e) {
            Logger.warn(TAG, "json serialize error:", e);
        }
        return request.toString();
    }

    /**
     * launch the buy flow.
     * @param sku product id
     * @param developerPayload developer payload
     * @return
     * @throws IabException
     */
    private Intent createBuyIntent(String sku, String developerPayload) throws IabException {
        Bundle buyIntentBundle = null;
        try {
            // The developer payload travels with the purchase and is expected back in the
            // receipt's developerPayload field, which Purchase.parse reads.
            buyIntentBundle = billingService.getBuyIntent(3, appInfo.getPackageName(), sku, "inapp", developerPayload);
        } catch (RemoteException e) {
            Logger.warn(TAG, "RemoteException while launching purchase flow", e);
            throw new IabException(-1001, "Remote exception while starting purchase flow");
        }
        
        int response = getResponseCode(buyIntentBundle);
        if (response != 0) {
            Logger.error(TAG, "Unable to buy item, Error response: " + BillingErrors.describe(response));
            throw new IabException(response, "Unable to buy item");
        }

        Intent intent = new Intent(context, GoogleInAppBillingV3Activity.class);
        // Only the BUY_INTENT parcelable is copied out of the response bundle, into an intent for
        // GoogleInAppBillingV3Activity that also carries the current orderId.
        intent.putExtra("BUY_INTENT", (Parcelable)buyIntentBundle.getParcelable("BUY_INTENT"));
        intent.putExtra("mbgaOrderId", orderId);
        
        Logger.debug(TAG, "Launching buy activity for " + sku + ".");

        return intent;
    }
    
    /**
     * Each start/end pair passes a fixed name, so endSequence can log an end that does not match
     * the running sequence.
     */
    private void startGetSkuDetails() throws IabException {
    	beginSequence("Get Product Details");
    }
    
    private void endGetSkuDetails() {
    	endSequence("Get Product Details");
    }
    
    private void startIabPurchase() throws IabException {
    	beginSequence("IAB Purchase");
    }
    
    private void endIabPurchase() {
    	endSequence("IAB Purchase");
    }
    
    private void startCoinPurchase() throws IabException {
    	beginSequence("Coin Purchase");
    }
    
    private void endCoinPurchase() {
    	endSequence("Coin Purchase");
    }

    private void startGetPurchases() throws IabException {
    	beginSequence("Get Purchases");
    }
    
    private void endGetPurchases() {
    	endSequence("Get Purchases");
    }
    
    /**
     * A single flag, so any running sequence blocks every other sequence, not only one with the
     * same name. For example, while Get Purchases runs, startIabPurchase throws -1011.
     */
    private void beginSequence(String seqName) throws IabException {
        if (sequenceRunning) {
            Logger.error(TAG, "Can't start " + seqName + " sequence because " + sequenceName + " is in progress.");
            throw new IabException(-1011, "Cannot enter into " + seqName + " sequence.");
        }
        sequenceName = seqName;
    	sequenceRunning = true;
        Logger.debug(TAG, "Starting " + seqName + " sequence.");
    }
    
    /**
     * Used by onPurchaseFinished to end whatever sequence is running; passing null skips the name
     * check in endSequence.
     */
    private void forceExitSequence() {
        if (sequenceRunning) {
            Logger.warn(TAG, "Force exit from " + sequenceName + " sequence.");
        }
    	endSequence(null);
    }

    /**
     * Always clears the flag, even when the name does not match; a mismatch is only logged.
     */
    private void endSequence(String seqName) {
    	if (seqName == null) {
            Logger.debug(TAG, "Exit from any sequence.");
    	} else {
            Logger.debug(TAG, "Exit from " + seqName + ".");
            if (!seqName.equals(sequenceName)) {
                Logger.warn(TAG, "In unexpected operation.  Expected:" + seqName + ", Now:" + sequenceName);
            }
    	}
        sequenceName = "null";
        sequenceRunning = false;
    }
    
    /**
     * A missing code reads as 0 (OK), a Long is narrowed to int, and any other type throws a
     * RuntimeException. For example, a Long 7 gives 7.
     */
    private int getResponseCode(Bundle bundle) {
        Object responseCode = bundle.get("RESPONSE_CODE");
        int result = 0;
        if (responseCode == null) {
            Logger.debug(TAG, "Bundle with null response code, assuming OK (known issue)");
        } else if (responseCode instanceof Integer) {
            result = ((Integer)responseCode).intValue();
        } else if (responseCode instanceof Long) {
            result = (int)((Long)responseCode).longValue();
        } else {
            Logger.error(TAG, "Unexpected type for bundle response code.");
            Logger.error(TAG, responseCode.getClass().getName());
            throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
        }
        return result;
    }

    /**
     * Same rules as the Bundle version, applied to the intent's extras.
     */
    private int getResponseCode(Intent intent) {
        Object responseCode = intent.getExtras().get("RESPONSE_CODE");
        int result = 0;
        if (responseCode == null) {
            Logger.error(TAG, "Intent with no response code, assuming OK (known issue)");
        } else if (responseCode instanceof Integer) {
            result = ((Integer)responseCode).intValue();
        } else if (responseCode instanceof Long) {
            result = (int)((Long)responseCode).longValue();
        } else {
            Logger.error(TAG, "Unexpected type for intent response code.");
            Logger.error(TAG, responseCode.getClass().getName());
            throw new RuntimeException("Unexpected type for intent response code: " + responseCode.getClass().getName());
        }
        return result;
    }

	/**
	 * Null when no provider is set, which is the case before a flow starts and after
	 * onPurchaseFinished.
	 */
	private Activity getCurrentActivity() {
		return (activityProvider != null) ? activityProvider.getActivity() : null;
	}

	private String localize(String message) {
		// returns the message as is.
		return message;
	}

    /**
     * release the manipulator of the billingService 
     * @param c
     */
    public void unbindBillingService(Context c) {
        // Acts only when a connection is held, then drops it, so repeated calls do nothing after
        // the first.
        if (billingServiceConnection != null) {
            Logger.info(TAG, "Unregistering Google IAB services.");
            c.unbindService(billingServiceConnection);
            billingServiceConnection = null;
        }
    }

    /**
     * We acquire the instance of the Billing service that performs inter-process communication.
     * connect the binded remote service.<br>
     * don't call this multiple times.
     */
    public void bindBillingService(Context c) {
        Logger.info(TAG, "Registering Google IAB services.");
        
    
        Logger.debug(TAG, "GoogleInAppBillingV3Controller.bindBillingService()");
        // An existing connection is only logged; the field is then replaced by the new one.
        if (billingServiceConnection != null) {
            Logger.error(TAG, "Billing serviceConnection instance is still alive!");
        }
        billingServiceConnection = createServiceConnection(c);
        
        // Binds by action with an explicit package, so only that package's service can answer;
        // billingService stays null until onServiceConnected runs.
        Intent i = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        i.setPackage("com.android.vending");
        c.bindService(i, billingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Creates the connection that holds the billing service and checks billing support.
     * @param c
     * @return
     */
    private ServiceConnection createServiceConnection(final Context c) {
        return new ServiceConnection() {
        	
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.debug(TAG, "Billing service connected.");
                // Set before the support check, so billingService is non-null even if the check
                // throws.
                billingService = IInAppBillingService.Stub.asInterface(service);
                final String packageName = c.getPackageName();
                try {
                    // A return of 0 means in-app billing is supported; a RemoteException leaves
                    // billingSupported at its previous value, which is false on a fresh instance.
                    if (billingService.isBillingSupported(3, packageName, "inapp") == 0) {
                        billingSupported = true;
                        Logger.info(TAG, "Google in-app billing(v3) is supported.");

                    } else {
                        billingSupported = false;
                        Logger.warn(TAG, "Google in-app billing(v3) is not supported in this terminal.");
                    }
                } catch (RemoteException e) {
                    Logger.error(TAG, "Cannot start checkBillingSupported.");
                }
            }

            public void onServiceDisconnected(ComponentName name) {
                Logger.debug(TAG, "Billing service disconnected.");
                // Only the service is cleared; canPurchase then refuses because billingService is
                // null.
                billingService = null;
            }
        };
    }

    /**
     * We send the IAB receipt data to server in this task and show the progress dialog meanwhile.<br>
     * create instance and execute() on UI thread.
     *
     */
	public class PurchaseTask extends AsyncTask<Purchase, Integer, BillingResult> {
		/**
		 * Holds the progress dialog and the activity it was shown on; the activity lets
		 * onProgressUpdate notice when the provider now returns a different one.
		 */
		private ProgressDialog progressDialog;
		private Activity activity;
		/**
		 * The receipt being sent, set in doInBackground and reused by onPostExecute and the retry
		 * dialog.
		 */
		private Purchase purchase;
	
		/**
		 * Show the processing now prgress dialog on UI thread.
		 */
		private void showProgressDialog() {
			// Any earlier dialog is dismissed first, so the task shows at most one; with no usable
			// activity, both dialog and activity stay null.
			this.dismissProgressDialog();
			Activity currentActivity = getCurrentActivity();
			if ((currentActivity != null) && !currentActivity.isFinishing()) {
				activity = currentActivity;
	            progressDialog = new ProgressDialog(currentActivity);
	            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            progressDialog.setMessage(localize("購入データを\n送信中です..."));
	            // Not cancelable, so the user cannot close it while the request and the consume
	            // run; onPostExecute removes it.
	            progressDialog.setCancelable(false);
	            progressDialog.show();
			}
        }
        
        private void dismissProgressDialog() {
			// the dialog is non-dismissable.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
				activity = null;
			}
		}
        
        @Override // called on UI thread
        protected void onPreExecute() {
            Logger.debug(TAG, "sending purchase data...");
            // Runs on the UI thread before doInBackground, so the spinner is visible before the
            // network call starts.
            EventLogger.log(orderId, "06:sendIABReceipt"); // Track
            
            showProgressDialog();

        }
        
        @Override // called on background thread
        protected BillingResult doInBackground(Purchase... params) {
        	this.purchase = params[0];
            // The progress values 0, 10, 50, 60, 70 and 90 mark steps of this method;
            // onProgressUpdate uses them only as a chance to move the dialog to a changed
            // activity.
            publishProgress(0);
            BillingResult result;

            // Reads session, which must still be set; onPurchaseFinished, the only place that
            // clears it, has not run yet for this receipt.
            String requestBody = buildRequestBody(purchase);
            Logger.debug(TAG, "Http request body is " + requestBody);
            publishProgress(10);
            
            HttpResponse response = null;
            try {
                EventLogger.log(orderId, "06-1:sendIABReceipt", purchase.signedData); // Track
                // Protocol and IO failures both become -1008, which onPostExecute turns into the
                // retry dialog.
                response = postReceipt(requestBody);
                EventLogger.log(orderId, "06-2:sendIABReceiptDone"); // Track
                publishProgress(50);
            } catch (ClientProtocolException e) {
                // invalid protocol
                Logger.warn(TAG, "doSendRequest error", e);
                EventLogger.log(orderId, "06-3:sendIABReceiptFailed"); // Track
                return BillingResult.create(-1008, "Network error on doSendRequest()");
            } catch (IOException e) {
                // network error
                Logger.warn(TAG, "doSendRequest error", e);
                EventLogger.log(orderId, "06-4:sendIABReceiptFailed"); // Track
                return BillingResult.create(-1008, "Network error on doSendRequest()");
            }

            // Only HTTP 200 is parsed; a null response (no endpoint URL) and any other status both
            // become -1008.
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Logger.debug(TAG, "sendPurchseRequest networking is ok.");
                HttpEntity re = response.getEntity();
                String resData;
                try {
                    resData =  EntityUtils.toString(re, "UTF-8");
                } catch (Exception e) {
                    Logger.warn(TAG, "internal error", e);
                    EventLogger.log(orderId, "06-6:sendIABReceiptFailed"); // Track
                    return BillingResult.create(-1008, "Unexpected response was found.");
                }
                Logger.debug(TAG, "Http response is " + resData);
                publishProgress(60);
                
                JSONObject jsonResp;
                try {
                    jsonResp = new JSONObject(resData);
                } catch(JSONException e) {
                    Logger.error(TAG, "Http response is not right json:" + resData);
                    EventLogger.log(orderId, "06-7:sendIABReceiptFailed"); // Track
                    return BillingResult.create(-1008, "Response json error");
                }
                // A body without a numeric status reads as 500, which falls to the default branch
                // and is mapped by BillingErrors.mapServerCode.
                int status = jsonResp.optInt("status", 500);
                switch (status) {
                // Accepted: the item is consumed. -1 means sent and consumed, 0 means sent but the
                // consume failed, and onPurchaseFinished routes both to onSuccess.
                case 0:
                    // consume the item.
                    Logger.info(TAG, "This purchase data was processed successfully.");
                    EventLogger.log(orderId, "06-8:sendIABReceiptSuccess"); // Track
                    onReceiptSent();
                    publishProgress(70);
                    if (consumeWithRetry(this.purchase)) {
                        EventLogger.log(orderId, "06-9:sendIABReceiptSuccessConsumedSuccessfully", String.valueOf(status)); // Track:
                        result = BillingResult.create(-1, "Complete success.");
                    } else {
                        EventLogger.log(orderId, "06-10:sendIABReceiptSuccessConsummingFailed", String.valueOf(status)); // Track:
                        result = BillingResult.create(0, "Success.");
                    }
                    publishProgress(90);
                    break;

                // Server-side failure: the item is not consumed, so it stays owned and a later
                // checkOrphanedReceipts can resend it.
                case 100:
                    Logger.error(TAG, "This purchase request was failed(" + status + "):" + this.purchase.signedData);
                    EventLogger.log(orderId, "06-11:sendIABReceiptFailed", String.valueOf(status)); // Track
                    result = BillingResult.create(-1009, "Internal server error");
                    break;

                // Invalid signature: the item is consumed anyway, so this receipt is not offered
                // again, and the result is -1010.
                case 103:
                    Logger.error(TAG, "This purchase signature was invalid(" + status + "):" + this.purchase.signedData);
                    EventLogger.log(orderId, "06-12:sendIABReceiptFailed", String.valueOf(status)); // Track
                    
                    // Consume the invalid purchase.
                    Logger.error(TAG, "Illegal data was removed.");
                    consumeWithRetry(this.purchase); // delete unconsumed purchase with no retry
                    result = BillingResult.create(-1010, "Signature error");
                    break;
                    
                // Consumed as in the 103 case, but the code comes from mapServerCode(104).
                case 104:
                    Logger.error(TAG, "Unknown purchase api response(" + status + "):" + jsonResp.toString());
                    EventLogger.log(orderId, "06-16:sendIABReceiptFailed", String.valueOf(status)); // Track
                    
                    Logger.error(TAG, "Illegal data was removed.");
                    consumeWithRetry(this.purchase); // delete unconsumed purchase with no retry
                    result = BillingResult.create(BillingErrors.mapServerCode(status), "Invalid JWT sign");
                    break;

                // Already credited: the item is consumed. -3 means consumed now, -2 means the
                // consume failed, and onPurchaseFinished routes both to onFailure.
                case 200:
                    Logger.info(TAG, "This purchase data was already processed.");
                    EventLogger.log(orderId, "06-13:sendIABReceiptAlreadyProcessed", String.valueOf(status)); // Track
                    publishProgress(70);
                    // consume the item.
                    if (consumeWithRetry(this.purchase)) {
                        EventLogger.log(orderId, "06-14:sendIABReceiptAlreadyProcessedConsumedSuccessfully", String.valueOf(status)); // Track:
                        result = BillingResult.create(-3, "Complete success(Already processed).");
                    } else {
                        EventLogger.log(orderId, "06-15:sendIABReceiptAlreadyProcessedConsummingFailed", String.valueOf(status)); // Track:
                        result = BillingResult.create(-2, "Success(Already processed).");
                    }
                    publishProgress(90);
                    break;

                // The item is left unconsumed, and the code is whatever mapServerCode gives for
                // the status.
                default:
                    Logger.error(TAG, "Unknown purchase api response(" + status + "):" + jsonResp.toString());
                    EventLogger.log(orderId, "06-16:sendIABReceiptFailed", String.valueOf(status)); // Track
                    result = BillingResult.create(BillingErrors.mapServerCode(status), "Server error");
                    break;
                }
            } else if (response == null) {
                // no request was sent.
                result = BillingResult.create(-1008, "Bad response on sendPurchaseRequest()");
            } else {
                // Collects every response header into the error log for a non-200 status.
                StringBuffer headers = new StringBuffer();
                for (Header h : response.getAllHeaders()) {
                    headers.append(h.getName() + ":" + h.getValue() + "\n");
                }
                Logger.error(TAG, "sendPurchseRequest network error:\n" + String.valueOf(response.getStatusLine()) + "\n" + headers);
                EventLogger.log(orderId, "06-5:sendIABReceiptFailed", response.getStatusLine().getReasonPhrase()); // Track
                result = BillingResult.create(-1008, "Bad response on sendPurchaseRequest()");
            }
            
            return result;
        }
        
        /**
         * consume purchased item on this thread up to 1 times as retry.
         * @param receiptData
         * @return
         */
        private boolean consumeWithRetry(Purchase receiptData) {
            boolean success = false;
            // The bound of 1 means a single attempt; success is true only if consumePurchase
            // returned without throwing.
            for (int tryCount = 0; tryCount < 1; tryCount++) {
                try {
                    consumePurchase(receiptData);
                    success = true;
                    break;
                } catch (IabException e) {
                    Logger.warn(TAG, tryCount + ": " + e.message, e);
                }
            }
            
            return success;
        }
        
        /**
         * consume purchased item on this thread 1 time.
         * @param purchase
         * @throws IabException
         */
        private void consumePurchase(Purchase purchase) throws IabException {
        	// Runs on the task's background thread, because consumePurchase is a blocking remote
        	// call.
        	String productId = purchase.productId;
            String purchaseToken = purchase.purchaseToken;

			String sku = productId + "(" + purchaseToken + ")";

			try {
				Logger.debug(TAG, "Consuming " + sku);
                EventLogger.log(orderId, "07:invokeIABConsuming", purchase.purchaseToken); // Track:
				
				// A return of 0 is success; any other code becomes an IabException carrying that
				// code, and a RemoteException becomes -1001.
				int response = billingService.consumePurchase(3, appInfo.getPackageName(), purchaseToken);
				
				if (response == 0) {
					Logger.debug(TAG, "Successfully consumed " + sku);
                    EventLogger.log(orderId, "07-1:invokeIABConsumingSuccess"); // Track:
				} else {
					Logger.error(TAG, "Error consuming " + sku + ". " + BillingErrors.describe(response));
					EventLogger.log(orderId, "07-2:invokeIABConsumingFailed"); // Track:
					throw new IabException(response, "Error consuming " + sku);
				}
			} catch (RemoteException e) {
				Logger.warn(TAG, "Remote error on consuming " + sku, e);
				EventLogger.log(orderId, "07-3:invokeIABConsumingFailed", e.getMessage()); // Track:
				throw new IabException(-1001, "Remote exception while consuming.");
			}
        }

        @Override // called on UI thread
        protected void onProgressUpdate(Integer... values) {
            Logger.verbose(TAG, "PurchaseTask progress:" + values[0]);
			Activity currentActivity = getCurrentActivity();
			// Re-shows the dialog when the provider's activity differs from the one holding it,
			// for example after the activity was recreated during the send; showProgressDialog
			// dismisses the old dialog first.
			if (currentActivity != activity) {
				this.showProgressDialog();
			}
        }

        @Override // called on UI thread
        protected void onPostExecute(BillingResult result) {
        	// Runs on the UI thread; the Coin Purchase sequence is released before either branch,
        	// so a retry can take it again.
        	dismissProgressDialog();
        	endCoinPurchase();
            // Only network-level failures (-1008) offer a retry; every other code, server errors
            // included, finishes at once.
            if (result.code == -1008) {
                showRetryDialog(this.purchase, result);
            } else {
                onPurchaseFinished(result.code, result.message, this.purchase);
            }
        }
        
        /**
         * Asks the user whether to retry sending the receipt.
         * @param receiptData
         */
        private void showRetryDialog(final Purchase receiptData, final BillingResult result) {
            EventLogger.log(orderId, "08:invokeIABSendReceiptRetry"); // Track:
            ConfirmDialogController.ConfirmChoiceListener listener = new ConfirmDialogController.ConfirmChoiceListener() {

                @Override
                public void onFirstChoice() {
                    Logger.debug(TAG, "re-launching coin purchase flow.");
                    EventLogger.log(orderId, "08-1:invokeIABSendReceiptRetryGo"); // Track:
                    // Starts a new PurchaseTask with the same receipt; orderId, session and
                    // listener are still set because onPurchaseFinished has not run.
                    sendReceiptToServer(purchase);
                }
                @Override
                public void onSecondChoice() {
                    EventLogger.log(orderId, "08-2:invokeIABSendReceiptRetryUserCanceled"); // Track:
                    // Declining finishes with the original -1008 and the receipt, which reaches
                    // onResultWithPurchase with hasReceipt true.
                    onPurchaseFinished(result.code, result.message, receiptData);
                }
            };

			String title = localize("ネットワークエラー");
			String message = localize("購入データが送信\nできませんでした。\n\nネットワーク接続を確認して\n再試行してください。");
			String firstChoice = localize("再試行");
			String secondChoice = localize("キャンセル");

			Activity currentActivity = getCurrentActivity();
			// Without a usable activity, the retry is treated as declined.
			if ((currentActivity == null) || currentActivity.isFinishing()) {
				Logger.warn(TAG, "could not show retry-confirmation-dialog.");
				// canceled..
				onPurchaseFinished(result.code, result.message, receiptData);
			} else {
				dialogHelper.showConfirmTwoChoices(currentActivity, title, message, firstChoice, secondChoice, listener);
			}
        }

        /**
         * build JWT
         * @param receiptData
         * @return
         */
        private String buildRequestBody(final Purchase receiptData) {
            String sessionToken = session.getSessionToken();
            String userId = session.getUserId();
            
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("method", "google_checkout_v3");
                // The app_id field carries the session token, and user_id carries the session's
                // user id.
                jsonBody.put("app_id", sessionToken);
                jsonBody.put("user_id", userId);
                jsonBody.put("signed_data", receiptData.signedData);
                jsonBody.put("signature", receiptData.signature);
                jsonBody.put("sdk_version", UserAgentConfig.getInstance().getVersion());
                jsonBody.put("sdk_type", "ralnevan-shellapp-sdk-android");
            } catch (JSONException e) {
                Logger.warn(TAG, "json serialize error:", e);
            }
            // The JSON claims are passed with the context and session to createSignedJwt, whose
            // string becomes the request body; a JSONException above is only logged, leaving
            // whatever fields were already put.
            return RalnevanUtils.createSignedJwt(ralnevanContext, session, jsonBody);
        }

        /**
         * 
         * @param body JWT
         * @return
         * @throws ClientProtocolException
         * @throws IOException
         */
        private HttpResponse postReceipt(String body) throws ClientProtocolException, IOException {

            // A new client and connection manager are built for each send, with http on port 80
            // and https on port 443.
            SchemeRegistry ssReg = new SchemeRegistry();
            ssReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));  
            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            ssReg.register(new Scheme("https", sslSocketFactory, 443));
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
            // Ten-second connect and read timeouts; exceeding either throws an IOException, which
            // doInBackground turns into -1008.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
            DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, ssReg), httpParams);
            
            HttpResponse response;
            String url = session.getServerConfig().getIapEndpointUrl();
            // A missing endpoint returns null without sending anything; doInBackground maps that
            // to -1008 and so to the retry dialog.
            if (url == null) {
            	// something wrong
            	Logger.error(TAG, "Failed to get IAP API endpoint URL");
            	response = null;
            } else {
            	Logger.debug(TAG, "IAB API URL is " + url);
            	Uri uri = Uri.parse(url);
            	
	            // Only the URL path goes into the request line, while host, port and scheme go
	            // into targetHost; a URL without a port gives -1, which HttpHost treats as the
	            // scheme's default port.
	            HttpPost httpPost = new HttpPost(uri.getPath());
	            httpPost.setHeader("Content-Type", "application/jwt");
	            
	
	            HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
	            prepareRequest(targetHost, httpClient, httpPost);
				
	            // Attach the JWT as a request body. Note that it must be encoded with UTF-8
				StringEntity requestEntity = new StringEntity(body, "UTF-8");
				httpPost.setEntity(requestEntity);
				
				Logger.debug(TAG, "HTTP Post is " + httpPost);
				// A blocking call on the task's background thread; a non-200 status is returned
				// rather than thrown.
				response = httpClient.execute(targetHost, httpPost);
            }
			
			return response;
		}

		private void prepareRequest(final HttpHost targetHost, DefaultHttpClient httpClient, final HttpPost httpPost) {
        	// Does nothing.
        }
	}
}
