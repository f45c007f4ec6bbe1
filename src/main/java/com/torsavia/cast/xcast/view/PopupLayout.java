/*
 * Implements Popup as a dimmed overlay added directly into the Activity's decor view, with the
 * content view pinned to its bottom and slid up when shown. Call setContentView before show:
 * slideIn animates the first child and does nothing without one. Tapping the dim area dismisses
 * the popup, which removes the overlay from its parent and notifies the listener.
 */
package com.torsavia.cast.xcast.view;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

public class PopupLayout extends FrameLayout implements View.OnClickListener,Popup {
    private int topOffset;
    private int contentHeight;
    private OnDismissListener dismissListener;
    private OnShowListener showListener;

    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.dismissListener=onDismissListener;
    }

    public void setOnShowListener(OnShowListener onShowListener) {
        this.showListener = onShowListener;
    }

    public PopupLayout(Context context,int height,int topOffset) {
        super(context);
        this.topOffset=topOffset;
        this.contentHeight=height;
        // Translucent black scrim with alpha 120 out of 255.
        setBackground(new ColorDrawable(Color.argb(120,0,0,0)));
        setOnClickListener(this);
    }


    @Override
    public void setContentView(View view){
        // A clickable content view consumes taps, so they do not reach this layout's click
        // listener, which would dismiss the popup.
        view.setClickable(true);
        view.setLongClickable(true);
        view.setBackgroundColor(Color.WHITE);
        LayoutParams layoutParams=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity= Gravity.BOTTOM;
        // The fixed height overrides MATCH_PARENT, so the panel is contentHeight pixels tall at
        // the bottom of the overlay.
        layoutParams.height=contentHeight;
        addView(view,layoutParams);
    }

    private View getContentView(){
        if(getChildCount()>0){
            return getChildAt(0);
        }
        return null;
    }

    @Override
    public void show(){
        Context context=getContext();
        if(context instanceof Activity){
            View decorView=((Activity) context).getWindow().getDecorView();
            if(decorView!=null){
                // The overlay height is the screen height minus topOffset. For example, 2000 px
                // with a 150 px offset gives an 1850 px overlay.
                LayoutParams layoutParams=new LayoutParams(LayoutParams.MATCH_PARENT,getResources().getDisplayMetrics().heightPixels-topOffset);
                ((FrameLayout)decorView).addView(this,layoutParams);
                slideIn();
                if(showListener!=null){
                    showListener.onShow(this);
                }
            }
        }
    }

    private void slideIn() {
        View contentView=getContentView();
        if(contentView!=null){
            // Starts the panel contentHeight pixels below its resting place, just out of view, and
            // moves it to 0 over 200 ms at constant speed.
            ObjectAnimator animator= ObjectAnimator.ofFloat(contentView,"translationY",new float[]{contentHeight,0.0f});
            animator.setDuration(200);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
        }
    }


    @Override
    public void dismiss(){
        ViewParent viewParent=getParent();
        // Only an attached layout is removed, so a second dismiss call does nothing and the
        // listener fires once per showing.
        if(viewParent instanceof ViewGroup){
            ((ViewGroup) viewParent).removeView(this);
            if(dismissListener!=null){
                dismissListener.onDismiss(this);
            }
        }
    }

    @Override
    public boolean isShowing(){
        return getParent()!=null && getVisibility()==VISIBLE;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
