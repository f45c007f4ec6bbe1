/*
 * Subtitle text view that holds back text changes while it is touched and tints its background
 * during the touch. setTextCustom either sets the text at once or stores it as pending, and
 * setTouching(false) applies the latest pending text and redraws.
 */
package com.torsavia.cast.xcast;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class SubtitleTextView extends AppCompatTextView {
    /**
     * Only the last text sent during a touch is kept; each new call overwrites the previous one.
     */
    private boolean hasPendingText;
    private CharSequence pendingText;
    private boolean touching;

    public SubtitleTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SubtitleTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    // While touched, text updates are deferred until the touch ends
    public void setTextCustom(CharSequence charSequence) {
        if(this.touching) {
            this.pendingText = charSequence;
            this.hasPendingText = true;
        } else {
            super.setText(charSequence);
        }
    }

    void setTouching(boolean touching) {
        this.touching = touching;
        if(!this.touching) {
            if(this.hasPendingText) {
                // setText is not overridden here, so the stored text is applied directly rather
                // than deferred again.
                setText(this.pendingText);
            }
            this.hasPendingText = false;
        }
        // Redraws in both cases so onDraw adds or drops the touch tint.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(this.touching) {
            // Fills the whole canvas with a fixed ARGB color, and the text is then drawn on top of
            // it.
            canvas.drawColor(1308622847);
        }
        super.onDraw(canvas);
    }
}
