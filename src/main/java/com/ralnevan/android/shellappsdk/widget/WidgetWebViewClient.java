package com.ralnevan.android.shellappsdk.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.util.Logger;

import java.util.Map;

public class WidgetWebViewClient extends NgcoreWebViewClient {
	/**
	 * Supplied by the owning dialog. The loading hooks check it for null, while the page, error,
	 * mailto and dismiss handlers call it directly.
	 */
	protected WidgetWebViewClient.WidgetDialogCallbacks callbacks;

	public WidgetWebViewClient(WebView webView, RalnevanContext context, WidgetWebViewClient.WidgetDialogCallbacks callbacks) {
		super(webView, context);
		this.callbacks = callbacks;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		Logger.verbose("WidgetWebViewClient", "onPageStarted=" + url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		Logger.verbose("WidgetWebViewClient", "onPageFinished(" + url + ")");
		// After each finished page, the back button reflects whether the web view has history to
		// go back to.
		callbacks.setLoadingState(false);
		callbacks.setBackButtonEnabled(view.canGoBack());
	}

	@Override
	protected void handleNgcoreCommand(WebView view, String command, Bundle headers) throws SDKException {
		Uri uri = Uri.parse(command);
		if (uri == null || uri.getPath() == null) {
			return; 
		}
		
		String path = uri.getPath();
		Logger.verbose("WidgetWebViewClient", "handleNgcoreCommand(" + command +"): "+path);
		
		if (path.equals("/dismiss_window")) {
			// The dialog is dismissed before the fragment is read, so an sdk_out URL opens after
			// the window is gone. For a fragment sdk_out=<encoded url>, the decoded value becomes
			// a VIEW intent, and a missing activity only logs a warning.
			callbacks.dismiss();
			
			final String encodedFragment = uri.getEncodedFragment();
			if (encodedFragment != null) {
				final Map<String, String> fragmentMap = parseQuery(encodedFragment);
				for (String key : fragmentMap.keySet()) {
					if ("sdk_out".equals(key)) {
					    final Uri ad_uri = Uri.parse(fragmentMap.get(key));
					    if (ad_uri == null) {
					        Logger.warn("WidgetWebViewClient", "Illegal url received as ad url:"+fragmentMap.get(key));
					        return;
					    } else {
					        final Intent intent = new Intent(
                                Intent.ACTION_VIEW,
                                ad_uri
                               );
                            try {
                                view.getContext().startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Logger.warn("WidgetWebViewClient", "No activity for ad url:" + ad_uri, e);
                            }
					    }
					}
				}
			}
		} else {
			super.handleNgcoreCommand(view, command, headers);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		// The base class forwards the error to the page listener and ends the loading state before
		// the dialog hears of it.
		super.onReceivedError(view, errorCode, description, failingUrl);
		Logger.error("WidgetWebViewClient", "onReceivedError" + errorCode + ":"
				+ description);
		Logger.verbose("WidgetWebViewClient", " in " + failingUrl);
		callbacks.onPageError(view);
	}
	
	@Override
	protected void handleMailto(String link) {
		// SENDTO with the mailto: URI as its data asks for a messaging app. It is started from the
		// callbacks' Activity.
		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse(link));
		try {
			callbacks.getActivity().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger.warn("WidgetWebViewClient", "No activity for mailto link:" + link, e);
		}
	}
	
	@Override
	protected void onLoadingStarted() {
		if (callbacks != null) {
			callbacks.showLoading();			
		}
	}
	
	@Override
	protected void onLoadingFinished() {
		if (callbacks != null) {
			callbacks.hideLoading();
		}				
	}
	
	
	public interface WidgetDialogCallbacks {
		
		public void onPageError(WebView webView);
		public void setBackButtonEnabled(boolean enabled);
		public void showLoading();
		public void hideLoading();
		public void setLoadingState(boolean isLoading);		
		public void dismiss();
		public Activity getActivity();
	}
}
