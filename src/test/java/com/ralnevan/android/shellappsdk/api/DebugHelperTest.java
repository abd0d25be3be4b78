/*
 * Checks DebugHelper.expireSession. After config, the test seeds the app's HTTP cookie store with
 * a session cookie and the server's sessions map with a matching entry, then calls expireSession
 * with a callback and waits for its body. It passes when the body lists the cookie under
 * "expired", the server has dropped the session, and the store holds no cookie at all for the
 * origin.
 */
package com.ralnevan.android.shellappsdk.api;

import static com.ralnevan.android.shellappsdk.api.RalnevanNotificationTest.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import java.net.HttpCookie;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;

import jp.dena.nbpfshellappsdk.http.util.PersistentCookieStore;
import standin.Phone;
import testsupport.AppTest;

/** DebugHelper.expireSession ends the session on the server and its cookies here. */
public class DebugHelperTest extends AppTest {

    @Test
    public void expireSessionExpiresTheSessionCookies() throws Exception {
        phone.config();
        Phone.idle();
        RalnevanContext context = RalnevanContext.getInstance(phone.activity);
        URI origin = URI.create(phone.server.origin());
        PersistentCookieStore store = context.getHttpClientHelper();
        store.add(origin, new HttpCookie("standin_session", "s1"));
        // The map is put into the server state, so after the call the test can check that the
        // entry for "s1" was removed.
        Map<String, Object> sessions = new ConcurrentHashMap<String, Object>();
        sessions.put("s1", "user-1");
        phone.server.state.put("sessions", sessions);

        // A one-element array the anonymous callback can write to. It stays null until onSuccess
        // runs, which is what the wait below polls for.
        String[] response = new String[1];
        DebugHelper.expireSession(context, ((RalnevanWebView) phone.gameView()).getRalnevanSession(),
                new DebugHelper.OnComplete() {
                    @Override
                    public void onSuccess(String body) {
                        response[0] = body;
                    }

                    @Override
                    public void onError(RalnevanError error) {
                        fail("expireSession failed: " + error);
                    }
                });
        waitUntil("the expiry", () -> response[0] != null);
        assertTrue(new JSONObject(response[0]).getJSONArray("expired").toString().contains("standin_session"));
        assertFalse(sessions.containsKey("s1"));
        // The list must be empty, so every cookie for the origin has to be gone, not only
        // standin_session.
        assertTrue(store.get(origin).isEmpty());
    }
}
