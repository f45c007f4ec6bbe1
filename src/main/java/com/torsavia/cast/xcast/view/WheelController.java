/*
 * Draws a dark disc with a centre button, ring marks and an optional centre icon, and turns
 * touches into button events. buttonAt maps a point to a Button by its distance from the centre
 * and its dominant axis. onTouchEvent records the pressed button and schedules repeatTask after
 * the long-press timeout. The repeat task reposts itself until an up, a cancel or detaching
 * removes it. pressed and longPressing are shared by the touch code, the repeat task and onDraw.
 */
package com.torsavia.cast.xcast.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A round d-pad: top, left, right and bottom quarters of the ring and a center button. A tap
 * reports a click; holding a button reports repeats every 100 ms after the long-press delay, then
 * a release.
 */
public class WheelController extends View {
    /**
     * IDLE means nothing is pressed. It is also returned for points outside the wheel.
     */
    public enum Button {TOP_BUTTON, LEFT_BUTTON, RIGHT_BUTTON, BOTTOM_BUTTON, CENTER_BUTTON, IDLE}

    public interface ClickListener {
        void onWheelButtonClick(Button button, WheelController controller);
    }

    public interface LongPressListener {
        void onLongPressRepeat(Button button);

        void onLongPressRelease(Button button);
    }

    private static final int REPEAT_INTERVAL = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ClickListener clickListener;
    private LongPressListener longPressListener;
    private Drawable centerDrawable;
    /**
     * The button under the down event. It decides what is highlighted and reported, and release()
     * resets it to IDLE.
     */
    private Button pressed = Button.IDLE;
    /**
     * Set by the first repeat. On up, it decides between reporting a release and a click.
     */
    private boolean longPressing;

    private final Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            longPressing = true;
            if (longPressListener != null) {
                longPressListener.onLongPressRepeat(pressed);
            }
            // Reposting makes the repeats continue until removeCallbacks runs on up, cancel or
            // detach.
            postDelayed(this, REPEAT_INTERVAL);
        }
    };

    public WheelController(Context context) {
        super(context);
    }

    public WheelController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableCenter(int res) {
        centerDrawable = ContextCompat.getDrawable(getContext(), res);
        invalidate();
    }

    public void setOnWheelButtonClickListener(ClickListener listener) {
        this.clickListener = listener;
    }

    public void setLongPressDetector(LongPressListener listener) {
        this.longPressListener = listener;
    }

    private float radius() {
        // The radius of the largest circle that fits the view; a 300x200 view gives 100.
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    /**
     * The button under a point: the center circle is 1/3 of the radius, the ring is split into
     * quarters; outside the wheel is IDLE.
     */
    public Button buttonAt(float x, float y) {
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        double distance = Math.sqrt(dx * dx + dy * dy);
        if (distance > radius()) {
            return Button.IDLE;
        }
        if (distance < radius() / 3) {
            return Button.CENTER_BUTTON;
        }
        // Example: in a 300x300 view, the point (60,140) gives dx=-90 and dy=-10. Its distance of
        // about 90.6 lies between 50 and 150, and |dx| > |dy|, so the result is LEFT_BUTTON.
        // Points exactly on a diagonal go to TOP_BUTTON or BOTTOM_BUTTON.
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx < 0 ? Button.LEFT_BUTTON : Button.RIGHT_BUTTON;
        }
        return dy < 0 ? Button.TOP_BUTTON : Button.BOTTOM_BUTTON;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = buttonAt(event.getX(), event.getY());
                // Returning false declines the gesture, so its later events do not reach this view
                // and the parent can handle them.
                if (pressed == Button.IDLE) {
                    return false;
                }
                longPressing = false;
                postDelayed(repeatTask, ViewConfiguration.getLongPressTimeout());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(repeatTask);
                if (longPressing) {
                    if (longPressListener != null) {
                        longPressListener.onLongPressRelease(pressed);
                    }
                } else if (buttonAt(event.getX(), event.getY()) == pressed) {
                    // performClick also runs any ordinary OnClickListener set on the view, before
                    // the wheel listener is told.
                    performClick();
                    if (clickListener != null) {
                        clickListener.onWheelButtonClick(pressed, this);
                    }
                }
                release();
                return true;
            // A cancel ends a hold with a release but never reports a click.
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(repeatTask);
                if (longPressing && longPressListener != null) {
                    longPressListener.onLongPressRelease(pressed);
                }
                release();
                return true;
        }
        // Move events are consumed without changing pressed, so sliding onto another button does
        // not retarget the press.
        return true;
    }

    private void release() {
        longPressing = false;
        pressed = Button.IDLE;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a running repeat so it does not keep reposting after the view leaves the window.
        removeCallbacks(repeatTask);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = radius();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#424242"));
        canvas.drawCircle(cx, cy, r, paint);
        if (pressed != Button.IDLE && pressed != Button.CENTER_BUTTON) {
            paint.setColor(Color.parseColor("#616161"));
            // Canvas arcs start at 3 o'clock and run clockwise. A start of -45 therefore covers
            // the right quarter, 45 the bottom, 135 the left and 225 the top, matching the
            // quarters used by buttonAt.
            float start = pressed == Button.RIGHT_BUTTON ? -45 : pressed == Button.BOTTOM_BUTTON ? 45
                    : pressed == Button.LEFT_BUTTON ? 135 : 225;
            canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), start, 90, true, paint);
        }
        // The centre disc is drawn over the sector highlight, so the highlight shows only in the
        // ring.
        paint.setColor(Color.parseColor(pressed == Button.CENTER_BUTTON ? "#757575" : "#212121"));
        canvas.drawCircle(cx, cy, r / 3, paint);

        // Volume up/down marks and previous/next arrows in the ring.
        paint.setColor(Color.WHITE);
        float mark = r / 10;
        // At 2/3 of the radius, the marks sit midway across the ring, which runs from r/3 to r.
        float ring = r * 2 / 3;
        paint.setStrokeWidth(mark / 3);
        canvas.drawLine(cx - mark, cy - ring, cx + mark, cy - ring, paint);
        canvas.drawLine(cx, cy - ring - mark, cx, cy - ring + mark, paint);
        canvas.drawLine(cx - mark, cy + ring, cx + mark, cy + ring, paint);
        // The size is +mark here and -mark on the next line, so the left triangle spans from
        // cx-ring-mark to cx-ring+mark, centred on the ring like its mirror on the right.
        canvas.drawPath(triangle(cx - ring - mark, cy, mark), paint);
        canvas.drawPath(triangle(cx + ring + mark, cy, -mark), paint);

        if (centerDrawable != null) {
            // The icon is a square of side r/3, the same as the centre disc's radius.
            int half = (int) (r / 6);
            centerDrawable.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
            centerDrawable.draw(canvas);
        }
    }

    /**
     * A triangle with its tip at (x, y), pointing left for a positive size and right for a
     * negative one.
     */
    private Path triangle(float x, float y, float size) {
        Path path = new Path();
        path.moveTo(x, y);
        // The base lies 2*size away from the tip and is 2*|size| tall. Example: size 10 at
        // (100,50) puts the base at x=120 from y=40 to 60, so the tip points left.
        path.lineTo(x + 2 * size, y - Math.abs(size));
        path.lineTo(x + 2 * size, y + Math.abs(size));
        path.close();
        return path;
    }
}
