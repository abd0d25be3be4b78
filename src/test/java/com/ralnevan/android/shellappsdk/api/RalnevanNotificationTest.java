/*
 * Tests the update check in RalnevanNotification, both when the first config starts it and when
 * the app calls checkAndNotify with Event.RESUME. Server state keys such as update.latest,
 * update.required, update.url, update.interval, update.error, upgrade.appeal and store.version
 * shape what the server answers. Tests answer dialogs by button label, then inspect the served
 * request log, the started activities and the outcome recorded by check(). waitUntil and settle
 * are package-visible and are also used by the other tests in this package.
 */
package com.ralnevan.android.shellappsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.util.ErrorMap;
import com.ralnevan.android.shellappsdk.util.JsonUtils;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Phone;
import testsupport.AppTest;

/** The update check, from the first config and as the app's explicit call. */
public class RalnevanNotificationTest extends AppTest {

    /**
     * Idles before each check, so the condition sees work queued by earlier steps. It polls every
     * 20 ms and calls fail once 10 seconds have passed; fail throws, which ends the loop.
     */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Phone.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Lets posted work and pending answers run for a while. */
    static void settle() throws InterruptedException {
        // Fifteen rounds of idling and 20 ms sleeps, at least 300 ms in all. It is used before
        // asserting that something did not happen, so late work has a chance to show up.
        for (int i = 0; i < 15; i++) {
            Phone.idle();
            Thread.sleep(20);
        }
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that has already been dismissed counts as no dialog.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String message(AlertDialog dialog) {
        // String.valueOf turns a null message into "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private long served(String path) {
        return phone.server.served().stream().filter(line -> line.contains(path)).count();
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A completed explicit check: null on success, else its error. */
    private final RalnevanError[] outcome = new RalnevanError[1];
    /**
     * Reset by check() before each run. The callbacks set outcome before done, so once done is
     * true the outcome already belongs to that run.
     */
    private final boolean[] done = new boolean[1];

    private void check() throws Exception {
        done[0] = false;
        // Starts a check for the game WebView. Call it only after explicitConfig, so the client
        // configuration is in place before the check runs.
        RalnevanNotification.getInstance(RalnevanContext.getInstance(phone.activity)).checkAndNotify(
                (RalnevanWebView) phone.gameView(), RalnevanNotification.Event.RESUME,
                new RalnevanNotification.OnComplete() {
                    @Override
                    public void onSuccess() {
                        outcome[0] = null;
                        done[0] = true;
                    }

                    @Override
                    public void onError(RalnevanError error) {
                        outcome[0] = error;
                        done[0] = true;
                    }
                });
    }

    private void explicitConfig() throws Exception {
        // The explicit flag is set before config. The launch test leaves it unset and sees the
        // first config start a check on its own.
        RalnevanContext.getInstance(phone.activity).setNeedExplicitCheckRalnevanNotification(true);
        phone.config();
        Phone.idle();
    }

    @Test
    public void launchAppealsThenOffersTheUpdateAndOpensTheStore() throws Exception {
        phone.server.state.put("upgrade.appeal", true);
        phone.server.state.put("update.latest", "2.0");
        phone.config();
        Phone.idle();
        waitUntil("the upgrade appeal", () -> shownDialog() != null);
        // Exactly one launch event request is expected before the upgrade appeal dialog is shown.
        assertEquals(1, served("event=launch"));
        assertEquals("アカウントを登録しませんか", message(shownDialog()));
        phone.button("はい");
        // The user_upgrade widget opens in its own WebView, so the shown WebView stops being the
        // game view.
        waitUntil("the user_upgrade widget", () -> phone.shownWebView() != phone.gameView());
        assertTrue(shadowOf(phone.shownWebView()).getLastLoadedUrl().contains("user_upgrade"));
        phone.follow();
        waitUntil("the update dialog", () -> shownDialog() != null && message(shownDialog()).contains("2.0"));
        // The store details page is fetched once with hl=ja before the update dialog appears. The
        // intent the user is sent to later carries no hl parameter.
        assertEquals(1, served("/store/apps/details?id=" + phone.activity.getPackageName() + "&hl=ja"));
        phone.button("はい");
        Intent[] store = new Intent[1];
        waitUntil("the store", () -> (store[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_VIEW, store[0].getAction());
        assertEquals(phone.server.url("/store/apps/details?id=" + phone.activity.getPackageName()),
                store[0].getData().toString());
    }

    @Test
    public void requiredUpdateWithoutStoreLinkOnlyInforms() throws Exception {
        phone.server.state.put("update.latest", "2.0");
        phone.server.state.put("update.required", true);
        // With update.url set to about:blank, there is no store link. The dialog only informs: its
        // negative button has empty text, no store page is fetched and no activity is started.
        phone.server.state.put("update.url", "about:blank");
        explicitConfig();
        check();
        waitUntil("the info dialog", () -> shownDialog() != null);
        assertTrue(message(shownDialog()).contains("更新しないと遊べません"));
        assertEquals("", shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        phone.button("OK");
        waitUntil("the end of the check", () -> done[0]);
        assertNull(outcome[0]);
        assertNull(shownDialog());
        assertNull(nextStarted());
        assertEquals(0, served("/store/apps/details"));
    }

    @Test
    public void requiredUpdateEndsWhenTheStoreCannotOpen() throws Exception {
        phone.server.state.put("update.latest", "2.0");
        phone.server.state.put("update.required", true);
        explicitConfig();
        check();
        waitUntil("the update dialog", () -> shownDialog() != null);
        // Finishing the activity before pressing OK leaves nothing to open the store from, so the
        // check ends with the ILLEGAL_STATE code.
        phone.activity.finish();
        phone.button("OK");
        waitUntil("the end of the check", () -> done[0]);
        assertEquals(ErrorMap.ILLEGAL_STATE.getCode(), outcome[0].getCode());
        assertNull(nextStarted());
    }

    @Test
    public void checkOnARecreatedScreenIgnoresTheOlderRun() throws Exception {
        explicitConfig();
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        // The first check runs for the game view, and a second one for a WebView on a recreated
        // activity starts while the first is still in flight.
        check();
        final int[] completions = new int[1];
        RalnevanNotification.getInstance(RalnevanContext.getInstance(phone.activity)).checkAndNotify(
                new RalnevanWebView(recreated), RalnevanNotification.Event.RESUME,
                new RalnevanNotification.OnComplete() {
                    @Override
                    public void onSuccess() {
                        completions[0]++;
                    }

                    @Override
                    public void onError(RalnevanError error) {
                        completions[0]++;
                    }
                });
        // Both runs reach the server, but completions counts only the newer run's callbacks, and
        // after settling it must be exactly 1.
        waitUntil("both requests", () -> served("/connect/client_updates") == 2);
        waitUntil("the newer check", () -> completions[0] > 0);
        settle();
        assertEquals(1, completions[0]);
    }

    @Test
    public void clientUpdatesFlagTakesItsDefaultForJsonNull() throws Exception {
        // An explicit JSON null for updateRequired is answered with the supplied default, true.
        assertTrue(JsonUtils.getBooleanOrDefault(new JSONObject().put("updateRequired", JSONObject.NULL), "updateRequired", true));
    }

    @Test
    public void updateAppealWaitsForItsInterval() throws Exception {
        phone.server.state.put("update.latest", "2.0");
        phone.server.state.put("update.interval", 86400);
        explicitConfig();
        // After the user declines once, a second check inside the interval still asks
        // client_updates. It fetches no store page and shows no dialog, so store details is served
        // only once.
        check();
        waitUntil("the update dialog", () -> shownDialog() != null);
        phone.button("いいえ");
        waitUntil("the end of the first check", () -> done[0]);
        check();
        waitUntil("the end of the second check", () -> done[0]);
        assertNull(outcome[0]);
        assertNull(shownDialog());
        assertEquals(2, served("/connect/client_updates"));
        assertEquals(1, served("/store/apps/details"));
    }

    @Test
    public void updateNotYetInTheStoreIsNotOffered() throws Exception {
        phone.server.state.put("update.latest", "2.0");
        // The store reports 1.9 while the latest is 2.0, so the check looks at the store once but
        // offers nothing.
        phone.server.state.put("store.version", "1.9");
        explicitConfig();
        check();
        waitUntil("the end of the check", () -> done[0]);
        assertNull(outcome[0]);
        assertEquals(1, served("/store/apps/details"));
        assertNull(shownDialog());
    }

    @Test
    public void clientUpdatesErrorEndsTheCheck() throws Exception {
        // A client_updates error ends the check with the SERVER_ERROR code and a description
        // starting "system_error:", without showing a dialog.
        phone.server.state.put("update.error", "system_error");
        explicitConfig();
        check();
        waitUntil("the end of the check", () -> done[0]);
        assertEquals(ErrorMap.SERVER_ERROR.getCode(), outcome[0].getCode());
        assertTrue(outcome[0].getDescription().startsWith("system_error:"));
        assertNull(shownDialog());
    }
}
