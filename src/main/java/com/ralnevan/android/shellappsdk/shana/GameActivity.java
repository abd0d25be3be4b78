/*
 * Hosts a web game in a GameWebView and ties it to the Activity lifecycle. onCreate wires up the
 * SDK context, the ad SDK manager, the footer, a splash overlay, billing and sound assets, then
 * loads the url resource. The splash is removed when the first page finishes or fails, and a
 * launch event is sent once the WebView's session reports its tracking cookie. onPause sets
 * isStatusPause and onResume clears it; onWindowFocusChanged reads that flag so the WebView and
 * its timers pause only when the Activity is both paused and unfocused, and resume only when it is
 * focused and not paused. The back key is always handed to the page's script, and confirmFinish
 * shows a dialog whose OK button stops music and finishes the Activity.
 */
package com.ralnevan.android.shellappsdk.shana;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.api.AdEventReporter;
import com.ralnevan.android.shellappsdk.api.LaunchEvent;
import com.ralnevan.android.shellappsdk.api.RemoteNotification;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationListener;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationPayload;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.session.TrackingEventListener;

/**
 * アクティビティのコールバックメソッド定義
 *　ライフサイクルに基づく状態遷移のエントリー部分
 *
 */
public class GameActivity extends Activity
{
    private static final String TAG = "GameActivity";

    /**
     * Dialog id that confirmFinish passes to showDialog and that onCreateDialog matches; any other
     * id yields no dialog.
     */
    private static final int FINISH_DIALOG = 255;

    private SplashScreenController mSplashScreenController;

    private RalnevanContext mRalnevanContext;
    private AdvSDKManager mAdvSDKManager;
    private GameWebView mWebView;
    private FooterView mFooter;
    /**
     * Set true by onPause and false at the end of onResume; onWindowFocusChanged combines it with
     * the focus flag to decide whether to pause or resume the WebView.
     */
    private boolean isStatusPause = false;

    private FrameLayout mMainFrameLayout;

    /* 各コールバックメソッドの呼び出し
     * アプリログ「sendLaunch」や「sendFirstLaunch」の呼び出しが含まれています。
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// タイトル非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set before the findViewById calls below, since mainFrame, webView and
        // footer all come from it.
        this.setContentView(Res.layout("main"));

        if (SACUtils.checkPlayServices(this)) {
        }

		setVolumeControlStream (AudioManager.STREAM_MUSIC) ;
        // APIキー設定
		mRalnevanContext = RalnevanContext.getInstance(this);
		mRalnevanContext.setClientCredentials("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");

		mAdvSDKManager = new AdvSDKManager(this);
		mAdvSDKManager.initSDK();

        // View初期化
        mMainFrameLayout = (FrameLayout)findViewById(Res.id("mainFrame"));
        //Webviewを既定のサイズに変更
        changeMainViewSize(mMainFrameLayout);
        mMainFrameLayout.setVisibility(View.VISIBLE);

        mAdvSDKManager.sendFirstLaunch();
        mWebView = (GameWebView) findViewById(Res.id("webView"));
        setupWebView(mWebView);
        mWebView.setMainActivity(this);

        mFooter = (FooterView) findViewById(Res.id("footer"));
        mFooter.setWebView(mWebView);
        mWebView.setFooterView(mFooter);

        // Show the splash screen
        mSplashScreenController = new SplashScreenController();
        // Added after setContentView through addContentView, so the splash sits above the main
        // layout until a navigation callback from setupWebView removes it.
        mSplashScreenController.showSplashScreen(this);
        // The launching intent is handled here; later intents arrive through onNewIntent.
        handleIntent(getIntent()); // intentを処理
        mRalnevanContext.getBillingController().bindBillingService(this);

        // 効果音の登録
        registerSoundAssets();

        String url = this.getResources().getString(Res.string("url"));
		// The start URL's host is inserted into the domain whitelist before loadUrl, so it is
		// already present when the first page loads.
		DomainWhiteList domainWhiteList = DomainWhiteList.getInstance(this);
		String apiHost = Uri.parse(url).getHost();
		domainWhiteList.insert(apiHost);

        // WebViewにロードするURLを指定
        mWebView.loadUrl(url);

        // sendFirstLaunch is also called on every onResume, while sendLaunch is called only here,
        // after the start URL has been requested.
        mAdvSDKManager.sendLaunch();
    }

    @Override
    public void onDestroy() {
    	// The footer reference is dropped and the WebView destroyed first; a failure to unbind
    	// billing is only printed, so SACSound.release and super.onDestroy still run.
    	mFooter = null;
    	mWebView.destroy();
		try {
			mRalnevanContext.getBillingController().unbindBillingService(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SACSound.release();
	    super.onDestroy();
	}

    @Override
    public void onNewIntent(Intent intent) {
    	// Store the new intent (so that getIntent() returns it later on)
    	handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
    	// setIntent makes later getIntent calls return this intent, and the SDK receiver then sees
    	// it; a payload is extracted and logged only when the intent carries extras.
    	setIntent(intent);
        // Pass intent to Ralnevan SDK Intent handler
        mRalnevanContext.getCallbackIntentReceiver().onReceiveIntent(intent);
        Bundle payload = intent.getExtras();
        if (payload != null) {
            RemoteNotificationPayload extractedPayload = RemoteNotification.extractPayloadFromIntent(intent);
            Log.i(TAG, "Received Remote Notification payload via intent: " + extractedPayload);
        }
    }

    @Override
    public void onResume() {
    	super.onResume();

    	// Play Services are checked again on each resume, except on an emulator.
    	if (!SACUtils.isAndroidEmulator()) {
            SACUtils.checkPlayServices(this);
    	}

    	mAdvSDKManager.sendFirstLaunch();
        // Make sure no more intents are hanging around
        mRalnevanContext.getCallbackIntentReceiver().cancel();
        // Register own listener again
        RemoteNotification.setRemoteNotificationListener(new RemoteNotificationListener() {
			@Override
			public void handleReceive(Context context, Intent intent) {
				// Should always parse the intent first to extract the payload
		        final RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(intent);
		        // Do some processing in the UI thread
				GameActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "Received Remote Notification at foreground: " + payload);
					}
				});
			}
		});
    	// Sound resumes here only if the window already has focus; otherwise onWindowFocusChanged
    	// resumes it when focus arrives, because by then isStatusPause is false.
    	if (this.hasWindowFocus()) {
        	SACSound.getInstance(this).onResume();
    	}
    	isStatusPause = false;
    }

    @Override
    public void onPause() {
    	super.onPause();

        // Reset remote notification listener, since it is registered again on each onResume()
        RemoteNotification.setRemoteNotificationListener(null);
    	// Sound is paused on every onPause regardless of focus, while the WebView itself is paused
    	// only in onWindowFocusChanged.
    	SACSound.getInstance(this).onPause();
    	isStatusPause = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	// Example: after onResume, gaining focus gives hasFocus true and isStatusPause false, so
    	// the WebView is shown and resumed; after onPause, losing focus takes the second branch,
    	// which pauses and hides it. Losing focus while still resumed, such as when a dialog
    	// opens, matches neither branch, and the WebView keeps running.
    	if (hasFocus && !isStatusPause) {
        	SACSound.getInstance(this).onResume();
    		if (mWebView != null) {
	    		// onResume is invoked by reflection; any exception from the lookup or the call is
	    		// printed and skips the rest of the block.
	    		try {
	    			mWebView.setVisibility(View.VISIBLE);
	    			// WebViewの処理とタイマーを再開
	    	        GameWebView.class.getMethod("onResume").invoke(mWebView);
	    	        mWebView.resumeTimers();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
			}
    	} else if (!hasFocus && isStatusPause) {
    		if (mWebView != null) {
	    		try {
    	        	// The pause branch mirrors the resume branch in reverse: the WebView is
    	        	// paused, its timers are stopped, then it is hidden.
    	        	GameWebView.class.getMethod("onPause").invoke(mWebView);
    		    	mWebView.pauseTimers();
    		    	mWebView.setVisibility(View.INVISIBLE);
    			} catch (Exception e) {
	    			e.printStackTrace();
	    		}
			}
    	}

    	super.onWindowFocusChanged(hasFocus);
	}

	// 「戻る」ハードウェアキーがタッチされると、呼び出されます。
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret;
		// Every back key-down is consumed here, so the default back handling never closes the
		// Activity; the page's script decides what back means.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			// ページ内のダミー戻るボタンがあればそれをタップし、なければ履歴を戻る
			mWebView.loadUrl("javascript:(function(){if($('#js-dummy-back-for-app')[0]){$('#js-dummy-back-for-app').trigger('tap');}else{history.back();}})()");
			// ハードキー押下を処理し、処理を終了。
			ret = true;
		} else {
			// ハードキー押下を処理していないので、既定の処理に任せる。
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private Boolean checkAvailableWebViewBack(GameWebView webView) {
		Boolean can = true;
		if (webView == null || !webView.canGoBack()) {
			can = false;
		} else {
			String currentUrl = webView.getUrl();
			if(GameUrlManager.isAvailableAppExitUrl(getApplicationContext(), currentUrl)){
				can = false;
			}
		}
		return can;
	}
    /**
     * 確認画面の表示
     */
    @Override
    public Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        // Only FINISH_DIALOG builds a dialog; any other id returns null.
        switch (id) {
        case FINISH_DIALOG:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(Res.string("finish_dialog_title"));
            builder.setMessage(Res.string("finish_dialog_message"));
            builder.setPositiveButton(Res.string("finish_dialog_ok"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Music stops before the Activity finishes, and onDestroy later
							// releases SACSound.
							SACSound.getInstance(GameActivity.this).stopMusic(0);
							GameActivity.this.finish();
						}
					});
            builder.setNegativeButton(Res.string("finish_dialog_cancel"),
            		new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel only dismisses the dialog and leaves the game running.
							return;
						}
					});
            dialog = builder.create();
            break;
        }
        return dialog;
    }

	/**
	 * Ralnevan SDK用に WebViewの初期化を行う
	 */
    private void setupWebView(GameWebView aWebView) {

        aWebView.setRalnevanContext(mRalnevanContext);

        aWebView.setNavigationListener(new GameWebView.NavigationListener() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Both success and error hide the splash, so a failed first load still reveals the
                // WebView; later page loads call hideSplashScreen again, which does nothing once
                // the view is gone.
                mSplashScreenController.hideSplashScreen(GameActivity.this);
                return;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mSplashScreenController.hideSplashScreen(GameActivity.this);
                return;
            }
        });

        /* トラッキングCookieがwebViewに認識されたタイミングを通知するリスナーを設定し、
         * その時点でlaunchイベントを送信します。
         */
        final RalnevanSession session = aWebView.getRalnevanSession();
        session.setTrackingEventListener(new TrackingEventListener() {

            @Override
            public void onTrackingCookieEstablished() {
            	sendLaunchEvent(mRalnevanContext, session);
            }
        });
    }

    private void registerSoundAssets() {
    	SACSoundAssets assets = SACSoundAssets.getInstance(this);
		assets.addAllFilesFromAssets("sound");
		return;
    }

    /**
     *　確認ダイアログの表示を行う。
     */
    public void confirmFinish() {
        // No dialog is shown once the Activity is already finishing.
        if (! this.isFinishing()) {
            showDialog(FINISH_DIALOG);
        }
    }

    /* launchに関するイベント送信
     */
    private void sendLaunchEvent(RalnevanContext ralnevanContext, RalnevanSession session) {
    	Log.i(TAG, "sendLaunchEvent start");
    	// A new reporter is built on each call, using the session whose tracking cookie triggered
    	// it.
    	AdEventReporter reporter = new AdEventReporter(ralnevanContext, session);
        reporter.sendLaunchEvent(new LaunchEvent(), new AdEventReporter.OnSendLaunchEventComplete() {

            @Override
            public void onSuccess(boolean isBrowserTrackingNeeded, String browserTrackingUrl) {
                String screenReaderTrackingUrl = null;

                // When browser tracking is needed, the tracking URL opens in an external viewer
                // through ACTION_VIEW, and only then is the first launch marked complete;
                // otherwise nothing is marked here.
                if (screenReaderTrackingUrl == null && isBrowserTrackingNeeded) {
                    // OSのBrowserアプリを起動しトラッキングURLを表示
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(browserTrackingUrl));
                    startActivity(intent);
                    mAdvSDKManager.setRalnevanFirstLaunchComplete();
                }
            }

			// Errors are ignored, so a failed report leaves the first launch unmarked.
			@Override
			public void onError(RalnevanError error) {
			}
        });
        return;
    }

	/**
	 * 端末の縦横比がデバイス基準比率より横長の場合、
	 * 基準比率に合わせてメインビューの幅を縮める
	 *
	 */
	public void changeMainViewSize(FrameLayout base) {
		WindowManager wm = this.getWindowManager();
		Display disp = wm.getDefaultDisplay();
		int deviceWidth = disp.getWidth();
		int deviceHeight = disp.getHeight();
		double nowRatio = (double) deviceWidth / deviceHeight;
		// device_base_ratio must parse as a double; parseDouble throws if it does not.
		double baseRatio = Double.parseDouble(this.getResources().getString(Res.string("device_base_ratio")));
		// Example: a 2400 by 1080 display gives a ratio of 2.22; with a base ratio of 1.78 the
		// frame width becomes (int)(1080 * 1.78) = 1922. A display no wider than the base ratio
		// keeps its layout width.
		if(nowRatio > baseRatio) {
			int afterWidth = (int)(deviceHeight * baseRatio);
			ViewGroup.LayoutParams viewGroupParams = base.getLayoutParams();
			viewGroupParams.width = afterWidth;
			base.setLayoutParams(viewGroupParams);
		}
	}

}
