/*
 * WebView for the game screen that keeps navigation inside an allow list and lets page script call
 * native game functions. Each constructor, outside the layout editor, installs GameWebViewClient
 * and registers five bridge handlers under game.* names. The client opens any host missing from
 * DomainWhiteList in the browser, and passes page-finished and error events to the
 * NavigationListener when one is set. The handlers reach the activity and footer through the
 * fields set by setMainActivity and setFooterView, so those setters must be called before the page
 * invokes game.finish or a footer handler.
 */
package com.ralnevan.android.shellappsdk.shana;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.actions.BaseHandler;
import com.ralnevan.android.shellappsdk.actions.ResultCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebViewClient;

import org.json.JSONObject;

/**
 * ゲーム画面のWebView
 * ページの読み込み結果を NavigationListener に渡し、白リスト外のホストはブラウザで開く。
 * ページからはブリッジで終了確認・フッター切替・サウンドを呼べる（game.*）。
 */
public class GameWebView extends RalnevanWebView {

	public interface NavigationListener {
		void onPageFinished(WebView view, String url);
		void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
	}

	private GameActivity mMainActivity;
	private FooterView mFooterView;
	private NavigationListener mNavigationListener;

	public GameWebView(Context context) {
		super(context);
		// Returning here keeps the layout preview from installing the client and bridge handlers.
		if (isInEditMode()) return;
		init();
	}

	public GameWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) return;
		init();
	}

	public GameWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (isInEditMode()) return;
		init();
	}

	private void init() {
		setWebViewClient(new GameWebViewClient());
		// Handlers are registered by class; each one is static and finds its GameWebView by
		// casting the view passed to handle.
		registerHandler("game.finish", FinishHandler.class);
		registerHandler("game.updateFooter", UpdateFooterHandler.class);
		registerHandler("game.changeFooter", ChangeFooterHandler.class);
		registerHandler("game.playSound", PlaySoundHandler.class);
		registerHandler("game.stopSound", StopSoundHandler.class);
	}

	public void setMainActivity(GameActivity activity) {
		mMainActivity = activity;
	}

	public void setFooterView(FooterView footer) {
		mFooterView = footer;
	}

	public void setNavigationListener(NavigationListener listener) {
		mNavigationListener = listener;
	}

	private class GameWebViewClient extends RalnevanWebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// javascript: はリンクではないので常に実行する
			if (url.startsWith("javascript:")) {
				return false;
			}
			// URLs without a host, such as about:blank, skip the allow-list check and fall through
			// to the default handling.
			Uri uri = Uri.parse(url);
			String host = uri.getHost();
			// 白リスト外のホストはゲーム画面に読み込まずブラウザで開く
			if (host != null && !DomainWhiteList.getInstance(getContext()).contains(host)) {
				// Returning true stops the WebView from loading the URL itself.
				getRalnevanContext().openInBrowser(mMainActivity, uri);
				return true;
			}
			// Hosts on the list are left to RalnevanWebViewClient's handling.
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The base client's handling runs before the listener is told.
			super.onPageFinished(view, url);
			if (mNavigationListener != null) {
				mNavigationListener.onPageFinished(view, url);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// ローカルのエラーページを表示する
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (mNavigationListener != null) {
				mNavigationListener.onReceivedError(view, errorCode, description, failingUrl);
			}
		}
	}

	/** game.finish {} : 終了確認ダイアログを出す */
	public static class FinishHandler extends BaseHandler {
		@Override
		public void handle(JSBridgingWebView view, JSONObject params, ResultCallback callback) {
			super.handle(view, params, callback);
			((GameWebView) view).mMainActivity.confirmFinish();
			// Replies with an empty object once the dialog is requested; the user's answer is not
			// sent back to the page.
			callback.onResult(new JSONObject());
		}
	}

	/** game.updateFooter {mode} : FooterView.updateBaseView(mode) */
	public static class UpdateFooterHandler extends BaseHandler {
		@Override
		public void handle(JSBridgingWebView view, JSONObject params, ResultCallback callback) {
			super.handle(view, params, callback);
			((GameWebView) view).mFooterView.updateBaseView(params.optInt("mode"));
			callback.onResult(new JSONObject());
		}
	}

	/** game.changeFooter {mode, force} : FooterView.changeNativeView(mode, force) */
	public static class ChangeFooterHandler extends BaseHandler {
		@Override
		public void handle(JSBridgingWebView view, JSONObject params, ResultCallback callback) {
			super.handle(view, params, callback);
			((GameWebView) view).mFooterView.changeNativeView(params.optInt("mode"), params.optBoolean("force"));
			callback.onResult(new JSONObject());
		}
	}

	/** game.playSound {name, no = 0, loop = false} : 登録済みの音をトラック no で再生する */
	public static class PlaySoundHandler extends BaseHandler {
		@Override
		public void handle(JSBridgingWebView view, JSONObject params, ResultCallback callback) {
			super.handle(view, params, callback);
			// optInt and optBoolean default to 0 and false, so a call without no or loop plays on
			// track 0 once; a missing name gives an empty string.
			SACSound.getInstance(view.getContext()).playMusic(params.optInt("no"), params.optString("name"), params.optBoolean("loop"));
			callback.onResult(new JSONObject());
		}
	}

	/** game.stopSound {no = 0} : トラック no の音を止める */
	public static class StopSoundHandler extends BaseHandler {
		@Override
		public void handle(JSBridgingWebView view, JSONObject params, ResultCallback callback) {
			super.handle(view, params, callback);
			// A call without no stops track 0.
			SACSound.getInstance(view.getContext()).stopMusic(params.optInt("no"));
			callback.onResult(new JSONObject());
		}
	}
}
