/*
 * Runs the notice check after launch or resume for one activity at a time. checkAndNotify asks the
 * server for client update info; checkUserUpgradeAppeal may then show an upgrade appeal, and
 * checkClientUpdate may show an update notice after a scraped store page confirms the expected
 * build is published. The webView field marks a run in progress and identifies it: it is set at
 * start, cleared by finishNotification or failNotification, and async callbacks compare against it
 * to drop answers from a replaced run. Last-shown times, in seconds, are kept in SharedPreferences
 * and space out repeat dialogs.
 */
package com.ralnevan.android.shellappsdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.actions.OpenServiceAction;
import com.ralnevan.android.shellappsdk.actions.ResultCallback;
import com.ralnevan.android.shellappsdk.requests.ClientUpdatesRequester;
import com.ralnevan.android.shellappsdk.requests.ClientUpdatesRequester.ClientUpdates;
import com.ralnevan.android.shellappsdk.requests.ErrorResponse;
import com.ralnevan.android.shellappsdk.requests.GooglePlayScraper;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;
import com.ralnevan.android.shellappsdk.widget.ConfirmDialogController;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RalnevanNotification {

    /**
     * Passed with each client updates request; getValue gives the lowercase form, so RESUME gives
     * "resume".
     */
    public enum Event {

        LAUNCH("launch"),
        RESUME("resume");

        private String mValue;

        Event(String value) {
            this.mValue = value;
        }

        public String getValue() {
            return mValue;
        }

    }

    /**
     * Called once when a run ends through finishNotification or failNotification, and onError is
     * called directly when a run is refused at the start; it may be null.
     */
    public interface OnComplete {
        void onSuccess();

        void onError(RalnevanError error);
    }

    /**
     * Created on the first getInstance call and kept afterwards, so the context given then serves
     * every later caller.
     */
    private static RalnevanNotification instance;
    private static final String SHARED_PREFERENCES_NAME = "com.ralnevan.android.shellappsdk.ralnevanNotification";
    /**
     * Stored per user: the key gets a dot and the session's user id appended.
     */
    private static final String PREF_LAST_USER_UPGRADE_APPEAL_TIME = "last_user_upgrade_appeal_time";
    /**
     * A single timestamp shared by all users, in seconds.
     */
    private static final String PREF_LAST_CLIENT_UPDATE_APPEAL_TIME = "last_client_update_appeal_time";

    private RalnevanContext context;
    private SharedPreferences preferences;

    /**
     * Non-null exactly while a run is in progress; callbacks compare against it to know whether
     * their run is still current.
     */
    private RalnevanWebView webView;
    /**
     * The latest server answer, read by every step after the request.
     */
    private ClientUpdates updateInfo;
    private OnComplete onComplete;

    public static RalnevanNotification getInstance(RalnevanContext context) {
        if (instance == null) {
            instance = new RalnevanNotification(context);
        }
        return instance;
    }

    private RalnevanNotification(RalnevanContext context) {
        this.context = context;
        this.preferences = context.getAppContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void checkAndNotify(RalnevanWebView webView, Event event, OnComplete onComplete) {
        // A reference left over from a different activity is dropped so that a destroyed screen
        // cannot block new checks forever; the answers of that older run are then ignored.
        if (this.webView != null && webView.getContext() != this.webView.getContext()) {
            Logger.warn("RalnevanNotification", "Releasing orphaned RalnevanWebView reference");
            this.webView = null;
        }
        // A second call from the same activity while a run is open is refused with ILLEGAL_STATE,
        // and the open run continues untouched.
        if (this.webView != null) {
            Logger.error("RalnevanNotification", "checkAndNotify() is already running");
            if (onComplete != null) {
                onComplete.onError(new RalnevanError(RalnevanError.ILLEGAL_STATE, "checkAndNotify() is already running"));
            }
            return;
        }
        // The session must be initialized before any request; this refusal also leaves the webView
        // field unset, so no run begins.
        if (!webView.getRalnevanSession().isInitialized()) {
            Logger.error("RalnevanNotification", "RalnevanSession is not initialized yet");
            if (onComplete != null) {
                onComplete.onError(new RalnevanError(RalnevanError.ILLEGAL_STATE, "RalnevanSession is not initialized yet"));
            }
            return;
        }
        // Both fields are set before the request so that the callbacks can find their run and its
        // listener.
        this.webView = webView;
        this.onComplete = onComplete;

        new ClientUpdatesRequester(context, this.webView.getRalnevanSession()).requestUpdates(
                new ClientUpdatesRequester.ClientUpdatesRequest(context, event),
                new ClientUpdatesRequester.ClientUpdatesCallback() {

            @Override
            public void onSuccess(ClientUpdates response) {
                // Drops the answer if the run was replaced: if activity A starts a run and
                // activity B then calls, the field holds B's view, so A's late response returns
                // here without effect.
                if (RalnevanNotification.this.webView != webView) {
                    return;
                }
                Logger.debug("RalnevanNotification", "ClientUpdatesRequester success: " + response);
                updateInfo = response;
                checkUserUpgradeAppeal();
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                if (RalnevanNotification.this.webView != webView) {
                    return;
                }
                Logger.error("RalnevanNotification", "ClientUpdatesRequester errorResponse: "
                        + errorResponse.getError() + ":" + errorResponse.getErrorDescription());
                failNotification(RalnevanError.fromErrorResponse(errorResponse));
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (RalnevanNotification.this.webView != webView) {
                    return;
                }
                Logger.error("RalnevanNotification", "ClientUpdatesRequester exception: " + throwable);
                failNotification(RalnevanError.fromThrowable(throwable));
            }

        });
    }

    private void checkUserUpgradeAppeal() {
        // When the server asks for no upgrade appeal, the check moves straight on to the update
        // step.
        if (!updateInfo.isUpgradeAppealRequired()) {
            checkClientUpdate();
            return;
        }

        long lastTimeSec = getUserUpgradeAppealTime();
        long nowTimeSec = context.getCurrentTimeSeconds();
        // Times are in seconds. With last 1000, interval 86400 and now 50000, 87400 > 50000, so
        // the appeal is skipped until now reaches 87400; a user who was never shown it has last 0.
        if ((lastTimeSec + updateInfo.getUpgradeAppealInterval()) > nowTimeSec) {
            Logger.debug("RalnevanNotification", "Skipped user upgrade appeal due to interval: "
                    + "lastTimeSec=" + new Date(lastTimeSec * 1000L)
                    + ", interval=" + updateInfo.getUpgradeAppealInterval()
                    + ", now=" + new Date(nowTimeSec * 1000L));
            checkClientUpdate();
            return;
        }

        showUserUpgradeDialog();
    }

    private void showUserUpgradeDialog() {
        showConfirmDialog(
                updateInfo.getUpgradeAppealMessage(),
                new ConfirmDialogController.ConfirmChoiceListener() {

                    @Override
                    public void onFirstChoice() {
                        // "はい": Go to check-client-update step regardless of the service result
                        setUserUpgradeAppealTime(context.getCurrentTimeSeconds());
                        // The next step runs once the service call answers, whatever its result.
                        sendUpgradeAppeal(new Runnable() {

                            @Override
                            public void run() {
                                checkClientUpdate();
                            }

                        });
                    }

                    @Override
                    public void onSecondChoice() {
                        // "いいえ": Go to check-client-update step
                        setUserUpgradeAppealTime(context.getCurrentTimeSeconds());
                        checkClientUpdate();
                    }

                },
                new DialogInterface.OnCancelListener() {

                    // The back key records no time, so the appeal can show again on the next run.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back key: Go to check-client-update step
                        checkClientUpdate();
                    }

                }
        );
    }

    private void checkClientUpdate() {
        if (!updateInfo.isUpdateAvailable()) {
            // When no newer version: Finish the process here
            finishNotification();
            return;
        }

        // A required update whose url is about:blank has nowhere to send the user, so only the
        // info dialog is shown before the run ends.
        if (updateInfo.isUpdateRequired() && "about:blank".equals(updateInfo.getUpdateUrl())) {
            // When client-update-required-but-unavailable: Show a info dialog and finish the process
            showInfoDialog(
                    updateInfo.getUpdateMessage(),
                    new ConfirmDialogController.ConfirmListener() {

                        @Override
                        public void onConfirm() {
                            // Only the OK button records the appeal time; dismissing with the back
                            // key ends the run without it.
                            setClientUpdateAppealTime(context.getCurrentTimeSeconds());
                            finishNotification();
                        }

                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finishNotification();
                        }

                    }
            );
            return;
        }

        // Check client update appeal interval
        long lastTimeSec = getClientUpdateAppealTime();
        long nowTimeSec = context.getCurrentTimeSeconds();
        // Same seconds-based spacing as the upgrade appeal, but a single timestamp is shared by
        // all users.
        if ((lastTimeSec + updateInfo.getUpdateAppealInterval()) > nowTimeSec) {
            Logger.debug("RalnevanNotification", "Skipped client update appeal due to interval: "
                    + "lastTimeSec=" + new Date(lastTimeSec * 1000L)
                    + ", interval=" + updateInfo.getUpdateAppealInterval()
                    + ", now=" + new Date(nowTimeSec * 1000L));
            finishNotification();
            return;
        }

        // The view is captured so the scrape callbacks can tell whether this run is still current.
        // The requested page is the shellappsdk.storeDetailsUrl system property value, or the
        // default store details prefix, followed by the package name and "&hl=ja".
        final RalnevanWebView runView = webView;
        // Check the software_version using Google Play Scraper
        // (runs and tests point the store page at their stand-in: system property shellappsdk.storeDetailsUrl)
        new GooglePlayScraper(context).scrape(
                System.getProperty("shellappsdk.storeDetailsUrl", "https://play.google.com/store/apps/details?id=") + context.getDeviceInfo().getPackageName() + "&hl=ja",
                new GooglePlayScraper.ScrapeCallback() {

                    @Override
                    public void onResult(GooglePlayScraper.ScrapeResult response) {
                        if (webView != runView) {
                            return;
                        }
                        String storeVersion = response.getSoftwareVersion();
                        Logger.info("RalnevanNotification", "GooglePlayScraper success: storeVersion=" + storeVersion);
                        // Any store version, including null, moves on to the comparison.
                        checkStoreVersion(storeVersion);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        if (webView != runView) {
                            return;
                        }
                        Logger.error("RalnevanNotification", "GooglePlayScraper exception: " + throwable);
                        failNotification(RalnevanError.fromThrowable(throwable));
                    }

                }
        );
    }

    private void checkStoreVersion(String storeVersion) {
        // the expected build version must be the same as the software_version on the Store
        Logger.info("RalnevanNotification", "Comparing software version: "
                + "storeVersion=" + storeVersion
                + ", expectedVersion=" + updateInfo.getLatestBuildVersion());
        // A null or empty store version counts as a match and shows the dialog. With expected
        // "2.1.0", a store version of "2.1.0" shows it and "2.0.9" ends the run.
        if (storeVersion == null || storeVersion.isEmpty() || storeVersion.equals(updateInfo.getLatestBuildVersion())) {
            // When newer version available on the Store: Show client update dialog
            showClientUpdateDialog();
        } else {
            // When the release has not been done: Finish the process
            Logger.warn("RalnevanNotification", "Latest build version not on the Store");
            finishNotification();
        }
    }

    private void showClientUpdateDialog() {
        // A required update never ends the run by itself: each OK or back key opens the store and
        // shows this dialog again, and the run ends only through failNotification once the
        // activity is finishing.
        if (updateInfo.isUpdateRequired()) {
            // Update-Required
            showInfoDialog(
                    updateInfo.getUpdateMessage(),
                    new ConfirmDialogController.ConfirmListener() {

                        @Override
                        public void onConfirm() {
                            // "OK": Open Google Play App in Google Play Store, and back to the dialog
                            setClientUpdateAppealTime(context.getCurrentTimeSeconds());
                            // openStore returns false after it has already failed the run, so
                            // nothing more is shown.
                            if (openStore()) {
                                showClientUpdateDialog();
                            }
                        }

                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Back key: Open store, and back to the dialog
                            if (openStore()) {
                                showClientUpdateDialog();
                            }
                        }

                    }
            );
        } else {
            // Optional-Update
            showConfirmDialog(
                    updateInfo.getUpdateMessage(),
                    new ConfirmDialogController.ConfirmChoiceListener() {

                        @Override
                        public void onFirstChoice() {
                            // "はい": Open Google Play App in Google Play Store, and finish the process
                            setClientUpdateAppealTime(context.getCurrentTimeSeconds());
                            // The run ends here only if the store could be opened; otherwise
                            // openStore has already failed it.
                            if (openStore()) {
                                finishNotification();
                            }
                        }

                        @Override
                        public void onSecondChoice() {
                            // "いいえ": Finish the process
                            setClientUpdateAppealTime(context.getCurrentTimeSeconds());
                            finishNotification();
                        }

                    },
                    new DialogInterface.OnCancelListener() {

                        // No appeal time is recorded on the back key, so the next run can ask
                        // again without waiting for the interval.
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Back key: Finish the process
                            finishNotification();
                        }

                    }
            );
        }
    }

    /**
     * If the activity is finishing the run fails here and this returns false, so the caller goes
     * no further.
     */
    private boolean openStore() {
        Activity activity = (Activity) webView.getContext();

        if (activity.isFinishing()) {
            Logger.error("RalnevanNotification", "Activity is finishing");
            failNotification(new RalnevanError(RalnevanError.ILLEGAL_STATE, "Activity is finishing"));
            return false;
        }

        // Opens the update url from the server answer through the context's browser helper.
        context.openInBrowser(activity, Uri.parse(updateInfo.getUpdateUrl()));
        return true;
    }

    /**
     * Calls the user_upgrade service through the same bridge handler the page uses, then runs
     * onDone once that handler answers.
     */
    private void sendUpgradeAppeal(final Runnable onDone) {
        // call the "user_upgrade" service
        JSONObject params = new JSONObject();
        try {
            // The session token is sent as client_id, along with the SDK name and version and the
            // app package.
            params.put("client_id", webView.getRalnevanSession().getSessionToken());
            params.put("sdk_name", "ralnevan-shellapp-sdk-android");
            params.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            params.put("package", context.getDeviceInfo().getPackageName());
            params.put("service", "user_upgrade");
            params.put("required_grade", 2);
        } catch (JSONException e) {
            // A JSON failure here is rethrown unchecked, out of the dialog callback that started
            // this step.
            throw new RuntimeException(e);
        }
        // The handler is given this run's web view, so it needs an activity context like every
        // dialog step.
        new OpenServiceAction().handle(webView, params, new ResultCallback() {

            @Override
            public void onResult(JSONObject json) {
                // ignore the result, and always proceed to the next step
                onDone.run();
            }

        });
    }

    private long getClientUpdateAppealTime() {
        return preferences.getLong(PREF_LAST_CLIENT_UPDATE_APPEAL_TIME, 0L);
    }

    private void setClientUpdateAppealTime(long timeSec) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREF_LAST_CLIENT_UPDATE_APPEAL_TIME, timeSec);
        // apply queues the write, so this returns without waiting for it to reach storage.
        editor.apply();
    }

    private long getUserUpgradeAppealTime() {
        String sessionUid = webView.getRalnevanSession().getUserId();
        // With no user id the key ends in ".0", so all such sessions share one timestamp; user
        // "42" uses "last_user_upgrade_appeal_time.42".
        if (sessionUid == null) {
            sessionUid = "0";
        }
        return preferences.getLong(PREF_LAST_USER_UPGRADE_APPEAL_TIME + "." + sessionUid, 0L);
    }

    /**
     * Uses the same key rule as getUserUpgradeAppealTime, so a read and a write in one run reach
     * the same entry.
     */
    private void setUserUpgradeAppealTime(long timeSec) {
        String sessionUid = webView.getRalnevanSession().getUserId();
        if (sessionUid == null) {
            sessionUid = "0";
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREF_LAST_USER_UPGRADE_APPEAL_TIME + "." + sessionUid, timeSec);
        editor.apply();
    }

    /**
     * Shows a single-button notice on the UI thread; if the activity is finishing, the run fails
     * instead and neither listener will fire.
     */
    private void showInfoDialog(String message, ConfirmDialogController.ConfirmListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        Activity activity = (Activity) webView.getContext();

        if (activity.isFinishing()) {
            Logger.error("RalnevanNotification", "Activity is finishing");
            failNotification(new RalnevanError(RalnevanError.ILLEGAL_STATE, "Activity is finishing"));
            return;
        }

        context.getWidgetManager().showConfirmOnUiThread(activity,
                "お知らせ",
                message,
                "OK",
                confirmListener,
                cancelListener
        );
    }

    /**
     * Two-button variant: the first choice is the はい button and the second いいえ; a finishing
     * activity fails the run the same way.
     */
    private void showConfirmDialog(String message, ConfirmDialogController.ConfirmChoiceListener choiceListener, DialogInterface.OnCancelListener cancelListener) {
        Activity activity = (Activity) webView.getContext();

        if (activity.isFinishing()) {
            Logger.error("RalnevanNotification", "Activity is finishing");
            failNotification(new RalnevanError(RalnevanError.ILLEGAL_STATE, "Activity is finishing"));
            return;
        }

        context.getWidgetManager().showConfirmTwoChoicesOnUiThread(activity,
                "お知らせ",
                message,
                "はい",
                "いいえ",
                choiceListener,
                cancelListener
        );
    }

    private void finishNotification() {
        // The field is cleared before the listener runs, so a checkAndNotify started from inside
        // onSuccess is not refused as already running.
        webView = null;
        if (onComplete != null) {
            onComplete.onSuccess();
        }
    }

    private void failNotification(RalnevanError error) {
        // Clears the run first for the same reason as finishNotification, then reports the error.
        webView = null;
        if (onComplete != null) {
            onComplete.onError(error);
        }
    }

    /**
     * Convenience entry that checks its arguments and only logs the outcome; a null argument is
     * logged and the call ignored.
     */
    public static void notify(RalnevanContext context, RalnevanWebView webView, RalnevanNotification.Event event) {
        if (context == null) {
            Logger.error("RalnevanNotification", "RalnevanContext is null");
            return;
        }
        if (webView == null) {
            Logger.error("RalnevanNotification", "RalnevanWebView is null");
            return;
        }

        RalnevanNotification.getInstance(context).checkAndNotify(webView, event, new OnComplete() {

            @Override
            public void onSuccess() {
                Logger.debug("RalnevanNotification", "checkAndNotify success");
            }

            @Override
            public void onError(RalnevanError error) {
                Logger.error("RalnevanNotification", "checkAndNotify error: " + error);
            }

        });
    }

}
