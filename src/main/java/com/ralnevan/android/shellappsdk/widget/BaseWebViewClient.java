package com.ralnevan.android.shellappsdk.widget;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.webkit.RalnevanWebViewClient;

/**
 * Base of the widget dialogs' clients. It is a RalnevanWebViewClient, so bridge messages from
 * dialog pages reach the dialog web view's JSBridge.
 */
public abstract class BaseWebViewClient extends RalnevanWebViewClient {

	/**
	 * Told of one page load; returning true from shouldOverrideUrlLoading keeps the web view from
	 * loading that URL.
	 */
	public interface PageListener {
		/**
		 * Called as a page begins loading; favicon may be null.
		 */
		void onPageStarted(WebView view, String url, Bitmap favicon);

		void onPageFinished(WebView view, String url);

		/**
		 * Has the same parameters as the WebViewClient onReceivedError with this signature.
		 */
		void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

		boolean shouldOverrideUrlLoading(WebView view, String url);
	}
}
