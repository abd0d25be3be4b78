package com.ralnevan.android.shellappsdk.webkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralnevan.android.shellappsdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView callbacks for the Ralnevan shell: turns ralnevan-client-bridge URLs into JSBridge calls,
 * answers HTTP auth from stored or prompted credentials, and replaces failed loads with a local
 * error page.
 */
public class RalnevanWebViewClient extends WebViewClient {

	private JSBridge bridge;

	/**
	 * Must be set before any bridge URL arrives; dispatchBridgeMessage calls this.bridge without a
	 * null check.
	 */
	void setBridge(JSBridge bridge) {
		this.bridge = bridge;
	}

	/**
	 * Give an application the chance to handle the url itself. If the returned value is TRUE, WebView will not load the url. Otherwise,
	 * WebView will pass the url to the default handler.
	 * 
	 * If this method returns TRUE, do not call the WebView instance again unless you post a message back to the event loop. Otherwise, it will
	 * cancel the current load.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Only ralnevan-client-bridge URLs whose fragment parses as a JSON object become messages;
		// everything else falls through to the default handling.
		JSONObject msg = parseBridgeMessage(url);
		if (msg == null)
			return super.shouldOverrideUrlLoading(view, url);
		else {
			// Passes the page's current URL rather than the bridge URL, so the bridge sees which
			// page sent the message.
			dispatchBridgeMessage(view, view.getUrl(), msg);
			// Returning true keeps the WebView from trying to navigate to the bridge scheme.
			return true;
		}
	}

	@Override
	public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {

		String username = null;
		String password = null;

		// Use the {@link WebView.getHttpAuthUsernamePassword WebView.getHttpAuthUsernamePassword} function to retrieve any previously set
		// value.
		if (handler.useHttpAuthUsernamePassword() && view != null) {
			String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
			// Stored credentials are used only when both a name and a password are present;
			// otherwise the user is prompted.
			if (credentials != null && credentials.length == 2) {
				username = credentials[0];
				password = credentials[1];
			}
		}

		if (username != null && password != null) {
			handler.proceed(username, password);
		} else {
			showAuthDialog(view, handler, host, realm);
		}
	}

	@Override
	public void onPageFinished(WebView webView, String url) {
		super.onPageFinished(webView, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Stops the failed load before the error page replaces it.
		view.stopLoading();
		showErrorPage(view, failingUrl);
	}

	private void showErrorPage(WebView view, String url) {
		StringBuilder builder = new StringBuilder();
		builder.append("<html>");
		builder.append("<head>");
		builder.append("<meta name='viewport' content='width=device-width, initial-scale=1.0, user-scalable=no'>");
		builder.append("</head>");
		builder.append("<body>");
		builder.append("<h1>ネットワークエラー</h1>");
		builder.append("<p>インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。</p>");
		builder.append("<p>");
		builder.append("<a href=\"");
		// The failing URL is HTML-encoded so quotes or angle brackets in it cannot break out of
		// the href attribute.
		builder.append(TextUtils.htmlEncode(url));
		builder.append("\">再読み込み</a>");
		builder.append("</p>");
		builder.append("</body>");
		builder.append("</html>");
		// The failing URL is both the base URL and the history URL, so the reload link and Back
		// both target the page that failed.
		view.loadDataWithBaseURL(url, builder.toString(), "text/html", "UTF-8", url);
	}

	private void showAuthDialog(final WebView webView, final HttpAuthHandler handler, final String host, final String realm) {
		// Assumes the WebView was built with an Activity context; any other context makes this
		// cast throw.
		final Activity activity = (Activity) webView.getContext();
		// A dialog cannot be shown for a finishing activity, so the request is cancelled rather
		// than left pending.
		if (activity.isFinishing()) {
			Logger.error(RalnevanWebViewClient.class.getSimpleName(), "Failed to show a dialog because activity is finishing");
			handler.cancel();
			return;
		}

		final EditText nameText = new EditText(activity);
		nameText.setHint("Name");
		nameText.setInputType(InputType.TYPE_CLASS_TEXT);

		final EditText passwordText = new EditText(activity);
		passwordText.setHint("Password");
		passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		final LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(nameText);
		layout.addView(passwordText);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		AlertDialog dialog = builder
				.setTitle("User Authentication")
				.setCancelable(false)
				.setView(layout)
				.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = nameText.getText().toString();
						String password = passwordText.getText().toString();
						// Saves the entered credentials so the next request for this host and
						// realm can proceed without a prompt.
						webView.setHttpAuthUsernamePassword(host, realm, name, password);
						handler.proceed(name, password);
						dialog.dismiss();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
						dialog.dismiss();
					}
				})
				.create();

		dialog.show();
	}

	private JSONObject parseBridgeMessage(String url) {
		Uri uri = Uri.parse(url);
		if ("ralnevan-client-bridge".equals(uri.getScheme())) {
			try {
				String msg = uri.getFragment();
				// A bridge URL with no fragment yields null and is treated as an ordinary URL.
				return msg == null ? null : new JSONObject(msg);
			} catch (JSONException e) {
				Logger.warn("RalnevanWebViewClient", "Bad bridge message", e);
			}
		}
		return null;
	}

	private void dispatchBridgeMessage(final WebView view, String currentUrl, JSONObject msg) {
		try {
			// The id is optional; without it the call runs but no response is ever sent back to
			// the page.
			final String id = msg.optString("id", null);
			// method and params are required; if either is missing the JSONException is logged and
			// the message is dropped.
			String msgName = msg.getString("method");
			JSONObject params = msg.getJSONObject("params");

			JSBridgeResponse response = new JSBridgeResponse() {
				@Override
				public void submit(JSONObject resultJSON) {
					if (id != null) {
						sendBridgeResponse(view, id, resultJSON);
					}
				}
			};
			Logger.verbose("RalnevanWebViewClient", "received bridge message for " + id + ": " + msgName + ", " + params);
			this.bridge.invoke(msgName, params, response, currentUrl);
		} catch (JSONException e) {
			Logger.warn("RalnevanWebViewClient", "Bad bridge message", e);
		}
	}

	private void sendBridgeResponse(WebView view, String id, JSONObject result) {
		JSONObject msg = new JSONObject();
		try {
			msg.put("id", id);
			msg.put("result", result);
		} catch (JSONException e) {
			Logger.warn("RalnevanWebViewClient", "Bad bridge response", e);
			return;
		}

		Logger.verbose("RalnevanWebViewClient", "sending bridge response for " + id + ": " + result);
		// Delivers the result by running script in the page, which must define
		// ralnevan.bridge.android.invokeResponseCallback.
		view.loadUrl("javascript:ralnevan.bridge.android.invokeResponseCallback(" + msg.toString() + ");");
	}
}
