/*
 * Common contract for the popup containers. Both callbacks receive the popup itself, and the show
 * listener type has no setter declared here.
 */
package com.torsavia.cast.xcast.view;

import android.view.View;

public interface Popup {
    void show();
    boolean isShowing();
    void dismiss();
    void setContentView(View view);
    void setOnDismissListener(OnDismissListener dismissListener);
    public interface OnDismissListener{
        void onDismiss(Popup popup);
    }
    public interface  OnShowListener{
        void onShow(Popup popup);
    }
}
