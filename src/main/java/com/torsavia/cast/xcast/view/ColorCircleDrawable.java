/*
 * Draws a filled, anti-aliased circle of one color centred in the drawable's bounds; alpha and the
 * color filter go to the single Paint used for drawing.
 */
package com.torsavia.cast.xcast.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ColorCircleDrawable extends Drawable {
    private Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
    public ColorCircleDrawable(int color){
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }
    @Override
    public void draw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        Rect rect=getBounds();
        // The radius is the smaller of centerX and centerY, which are absolute coordinates. With
        // bounds 0,0,100,60 that gives radius 30, a circle touching the short sides.
        canvas.drawCircle(rect.centerX(),rect.centerY(),
                Math.min(rect.centerX(),rect.centerY()),paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The circle leaves its corners transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
