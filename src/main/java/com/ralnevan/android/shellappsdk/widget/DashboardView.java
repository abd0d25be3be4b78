/*
 * Builds a panel that hosts a bridging WebView inside a layout inflated by resource name. A footer
 * holds close and back buttons and the app icon, and a progress view sits alongside. Construction
 * inflates the layout, inserts the WebView, looks up the footer and progress view, adds the tree
 * to this frame, and then wires the clicks. The footer hides while the soft keyboard is up. Back
 * presses step through WebView history before falling through to normal key handling.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnevan.android.shellappsdk.util.Logger;

public class DashboardView extends SoftKeyboardDetectingFrameLayout {

	public interface BackToGameListener {
		void onBackToGameClicked(DashboardView dashboard);
	}

	private WebView webView;
	private RelativeLayout rootLayout;
	private ImageButton closeButton;
	private ImageButton backButton;
	private View footerView;
	private LinearLayout progressView;
	/**
	 * Package-visible. While it is null, the close button does nothing.
	 */
	BackToGameListener backToGameListener;

	public DashboardView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Overridable factory called from the constructor, so an override runs before any subclass
	 * field initializers.
	 */
	protected WebView createWebView(Context context) {
		return new RalnevanWebView2(context);
	}

	private void init(Context context) {
		webView = createWebView(context);
		// setLayerType exists from API 11, hence the version check; the WebView is forced to
		// render in software.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setSoftwareLayer(webView);

		// Resources are looked up by name at run time. getIdentifier returns 0 for a missing name,
		// and inflating id 0 throws, so the hosting app must ship this layout.
		int layoutRes = context.getResources().getIdentifier("ralnevan_sas_dialog", "layout", context.getPackageName());
		rootLayout = (RelativeLayout) LayoutInflater.from(context).inflate(layoutRes, null);
		LinearLayout webViewHolder = (LinearLayout) rootLayout.findViewById(context.getResources().getIdentifier("ralnevan_sas_dialog_webview_holder", "id", context.getPackageName()));
		if (webViewHolder != null) {
			webViewHolder.addView(webView);
		} else {
			Logger.warn("DashboardView", "Webview holder is null!!");
		}

		// Must run before setupClickListeners, which reads the buttons found here.
		setupFooter(context);

		int id = getResourceId(context, "ralnevan_sas_dialog_progress_view");
		progressView = (LinearLayout) rootLayout.findViewById(id);
		// Starts hidden; INVISIBLE keeps the view's space in the layout.
		hideProgress();

		setListener(new KeyboardVisibilityListener() {

			@Override
			public void onKeyboardVisibilityChanged(boolean visible) {
				if (visible) {
					//When soft keyboard is visible, hide the fixed footer
					if (footerView != null) {
						footerView.setVisibility(View.GONE);
					}
				} else {
					//Soft keyboard is hiden, restore to the original state
					if (footerView != null) {
						footerView.setVisibility(View.VISIBLE);
					}
				}

			}
		});

		addView(rootLayout);
		setupClickListeners();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setSoftwareLayer(View v) {
		v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	private void setupClickListeners() {
		if (closeButton != null) {
			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					handleBackToGame();
				}
			});
		}
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Does nothing when the WebView has no history, for example on its first page.
					if (webView.canGoBack()) {
						webView.goBack();
					}
				}
			});
		}
	}

	private void setupFooter(Context context) {
		int id = getResourceId(context, "ralnevan_sas_dialog_footer");
		footerView = rootLayout.findViewById(id);
		closeButton = findImageButton(getResourceId(context, "ralnevan_sas_dialog_close"));
		backButton = findImageButton(getResourceId(context, "ralnevan_sas_dialog_back"));
		// backButton is used without a null check, so the layout must include
		// ralnevan_sas_dialog_back. It starts disabled until setBackButtonEnabled is called.
		backButton.setEnabled(false);
		ImageView iconView = (ImageView) rootLayout.findViewById(getResourceId(context, "ralnevan_sas_dialog_game_icon"));
		if (iconView != null) {
			PackageManager pm = context.getPackageManager();
			Drawable icon = pm.getApplicationIcon(context.getApplicationInfo());
			iconView.setImageDrawable(icon);
		}
	}

	private void handleBackToGame() {
		if (backToGameListener != null) {
			backToGameListener.onBackToGameClicked(this);
		}
	}

	public void setOnBackToGameClickedListener(BackToGameListener l) {
		backToGameListener = l;
	}

	public void showProgress() {
		if (progressView != null) {
			progressView.setVisibility(View.VISIBLE);
		}
	}

	public void hideProgress() {
		if (progressView != null) {
			progressView.setVisibility(View.INVISIBLE);
		}
	}

	private ImageButton findImageButton(int id) {
		return (ImageButton) rootLayout.findViewById(id);
	}

	private int getResourceId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	public void setBackButtonEnabled(boolean isEnabled) {
		backButton.setEnabled(isEnabled);
	}

	public WebView getWebView() {
		return webView;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_BACK:
						// Only a back key-down is consumed, and only while this view is shown and
						// the WebView has history. Otherwise the event passes to the default
						// dispatch.
						if (isShown() && webView.canGoBack()) {
							webView.goBack();
							return true;
						}
						break;
				}
				break;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Picks a translucent theme without a title bar to match the parent. A context that is not an
	 * Activity, or a parent with a fullscreen window, gives the fullscreen variant. Example: a
	 * window whose flags lack FLAG_FULLSCREEN makes the mask test equal 0, so the theme becomes
	 * Theme_Translucent_NoTitleBar.
	 */
	public static int getDialogTheme(Context context) {
		// Because a dialog own activity context with the theme attribute, we decide to which theme resource is using by the parent.
		int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
		Activity parentActivity = null;
		try {
			parentActivity = (Activity) context;
		} catch (ClassCastException e) {
			Logger.warn("DashboardView", "Received context is not a activity.", e);
			return theme;
		}
		// A null window keeps the fullscreen default.
		if (parentActivity.getWindow() == null) {
			Logger.warn("DashboardView", "Parent activity is not visible.");
		} else {
			if ((parentActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
				Logger.debug("DashboardView", "The parent of Dialog is fullscreen.");
			} else {
				Logger.debug("DashboardView", "The parent of Dialog is not fullscreen.");
				theme = android.R.style.Theme_Translucent_NoTitleBar;
			}
		}
		return theme;
	}
}
