/*
 * Checks the JS bridge's handling rules through the game view. A reply to the page shows up as a
 * new javascript load on the WebView, so each test compares the last loaded URL before and after a
 * message. It covers three cases: an unknown method, a message without an id, and a caller URL
 * that the verify callback refuses.
 */
package com.ralnevan.android.shellappsdk.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppTest;

/** The bridge's rules, through the game view's client. */
public class JSBridgeRulesTest extends AppTest {

    private String lastLoad() {
        return shadowOf(phone.gameView()).getLastLoadedUrl();
    }

    @Test
    public void unknownMethodIsDroppedWithoutReply() throws Exception {
        // An unknown method causes no load at all, so the page gets neither a result nor an error.
        String before = lastLoad();
        phone.send("ralnevan.noSuchMethod", new JSONObject());
        phone.waitIdle();
        assertEquals(before, lastLoad());
    }

    @Test
    public void messageWithoutIdRunsButGetsNoReply() throws Exception {
        phone.config();
        phone.waitIdle();
        String before = lastLoad();
        // This message carries no id. The dialog it opens proves the method ran, and cancelling
        // the dialog must still load nothing back into the page.
        phone.page("{\"method\":\"ralnevan.ui.invokeWidgetServiceProcess\",\"params\":{\"service\":\"commercial_transaction\"}}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.cancel();
        phone.waitIdle();
        assertFalse(dialog.isShowing());
        assertEquals(before, lastLoad());
    }

    @Test
    public void callerUrlRefusedByVerifyCallbackIsNotHandled() throws Exception {
        final List<String> callers = new ArrayList<String>();
        RalnevanWebView view = (RalnevanWebView) phone.gameView();
        // The callback records each URL it is asked about and refuses all of them.
        view.getJSBridge().setVerifyURLCallback(new JSBridgeVerifyURLCallback() {
            @Override
            public boolean verify(String callerUrl) {
                callers.add(callerUrl);
                return false;
            }
        });
        phone.send("ralnevan.ui.openURLInBrowser", new JSONObject().put("url", "https://example.com/"));
        phone.waitIdle();
        // The callback is asked exactly once, with the view's current URL, and a refused call must
        // start no browser activity.
        assertEquals(1, callers.size());
        assertEquals(view.getUrl(), callers.get(0));
        assertNull(shadowOf(phone.activity).getNextStartedActivity());
    }
}
