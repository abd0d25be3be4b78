/*
 * Hosts a DashboardView in a full-size dialog and connects its web view to a WidgetWebViewClient
 * and a WidgetChromeClient. The client reports back through WidgetDialogCallbacks, which drive the
 * view's progress indicator and back button and can close the dialog. The back-to-game button also
 * closes it. Key events go to the content view first while the dialog is showing.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.util.Logger;

public class WidgetDialog extends Dialog {

	private DashboardView contentView;
	
	private boolean hasLoadedContent;
	private RalnevanContext ralnevanContext;
	private WidgetWebViewClient webViewClient;
	private WidgetChromeClient chromeClient;

	public WidgetDialog(Activity owner, RalnevanContext ralnevanContext) {
		super(owner, DashboardView.getDialogTheme(owner));
		// The owner must be set before initWebView, which reads it back. With no owner,
		// contentView and webViewClient stay null.
		setOwnerActivity(owner);
		this.ralnevanContext = ralnevanContext;
		initWebView();
		initPlaceholder();
	}

	private void initPlaceholder() {
	}

	public void loadUrl(final String url) {
		loadUrl(url, null);
	}

	/**
	 * Delegates to the client, which checks the URL, replaces its page listener and posts the load
	 * to the UI thread.
	 */
	public void loadUrl(final String url, final BaseWebViewClient.PageListener pageListener) {
		webViewClient.loadUrl(url, pageListener);
		hasLoadedContent = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Touches outside the dialog do not close it.
		setCanceledOnTouchOutside(false);
	}

	private void initWebView() {
		Activity activity = getOwnerActivity();
		if (activity == null) {
			Logger.error("WidgetDialog", "Failed to initialize WidgetDialog due to an internal error.");
			return;
		}

		contentView = new DashboardView(activity);
		contentView.setOnBackToGameClickedListener(new DashboardView.BackToGameListener() {
			@Override
			public void onBackToGameClicked(DashboardView v) {
				WidgetDialog.this.cancel();
			}
		});
		// The callbacks translate client events into view changes. Showing and hiding progress
		// maps to the DashboardView indicator, and dismiss cancels this dialog.
		webViewClient = new WidgetWebViewClient(contentView.getWebView(),
												ralnevanContext,
												new WidgetWebViewClient.WidgetDialogCallbacks() {
							@Override
							public void onPageError(WebView webView) {
								// NO-OP
							}
							
							@Override
							public void setBackButtonEnabled(boolean enabled) {
								if (contentView != null) {
									contentView.setBackButtonEnabled(enabled);
								}
							}

							@Override
							public void showLoading() {
								contentView.showProgress();
							}
							
							@Override
							public void hideLoading() {
								contentView.hideProgress();
							}
							
							@Override
							public void setLoadingState(boolean isLoading) {
								hasLoadedContent = true;
							}
							
							@Override
							public void dismiss() {
								WidgetDialog.this.cancel();
							}
							
							@Override
							public Activity getActivity() {
								return getOwnerActivity();
							}
						});
		contentView.getWebView().setWebViewClient(webViewClient);
		chromeClient = new WidgetChromeClient();
		contentView.getWebView().setWebChromeClient(chromeClient);
		Logger.debug("WidgetDialog", "mwebviewclient init");
		setContentView(contentView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	public void clearHistory() {
		contentView.getWebView().clearHistory();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    // The content view gets each key first. Keys it leaves unhandled, and any key while the
	    // dialog is hidden, go to the dialog's default handling, such as cancelling on back.
	    if (isShowing() && contentView.dispatchKeyEvent(event)) {
	        return true;
	    } else {
	        return super.dispatchKeyEvent(event);
	    }
	}
	
	public void setUserAgent(final String userAgent) {
	    contentView.getWebView().getSettings().setUserAgentString(userAgent);
	}

	public WebView getWebView() {
		return contentView.getWebView();
	}
}
