/*
 * Lays out a bold title over a subtitle capped at 240dp wide, on an orange rounded background, and
 * starts invisible. The setters store the anchor and texts. show() posts a task that computes
 * translations from window coordinates and then makes the view visible, and dismiss() hides it
 * with GONE.
 */
package com.torsavia.cast.xcast.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.DimenUtil;

/**
 * A tooltip overlay (title and text) placed just below an anchor view, right-aligned with it,
 * its left edge never left of the window's.
 * The host adds it to the window's decor view and removes it.
 */
public class GuideView extends LinearLayout {
    private final TextView titleView;
    private final TextView subtitleView;
    private View anchorView;

    public GuideView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = DimenUtil.dpToPx(context, 12);
        setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#e8430a"));
        background.setCornerRadius(DimenUtil.dpToPx(context, 6));
        setBackgroundDrawable(background);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        subtitleView = new TextView(context);
        subtitleView.setTextColor(Color.WHITE);
        subtitleView.setMaxWidth(DimenUtil.dpToPx(context, 240));
        addView(titleView);
        addView(subtitleView);
        // INVISIBLE rather than GONE keeps the view measured and laid out, so the posted
        // positioning in show() reads a real width.
        setVisibility(INVISIBLE);
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
    }

    /**
     * Placed once the anchor and this view have been laid out.
     */
    public void show() {
        // Posting defers the work until after the pending layout pass, so getWidth and the window
        // locations of both views are valid.
        post(new Runnable() {
            @Override
            public void run() {
                // Without an anchor, the view becomes visible wherever its parent laid it out.
                if (anchorView != null) {
                    int[] anchor = new int[2];
                    int[] own = new int[2];
                    anchorView.getLocationInWindow(anchor);
                    getLocationInWindow(own);
                    // Example: anchor at x=500 and 100 wide, with this view 300 wide, gives left =
                    // 300, so the right edges line up. If this view were wider than 600, left
                    // would clamp to 0.
                    int left = Math.max(0, anchor[0] + anchorView.getWidth() - getWidth());
                    // own[0] already includes the current translation. Subtracting it and adding
                    // the old translation back yields the translation that puts the left edge at
                    // left, so repeated show() calls do not accumulate. The Y line puts the top at
                    // the anchor's bottom in the same way.
                    setTranslationX(left - own[0] + getTranslationX());
                    setTranslationY(anchor[1] + anchorView.getHeight() - own[1] + getTranslationY());
                }
                setVisibility(VISIBLE);
            }
        });
    }

    public void dismiss() {
        setVisibility(GONE);
    }
}
