/*
 * Makes sure the session's user has a settled purchase limit level before continuing, reporting
 * the outcome through a single FlowCallback. start checks for a user id, then checkUserLimit
 * either completes at once for an id already confirmed in this process or asks the server. A
 * temporary limit leads to the age dialog, then a confirmation dialog, then SetLimitRequest; the
 * confirmation's second choice loops back to the age dialog. A non-temporary answer and a
 * successful submit both add the id to a static cache shared by all instances.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.requests.ErrorResponse;
import com.ralnevan.android.shellappsdk.requests.SetLimitRequest;
import com.ralnevan.android.shellappsdk.requests.UserLimitRequest;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;
import com.ralnevan.android.shellappsdk.widget.ConfirmDialogController;

import java.util.HashSet;
import java.util.Set;

/**
 * 購入上限額のダイアログを表示する。
 * 一度ユーザごとに確認済みのものかどうかはstatic変数{@link #confirmedUserIds}に保持され、
 * プロセスが終了したらクリアされる。
 */
public class UserPurchaseLimitFlow {
    /**
     * Nothing in this class removes an id, so once added, every later flow for that user completes
     * without a request until the process ends.
     */
    private static Set<String> confirmedUserIds = new HashSet<String>();

    RalnevanWebView webView;
    /**
     * Set by start and read by every later step, including asynchronous request and dialog
     * callbacks, so each flow instance reports to the callback of its latest start.
     */
    FlowCallback callback;

    private RalnevanWebView getWebView() {
        return webView;
    }

    private RalnevanContext getRalnevanContext() {
        return webView.getRalnevanContext();
    }

    private RalnevanSession getSession() {
        return webView.getRalnevanSession();
    }

    public interface FlowCallback {
        void onComplete();

        void onCancel();

        void onApiError(ErrorResponse errorResponse);

        void onFailure(Throwable e);
    }

    public UserPurchaseLimitFlow(RalnevanWebView webView) {
        super();
        this.webView = webView;
    }

    /**
     * The null check comes first so neither the cache lookup nor a request runs without a user id;
     * the failure is reported through the callback rather than thrown.
     */
    public void start(FlowCallback callback) {
        this.callback = callback;
        if (getSession().getUserId() == null) {
            callback.onFailure(new IllegalArgumentException("userId is null"));
            return;
        }
        checkUserLimit();
    }

    private void checkUserLimit() {
        if (confirmedUserIds.contains(getSession().getUserId())) {
            Logger.debug("UserPurchaseLimitFlow","user " + getSession().getUserId() + " found on cache");
            callback.onComplete();
            return;
        }
        UserLimitRequest request = new UserLimitRequest(getRalnevanContext(), getSession());
        UserLimitRequest.Callback requestCallback = new UserLimitRequest.Callback() {
            @Override
            public void onSuccess(UserLimitRequest.Result result) {
                // A temporary result is not cached and sends the user to the age dialog, so until
                // a level is submitted each new flow asks the server again.
                boolean isTemporary = result.isTemporary();
                Logger.debug("UserPurchaseLimitFlow", "user " + getSession().getUserId() + " is_temporary = " + isTemporary);
                if (isTemporary) {
                    showAgeDialog();
                } else {
                    confirmedUserIds.add(getSession().getUserId());
                    callback.onComplete();
                }
            }

            @Override
            public void onApiError(ErrorResponse error) {
                callback.onApiError(error);
            }

            @Override
            public void onFailure(Throwable e) {
                callback.onFailure(e);
            }
        };
        request.send(requestCallback);
    }

    private void showAgeDialog() {
        // The cast requires the web view to have been created with an Activity context; a
        // finishing activity cannot host a dialog, so the flow ends as a cancellation instead.
        Activity activity = (Activity) getWebView().getContext();
        if (activity.isFinishing()) {
            Logger.error("UserPurchaseLimitFlow", "Failed to show a dialog because activity is finishing");
            callback.onCancel();
            return;
        }
        new PurchaseAgeDialog().show(activity, new PurchaseAgeDialog.LevelSelectionListener() {
            @Override
            public void onLevelSelected(UserPurchaseLimitLevel level) {
                confirmLevel(level);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
    }

    /**
     * OK submits the level; the other choice reopens the age dialog so the user can pick again
     * without restarting the flow.
     */
    private void confirmLevel(final UserPurchaseLimitLevel level) {
        showConfirmDialog(level, new ConfirmDialogController.ConfirmChoiceListener() {
            @Override
            public void onFirstChoice() {
                submitLimit(level);
            }

            @Override
            public void onSecondChoice() {
                showAgeDialog();
            }
        });
    }

    private void submitLimit(UserPurchaseLimitLevel level) {
        SetLimitRequest request = new SetLimitRequest(getRalnevanContext(), getSession());
        SetLimitRequest.Callback requestCallback = new SetLimitRequest.Callback() {
            @Override
            public void onSuccess() {
                // Caching only after the server accepts the level keeps a failed submit from
                // marking the user as confirmed.
                confirmedUserIds.add(getSession().getUserId());
                callback.onComplete();
            }

            @Override
            public void onApiError(ErrorResponse error) {
                callback.onApiError(error);
            }

            @Override
            public void onFailure(Throwable e) {
                callback.onFailure(e);
            }
        };
        SetLimitRequest.Params params;
        // Any exception while building the params ends the flow through onFailure, and no request
        // is sent.
        try {
            params = new SetLimitRequest.Params(getRalnevanContext(), getSession(), level);
        } catch (Exception e) {
            callback.onFailure(e);
            return;
        }
        request.send(params, requestCallback);
    }

    private void showConfirmDialog(final UserPurchaseLimitLevel level, ConfirmDialogController.ConfirmChoiceListener listener) {
        Activity activity = (Activity) getWebView().getContext();
        // Here a finishing activity triggers the second choice, which calls showAgeDialog; that
        // method sees the same finishing activity and ends the flow with onCancel.
        if (activity.isFinishing()) {
            Logger.error("UserPurchaseLimitFlow", "Failed to show a dialog because activity is finishing");
            listener.onSecondChoice();
            return;
        }
        // The question repeats the bracket label, e.g. LOW shows "16〜17歳 でよろしいですか？", asking
        // whether 16 to 17 years old is right.
        String message = levelLabel(level) + " でよろしいですか？";
        getRalnevanContext().getWidgetManager().showConfirmTwoChoices(activity, "年齢確認", message, "OK", "キャンセル", listener);
    }

    /**
     * Labels match the brackets PurchaseAgeDialog pairs with each level; any level other than HIGH
     * or LOW, such as NONE, falls to the 18-and-over label.
     */
    private static String levelLabel(UserPurchaseLimitLevel level) {
        String levelString;
        switch (level) {
        case HIGH:
            levelString = "15歳以下";
            break;
        case LOW:
            levelString = "16〜17歳";
            break;
        default:
            levelString = "18歳以上";
            break;
        }
        return levelString;
    }
}
