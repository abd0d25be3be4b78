/*
 * Guesses whether the soft keyboard is open from the height this layout is offered when measured,
 * and tells a listener only when that guess changes.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.ralnevan.android.shellappsdk.util.Logger;

/**
 * Custom FrameLayout that determines when its height has changed
 * in order to determine whether the IME has popped up.
 *
 */
public class SoftKeyboardDetectingFrameLayout extends FrameLayout {
    
    public interface KeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(final boolean shown);
    }
    
    /**
     * Last reported state. It starts false, so the first measure with a shortened height reports
     * the keyboard as shown.
     */
    private boolean keyboardVisible;
    
    private Rect visibleFrame = new Rect();
    private KeyboardVisibilityListener listener;

    public SoftKeyboardDetectingFrameLayout(Context context) {
        super(context);
    }
    
    public void setListener(KeyboardVisibilityListener listener) {
        this.listener = listener;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int h = View.MeasureSpec.getSize(heightMeasureSpec);
        
        // The context must be an Activity, or the cast fails.
        final Activity activity = (Activity) getContext();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        final int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        final int statusBarHeight = visibleFrame.top;
        
        // The keyboard counts as shown when the visible frame's top plus the offered height falls
        // more than 100 pixels short of the display height. For example, with a 1920 display and a
        // top of 72, h 1848 gives 1920, which is not below 1820, so hidden; h 1000 gives 1072, so
        // shown.
        final boolean isShown = statusBarHeight+h < screenHeight - 100;
        if (isShown != keyboardVisible) {
            keyboardVisible = isShown;
            Logger.debug("SoftKeyboardDetectingFrameLayout", "onMeasure: h="+h+", isShown="+isShown);
            if (listener != null) {
                listener.onKeyboardVisibilityChanged(isShown);
            }
        }
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
