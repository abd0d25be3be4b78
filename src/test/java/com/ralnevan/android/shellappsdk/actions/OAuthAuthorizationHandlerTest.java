/*
 * Exercises the authorization bridge method end to end on the test phone. Each test configures the
 * phone, sends the method with params built for one prompt value, plays the browser or the login
 * dialog, and then checks the reply against the RalnevanSession and the server's state. With
 * prompt "consent" the handler opens the browser sign-in. With "none" it checks the session_state
 * the app kept. Any other value answers an error. signIn chains configured, send, browse and
 * reply, so later tests can start from a signed-in session. The await helper keeps idling the
 * phone until background requests and answers have landed.
 */
package com.ralnevan.android.shellappsdk.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import com.ralnevan.android.shellappsdk.CallbackIntentReceiver;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.Subscriber;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.Phone;
import testsupport.AppTest;

/** ralnevan.oauth.invokeAuthorizationProcess, each branch of the handler. */
public class OAuthAuthorizationHandlerTest extends AppTest {

    private static final String METHOD = "ralnevan.oauth.invokeAuthorizationProcess";

    /**
     * Looked up again on every call, so each assertion reads the state the session holds at that
     * moment rather than a copy taken earlier.
     */
    private RalnevanSession session() {
        return RalnevanSession.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Only prompt differs between tests. The state value "s1" is what every successful result must
     * echo back, and client_id comes from the phone's server so the handler accepts it.
     */
    private JSONObject params(String prompt) throws Exception {
        return new JSONObject().put("client_id", phone.server.clientId()).put("prompt", prompt)
                .put("response_type", "code id_token token").put("scope", "openid").put("state", "s1");
    }

    /** Sends the config and waits until its requests are answered. */
    private void configured() throws Exception {
        phone.config();
        phone.waitIdle();
    }

    /**
     * Polls the condition every 20 ms for up to 10 seconds and runs Phone.idle between tries so
     * posted work and server answers can progress. The condition is checked before the deadline,
     * so one that already holds returns at once without idling.
     */
    private void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Phone.idle();
            Thread.sleep(20);
        }
    }

    /** The browser part: waits for the app to open the consent page, then plays the browser. */
    private Intent browse() throws Exception {
        // Peeked, not taken, so the started intent stays queued and can be read again on the next
        // line.
        await("the browser", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        phone.report();
        phone.browse();
        return view;
    }

    /** Signs in with login and connect (the browser); answers the reply's result. */
    private JSONObject signIn() throws Exception {
        configured();
        // send returns the message id; the reply for it is only read after the browser part has
        // run, because the handler answers only once the sign-in finishes.
        String id = phone.send(METHOD, params("consent"));
        Intent view = browse();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The consent page URL must carry a session_token_kid query parameter for the sign-in to
        // be tied to the session token.
        assertNotNull(view.getData().getQueryParameter("session_token_kid"));
        return phone.reply(id).getJSONObject("result");
    }

    private JSONObject push() {
        // Push settings are kept per user id. Once the session has no user id, the key becomes
        // "push.null" through string concatenation, so this returns whatever is stored under that
        // key rather than the earlier user's entry.
        return (JSONObject) phone.server.state.get("push." + session().getUserId());
    }

    @SuppressWarnings("unchecked")
    private Set<String> consents() {
        // The set is returned live from the server state, so tests can clear it to play a consent
        // withdrawn on the platform's side.
        return (Set<String>) phone.server.state.get("consents");
    }

    private boolean storeHasSessionCookie() throws Exception {
        RalnevanContext context = RalnevanContext.getInstance(phone.activity);
        // Reads the app's HTTP cookie store for the server origin and searches its text for the
        // standin_sid cookie name. The WebView's CookieManager is checked separately.
        return context.getHttpClientHelper().get(new URI(phone.server.origin())).toString().contains("standin_sid");
    }

    @Test
    public void loginAndConnectSignsInThroughTheBrowser() throws Exception {
        JSONObject result = signIn();

        assertFalse(result.toString(), result.has("error"));
        assertEquals("s1", result.getString("state"));
        assertEquals(session().getAccessToken(), result.getString("access_token"));
        // connect finish's session_state replaces the consent's
        assertEquals(session().getSessionState(), result.getString("session_state"));
        // Both flags must hold: sign-in through the browser leaves the session logged in and
        // connected, with a positive numeric user id.
        assertTrue(session().getStatus().isLoggedIn() && session().getStatus().isConnected());
        assertTrue(Long.parseLong(session().getUserId()) > 0);
        assertTrue(storeHasSessionCookie());
        assertTrue(CookieManager.getInstance().getCookie(phone.server.origin()).contains("standin_sid"));
        // after the sign-in: push registration, token update and notifications on
        await("push settings", () -> push() != null && push().getBoolean("state")
                && push().getJSONArray("tokens").length() == 1);
        // Exactly one push token is registered, and it carries the "standin-" prefix the phone's
        // push service gives its tokens.
        assertTrue(push().getJSONArray("tokens").getString(0).startsWith("standin-"));
        String served = phone.server.served().toString();
        // Order is read from the position of each entry in the served log's text: the
        // session_token request must come before the session POST that the server answered with
        // 200.
        assertTrue(served, served.indexOf("/connect/session_token") < served.indexOf("POST /connect/session -> 200"));
        // The orphaned-receipt check logs under the LoginUtils tag after sign-in, so waiting for
        // that log shows it ran.
        await("the orphaned-receipt check", () -> ShadowLog.getLogsForTag("LoginUtils").toString().contains("doCheckOrphanedReceipt"));
    }

    @Test
    public void returningFromTheBrowserWithoutCallbackAnswersUserCanceled() throws Exception {
        configured();
        String id = phone.send(METHOD, params("consent"));
        // Waits for the browser to open but skips browse(), so no callback ever arrives. Pausing
        // and resuming the activity then stands for the user coming back empty-handed.
        await("the browser", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The user comes back from the browser without signing in.
        phone.pause();
        phone.resume();

        JSONObject result = phone.reply(id).getJSONObject("result");
        assertEquals("user_canceled", result.getString("error"));
        assertFalse(session().getStatus().isConnected());
        assertNull(session().getUserId());
    }

    @Test
    public void immediateCheckAnswersTheSignedInSession() throws Exception {
        // The session_state from the browser sign-in is the value the immediate check must report
        // back unchanged.
        String sessionState = signIn().getString("session_state");

        JSONObject result = call(METHOD, params("none")).getJSONObject("result");

        assertFalse(result.toString(), result.has("error"));
        assertEquals(sessionState, result.getString("session_state"));
        assertEquals("s1", result.getString("state"));
        assertEquals(session().getAccessToken(), result.getString("access_token"));
        // The prompt "none" path asks the server through /connect/authorize/session.
        assertTrue(phone.server.served().toString().contains("/connect/authorize/session"));
    }

    @Test
    public void loginRequiredFallsBackToLoginAndConnect() throws Exception {
        configured();
        // A sign-in the app kept, whose session the server no longer has.
        session().getStatus().set(true, true);
        // A user id the server has no session for, so the authorize/session check fails and the
        // handler has to fall back.
        session().setUserId("100000001");

        String id = phone.send(METHOD, params("consent"));
        browse();
        JSONObject result = phone.reply(id).getJSONObject("result");

        assertFalse(result.toString(), result.has("error"));
        assertEquals(session().getSessionState(), result.getString("session_state"));
        assertTrue(session().getStatus().isConnected());
        String served = phone.server.served().toString();
        // The kept sign-in is tried first through authorize/session. Only after that does the
        // browser path request a session_token.
        assertTrue(served, served.indexOf("/connect/authorize/session") < served.indexOf("/connect/session_token"));
    }

    @Test
    public void consentRequiredShowsTheLoginDialog() throws Exception {
        signIn();
        // The user takes back the app's consent on the platform's site.
        consents().clear();

        String id = phone.send(METHOD, params("consent"));
        await("the login dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        phone.follow();
        JSONObject result = phone.reply(id).getJSONObject("result");

        assertFalse(result.toString(), result.has("error"));
        assertFalse(dialog.isShowing());
        assertEquals(session().getAccessToken(), result.getString("access_token"));
        assertTrue(consents().contains(session().getUserId()));
        assertTrue(session().getStatus().isConnected());
    }

    @Test
    public void callbackSubscriberMaySubscribeAgainFromItsCallback() {
        final CallbackIntentReceiver receiver = RalnevanContext.getInstance(phone.activity).getCallbackIntentReceiver();
        final List<String> got = new ArrayList<String>();
        // The subscriber subscribes again from inside its own onPublished. The expected list of
        // exactly "1" then "2" means each of the two intents reaches it once and in order.
        receiver.subscribe("/authorization_response_callback", new Subscriber() {
            @Override
            public void onPublished(String path, Uri uri) {
                got.add(uri.getQueryParameter("n"));
                receiver.subscribe(path, this);
            }

            @Override
            public void onCancelled() {
            }
        });
        for (String n : new String[] {"1", "2"}) {
            receiver.onReceiveIntent(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("ralnevan-client://" + phone.server.clientId() + "/authorization_response_callback?n=" + n)));
        }
        assertEquals(Arrays.asList("1", "2"), got);
    }

    @Test
    public void otherPromptAnswersInternalError() throws Exception {
        configured();
        // "login" is neither "consent" nor "none", so the handler answers internal_error with a
        // description that names the value.
        JSONObject result = call(METHOD, params("login")).getJSONObject("result");

        assertEquals("internal_error", result.getString("error"));
        assertEquals("invalid prompt value = login", result.getString("error_description"));
    }

    @Test
    public void changedSessionStateClearsTheSession() throws Exception {
        signIn();
        await("push settings", () -> push() != null && push().getBoolean("state"));
        // The push object is kept here because clearing the session nulls the user id, and push()
        // would then look under a different key. The last assertion reads this same object.
        final JSONObject push = push();
        // The app kept the session_state of an earlier session.
        session().setSessionState("earlier-session-state");

        JSONObject result = call(METHOD, params("none")).getJSONObject("result");

        assertEquals("login_required", result.getString("error"));
        assertEquals("session_state has changed", result.getString("error_description"));
        assertNull(session().getUserId());
        assertNull(session().getSessionState());
        assertFalse(session().getStatus().isLoggedIn() || session().getStatus().isConnected());
        assertFalse(storeHasSessionCookie());
        assertFalse(push.getBoolean("state"));
    }
}
