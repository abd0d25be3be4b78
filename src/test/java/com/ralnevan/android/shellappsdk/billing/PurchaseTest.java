/*
 * Drives in-app purchases through the app. Before each test, two static fields of the flow are
 * reset through reflection, owned purchases that an earlier test left in the billing store are
 * consumed, the phone is configured, and the user id is set. The tests find dialogs by type and
 * title, pick rows and click buttons. storeAnswers plays the store's purchase screen through
 * GoogleInAppBillingV3Activity. Each test then checks the reply, the per-user currency state on
 * the server, the tokens still owned, and the step names logged under EventLogger.
 */
package com.ralnevan.android.shellappsdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.Phone;
import testsupport.AppTest;

/**
 * Through the app: the page asks for a purchase, the user answers the dialogs, the billing
 * stand-in answers unpaid unless the test says otherwise, and the stand-in server's currency
 * endpoints answer the SDK's requests.
 */
public class PurchaseTest extends AppTest {

    /**
     * The user id that the server's per-user keys end in, such as currency.limit.1001 and
     * currency.spent.1001.
     */
    private static final String USER = "1001";
    private static final String PURCHASE = "ralnevan.ui.invokeInAppPurchaseProcess";
    /**
     * Compared exactly against the text of a chooser row, so it must match the product label
     * character for character.
     */
    private static final String COIN_100 = "100コイン(100円)";

    private IInAppBillingService store;

    @Before
    public void signedIn() throws Exception {
        // Process-wide statics the purchase flow keeps between tests.
        Field running = PurchaseController.class.getDeclaredField("running");
        // getDeclaredField ties setup to the names running and confirmedUserIds. Renaming either
        // makes every test fail here with NoSuchFieldException.
        running.setAccessible(true);
        running.set(null, false);
        Field confirmed = UserPurchaseLimitFlow.class.getDeclaredField("confirmedUserIds");
        confirmed.setAccessible(true);
        ((Set<?>) confirmed.get(null)).clear();
        // The billing stand-in's store outlives a test: consume what an earlier one left owned.
        store = IInAppBillingService.Stub.asInterface(null);
        for (String token : owned()) {
            // Uses the same billing API version, 3, as owned(), so tokens read there can be
            // consumed here.
            store.consumePurchase(3, phone.activity.getPackageName(), token);
        }
        config();
        // Set after config so the flow runs as this user.
        RalnevanSession.getInstance(phone.activity).setUserId(USER);
    }

    @Test
    public void unpaidPurchaseShowsTheChooserAgainAndCancelEndsIt() throws Exception {
        // With a limit already saved for the user, the flow goes straight to the product chooser
        // instead of the age question that ageChoiceSetsTheLimit sees when none is saved.
        phone.server.state.put("currency.limit." + USER, "none");
        String id = phone.send(PURCHASE, new JSONObject());

        Dialog chooser = shown(ProductDialog.class, null);
        pick(chooser, COIN_100);
        Dialog again = shown(ProductDialog.class, null);
        // An unpaid answer shows a new chooser instance. The purchase was begun on the server, but
        // no receipt was sent to /currency/purchase.
        assertNotSame(chooser, again);
        assertTrue(served("POST /currency/begin_purchase -> 200"));
        assertFalse(served("/currency/purchase "));

        again.cancel();
        JSONObject result = phone.reply(id).getJSONObject("result");
        assertEquals("user_canceled", result.getString("error"));
    }

    @Test
    public void paidPurchaseIsCreditedAndConsumed() throws Exception {
        phone.server.state.put("currency.limit." + USER, "none");
        String id = phone.send(PURCHASE, new JSONObject());
        // Must be called before the product is picked, so that the buy intent created next carries
        // a paid answer.
        IInAppBillingService.Stub.answerNextPurchaseAsPaid(phone.activity);
        pick(shown(ProductDialog.class, null), COIN_100);
        storeAnswers();

        click(shown(AlertDialog.class, "購入完了"), AlertDialog.BUTTON_POSITIVE);
        JSONObject result = phone.reply(id).getJSONObject("result");
        assertFalse(result.has("error"));
        // The server records spending as a Long, so 100L is compared rather than an int.
        assertEquals(100L, phone.server.state.get("currency.spent." + USER));
        assertTrue(owned().isEmpty());
        assertTrue(logged("06-9:sendIABReceiptSuccessConsumedSuccessfully"));
    }

    /** A paid purchase whose first receipt send meets a server error; answers the message's id. */
    private String paidPurchaseWithFailingReceipt() throws Exception {
        phone.server.state.put("currency.limit." + USER, "none");
        // Makes the first receipt send come back with 503, as the retry test asserts.
        phone.server.state.put("currency.unavailable", 1);
        String id = phone.send(PURCHASE, new JSONObject());
        IInAppBillingService.Stub.answerNextPurchaseAsPaid(phone.activity);
        pick(shown(ProductDialog.class, null), COIN_100);
        storeAnswers();
        return id;
    }

    /**
     * The receipt's first send meets a server error: the retry dialog offers a resend. The server
     * had credited the order after all, so the resend is answered "already processed", which the
     * controller still consumes and reports as a resend.
     */
    @Test
    public void serverErrorOffersRetryAndAlreadyProcessedIsConsumed() throws Exception {
        String id = paidPurchaseWithFailingReceipt();

        Dialog retry = shown(AlertDialog.class, "ネットワークエラー");
        assertTrue(served("POST /currency/purchase -> 503"));
        assertEquals(1, owned().size());
        // Iterates over a copy of the keys because the loop adds new keys to the same state map.
        for (String key : new ArrayList<String>(phone.server.state.keySet())) {
            if (key.startsWith("currency.order.")) {
                // Marks each order as credited under the order id taken from the key suffix, so
                // the resend is answered as already processed.
                phone.server.state.put("currency.credited." + key.substring("currency.order.".length()), true);
            }
        }
        click(retry, AlertDialog.BUTTON_POSITIVE);

        click(shown(AlertDialog.class, "注文データ再送完了"), AlertDialog.BUTTON_POSITIVE);
        assertFalse(phone.reply(id).getJSONObject("result").has("error"));
        assertTrue(logged("06-14:sendIABReceiptAlreadyProcessedConsumedSuccessfully"));
        assertTrue(owned().isEmpty());
    }

    /**
     * A receipt the store still owns is offered for resending before any product: declining ends
     * the flow as a cancel and keeps it owned; sending it credits and consumes it.
     */
    @Test
    public void orphanedReceiptIsResentOnlyWhenTheUserAgrees() throws Exception {
        String id = paidPurchaseWithFailingReceipt();
        // Declining the retry and then confirming the second network-error dialog ends the flow
        // with an error containing -1008, while the receipt stays owned.
        click(shown(AlertDialog.class, "ネットワークエラー"), AlertDialog.BUTTON_NEGATIVE);
        click(shown(AlertDialog.class, "ネットワークエラー"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(phone.reply(id).getJSONObject("result").getString("error_description").contains("-1008"));

        id = phone.send(PURCHASE, new JSONObject());
        // The next purchase offers the owned receipt before any product. Cancelling answers
        // user_canceled and keeps the receipt owned.
        shown(AlertDialog.class, "注文データ再送").cancel();
        assertEquals("user_canceled", phone.reply(id).getJSONObject("result").getString("error"));
        assertEquals(1, owned().size());

        id = phone.send(PURCHASE, new JSONObject());
        // Accepting the resend credits 100 to the user and consumes the receipt.
        click(shown(AlertDialog.class, "注文データ再送"), AlertDialog.BUTTON_POSITIVE);
        click(shown(AlertDialog.class, "注文データ再送完了"), AlertDialog.BUTTON_POSITIVE);
        assertFalse(phone.reply(id).getJSONObject("result").has("error"));
        assertEquals(100L, phone.server.state.get("currency.spent." + USER));
        assertTrue(owned().isEmpty());
    }

    /**
     * A temporary limit asks for the age; declining the confirmation asks again, and the confirmed
     * level is saved and limits what the chooser offers.
     */
    @Test
    public void ageChoiceSetsTheLimit() throws Exception {
        String id = phone.send(PURCHASE, new JSONObject());
        pick(shown(AlertDialog.class, "年齢確認"), "15歳以下 月5,000円まで");
        // The negative button on the confirmation returns to the age choice, where a different
        // level is picked.
        click(shown(AlertDialog.class, "年齢確認"), AlertDialog.BUTTON_NEGATIVE);
        pick(shown(AlertDialog.class, "年齢確認"), "16〜17歳 月10,000円まで");
        AlertDialog confirm = (AlertDialog) shown(AlertDialog.class, "年齢確認");
        assertEquals("16〜17歳 でよろしいですか？", String.valueOf(shadowOf(confirm).getMessage()));
        click(confirm, AlertDialog.BUTTON_POSITIVE);

        Dialog chooser = shown(ProductDialog.class, null);
        // The confirmed level is saved on the server as "low", and the chooser's texts mention the
        // 10,000 monthly cap.
        assertEquals("low", phone.server.state.get("currency.limit." + USER));
        assertTrue(texts(chooser.getWindow().getDecorView()).toString().contains("10,000"));
        chooser.cancel();
        assertEquals("user_canceled", phone.reply(id).getJSONObject("result").getString("error"));
    }

    @Test
    public void everyProductDisabledEndsWithTheMonthlyLimitError() throws Exception {
        phone.server.state.put("currency.limit." + USER, "high");
        // A "high" limit with 5000 already spent disables every product. The flow shows a purchase
        // error, answers internal_error with -1022, and never begins a purchase.
        phone.server.state.put("currency.spent." + USER, 5000L);
        String id = phone.send(PURCHASE, new JSONObject());

        click(shown(AlertDialog.class, "購入エラー"), AlertDialog.BUTTON_POSITIVE);
        JSONObject result = phone.reply(id).getJSONObject("result");
        assertEquals("internal_error", result.getString("error"));
        assertTrue(result.getString("error_description").contains("-1022"));
        assertFalse(served("/currency/begin_purchase"));
    }

    // ---- helpers ----

    /** The store's purchase screen answers with what the billing stand-in put in its intent. */
    private void storeAnswers() throws Exception {
        Intent buy = waitFor("the buy activity", () -> {
            // getNextStartedActivity takes each started intent off the queue, so any intent
            // without a BUY_INTENT extra is dropped while waiting.
            Intent started = shadowOf(phone.activity).getNextStartedActivity();
            return started != null && started.hasExtra("BUY_INTENT") ? started : null;
        });
        // Starts the billing activity with the buy intent, then hands it RESULT_OK with the intent
        // saved inside the PendingIntent as the store's answer.
        Activity iab = Robolectric.buildActivity(GoogleInAppBillingV3Activity.class, buy).setup().get();
        Intent answer = shadowOf((PendingIntent) buy.getParcelableExtra("BUY_INTENT")).getSavedIntent();
        shadowOf(iab).callOnActivityResult(0, Activity.RESULT_OK, answer);
    }

    /** The purchase tokens the billing stand-in's store holds unconsumed. */
    private List<String> owned() throws Exception {
        Bundle owned = store.getPurchases(3, phone.activity.getPackageName(), "inapp", null);
        List<String> tokens = new ArrayList<String>();
        for (String data : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
            // Each owned purchase's JSON data yields its purchaseToken; the token is what
            // consumePurchase takes.
            tokens.add(new JSONObject(data).getString("purchaseToken"));
        }
        return tokens;
    }

    /** Waits for the newest showing dialog of that type (and title, for an alert). */
    private Dialog shown(final Class<? extends Dialog> type, final String title) throws Exception {
        return waitFor(type.getSimpleName() + " " + title, () -> {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // Walks the shown dialogs from newest to oldest and returns the first showing dialog
            // of the type. A title is compared only when one is given, and then the dialog is read
            // as an AlertDialog.
            for (int i = dialogs.size() - 1; i >= 0; i--) {
                Dialog d = dialogs.get(i);
                if (d.isShowing() && type.isInstance(d)
                        && (title == null || title.contentEquals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))) {
                    return d;
                }
            }
            return null;
        });
    }

    private static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // Idles after the click so the work it posts runs before the next step looks for a dialog.
        Phone.idle();
    }

    /** Clicks the row of the dialog's list that reads label. */
    private static void pick(Dialog dialog, String label) {
        // Takes the first ListView found depth-first in the dialog's views.
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // Passes the position as the row id. If no row matches the label, the method
                // throws an AssertionError instead.
                list.performItemClick(null, i, i);
                Phone.idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /**
     * A depth-first search that returns the view itself if it matches, otherwise the first match
     * among its children, and null when there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        // Collects the text of every TextView in pre-order, the parent before its children.
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private boolean served(String part) {
        // Matches a substring of each served log line, so a part such as "-> 200" can pin down the
        // status as well as the path.
        for (String line : phone.server.served()) {
            if (line.contains(part)) {
                return true;
            }
        }
        return false;
    }

    private static boolean logged(String step) {
        // Only messages logged under the EventLogger tag count, and a substring match on the step
        // name is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventLogger")) {
            if (item.msg.contains(step)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works like waitUntil, but returns the first non-null result of the probe. Exceptions the
     * probe throws end the wait at once.
     */
    private static <T> T waitFor(String what, Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Phone.idle();
            T found = probe.call();
            if (found != null) {
                return found;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
