/*
 * Footer bar that inflates a layout holding base, flash and battle frames, shows the frames that
 * match a mode, and forwards button taps to an attached GameWebView. Reload buttons clear the
 * WebView cache and reload, and navigation buttons load a URL obtained from GameUrlManager.
 * changeNativeView sets frame visibility and records the mode in nowViewMode. updateBaseView acts
 * only while the current mode is NONE or a base mode, so a flash or battle footer is not replaced
 * by it. setWebView must be called before any button can be tapped.
 */
package com.ralnevan.android.shellappsdk.shana;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jp.ralnevan.am.g12021837.lite.R;

public class FooterView extends RelativeLayout {

    /**
     * Flash and battle modes use multiples of ten; the two base variants are 100 and 101 and
     * differ only in the quest button image.
     */
    public static final int VIEW_MODE_NONE = 0;
    public static final int VIEW_MODE_FLASH = 10;
    public static final int VIEW_MODE_BATTLE = 20;

    public static final int VIEW_MODE_BASE = 100;
    public static final int VIEW_MODE_BASE_EVENT = 101;

    private RelativeLayout mRelativeLayout;

    private LinearLayout mFrameFlash;
    private RelativeLayout mFrameBase;
    private LinearLayout mFrameBattle;

    private LinearLayout mFrameBaseChangeView;

    private RelativeLayout mFrameBaseBackground;

    private ImageButton mMypageBaseButton;
    private ImageButton mQuestBaseButton;
    private ImageButton mUnitBaseButton;
    private ImageButton mBreedingBaseButton;
    private ImageButton mRelicBaseButton;
    private ImageButton mGachaBaseButton;

    private ImageButton mReloadBaseButton;
    private ImageButton mReloadFlashButton;
    private ImageButton mReloadBattleButton;

    private GameWebView mWebView;

    private Context mContext;

    /**
     * Starts as NONE so the first updateBaseView call always applies its mode.
     */
    private int nowViewMode = VIEW_MODE_NONE;

    public FooterView(Context context) {
        super(context);
        mContext = context;
        // In the layout editor preview init is skipped, so every child field stays null there.
        if (!isInEditMode()) {
            init(context);
        }
    }

    public FooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        if (!isInEditMode()) {
            init(context);
        }
    }

    public FooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        // Inflates into this view itself, so the findViewById calls below search the inflated
        // children; they look views up by name through Res while onClickButton compares against
        // R.id constants, so both must resolve to the same IDs.
        LayoutInflater.from(context).inflate(Res.layout("footer"), this);

        mFrameBase = (RelativeLayout) findViewById(Res.id("baseFrame"));
        mFrameFlash = (LinearLayout) findViewById(Res.id("flashFrame"));
        mFrameBattle = (LinearLayout) findViewById(Res.id("battleFrame"));

        mFrameBaseChangeView = (LinearLayout) findViewById(Res.id("baseChangeFrame"));

        mFrameBaseBackground = (RelativeLayout) findViewById(Res.id("footerBackgroundFrame"));

        mMypageBaseButton = (ImageButton) findViewById(Res.id("mypageBaseButton"));
        // All nine buttons route to onClickButton, which dispatches on the tapped view's ID.
        mMypageBaseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButton(v);
            }
        });

        mQuestBaseButton = (ImageButton) findViewById(Res.id("questBaseButton"));
        mQuestBaseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButton(v);
            }
        });

        mUnitBaseButton = (ImageButton) findViewById(Res.id("unitBaseButton"));
        mUnitBaseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButton(v);
            }
        });

        mBreedingBaseButton = (ImageButton) findViewById(Res.id("breedingBaseButton"));
        mBreedingBaseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButton(v);
            }
        });

        mRelicBaseButton = (ImageButton) findViewById(Res.id("relicBaseButton"));
        mRelicBaseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButton(v);
            }
        });

        mGachaBaseButton = (ImageButton) findViewById(Res.id("gachaBaseButton"));
        mGachaBaseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButton(v);
            }
        });

        mReloadBaseButton = (ImageButton) findViewById(Res.id("reloadBaseButton"));
        mReloadBaseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButton(v);
            }
        });

        mReloadFlashButton = (ImageButton) findViewById(Res.id("reloadFlashButton"));
        mReloadFlashButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButton(v);
            }
        });

        mReloadBattleButton = (ImageButton) findViewById(Res.id("reloadBattleButton"));
        mReloadBattleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButton(v);
            }
        });

        mRelativeLayout = (RelativeLayout) findViewById(Res.id("footerFrame"));
    }

    public void setWebView(GameWebView webView) {
        mWebView = webView;
    }

    /**
     * Taps on IDs not listed below are ignored; every listed case uses mWebView, so a tap before
     * setWebView throws NullPointerException.
     */
    public void onClickButton(View v) {
        switch ( v.getId() ) {
            case R.id.reloadFlashButton:
            case R.id.reloadBattleButton:
            case R.id.reloadBaseButton:
                // clearCache(false) clears only the in-memory cache and keeps disk files, then
                // reload fetches the current page again.
                mWebView.clearCache(false);
                mWebView.reload();
                break;

            case R.id.mypageBaseButton:
                // Each button passes its own code to GameUrlManager.
                mWebView.loadUrl( GameUrlManager.getLinkButtonClickUrl(mContext, GameUrlManager.MYPAGE) );
                break;

            case R.id.questBaseButton:
                mWebView.loadUrl( GameUrlManager.getLinkButtonClickUrl(mContext, GameUrlManager.QUEST_INDEX) );
                break;

            case R.id.unitBaseButton:
                mWebView.loadUrl( GameUrlManager.getLinkButtonClickUrl(mContext, GameUrlManager.UNIT_INDEX) );
                break;

            case R.id.breedingBaseButton:
                mWebView.loadUrl( GameUrlManager.getLinkButtonClickUrl(mContext, GameUrlManager.BREEDING_INDEX) );
                break;

            case R.id.relicBaseButton:
                mWebView.loadUrl( GameUrlManager.getLinkButtonClickUrl(mContext, GameUrlManager.RELIC_INDEX) );
                break;

            case R.id.gachaBaseButton:
                mWebView.loadUrl( GameUrlManager.getLinkButtonClickUrl(mContext, GameUrlManager.GACHA_INDEX) );
                break;
        }
    }

    public void updateBaseView(int mode) {
        // Both branches switch with forcing on. Example: with nowViewMode at FLASH (10),
        // updateBaseView(BASE) does nothing; with BASE_EVENT (101), it switches to BASE and resets
        // the quest image.
        if ( nowViewMode == VIEW_MODE_BASE || nowViewMode == VIEW_MODE_BASE_EVENT ) {
            changeNativeView( mode, true );
        }
        else if ( nowViewMode == VIEW_MODE_NONE ) {
            changeNativeView( mode, true );
        }
    }

    /**
     * is_force_change matters only in the two base modes, where it controls whether the quest
     * button image is replaced.
     */
    public void changeNativeView(int mode, boolean is_force_change) {
        switch ( mode ) {
            // NONE shows the base frame but hides its change view and background, unlike the full
            // base modes.
            case VIEW_MODE_NONE:
                mFrameFlash.setVisibility(GONE);
                mFrameBattle.setVisibility(GONE);

                mFrameBaseChangeView.setVisibility(GONE);
                mFrameBaseBackground.setVisibility(GONE);
                mFrameBase.setVisibility(VISIBLE);
                break;

            // Only the three top-level frames are toggled here; the base change view and
            // background keep whatever visibility they last had.
            case VIEW_MODE_FLASH:
                mFrameBattle.setVisibility(GONE);
                mFrameBase.setVisibility(GONE);

                mFrameFlash.setVisibility(VISIBLE);
                break;

            case VIEW_MODE_BATTLE:
                mFrameBase.setVisibility(GONE);
                mFrameFlash.setVisibility(GONE);

                mFrameBattle.setVisibility(VISIBLE);
                break;

            case VIEW_MODE_BASE:
                mFrameFlash.setVisibility(GONE);
                mFrameBattle.setVisibility(GONE);

                // Without forcing, the quest button keeps its current image, so switching base
                // modes alone does not change it.
                if ( is_force_change ) {
                    mQuestBaseButton.setImageResource(R.drawable.src_btn_quest);
                }

                mFrameBaseBackground.setVisibility(VISIBLE);
                mFrameBaseChangeView.setVisibility(VISIBLE);
                mFrameBase.setVisibility(VISIBLE);
                break;

            case VIEW_MODE_BASE_EVENT:
                mFrameFlash.setVisibility(GONE);
                mFrameBattle.setVisibility(GONE);

                if ( is_force_change ) {
                    mQuestBaseButton.setImageResource(R.drawable.src_btn_quest_event);
                }

                mFrameBaseBackground.setVisibility(VISIBLE);
                mFrameBaseChangeView.setVisibility(VISIBLE);
                mFrameBase.setVisibility(VISIBLE);
                break;
        }

        // Recorded even for a mode that matched no case, in which case no visibility was changed.
        nowViewMode = mode;
    }

    /**
     * Only delegates to RelativeLayout, so measurement is unchanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
