/*
 * A Scroller that ignores the duration callers request and always uses its own, 2000 ms unless
 * setDuration changes it. attachTo installs it into a ViewPager by reflection, so page changes
 * animate over that fixed time.
 */
package com.torsavia.cast.xcast.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class SlowScroller extends Scroller {
    private int duration =2000;
    public SlowScroller(Context context) {
        super(context);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The caller's duration is dropped in favour of the field.
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

    public void attachTo(ViewPager pager){
        // Replace the ViewPager's private scroller with this one
        try {
            // If the private field cannot be found or set, the exception is logged and the pager
            // keeps its own scroller.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(pager, this);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
