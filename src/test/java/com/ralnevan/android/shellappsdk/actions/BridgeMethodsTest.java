package com.ralnevan.android.shellappsdk.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppTest;

/** One bridge message each into the game view's client. */
public class BridgeMethodsTest extends AppTest {

    /**
     * The session singleton taken from the application; the bridge actions change it and the tests
     * read it back.
     */
    private RalnevanSession session() {
        return RalnevanSession.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Puts the test server's client_id first, then alternating key and value arguments. For
     * example, params("state", "s1") gives client_id plus state "s1", and an odd count would index
     * past the end.
     */
    private JSONObject params(Object... kv) throws Exception {
        JSONObject json = new JSONObject().put("client_id", phone.server.clientId());
        for (int i = 0; i < kv.length; i += 2) {
            json.put((String) kv[i], kv[i + 1]);
        }
        return json;
    }

    /** Sends the config and waits until its requests are answered. */
    private void configured() throws Exception {
        phone.config();
        phone.waitIdle();
    }

    private void signedIn() {
        // Marks the session logged in directly, so these tests skip any sign-in flow.
        session().getStatus().set(true, false);
        session().setUserId("user-1");
        session().setAccessToken("access-token");
    }

    @Test
    public void provideConfigsAppliesConfigAndRunsLaunchCheck() throws Exception {
        configured();
        assertEquals(phone.server.origin(), session().getServerConfig().getConnectOrigin());
        assertEquals(phone.server.clientId(), session().getSessionToken());
        assertTrue(CookieManager.getInstance().getCookie(phone.server.origin()).contains("SP_SDK_TYPE=native-android"));
        assertTrue(phone.server.served().toString().contains("/connect/client_updates"));
    }

    @Test
    public void disconnectShowsLogoutPageThenKeepsUser() throws Exception {
        configured();
        signedIn();
        // Disconnect keeps the logged-in flag and the user id but drops the access token; the
        // reply echoes the state passed in.
        String id = phone.send("ralnevan.oauth.invokeDisconnectProcess", params("state", "s1"));
        phone.step("follow");
        assertEquals("s1", phone.reply(id).getJSONObject("result").getString("state"));
        assertTrue(session().getStatus().isLoggedIn());
        assertEquals("user-1", session().getUserId());
        assertNull(session().getAccessToken());
    }

    @Test
    public void logoutShowsLogoutPageThenClearsAll() throws Exception {
        configured();
        signedIn();
        // Logout instead clears both the logged-in flag and the user id.
        String id = phone.send("ralnevan.oauth.invokeLogoutProcess", params("state", "s2"));
        phone.step("follow");
        assertEquals("s2", phone.reply(id).getJSONObject("result").getString("state"));
        assertFalse(session().getStatus().isLoggedIn());
        assertNull(session().getUserId());
    }

    @Test
    public void sessionStateChangeLogsOutSilently() throws Exception {
        configured();
        signedIn();
        // No reply is read; the test only checks that the session has been logged out once the
        // work is idle.
        phone.send("ralnevan.oauth.sessionStateChange", new JSONObject());
        phone.waitIdle();
        assertFalse(session().getStatus().isLoggedIn());
        assertNull(session().getUserId());
    }

    @Test
    public void revokeTokenDropsAccessToken() throws Exception {
        configured();
        signedIn();
        // Revoking drops only the access token; the logged-in flag stays set.
        phone.send("ralnevan.oauth.revokeToken", new JSONObject());
        phone.waitIdle();
        assertNull(session().getAccessToken());
        assertTrue(session().getStatus().isLoggedIn());
    }

    @Test
    public void widgetServiceAnswersWithThePagesCallback() throws Exception {
        configured();
        // The widget is expected in a dialog web view loading /widget/commercial_transaction with
        // a query string.
        String id = phone.send("ralnevan.ui.invokeWidgetServiceProcess", params("service", "commercial_transaction"));
        phone.step("follow");
        WebView dialogView = phone.shownWebView();
        assertTrue(shadowOf(dialogView).getLastLoadedUrl().startsWith(phone.server.url("/widget/commercial_transaction?")));
        // A message from the dialog page that calls invokeWidgetServiceCallback supplies the
        // result for the original message id, here agreed "yes", and the dialog then closes.
        phone.step("page {\"id\":\"9\",\"method\":\"ralnevan.ui.invokeWidgetServiceCallback\",\"params\":{\"agreed\":\"yes\"}}");
        assertEquals("yes", phone.reply(id).getJSONObject("result").getString("agreed"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void userUpgradeAnswersFromTheConnectCallback() throws Exception {
        configured();
        // user_upgrade is answered after the follow step with the state passed in, with no message
        // from a dialog page.
        String id = phone.send("ralnevan.ui.invokeWidgetServiceProcess", params("service", "user_upgrade", "state", "s3"));
        phone.step("follow");
        assertEquals("s3", phone.reply(id).getJSONObject("result").getString("state"));
    }

    @Test
    public void ngcoreCommandInDialogIsAnswered() throws Exception {
        configured();
        phone.send("ralnevan.ui.invokeWidgetServiceProcess", params("service", "commercial_transaction"));
        phone.step("follow");
        WebView dialogView = phone.shownWebView();
        assertTrue(shadowOf(dialogView).getWebViewClient().shouldOverrideUrlLoading(dialogView,
                "ngcore:///webview_api#command=can_execute_onetime_command"));
        assertEquals("javascript: recv_can_execute_onetime_command(1)", shadowOf(dialogView).getLastLoadedUrl());
    }

    @Test
    public void getAccountAnswersOnlyThePlatformsPages() throws Exception {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@example.com", "com.google"));
        configured();
        phone.send("ralnevan.ui.openURLInPrivilegedWebView", new JSONObject().put("url", "https://elsewhere.example/page"));
        Dialog other = ShadowDialog.getLatestDialog();
        phone.link("ngcore:///get_account");
        assertEquals("https://elsewhere.example/page", shadowOf(phone.shownWebView()).getLastLoadedUrl());
        other.dismiss();

        phone.send("ralnevan.ui.invokeWidgetServiceProcess", params("service", "commercial_transaction"));
        phone.step("follow");
        // On the widget page from the test server, the same link is answered with the account
        // added to AccountManager above.
        phone.link("ngcore:///get_account");
        assertEquals("javascript:get_account('player@example.com');", shadowOf(phone.shownWebView()).getLastLoadedUrl());
    }

    @Test
    public void fileUrlStartedInWidgetDialogIsStopped() throws Exception {
        configured();
        phone.send("ralnevan.ui.openURLInPrivilegedWebView", new JSONObject().put("url", phone.server.url("/ralnevan/notes")));
        // A one-element array lets the anonymous WebView record that stopLoading ran.
        final boolean[] stopped = new boolean[1];
        WebView page = new WebView(phone.activity) {
            @Override
            public void stopLoading() {
                stopped[0] = true;
            }
        };
        // Calls the dialog client's onPageStarted directly with a file: URL and the test view; the
        // client has to stop that view.
        shadowOf(phone.shownWebView()).getWebViewClient().onPageStarted(page, "file:///sdcard/page.html", null);
        assertTrue(stopped[0]);
    }

    @Test
    public void closingWidgetDialogAnswersUserCanceled() throws Exception {
        configured();
        String id = phone.send("ralnevan.ui.invokeWidgetServiceProcess", params("service", "commercial_transaction"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The close button is found by its resource name at run time; clicking it answers the
        // pending message with extra.error "user_canceled".
        dialog.findViewById(dialog.getContext().getResources().getIdentifier("ralnevan_sas_dialog_close", "id",
                dialog.getContext().getPackageName())).performClick();
        JSONObject extra = phone.reply(id).getJSONObject("result").getJSONObject("extra");
        assertEquals("user_canceled", extra.getString("error"));
    }

    @Test
    public void openUrlInBrowserStartsTheBrowser() throws Exception {
        // Works without config: the URL leaves the app as an ACTION_VIEW intent.
        phone.send("ralnevan.ui.openURLInBrowser", new JSONObject().put("url", "https://example.com/news"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/news", intent.getDataString());
    }

    @Test
    public void openUrlInPrivilegedWebViewShowsWidgetDialog() throws Exception {
        configured();
        String url = phone.server.url("/ralnevan/notes");
        phone.send("ralnevan.ui.openURLInPrivilegedWebView", new JSONObject().put("url", url));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog instanceof WidgetDialog && dialog.isShowing());
        WebView view = ((WidgetDialog) dialog).getWebView();
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // The dialog's web view also takes the session's user agent.
        assertEquals(session().getUserAgent(), view.getSettings().getUserAgentString());
    }
}
