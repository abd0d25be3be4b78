/*
 * Runs an in-app purchase flow on top of a web view's Activity. The flow starts with a spinner and
 * a purchase-limit flow, then an orphaned-receipt check, then a server product list that is
 * checked against the store inventory. Next come a product selection dialog, a server
 * begin-purchase request and the store purchase launch, and a confirm dialog ends it. Each step
 * starts the next from its async callback, so the methods form a chain rather than a sequence
 * called by one caller. A static running flag, set by the two public entry points and cleared only
 * in the finish methods, keeps a second controller from starting while one is active.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.requests.BeginPurchaseRequester;
import com.ralnevan.android.shellappsdk.requests.ErrorResponse;
import com.ralnevan.android.shellappsdk.requests.ProductListRequester;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;
import com.ralnevan.android.shellappsdk.widget.ConfirmDialogController;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A {@link PurchaseController} manages a series of dialogs that executes purchase process for
 * billing.
 * 
 * <h3>Flow</h3>
 * 
 * <ol>
 * <li>Show a product selection dialog.</li>
 * <li>Purchase an item that the user selected.</li>
 * <li>Show a purchase complete dialog.</li>
 * </ol>
 * 
 * <h3>Error handling</h3>
 * 
 * <p>
 * A {@link PurchaseController} shows dialogs according to error codes. After the dialog is
 * confirmed, the flow either returns to the product selection or ends and reports the error
 * through the {@link PurchaseListener}.
 * </p>
 * 
 * <h3>Handling Orphane</h3>
 * 
 * <p>
 * If Orphaned item has found while querying native item inventory, controller shows the orphaned
 * item receipt resending complete dialog.
 * </p>
 * 
 * <p>
 * <strong>NOTE:</strong> Only one instance can run at a time. Starting another one reports an
 * {@link IllegalStateException} through {@link PurchaseListener#onException(Throwable)}.
 * </p>
 * 
 */
public class PurchaseController {

	/**
	 * Shared by all instances. It is true from a public entry point until one of the finish
	 * methods runs, and while it is set both entry points reject new starts.
	 */
	private static boolean running = false;

	/**
	 * Supplies the Activity, the SDK context and the session. Its context is cast to Activity
	 * throughout, so it must be an Activity or those casts throw ClassCastException.
	 */
	private RalnevanWebView webView;
	/**
	 * Passed unchanged to each ProductDialog.
	 */
	private JSONObject options;
	private ProductDialog productDialog;
	private ProgressDialog progressDialog;
	/**
	 * Set when the user picks a product, and read by the completion dialog for its price and name.
	 */
	private BillingProduct selectedProduct;
	private PurchaseListener listener;
	/**
	 * Server product list from the last successful product request. By the time the selection
	 * dialog is reached it is non-empty and has at least one enabled product.
	 */
	private List<BillingProduct> products;
	/**
	 * Store inventory entries for the product ids; verifyProductDetails requires one entry per
	 * product.
	 */
	private List<GoogleInAppBillingV3Controller.SkuDetails> productDetails;
	/**
	 * Null until the product list request succeeds; after that it is passed as is to every
	 * selection dialog.
	 */
	private String purchaseLimit;

	/**
	 * Only stores the arguments; nothing runs until purchase or restoreOrphanedPurchases is
	 * called.
	 */
	public PurchaseController(RalnevanWebView webView, JSONObject options) {
		this.webView = webView;
		this.options = options;
	}

	private RalnevanWebView getWebView() {
		return this.webView;
	}

	private RalnevanContext getRalnevanContext() {
		return this.webView.getRalnevanContext();
	}

	private RalnevanSession getRalnevanSession() {
		return this.webView.getRalnevanSession();
	}

	/**
	 * Checks for orphaned purchases and resends them if any were found.
	 * 
	 * @param listener
	 *            the listener to receive results of the process; if another instance of
	 *            {@link PurchaseController} is running, it receives an
	 *            {@link IllegalStateException}
	 */
	public void restoreOrphanedPurchases(PurchaseListener listener) {
		// The listener is stored before the running check so that a rejected start can still be
		// reported through it.
		this.listener = listener;

		if (running) {
			Logger.error("PurchaseController", "Another instance of PurchaseController is running");
			this.listener.onException(new IllegalStateException(
				"Another instance of PurchaseController is running"));
			return;
		}

		// Set before any async work begins, and cleared only by the finish methods.
		running = true;

		// Resolves the Activity at each call by casting the web view's context.
		GoogleInAppBillingV3Controller.ActivityProvider provider = new GoogleInAppBillingV3Controller.ActivityProvider() {

		    @Override
		    public Activity getActivity() {
		    	return (Activity) PurchaseController.this.getWebView().getContext();
		    }

		};

		// Standalone recovery. Unlike checkOrphanedItems, every outcome here ends the flow, and
		// finding no orphan (code -4) reports success instead of loading products.
		GoogleInAppBillingV3Controller.getInstance().checkOrphanedReceipts(
				provider, this.getRalnevanSession(), new GoogleInAppBillingV3Controller.PurchaseListener() {

					@Override
                    public void onResultWithPurchase(int errorCode, String message, boolean hasReceipt) {
						Logger.error("PurchaseController", "checkOrphanedReceipt() got error:"
								+ errorCode + ":" + message);

						// Code -1012 on this path ends as success with no dialog. Any other code
						// goes through showRetryableError, which ends with onErrorCode after its
						// dialog, if one is shown.
						if (errorCode == -1012) {
							PurchaseController.this.finishSuccess();
						} else {
							PurchaseController.this.showRetryableError(errorCode);
						}
                    }

					@Override
                    public void onCancelledWithPurchase(int errorCode, String message, boolean hasReceipt) {
						PurchaseController.this.cancelPurchase();
                    }

					@Override
                    public void onSuccess(int errorCode, String message) {
						Logger.debug("PurchaseController",
								"Orphaned item was found, and consumed successfully.");
						// Recovered orphan: a confirm dialog is shown, then onSuccess is called.
						PurchaseController.this.showOrphanRecoveredDialog();
                    }

					@Override
                    public void onFailure(int errorCode, String message) {
						// Code -4 ends with onSuccess and no dialog; any other failure code shows
						// the resend notice and then ends with onRestored.
						if (errorCode == -4) {
							Logger.debug("PurchaseController", "Orphaned item was not found.");
							PurchaseController.this.finishSuccess();
						} else {
							Logger.debug("PurchaseController",
									"Orphaned item was found, and consumed successfully.");
							PurchaseController.this.showOrphanConsumedDialog();
						}
                    }

				});
	}

	/**
	 * Same orphan check as restoreOrphanedPurchases, but as a step of the purchase flow. Only
	 * failure code -4 moves on to queryProductList; every other result ends the flow.
	 */
	private void checkOrphanedItems() {
		GoogleInAppBillingV3Controller.ActivityProvider provider = new GoogleInAppBillingV3Controller.ActivityProvider() {
			@Override
			public Activity getActivity() {
				return (Activity) PurchaseController.this.getWebView().getContext();
			}
		};

		GoogleInAppBillingV3Controller.getInstance().checkOrphanedReceipts(
				provider, this.getRalnevanSession(), new GoogleInAppBillingV3Controller.PurchaseListener() {
					@Override
                    public void onResultWithPurchase(int errorCode, String message, boolean hasReceipt) {
						Logger.error("PurchaseController", "checkOrphanedReceipt() got error:"
								+ errorCode + ":" + message);

						// Unlike the restore path, -1012 gets no special case here, so it always
						// ends with the error path.
						PurchaseController.this.showRetryableError(errorCode);
                    }

					@Override
                    public void onCancelledWithPurchase(int errorCode, String message, boolean hasReceipt) {
						PurchaseController.this.cancelPurchase();
                    }

					@Override
                    public void onSuccess(int errorCode, String message) {
						Logger.debug("PurchaseController",
								"Orphaned item was found, and consumed successfully.");
						PurchaseController.this.showOrphanRecoveredDialog();
                    }

					@Override
                    public void onFailure(int errorCode, String message) {
						if (errorCode == -4) {
							Logger.debug("PurchaseController", "Orphaned item was not found.");
							PurchaseController.this.queryProductList();
						} else {
							Logger.debug("PurchaseController",
									"Orphaned item was found, and consumed successfully.");
							PurchaseController.this.showOrphanConsumedDialog();
						}
                    }
				});

	}

	/**
	 * Starts purchase process.
	 * 
	 * @param listener
	 *            the listener to receive results of the purchase process; if another instance of
	 *            {@link PurchaseController} is running, it receives an
	 *            {@link IllegalStateException}
	 */
	public void purchase(PurchaseListener listener) {
		// Public entry point. The private purchase(BillingProduct) overload is a later step in the
		// same flow, not an alternative to it.
		this.listener = listener;

		if (running) {
			Logger.error("PurchaseController", "Another instance of PurchaseController is running");
			this.listener.onException(new IllegalStateException(
				"Another instance of PurchaseController is running"));
			return;
		}

		running = true;

		// Starts the chain: initBilling, then checkOrphanedItems, queryProductList,
		// queryProductDetails, verifyProductDetails and the selection dialog. Each is called from
		// the previous step's success callback.
		this.initBilling();
	}

	private void initBilling() {
		// The spinner shown here stays up through the orphan check and both product queries. It is
		// removed by the selection dialog or by whichever error or cancel path ends the chain.
		this.showProgress();

		UserPurchaseLimitFlow purchaseLimitFlow = new UserPurchaseLimitFlow(getWebView());
		purchaseLimitFlow.start(new UserPurchaseLimitFlow.FlowCallback() {

			@Override
			public void onComplete() {
				PurchaseController.this.checkOrphanedItems();
			}

			@Override
			public void onApiError(ErrorResponse error) {
				// An API error is turned into a plain Exception whose message is error and
				// description joined by a colon, e.g. "x:y". It then follows the same
				// network-error dialog and onException path as a thrown failure.
				String message = error.getError() + ":" + error.getErrorDescription();
				Logger.error("PurchaseController", "error: " + message);
				PurchaseController.this.showRetryableException(new Exception(message));
			}

			@Override
			public void onFailure(Throwable throwable) {
				Logger.warn("PurchaseController", "exception:", throwable);
				PurchaseController.this.showRetryableException(throwable);
			}

			@Override
			public void onCancel() {
				PurchaseController.this.cancelPurchase();
			}

		});
	}

	/**
	 * Requests the server product list. The params constructor can throw, and that failure ends
	 * the flow through the network-error dialog.
	 */
	private void queryProductList() {
		ProductListRequester requester = new ProductListRequester(
			this.getRalnevanContext(), this.getRalnevanSession());

		ProductListRequester.ProductListParams params;
		try {
			params = new ProductListRequester.ProductListParams(this.getRalnevanContext(), this.getRalnevanSession());
		} catch (Exception e) {
			this.showRetryableException(e);
			return;
		}

		requester.sendRequest(params, new ProductListRequester.ProductListCallback() {

			@Override
            public void onSuccess(ProductListRequester.ProductListResponse response) {
				PurchaseController.this.products = response.getProducts();
				// The empty check must come first. allProductsDisabled returns true for an empty
				// list, so in the other order an empty response would report -1022 instead of
				// -1018.
				if (PurchaseController.this.products.size() == 0) {

					Logger.error("PurchaseController", "get_product error: empty product list");
					PurchaseController.this.showRetryableError(-1018);

				} else if (allProductsDisabled(PurchaseController.this.products)) {

					Logger.error("PurchaseController", "get_product error: all products are disabled");
					PurchaseController.this.showRetryableError(-1022);

				} else {

					// The value returned by getPurchasablePrice is kept as the purchase limit for
					// the selection dialog.
					PurchaseController.this.purchaseLimit = response.getPurchasablePrice();
					// The ids keep the server list order.
					List<String> productIds = toProductIds(PurchaseController.this.products);
					PurchaseController.this.queryProductDetails(productIds);

				}
            }

			@Override
            public void onError(ProductListRequester.ProductListResponse response) {
				Logger.error("PurchaseController", "get_product error: status=" + response.getStatus()
					+ ", message=" + response.getMessage());

				// The server status is translated to an int code, which picks the dialog text and
				// is then reported through onErrorCode.
				int errorCode = BillingErrors.mapServerCode(response.getStatus());
				PurchaseController.this.showRetryableError(errorCode);
            }

			@Override
            public void onFailure(Throwable throwable) {
				Logger.warn("PurchaseController", "get_product exception:", throwable);
				PurchaseController.this.showRetryableException(throwable);
            }

		});
	}

	/**
	 * Asks the store inventory for details of every server product id; both outcomes arrive
	 * through QueryListener.
	 */
	private void queryProductDetails(List<String> productIds) {
		GoogleInAppBillingV3Controller controller = GoogleInAppBillingV3Controller.getInstance();
		controller.queryInventory(productIds, new GoogleInAppBillingV3Controller.QueryListener() {

			@Override
            public void onQuerySuccess(List<GoogleInAppBillingV3Controller.SkuDetails> details) {
				// Stored before verification, because verifyProductDetails reads the field rather
				// than a parameter.
				PurchaseController.this.productDetails = details;
				PurchaseController.this.verifyProductDetails();
			}

			@Override
            public void onQueryError(int errorCode, String message) {
				Logger.error("PurchaseController", "getProductDetails error: errorCode="
					+ errorCode + ", message=" + message);
				PurchaseController.this.showRetryableError(errorCode);
			}

		});
	}

	/**
	 * Every server product, disabled ones included, must have a store entry. The first missing id
	 * ends the flow with code -1018, the same code as an empty product list. Each lookup scans the
	 * whole details list, so the cost is products times details.
	 */
	private void verifyProductDetails() {
		for (BillingProduct product : PurchaseController.this.products) {
			String productId = product.getProductId();
			if (findProductDetails(productDetails, productId) == null) {

				Logger.error("PurchaseController", "Missing product in IAB: " + productId);
				PurchaseController.this.showRetryableError(-1018);

				return;
			}
		}

		PurchaseController.this.showProductSelectionDialog();
	}

	/**
	 * Reached after verification and again after a purchase error or a cancelled store purchase
	 * without a receipt. It rebuilds the dialog from the stored products and limit each time.
	 */
	private void showProductSelectionDialog() {
		this.hideProgress();

		final Activity context = (Activity) this.getWebView().getContext();

		// A finishing Activity cannot host the dialog, so the flow ends as cancelled instead.
		if (context.isFinishing()) {
			Logger.error("PurchaseController", "Failed to show a dialog because activity is finishing");
			this.cancelPurchase();
			return;
		}

		this.productDialog = new ProductDialog(context, getWebView(), this.options);
		this.productDialog.setPurchaseLimit(purchaseLimit);
		this.productDialog.setProducts(this.products);
		this.productDialog.setListener(new ProductDialog.ProductSelectionListener() {

			@Override
			public void onProductSelected(BillingProduct product) {
				// The dialog is dismissed and its field cleared before the purchase step starts,
				// so any later selection dialog is a fresh instance.
				PurchaseController.this.productDialog.dismiss();
				PurchaseController.this.productDialog = null;
				PurchaseController.this.purchase(product);
			}

		});
		this.productDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog, e.g. with the back key, ends the whole flow with
				// onCancelled.
				PurchaseController.this.productDialog = null;
				PurchaseController.this.cancelPurchase();
			}

		});
		this.productDialog.show();
	}

	/**
	 * Runs after a product is selected. It asks the server to begin a purchase for the product's
	 * item id, then hands the returned order id, product id and unit price to purchaseItem. Errors
	 * at this step return to product selection rather than ending the flow.
	 */
	private void purchase(final BillingProduct product) {
		this.selectedProduct = product;

		this.showProgress();

		// The server request uses the item id, while the store purchase later uses the product id
		// returned by the server rather than the selected product's.
		String itemId = product.getItemId();

		BeginPurchaseRequester beginPurchaseRequester =
				new BeginPurchaseRequester(this.getRalnevanContext(), this.getRalnevanSession());

		BeginPurchaseRequester.BeginPurchaseRequest beginPurchaseParams;
		try {
			beginPurchaseParams =
					new BeginPurchaseRequester.BeginPurchaseRequest(this.getRalnevanContext(), this.getRalnevanSession(),
							itemId);
		} catch (Exception e) {
			// A params constructor failure shows the network-error dialog and then reopens the
			// selection dialog.
			this.showPurchaseException(e);
			return;
		}

		beginPurchaseRequester.requestPurchase(beginPurchaseParams, new BeginPurchaseRequester.BeginPurchaseCallback() {

            @Override
            public void onSuccess(BeginPurchaseRequester.BeginPurchaseResponse response) {
                String orderId = response.getOrderId();
                String productId = response.getProductId();
                String price = response.getUnitPrice();
                PurchaseController.this.purchaseItem(orderId, productId, price);
            }

            @Override
            public void onError(BeginPurchaseRequester.BeginPurchaseResponse response) {
            	Logger.error("PurchaseController", "error: status=" + response.getStatus()
            			+ ", message=" + response.getMessage());

            	int errorCode = BillingErrors.mapServerCode(response.getStatus());
            	PurchaseController.this.showPurchaseError(errorCode);
            }

            @Override
            public void onFailure(Throwable error) {
            	Logger.warn("PurchaseController", "exception:", error);

            	PurchaseController.this.showPurchaseException(error);
            }
        });

	}

	private void purchaseItem(String orderId, String productId, String price) {
		// The spinner is removed before the store purchase UI is launched.
		this.hideProgress();

		GoogleInAppBillingV3Controller.ActivityProvider activityProvider = new GoogleInAppBillingV3Controller.ActivityProvider() {

			@Override
            public Activity getActivity() {
				return (Activity) PurchaseController.this.getWebView().getContext();
            }

		};

		GoogleInAppBillingV3Controller controller = GoogleInAppBillingV3Controller.getInstance();
		// The four listener callbacks decide between ending the flow and reopening selection.
		controller.launchPurchase(
			activityProvider, this.getRalnevanSession(), orderId, productId,
			null, price, new GoogleInAppBillingV3Controller.PurchaseListener() {

				@Override
                public void onResultWithPurchase(int errorCode, String message, boolean hasReceipt) {
					Logger.error("PurchaseController", "purchaseItem error: errorCode=" + errorCode + ", message=" + message);

					// When hasReceipt is true, the error ends the flow after its dialog. Otherwise
					// the user is returned to product selection to try again.
					if(hasReceipt) {
						PurchaseController.this.showRetryableError(errorCode);
					} else {
						PurchaseController.this.showPurchaseError(errorCode);
					}
                }

				@Override
                public void onCancelledWithPurchase(int errorCode, String message, boolean hasReceipt) {
					// A cancel with hasReceipt set ends the flow as cancelled. Otherwise the
					// selection dialog is shown again.
					if(hasReceipt) {
						PurchaseController.this.cancelPurchase();
					} else {
						PurchaseController.this.showProductSelectionDialog();
					}
                }

				@Override
                public void onSuccess(int errorCode, String message) {
					// Completion dialog, then onSuccess.
					PurchaseController.this.showPurchaseComplete();
                }

				@Override
                public void onFailure(int errorCode, String message) {
					// onFailure here is treated as a completed resend: a confirm dialog is shown,
					// then onRestored is called.
					PurchaseController.this.showResendComplete();
                }
			});
	}

	/**
	 * Error during a purchase attempt. After the dialog the selection dialog is shown again, so
	 * the flow stays running and the user can pick again.
	 */
	private void showPurchaseError(int errorCode) {
		this.hideProgress();

		showPurchaseErrorDialog(errorCode, new ConfirmDialogController.ConfirmListener() {

			@Override
			public void onConfirm() {
				PurchaseController.this.showProductSelectionDialog();
			}

		});
	}

	/**
	 * Same as showPurchaseError for thrown failures, but using the network-error dialog.
	 */
	private void showPurchaseException(final Throwable exception) {
		this.hideProgress();

		showNetworkErrorDialog(exception, new ConfirmDialogController.ConfirmListener() {

			@Override
			public void onConfirm() {
				PurchaseController.this.showProductSelectionDialog();
			}

		});
	}

	/**
	 * Reads selectedProduct, so it runs only after purchase(BillingProduct) has set it.
	 */
	private void showPurchaseComplete() {
		this.hideProgress();

		showPurchaseCompleteDialog(this.selectedProduct, new ConfirmDialogController.ConfirmListener() {

			@Override
			public void onConfirm() {
				PurchaseController.this.finishSuccess();
			}

		});
	}

	private void showResendComplete() {
		this.hideProgress();

		showResendCompleteDialog(new ConfirmDialogController.ConfirmListener() {

			@Override
			public void onConfirm() {
				PurchaseController.this.finishRestored();
			}

		});
	}

	/**
	 * Ends with onSuccess, while showOrphanConsumedDialog ends with onRestored, although both
	 * dialogs show the same text.
	 */
	private void showOrphanRecoveredDialog() {
		this.hideProgress();

		showOrphanRecoveredNotice(new ConfirmDialogController.ConfirmListener() {

			@Override
            public void onConfirm() {
				PurchaseController.this.finishSuccess();
            }
		});
	}

	private void showOrphanConsumedDialog() {
		this.hideProgress();

		showResendNoticeDialog(new ConfirmDialogController.ConfirmListener() {

			@Override
            public void onConfirm() {
				PurchaseController.this.finishRestored();
            }

		});
	}

	/**
	 * Terminal error. Confirming the dialog ends the flow with onErrorCode carrying the original
	 * code, and codes that skip the dialog end it at once.
	 */
	private void showRetryableError(final int errorCode) {
		this.hideProgress();

		showPurchaseErrorDialog(errorCode, new ConfirmDialogController.ConfirmListener() {

			@Override
			public void onConfirm() {
				PurchaseController.this.finishWithError(errorCode);
			}

		});
	}

	/**
	 * Terminal counterpart for thrown failures, ending with onException and the same Throwable.
	 */
	private void showRetryableException(final Throwable exception) {
		this.hideProgress();

		showNetworkErrorDialog(exception, new ConfirmDialogController.ConfirmListener() {

			@Override
			public void onConfirm() {
				PurchaseController.this.finishWithException(exception);
			}

		});
	}

	/**
	 * Hides the spinner before ending as cancelled. The selection dialog's cancel path reaches
	 * here with no spinner up, and hideProgress then does nothing.
	 */
	private void cancelPurchase() {
		this.hideProgress();

		this.finishCancelled();
	}

	/**
	 * Each finish method clears the shared flag before calling the listener, so a listener may
	 * start a new controller from inside its callback.
	 */
	private void finishSuccess() {
		PurchaseController.running = false;
		this.listener.onSuccess();
	}

	private void finishRestored() {
		PurchaseController.running = false;
		this.listener.onRestored();
	}

	private void finishWithError(int errorCode) {
		PurchaseController.running = false;
		this.listener.onErrorCode(errorCode);
	}

	private void finishWithException(Throwable exception) {
		PurchaseController.running = false;
		this.listener.onException(exception);
	}

	private void finishCancelled() {
		PurchaseController.running = false;
		this.listener.onCancelled();
	}

	private void showProgress() {
		// Removing any existing spinner first keeps at most one on screen when steps call
		// showProgress back to back.
		this.hideProgress();

		Activity context = (Activity) this.getWebView().getContext();

		// With no usable Activity, no spinner is shown, progressDialog stays null and the flow
		// continues without one.
		if (context != null && !context.isFinishing()) {
			this.progressDialog = new ProgressDialog(context);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setMessage("通信中...");
			// Not cancelable, so the user cannot back out while a request is in flight; only
			// hideProgress removes it.
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		}

	}

	private void hideProgress() {
		// Does nothing when no spinner is up, so every error and cancel path can call it
		// unconditionally.
		if (progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}

	// {{{ Dialogs
	private void showPurchaseCompleteDialog(BillingProduct product, final ConfirmDialogController.ConfirmListener listener) {
		// This and each dialog helper below confirm at once when the Activity is finishing. The
		// flow then still reaches its next step, and on terminal paths a finish method clears the
		// running flag.
		Activity context = (Activity) this.getWebView().getContext();

		if (context.isFinishing()) {
			Logger.warn("PurchaseController", "Failed to show a dialog because activity is finishing");
			listener.onConfirm();
			return;
		}

		String price = null;
		try {
			// An integer price string is grouped by the default locale, e.g. "1200" becomes
			// "1,200" in an English locale. A non-integer string such as "12.5" throws
			// NumberFormatException and is used unformatted.
			price = NumberFormat.getNumberInstance().format(Long.valueOf(product.getPrice()));
		} catch (NumberFormatException e) {
			price = product.getPrice();
		}

		String productName = product.getName();

		RalnevanContext ralnevanContext = this.getRalnevanContext();

		// Price and name are joined with no separator before the fixed suffix.
		String message = price + productName + " の購入が完了しました";

		ralnevanContext.getWidgetManager().showConfirm(
			context, "購入完了", message, "OK", listener);

	}

	private void showResendCompleteDialog(final ConfirmDialogController.ConfirmListener listener) {
		Activity context = (Activity) this.getWebView().getContext();

		if (context.isFinishing()) {
			Logger.warn("PurchaseController", "Failed to show a dialog because activity is finishing");
			listener.onConfirm();
			return;
		}

		RalnevanContext ralnevanContext = this.getRalnevanContext();

		ralnevanContext.getWidgetManager().showConfirm(
			context, "注文データ再送完了", "注文データの再送が完了しました。", "OK", listener);
	}

	private void showOrphanRecoveredNotice(final ConfirmDialogController.ConfirmListener listener) {
		Activity context = (Activity) this.getWebView().getContext();

		if (context.isFinishing()) {
			Logger.warn("PurchaseController", "Failed to show a dialog because activity is finishing");
			listener.onConfirm();
			return;
		}

		RalnevanContext ralnevanContext = this.getRalnevanContext();

		ralnevanContext.getWidgetManager().showConfirm(
			context, "注文データ再送完了", "注文データの再送が完了しました。", "OK", listener);
	}

	private void showResendNoticeDialog(final ConfirmDialogController.ConfirmListener listener) {
		Activity context = (Activity) this.getWebView().getContext();

		if (context.isFinishing()) {
			Logger.warn("PurchaseController", "Failed to show a dialog because activity is finishing");
			listener.onConfirm();
			return;
		}

		RalnevanContext ralnevanContext = this.getRalnevanContext();

		ralnevanContext.getWidgetManager().showConfirm(
			context, "注文データ再送完了", "注文データの再送が完了しました。", "OK", listener);
	}

	/**
	 * Picks the title and message by code. Several codes share a group, and any code not listed
	 * gets the same text as the -1016 group.
	 */
	private void showPurchaseErrorDialog(int errorCode, final ConfirmDialogController.ConfirmListener callback) {
		Activity context = (Activity) this.getWebView().getContext();

		if (context.isFinishing()) {
			Logger.warn("PurchaseController", "Failed to show a dialog because activity is finishing");
			callback.onConfirm();
			return;
		}

		String title;
		String message;
		switch (errorCode) {
		case -1024:
			title = "モバコイン購入について";
			message = "現在、モバコインのご購入を一時的に停止させていただいております。" + "誠に申し訳ございませんが、再開までしばらくお待ちください。";
			break;

		case -1022:
		case -1019:
			title = "購入エラー";
			message = "月内にmobageでご利用いただける金額を超えてしまうため、" + "購入することができません。";
			break;

		case -1021:
			title = "購入エラー";
			message = "お客様のアカウントでは現在ご購入いただけません。" + "管理者にお問い合わせ下さい。";
			break;

		case -1020:
		case -1018:
			title = "購入エラー";
			message = "このアプリでは決済をご利用頂けません。" + "管理者にお問い合わせ下さい。";
			break;

		case -1017:
		case -1010:
			title = "購入エラー";
			message = "購入エラーが発生しました。最初から操作を行ってください。";
			break;

		case -1016:
		case -1015:
		case -1013:
		case -1009:
			title = "システムエラー";
			message = "決済がご利用いただけない不具合が発生しております。"
				+ "対応完了までしばらくお待ちください。この度はご迷惑をお掛けし、" + "誠に申し訳ありません。";
			break;

		case -1014:
		case -1011:
		case -1008:
		case -1006:
		case -1004:
		case -1002:
		case -1001:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			title = "ネットワークエラー";
			message = "購入データが送信できませんでした。再送するため、ネットワーク接続をご確認のうえ再度" +
					"購入ボタンを押して下さい。";
			break;

		// This case has an empty title.
		case -1012:
			title = "";
			message = "この端末ではIn App Billing決済を利用できません。管理者にお問い合わせください。";
			break;

		// These codes never show a dialog and the callback runs at once. A terminal caller then
		// ends with onErrorCode right away, while showPurchaseError reopens selection.
		case -1000:
		case -4:
		case -3:
		case -2:
		case -1:
		case 1:
			Logger.error("PurchaseController", "Unexpected errorCode: " + errorCode);
			// Behave the same as confirming a dialog
			if (callback != null) {
				callback.onConfirm();
			}

			// Early return without showing confirm dialog
			return;

		default:
			title = "システムエラー";
			message = "決済がご利用いただけない不具合が発生しております。"
				+ "対応完了までしばらくお待ちください。この度はご迷惑をお掛けし、" + "誠に申し訳ありません。";
			break;
		}

		RalnevanContext ralnevanContext = this.getRalnevanContext();
		// Confirming the dialog invokes the callback, and that callback decides whether the flow
		// ends or returns to selection.
		ralnevanContext.getWidgetManager().showConfirm(context, title, message, "OK", callback);
	}

	private void showNetworkErrorDialog(Throwable error, final ConfirmDialogController.ConfirmListener callback) {
		Activity context = (Activity) this.getWebView().getContext();

		if (context.isFinishing()) {
			Logger.warn("PurchaseController", "Failed to show a dialog because activity is finishing");
			callback.onConfirm();
			return;
		}

		String title = "ネットワークエラー";
		// The message is fixed; the Throwable only selects this path and its text is not shown.
		String message = "データが受信できませんでした。" + "ネットワーク接続をご確認のうえ再度購入ボタンを押して下さい。";

		RalnevanContext ralnevanContext = this.getRalnevanContext();
		ralnevanContext.getWidgetManager().showConfirm(context, title, message, "OK", callback);
	}

	// }}} Dialogs

	// {{{ Utils
	private static List<String> toProductIds(List<BillingProduct> products) {
		// Sized to the input list; order and duplicates are kept.
		List<String> productIds = new ArrayList<String>(products.size());
		for (BillingProduct product : products) {
			productIds.add(product.getProductId());
		}
		return productIds;
	}

	private static GoogleInAppBillingV3Controller.SkuDetails findProductDetails(
			List<GoogleInAppBillingV3Controller.SkuDetails> details, String productId) {
		for (GoogleInAppBillingV3Controller.SkuDetails skuDetails : details) {
			// Linear scan with an exact string match. The first match wins, and null means the id
			// has no store entry.
			if (skuDetails.getProductId().equals(productId)) {
				return skuDetails;
			}
		}

		return null;
	}

	private static boolean allProductsDisabled(List<BillingProduct> products) {
		for (BillingProduct product : products) {
			if (!product.isDisabled()) {
				return false;
			}
		}

		// Also reached for an empty list, which is why callers check emptiness first.
		return true;
	}

	// }}} Utils

	public static interface PurchaseListener {

		/**
		 * Called after the completion or orphan-recovered dialogs. It is also called with no
		 * dialog when the restore check finds no orphan or gets code -1012.
		 */
		public void onSuccess();

		/**
		 * Also receives the IllegalStateException for a start rejected while another controller
		 * runs; in that case the shared flag is left as it is.
		 */
		public void onException(Throwable exception);

		/**
		 * Carries the same code that chose the error dialog text.
		 */
		public void onErrorCode(int errorCode);

		/**
		 * Called after the resend-complete or orphan resend notice dialog is confirmed.
		 */
		public void onRestored();

		/**
		 * Reached from a dialog cancel, a cancelled store purchase with a receipt, a cancelled
		 * orphan check or purchase-limit flow, or a finishing Activity when selection would be
		 * shown.
		 */
		public void onCancelled();

	}

}
