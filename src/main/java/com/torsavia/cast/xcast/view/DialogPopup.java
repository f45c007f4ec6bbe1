/*
 * Adapts an AlertDialog to the Popup interface. setContentView must run first because it creates
 * the dialog; until then show and dismiss do nothing. Both act only when the context is an
 * Activity, and show also skips an Activity that is finishing or destroyed, so no window is
 * attached to it.
 */
package com.torsavia.cast.xcast.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

public class DialogPopup implements Popup {
    private AlertDialog dialog;
    private Context context;
    private OnDismissListener onDismissListener;
    private OnShowListener onShowListener;


    public DialogPopup(Context context) {
        this.context = context;
    }

    @Override
    public void show() {
        if (context instanceof Activity) {
            if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed() && dialog!=null) {
                dialog.show();
                if(onShowListener!=null){
                    onShowListener.onShow(this);
                }
            }
        }
    }

    @Override
    public boolean isShowing() {
        return dialog!=null && dialog.isShowing();
    }

    @Override
    public void dismiss() {
        if (context instanceof Activity) {
            // Unlike show, this allows a finishing Activity, so the dialog can still be closed
            // while the Activity goes away.
            if (!((Activity) context).isDestroyed() && dialog!=null) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void setContentView(View view) {
        DialogInterface.OnDismissListener innerDismissListener=new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(onDismissListener!=null) {
                    onDismissListener.onDismiss(DialogPopup.this);
                }
            }
        };
        // Each call builds a new dialog and replaces the previous reference. The inner listener
        // reads onDismissListener when the dismiss happens, so a listener set after this call
        // still fires.
        dialog=(new AlertDialog.Builder(context).setView(view).setOnDismissListener(innerDismissListener)).create();
    }

    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener=onDismissListener;
    }
}
