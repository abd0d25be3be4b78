/*
 * Configures a bridging WebView that fills its parent, runs JavaScript with DOM storage, hides
 * scrollbars, binds the activity's RalnevanContext and registers one bridge handler.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.actions.OpenUrlInBrowserAction;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

/**
 * Ralnevan custom WebView
 * Fixed layout parameters and some customized attributes
 */
public class RalnevanWebView2 extends JSBridgingWebView {

	/**
	 * Shared by every instance; both dimensions are MATCH_PARENT.
	 */
	private static final FrameLayout.LayoutParams LAYOUT_PARAMS = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
			LayoutParams.MATCH_PARENT);

	@SuppressLint("SetJavaScriptEnabled")
	public RalnevanWebView2(Context context) {
		super(context);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		setLayoutParams(LAYOUT_PARAMS);
		// The cast requires the context to be an Activity; any other context throws
		// ClassCastException.
		setRalnevanContext(RalnevanContext.getInstance((Activity) context));
		registerBridgeMethods();
	}

	private void registerBridgeMethods() {
		// Maps the bridge method name a page calls to the action class that handles it.
		registerHandler("ralnevan.ui.openURLInBrowser", OpenUrlInBrowserAction.class);
	}
}
