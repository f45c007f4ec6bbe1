/*
 * Draws a grey track across the whole view and an amber thumb on top. The thumb's width is the
 * share of content the list shows, and its offset follows the list's horizontal scroll offset.
 * Until attachToRecyclerView supplies the list and total width, only the track is drawn. After
 * that, every scroll triggers a redraw.
 */
package com.torsavia.cast.xcast.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A track with a thumb that shows which part of a horizontally scrolled list is in view.
 */
public class LineIndicator extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecyclerView recyclerView;
    private int totalWidth;

    public LineIndicator(Context context) {
        this(context, null);
    }

    public LineIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0xFFDDDDDD);
        thumbPaint.setColor(0xFFFFB300);
    }

    /**
     * totalScrollWidth is the width of all the list's content in px.
     */
    public void attachToRecyclerView(int totalScrollWidth, RecyclerView recyclerView) {
        this.totalWidth = totalScrollWidth;
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                invalidate();
            }
        });
        // Redraws right away so the thumb appears before the first scroll.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, height, trackPaint);
        // Without a list or a positive total width there is no ratio to draw, and the division
        // below would be by zero.
        if (recyclerView == null || totalWidth <= 0) {
            return;
        }
        int visible = recyclerView.getWidth();
        // Example: a view 300 wide, a list 400 wide and a total of 1200 give a thumb of 100.
        // Content narrower than the list is clamped to the full width.
        float thumb = Math.min(width, width * (float) visible / totalWidth);
        // The scrollable distance, which is 800 in the example. When it is zero or negative, the
        // thumb stays at the left.
        int range = totalWidth - visible;
        float left = 0;
        if (range > 0) {
            // Example: an offset of 400 gives a fraction of 0.5, so left = (300 - 100) * 0.5 =
            // 100. min() stops the thumb at the end if the offset exceeds the caller-given range.
            float fraction = Math.min(1f, recyclerView.computeHorizontalScrollOffset() / (float) range);
            left = (width - thumb) * fraction;
        }
        canvas.drawRect(left, 0, left + thumb, height, thumbPaint);
    }
}
