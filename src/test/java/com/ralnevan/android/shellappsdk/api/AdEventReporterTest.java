/*
 * Checks ad-event reporting driven by the phone's config. A tracking cookie is set in the WebView
 * CookieManager for the server origin, and a config then triggers a single install report and,
 * when the server's ad.launchBrowser state is set, a browser opened on the tracking page. The
 * second test checks the values FOXHelper reads from a provideConfigs message and from the
 * tracking cookie that cookie_configs names.
 */
package com.ralnevan.android.shellappsdk.api;

import static com.ralnevan.android.shellappsdk.api.RalnevanNotificationTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ralnevan.android.shellappsdk.FOXHelper;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import standin.Phone;
import testsupport.AppTest;

/** The launch ad event once the tracking cookie is set, and FOXHelper's values. */
public class AdEventReporterTest extends AppTest {

    private long served(String path) {
        // Counts every served log line containing the path, so a request served twice counts 2.
        return phone.server.served().stream().filter(line -> line.contains(path)).count();
    }

    private void visit(String cookieName, String visit) {
        // Sets name=visit as a cookie on the server origin, which is where the app reads the
        // tracking visit from.
        CookieManager.getInstance().setCookie(phone.server.origin(), cookieName + "=" + visit);
    }

    @Test
    public void firstLaunchSendsTheInstallOnceAndOpensTheTrackingPage() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        phone.server.state.put("ad.launchBrowser", true);
        visit("standin_tracking", "visit-1");
        phone.config();
        Phone.idle();
        // getNextStartedActivity removes the intent from the queue, so the lambda stores the one
        // it took in this array for the assertions below.
        Intent[] browser = new Intent[1];
        waitUntil("the tracking page", () -> (browser[0] = app.getNextStartedActivity()) != null);
        String idfa = AdvertisingIdClient.getAdvertisingIdInfo(RuntimeEnvironment.getApplication()).getId();
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        // The tracking page URL carries the visit from the cookie and the idfa that
        // AdvertisingIdClient reports on this device.
        assertEquals(phone.server.url("/ad/track?visit=visit-1&idfa=" + idfa), browser[0].getData().toString());

        // A later visit of the same installation sends nothing.
        visit("standin_tracking", "visit-2");
        phone.config();
        Phone.idle();
        // Lets late requests run before counting. Exactly one fire_install across both configs,
        // and no browser the second time, shows the install report is sent only once per
        // installation.
        RalnevanNotificationTest.settle();
        assertEquals(1, served("/connect/fire_install"));
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void foxValuesComeFromTheConfigAndTrackingCookie() throws Exception {
        RalnevanSession session = ((RalnevanWebView) phone.gameView()).getRalnevanSession();
        // Before any provideConfigs message the app id is the empty string.
        assertEquals("", FOXHelper.getAppId(session));
        // The test expects client_id "12021837-lite" to come out of getAppId as "12021837a".
        JSONObject config = phone.server.configJson().put("client_id", "12021837-lite");
        // tracking_cookie_key changes which cookie is read, so the value of standin_PS ("visit-7")
        // is what getTrackingCookie returns.
        config.getJSONObject("cookie_configs").put("tracking_cookie_key", "standin_PS");
        visit("standin_PS", "visit-7");
        phone.send("ralnevan.provideConfigs", config);
        Phone.idle();
        assertEquals("12021837a", FOXHelper.getAppId(session));
        assertEquals("visit-7", FOXHelper.getTrackingCookie(session));
    }
}
