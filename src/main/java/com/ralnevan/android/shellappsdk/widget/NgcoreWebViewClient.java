package com.ralnevan.android.shellappsdk.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.ServerConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.util.ResourceUtils;
import com.ralnevan.android.shellappsdk.util.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class NgcoreWebViewClient extends BaseWebViewClient {
	/**
	 * The view this client drives. Its context must be an Activity, because loadUrl casts it, and
	 * it supplies the PackageManager and package name that the launch commands use.
	 */
	private WebView webView;
	/**
	 * Optional hooks consulted before this client's own handling. Null means no listener, and each
	 * use checks for it.
	 */
	protected BaseWebViewClient.PageListener pageListener = null;
	private RalnevanContext ralnevanContext;

	public NgcoreWebViewClient(WebView webView, RalnevanContext ralnevanContext) {
		this.webView = webView;
		this.ralnevanContext = ralnevanContext;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Logger.verbose("JPWebViewClient", "webView.shouldOverrideUrlLoading=" + url);
		if (pageListener != null && pageListener.shouldOverrideUrlLoading(view, url)) {
			return true;
		}

		if (url != null && url.startsWith("ngcore://")) {
			try {
				handleNgcoreUrl(view, url);
			} catch (SDKException e) {
				Logger.warn("JPWebViewClient", "Unexpected exception is found.", e);
			}
			Logger.verbose("JPWebViewClient", "shouldOverrideUrlLoading return true `" + url);
			return true;

		}
		
		// mailto:link support.
		if (url.startsWith("mailto:")) {
			handleMailto(url);
			return true;
		}
		
		Logger.verbose("JPWebViewClient", "shouldOverrideUrlLoading delegate to super" + url);
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Logger.verbose("JPWebViewClient", "onPageStarted=" + url);
		// A URL that fails the non-file check is stopped before it loads and reported to the
		// listener as ERROR_BAD_URL. onLoadingStarted is skipped, so no loading state begins for
		// it.
		if (!UrlUtils.isNonFileUrl(url)) {
			Logger.error("JPWebViewClient", "Could not load the url:" + url);
			view.stopLoading();
			if (null != pageListener) {
				pageListener.onReceivedError(
						webView,
						ERROR_BAD_URL,
						"Could not load the url via the SDK.", url);
			}
			return;
		}
		if (pageListener != null) {
			pageListener.onPageStarted(view, url, favicon);
		}
		// The listener is told first, then the subclass loading hook, then the base class.
		onLoadingStarted();
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		Logger.verbose("JPWebViewClient", "onLoadResource=" + url);
		// Rejected resources are reported to the listener as ERROR_BAD_URL and are not passed to
		// super.
		if (!UrlUtils.isNonFileUrl(url)) {
			Logger.error("JPWebViewClient", "Could not load the resource url:" + url);
			if (null != pageListener) {
				pageListener.onReceivedError(
						webView,
						ERROR_BAD_URL,
						"Could not load the resource url via the SDK.", url);
			}
			return;
		}
		super.onLoadResource(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Logger.verbose("JPWebViewClient", "onPageFinished.url=" + url);
		if (pageListener != null) {
			pageListener.onPageFinished(view, url);
		}
		super.onPageFinished(view, url);
		// Cookies from the finished page are synced to storage before the loading hook reports
		// completion.
		CookieSyncManager.getInstance().sync();
		onLoadingFinished();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		Logger.error("JPWebViewClient", "onReceivedError" + errorCode + ":" + description);
		Logger.verbose("JPWebViewClient", " in " + failingUrl);
		if (pageListener != null) {
			pageListener.onReceivedError(view, errorCode, description,
					failingUrl);
		}
		// A failed load also ends the loading state through onLoadingFinished.
		onLoadingFinished();
	}

	/**
	 * Shows the dialog with only the generic connection message and no retry action.
	 */
	protected void showConnectionError(final Activity activity) {
		showConnectionErrorDialog(activity, null, null);
	}

	/**
	 * Builds the body from the localized connection-error string and adds message on a new line
	 * when it is given. The OK button calls callback.retry, or does nothing when callback is null.
	 * For example, the message "timeout" yields the generic text, a line break, then "timeout".
	 */
	void showConnectionErrorDialog(final Activity activity, String message, final RetryCallback callback) {
		String serverConnectionError = activity.getString(ResourceUtils
				.getStringResourceId(activity,
						"ralnevan_sas_please_check_your_internet_connection"));
		String msg = message == null ? serverConnectionError : serverConnectionError + "\n" + message;
		ralnevanContext.getWidgetManager().showConfirm(
				activity,
				activity.getString(ResourceUtils.getStringResourceId(activity,
						"ralnevan_sas_server_connection_error")),
				msg,
				activity.getString(ResourceUtils.getStringResourceId(activity,
						"ralnevan_sas_ok")), new ConfirmDialogController.ConfirmListener() {					
					@Override
					public void onConfirm() {
						if (callback != null) {
							callback.retry();
						}
					}
				});
	}
	
	public void loadUrl(final String url) {
		loadUrl(url, null);
	}

	public void loadUrl(final String url,
			final BaseWebViewClient.PageListener listener) {
		// Only web URLs are loaded. A rejected URL is reported to the given listener, and the
		// current pageListener stays unchanged.
		if (!UrlUtils.isWebUrl(url)) {
			Logger.error("JPWebViewClient", "Could not load the url:" + url);
			if (null != listener) {
				listener.onReceivedError(webView, ERROR_BAD_URL,
						"Could not load the url via the SDK.", url);
			}
			return;
		}
		// The listener is installed before the finishing check, so it replaces the previous one
		// even when the load is then abandoned.
		setPageListener(listener);
		final Activity activity = (Activity) webView.getContext();
		// A finishing Activity cannot host the load, so the listener gets ERROR_UNKNOWN instead.
		if (activity.isFinishing()) {
			Logger.error("JPWebViewClient", "Activity is finishing");
			if (null != listener) {
				listener.onReceivedError(webView, ERROR_UNKNOWN, "Activity is finishing",
						url);
			}
			return;
		}
		try {
			Logger.verbose("JPWebViewClient", "loadUrl.url=" + url);
			// The load is posted to the UI thread, so callers on any thread can use this method.
			// If posting throws, the loading state is closed and the connection-error dialog is
			// shown.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					webView.loadUrl(url);
				}
			});
		} catch (Exception e) {
			Logger.warn("JPWebViewClient", "loadUrl Error", e);
			onLoadingFinished();
			showConnectionError(activity);
		}
	}

	public void setPageListener(BaseWebViewClient.PageListener listener) {
		pageListener = listener;
	}
	
	void handleNgcoreUrl(WebView view, String url) throws SDKException {
		handleNgcoreCommand(view, url, null);
	}

	/**
	 * Dispatches on URL prefix, checked in this order, and a URL that matches none of them is
	 * ignored. The out and can_launch commands parse the whole URL through UrlUtils. The
	 * webview_api and open_with_new_view commands read key-value pairs from the fragment after
	 * '#'.
	 */
	protected void handleNgcoreCommand(WebView view, String url,
			Bundle headers) throws SDKException {
		Logger.verbose("JPWebViewClient", "handleNgcoreCommand command=" + url);
		if (url.startsWith("ngcore:///out")) {
			handleOutCommand(url);
		} else if (url.startsWith("ngcore:///can_launch")) {
			handleCanLaunch(view, url);
		} else if (url.startsWith("ngcore:///get_account")) {
			handleGetAccount(view);
		} else if (url
				.startsWith("ngcore:///webview_api")) {
			Uri uri = Uri.parse(url);
			String encodedFragment = uri.getEncodedFragment();
			Map<String, String> fragmentMap = parseQuery(encodedFragment);
			String command_name = fragmentMap.get("command");
			// Only a command value of can_execute_onetime_command gets a reply, which calls
			// recv_can_execute_onetime_command(1) in the page.
			if (command_name != null
					&& command_name.equals("can_execute_onetime_command")) {
				webView
						.loadUrl("javascript: recv_can_execute_onetime_command(1)");
			}
		} else if (url
				.startsWith("ngcore:///open_with_new_view")) {
			Uri uri = Uri.parse(url);
			String encodedFragment = uri.getEncodedFragment();
			Map<String, String> fragmentMap = parseQuery(encodedFragment);
			String openUrl = fragmentMap.get("url");
			if (openUrl != null) {
				// The one-argument loadUrl passes a null listener. Opening a web URL this way
				// therefore clears the current pageListener.
				loadUrl(openUrl);
			}
		}
	}

	/**
	 * Splits on '&', then splits each part at its first '=' and URL-decodes both sides. Parts
	 * without '=' are dropped, and a repeated key keeps its last value. For example,
	 * "command=x&flag&u=a%3Db" gives {command=x, u=a=b}. Null input returns null.
	 */
	protected HashMap<String, String> parseQuery(String location) {
		if (location == null)
			return null;
		HashMap<String, String> params = new HashMap<String, String>();
		for (String param : location.split("&")) {
			String pair[] = param.split("=", 2);
			if (pair.length == 2) {
				params.put(Uri.decode(pair[0]), Uri.decode(pair[1]));
			}
		}
		return params;
	}

	/**
	 * Answers the page with can_launch(n). With a colon-separated packages list, n is the 1-based
	 * position of the first listed package that can handle a VIEW intent for url, or 0 if none
	 * can. Without the list, n is 1 if any installed activity handles the URL, and 0 otherwise.
	 * For example, packages "p.a:p.b" with only p.b able to handle the URL gives can_launch(2). A
	 * command without url gets no reply.
	 */
	protected void handleCanLaunch(WebView view, String command) {
		Bundle urlBundle = UrlUtils.parseUrlToBundle(command);
		Logger.verbose("JPWebViewClient", "urlBundle=" + urlBundle);
		if (!urlBundle.containsKey("url"))
			return;

		String url = urlBundle.getString("url");
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		List<ResolveInfo> installAppList = webView.getContext()
				.getPackageManager().queryIntentActivities(intent, 0);
		Logger.debug("JPWebViewClient", "installAppList" + installAppList);
		List<String> packageNameList = new ArrayList<String>();
		for (ResolveInfo info : installAppList) {
			packageNameList.add(info.activityInfo.packageName);
		}
		String[] packageNames = null;
		if (urlBundle.containsKey("packages")) {
			String packages = urlBundle.getString("packages");
			if (packages != null && packages.length() > 0) {
				packageNames = packages.split(":");
			}
		}
		int found = 0; // matched packageCount
		if (packageNames != null) {
			for (int i = 0; i < packageNames.length; i++) {
				Logger.debug("JPWebViewClient", "packageName=" + packageNames[i]);
				if (packageNameList.contains(packageNames[i])) {
					found = i + 1;
					break;
				}
			}
		} else {
			if (packageNameList.size() > 0) { //found
				found = 1;
			}
		}

		String canLaunchScript = "javascript:can_launch(" + found + ");";

		view.loadUrl(canLaunchScript);
		Logger.verbose("JPWebViewClient", "loading url:" + canLaunchScript);
		return;
	}

	/**
	 * Opens url with a VIEW intent after checking which installed activities resolve it. With a
	 * packages list, the launch goes to the first listed package that resolves. Without the list,
	 * the intent is started unrestricted if anything resolves. When nothing matches, a toast says
	 * the app is not installed and nothing is launched.
	 */
	protected void handleOutCommand(String command) throws SDKException {
		Bundle urlBundle = UrlUtils.parseUrlToBundle(command);
		Logger.verbose("JPWebViewClient", "urlBundle=" + urlBundle);
		if (!urlBundle.containsKey("url")) {
			return;
		}

		String url = urlBundle.getString("url");
		Uri uri = Uri.parse(url);

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// For the ralnevan-jp scheme, the host app's own package name is appended as a packageName
		// parameter, and the intent is rebuilt from that URI.
		if (intent.getScheme().equals("ralnevan-jp")) {
			uri = Uri.parse(url + "&packageName="
					+ webView.getContext().getPackageName());
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}
		Logger.verbose("JPWebViewClient", "handleNgcoreCommand out uri=" + uri);
		Logger.verbose("JPWebViewClient", "handleNgcoreCommand out intent="
				+ intent);
		List<ResolveInfo> installAppList = webView.getContext()
				.getPackageManager().queryIntentActivities(intent, 0);
		Logger.debug("JPWebViewClient", "installAppList" + installAppList);
		List<String> packageNameList = new ArrayList<String>();
		for (ResolveInfo info : installAppList) {
			packageNameList.add(info.activityInfo.packageName);
			Logger.debug("JPWebViewClient", " packageNameList.add("
					+ info.activityInfo.packageName);
		}
		String[] packageNames = null;
		if (urlBundle.containsKey("packages")) {
			String packages = urlBundle.getString("packages");
			if (packages != null && packages.length() > 0) {
				packageNames = packages.split(":");
			}
		}

		if (packageNames != null) {
			boolean found = false;
			for (int i = 0; i < packageNames.length; i++) {
				Logger.debug("JPWebViewClient", "startActivity packageName=" + packageNames[i]);
				if (packageNameList.contains(packageNames[i])) {
					found = true;
					Logger.debug("JPWebViewClient", "startActivity packageName found");
					// Setting the package makes the launch go to the matched app rather than to
					// any other handler of the URI.
					intent.setPackage(packageNames[i]);
					webView.getContext().startActivity(intent);
					break;
				}
			}
			if (found == false) {
				Logger.debug("JPWebViewClient", "No available activity for"
						+ intent);
				Context context = webView.getContext();
				Toast
						.makeText(
								context,
								ResourceUtils
										.getStringResource(
												context,
												"ralnevan_sas_corresponding_app_has_not_been_installed_on_the_device"),
								Toast.LENGTH_SHORT).show();
			}
		} else {
			if (packageNameList.size() > 0) {
				webView.getContext().startActivity(intent);
			} else {
				Logger.debug("JPWebViewClient", "No available activity for" + intent);
				Context context = webView.getContext();
				Toast.makeText(
								context,
								ResourceUtils
										.getStringResource(
												context,
												"ralnevan_sas_corresponding_app_has_not_been_installed_on_the_device"),
								Toast.LENGTH_SHORT).show();
			}
		}

		return;
	}

	protected void handleGetAccount(WebView view) throws SDKException {
		// The account name goes only to the platform's own pages, never to other content in the
		// web view.
		if (!isPlatformPage(view.getUrl())) {
			return;
		}
		// Only the first account of type com.google is sent, through get_account('name'). With no
		// such account the page gets no reply, and a SecurityException from the account lookup is
		// printed and swallowed.
		try {
			Account account = null;
			AccountManager mgr = AccountManager.get(webView.getContext()
					.getApplicationContext());
			final Account[] accounts = mgr.getAccounts();
			final int N = accounts.length;
			for (int i = 0; i < N; i++) {
				account = accounts[i];
				if (account.type.equals("com.google")) {
					view.loadUrl("javascript:get_account('" + account.name
							+ "');");
					break;
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True when the page's origin equals the origin of either the widget server or the connect
	 * server in the session's ServerConfig. Configured origins without a scheme are skipped, and a
	 * null page URL is parsed as the text "null".
	 */
	private boolean isPlatformPage(String pageUrl) {
		final ServerConfig config = RalnevanSession.getInstance(ralnevanContext.getAppContext()).getServerConfig();
		final Uri page = Uri.parse(String.valueOf(pageUrl));
		for (String origin : new String[] {config.getWidgetOrigin(), config.getConnectOrigin()}) {
			final Uri trusted = Uri.parse(origin);
			if (trusted.getScheme() != null && RalnevanUtils.getOrigin(trusted).equals(RalnevanUtils.getOrigin(page))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Handle mailto: link. By default, this method only logs a warning. A user needs to override this method to handle mailto: link
	 * in an appropriate way.
	 */
	protected void handleMailto(String url) {
		Logger.warn("JPWebViewClient", "mailto: link detected. handleMailtoLink need to be overridden.");
	}

	/**
	 * Called from onPageStarted for pages that pass the URL check.
	 */
	protected abstract void onLoadingStarted();

	/**
	 * Called after onPageFinished, after onReceivedError, and when posting a loadUrl fails.
	 */
	protected abstract void onLoadingFinished();

	/**
	 * Run when the user presses OK in the connection-error dialog.
	 */
	public interface RetryCallback {
		void retry();
	}
	
	/**
	 * A listener that does nothing. Its shouldOverrideUrlLoading returns false, so every URL still
	 * reaches this client's own handling.
	 */
	public static class NoOpPageListener implements PageListener {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// NO-OP default implementation
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// NO-OP default implementation
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// NO-OP default implementation
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// NO-OP default implementation
			return false;
		}
	}
}
