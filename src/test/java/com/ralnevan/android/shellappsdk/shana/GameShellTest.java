/*
 * Exercises the game shell through a live GameActivity. It covers the launch splash, error and
 * HTTP-auth handling, the off-whitelist redirect to a browser, the footer buttons, footer mode
 * switching requested by the page, the back key, the finish dialog, the sound players, and pausing
 * the game view. Page requests go through call, inherited from AppTest, and each test asserts on
 * Robolectric shadows of the WebView, dialogs and MediaPlayers. The last two tests set a screen
 * size through qualifiers and check how the main frame's width follows the device base ratio.
 */
package com.ralnevan.android.shellappsdk.shana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import standin.Phone;
import testsupport.AppTest;

/** The app shell through GameActivity, then the footer's mode rule and the base ratio. */
public class GameShellTest extends AppTest {

    /**
     * Looks up resources by name through Res, so the test does not depend on generated resource
     * ids.
     */
    private String str(String name) {
        return phone.activity.getString(Res.string(name));
    }

    private View view(String id) {
        return phone.activity.findViewById(Res.id(id));
    }

    private WebView game() {
        return phone.gameView();
    }

    private String lastLoad() {
        return shadowOf(game()).getLastLoadedUrl();
    }

    private int contentViews() {
        return ((ViewGroup) phone.activity.findViewById(android.R.id.content)).getChildCount();
    }

    /**
     * Fails the test if the page call gets no reply, so a test can only go on after the method has
     * answered.
     */
    private JSONObject page(String method, String params) throws Exception {
        JSONObject reply = call(method, new JSONObject(params));
        assertNotNull(method + " answered", reply);
        return reply;
    }

    /**
     * Clicks the dialog button with this label, then runs pending looper work so the click's
     * effects are visible.
     */
    private void press(String button) {
        phone.button(button);
        Phone.idle();
    }

    /**
     * Checks all four footer frames: each must be shown exactly when it is named in frames and
     * hidden otherwise, so an extra visible frame fails the test too.
     */
    private void assertShown(String... frames) {
        for (String f : new String[] {"flashFrame", "battleFrame", "baseFrame", "baseChangeFrame"}) {
            assertEquals(f, Arrays.asList(frames).contains(f), view(f).isShown());
        }
    }

    @Test
    public void launchShowsFirstPageUnderSplashUntilLoaded() {
        assertTrue(game() instanceof GameWebView);
        assertEquals(str("url"), lastLoad());
        assertTrue(DomainWhiteList.getInstance(phone.activity).contains("game.example"));
        assertEquals("sound/tap.wav", SACSoundAssets.getInstance(phone.activity).getPath("tap"));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        int starts = 0;
        // Counts Track log lines that start with start. One launch must log two of them.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Track")) {
            starts += item.msg.startsWith("start") ? 1 : 0;
        }
        assertEquals("first launch and launch", 2, starts);
        // Before loading finishes, the content view holds the main frame and the splash. After
        // phone.loaded only one child remains, so the splash has been removed.
        assertEquals("main frame and splash", 2, contentViews());

        phone.loaded();
        assertEquals(1, contentViews());
    }

    @Test
    public void failedLoadShowsErrorPageAuthAsksAndOffListHostGoesToBrowser() throws Exception {
        // After a failed load the splash is also gone. The error page is loaded as data, with the
        // start URL as its base URL.
        phone.failed();
        assertEquals(1, contentViews());
        assertEquals(str("url"), shadowOf(game()).getLastLoadDataWithBaseURL().baseUrl);

        WebViewClient client = shadowOf(game()).getWebViewClient();
        final String[] given = new String[2];
        // An HTTP auth request opens a dialog. Pressing Sign in passes the two typed fields to the
        // handler's proceed, in name then password order.
        client.onReceivedHttpAuthRequest(game(), new HttpAuthHandler() {
            @Override
            public void proceed(String name, String password) {
                given[0] = name;
                given[1] = password;
            }
        }, "game.example", "realm");
        AlertDialog auth = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> edits = new ArrayList<EditText>();
        collectEdits(auth.getWindow().getDecorView(), edits);
        // collectEdits keeps the layout's order, so the second field is the password. Masking with
        // TYPE_MASK_VARIATION isolates its variation bits from the input class.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, edits.get(1).getInputType() & InputType.TYPE_MASK_VARIATION);
        edits.get(0).setText("player");
        edits.get(1).setText("secret");
        press("Sign in");
        assertEquals("player", given[0]);
        assertEquals("secret", given[1]);

        // A host off the whitelist is taken out of the WebView and opened with an ACTION_VIEW
        // intent. The platform host and javascript: URLs stay in the view and start no activity,
        // as the final null check confirms.
        assertTrue(client.shouldOverrideUrlLoading(game(), "https://elsewhere.example/x"));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example/x", browser.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(game(), "https://platform.example/x"));
        assertFalse(client.shouldOverrideUrlLoading(game(), "javascript:void(0)"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Walks the view tree depth-first in child order and gathers every EditText.
     */
    private static void collectEdits(View v, List<EditText> out) {
        if (v instanceof EditText) {
            out.add((EditText) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectEdits(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void footerButtonsTapPageOrReload() {
        // Each pair joins a footer button id to the string resource holding the page element id. A
        // tap must load a script that fires a jQuery tap event on that element.
        String[][] buttons = {{"mypageBaseButton", "btn_id_mypage"}, {"questBaseButton", "btn_id_quest_index"},
                {"unitBaseButton", "btn_id_unit_index"}, {"breedingBaseButton", "btn_id_breeding_index"},
                {"relicBaseButton", "btn_id_relic_index"}, {"gachaBaseButton", "btn_id_gacha_index"}};
        for (String[] b : buttons) {
            phone.tap(b[0]);
            assertEquals("javascript:(function(){$('#" + str(b[1]) + "').trigger('tap');})()", lastLoad());
        }
        int reloads = 0;
        // Each of the three reload buttons adds one reload, so after the nth tap the count must be
        // exactly n. Reloading also clears the view's cache.
        for (String b : new String[] {"reloadBaseButton", "reloadFlashButton", "reloadBattleButton"}) {
            phone.tap(b);
            assertEquals(++reloads, shadowOf(game()).getReloadInvocations());
        }
        assertTrue(shadowOf(game()).wasClearCacheCalled());
    }

    @Test
    public void pageSwitchesFooterModes() throws Exception {
        // Mode 10 shows the flash frame and 20 the battle frame. A forced mode of 101 shows the
        // base frame together with the base change frame, and mode 0 shows the base frame alone.
        page("game.updateFooter", "{mode:10}");
        assertShown("flashFrame");
        page("game.changeFooter", "{mode:20, force:false}");
        assertShown("battleFrame");
        page("game.changeFooter", "{mode:101, force:true}");
        assertShown("baseFrame", "baseChangeFrame");
        page("game.updateFooter", "{mode:0}");
        assertShown("baseFrame");
    }

    @Test
    public void baseModeRequestIgnoredInFlashOrBattle() throws Exception {
        // While the footer is in flash or battle mode, a page request for base mode 100 is ignored
        // and the footer stays as it is. Going the other way, from base into battle, does switch
        // it.
        for (String mode : new String[] {"10", "20"}) {
            page("game.changeFooter", "{mode:" + mode + ", force:true}");
            String frame = mode.equals("10") ? "flashFrame" : "battleFrame";
            page("game.updateFooter", "{mode:100}");
            assertShown(frame);
        }
        page("game.changeFooter", "{mode:100, force:true}");
        page("game.updateFooter", "{mode:20}");
        assertShown("battleFrame");
    }

    @Test
    public void backKeyRunsPageBackScript() {
        phone.back();
        // The back key does not close the activity. It runs a script on the page that refers to
        // js-dummy-back-for-app.
        assertTrue(lastLoad(), lastLoad().startsWith("javascript:") && lastLoad().contains("js-dummy-back-for-app"));
        assertFalse(phone.activity.isFinishing());
    }

    @Test
    public void finishDialogCancelKeepsAndOkStopsMusicAndCloses() throws Exception {
        // Background music is started first, so the test can show that cancelling the dialog
        // leaves it playing while OK releases it and finishes the activity.
        page("game.playSound", "{name:'bgm', loop:true}");
        page("game.finish", "{}");
        assertEquals(str("finish_dialog_title"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(str("finish_dialog_cancel"));
        assertFalse(phone.activity.isFinishing());
        assertEquals(State.STARTED, phone.players.get(0).getState());

        page("game.finish", "{}");
        press(str("finish_dialog_ok"));
        assertTrue(phone.activity.isFinishing());
        assertEquals(State.END, phone.players.get(0).getState());
    }

    @Test
    public void soundsPlayPauseResumeStopAndRelease() throws Exception {
        // A name with no registered sound creates no MediaPlayer at all.
        page("game.playSound", "{name:'nothing'}");
        assertEquals("unregistered name plays nothing", 0, phone.players.size());

        // The bgm sound is started with number 1, and stopSound with the same number releases that
        // player, which ends in State.END.
        page("game.playSound", "{name:'bgm', no:1, loop:true}");
        ShadowMediaPlayer bgm = phone.players.get(0);
        assertEquals(State.STARTED, bgm.getState());
        phone.pause();
        assertEquals(State.PAUSED, bgm.getState());
        phone.resume();
        assertEquals(State.STARTED, bgm.getState());
        page("game.stopSound", "{no:1}");
        assertEquals(State.END, bgm.getState());

        page("game.playSound", "{name:'tap'}");
        ShadowMediaPlayer tap = phone.players.get(1);
        assertEquals(State.STARTED, tap.getState());
        // Tearing down the activity releases any player still running, here the tap sound.
        phone.controller.pause().stop().destroy();
        assertEquals(State.END, tap.getState());
    }

    @Test
    public void gameViewPausesOnlyWithFocusLostAfterPause() throws Exception {
        // Loses window focus after config has loaded, to show that a focus change alone, as when a
        // dialog opens, does not pause the game view.
        phone.config();
        phone.waitIdle();
        phone.controller.windowFocusChanged(false);
        assertFalse("a dialog taking focus alone", shadowOf(game()).wasOnPauseCalled());
        phone.controller.windowFocusChanged(true);

        // A real pause pauses the WebView and hides it. Resuming brings it back, and a request
        // with event=resume must then reach the server.
        phone.pause();
        assertTrue(shadowOf(game()).wasOnPauseCalled());
        assertEquals(View.INVISIBLE, game().getVisibility());
        phone.resume();
        assertTrue(shadowOf(game()).wasOnResumeCalled());
        assertEquals(View.VISIBLE, game().getVisibility());
        phone.waitIdle();
        assertTrue("the RESUME update check", phone.server.served().stream().anyMatch(r -> r.contains("event=resume")));
    }

    /**
     * Reads the ratio from a string resource, so these tests follow whatever value the resources
     * define.
     */
    private double baseRatio() {
        return Double.parseDouble(str("device_base_ratio"));
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp")
    public void wideScreenNarrowsMainFrameToBaseRatio() {
        // On a wide screen the main frame is narrowed to height times the ratio, truncated to an
        // int. For example, a height of 1000 px and a ratio of 0.6 would give 600.
        int height = phone.activity.getWindowManager().getDefaultDisplay().getHeight();
        assertEquals((int) (height * baseRatio()), view("mainFrame").getLayoutParams().width);
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    public void tallScreenKeepsFullWidth() {
        // On a tall screen the main frame keeps MATCH_PARENT.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view("mainFrame").getLayoutParams().width);
    }
}
